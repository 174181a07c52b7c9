/*
 * Callback that logs a received realtime message together with a session state.
 */
package evtelio.core.log;

import evtelio.core.MessageReceiving;
import evtelio.core.realtime.StateCoreRealTime;

public interface ILogRealtime_Receive {
	void showLog(StateCoreRealTime state, MessageReceiving msr);
}
