/*
 * Callback that logs an outgoing realtime message together with a session state.
 */
package evtelio.core.log;

import evtelio.core.MessageSending;
import evtelio.core.realtime.StateCoreRealTime;

public interface ILogRealtime_Send {
	void showLog(StateCoreRealTime state,MessageSending ms);
}
