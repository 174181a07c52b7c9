/*
 * Abstract server holding a 65536-slot action table indexed by unsigned command, per-command
 * message counters, optional loggers and error counters updated by sessions.
 */
package evtelio.trash;

import evtelio.core.IActionOnehit;
import evtelio.core.OneHitProcessing;
import evtelio.core.log.ILogOnehit_CMD_NotExist;
import evtelio.core.log.ILogOnehit_OnMessage;

public abstract class OneHitServer extends BackendServerBase {

	public ILogOnehit_OnMessage onMessageLog;

	public ILogOnehit_CMD_NotExist onCmdNotExist;

	public long tracking_countException;
	public long tracking_countNetworkError;
	public long tracking_countHacking;

	public OneHitServer(String serverName, int port) {
		super(serverName , port);
	}

	public IActionOnehit[] onehits = new IActionOnehit[65536];
	public long[] messageCounts = new long[65536];

	/**
	 * A negative short maps to the upper half, so -1 goes to slot 65535; each call builds a new
	 * processing, or returns null for an empty slot.
	 */
	public final OneHitProcessing createProcessing(short cmd) {
		IActionOnehit action = onehits[cmd & 0xffff];
		if (action == null) {
			return null;
		}else{
			return action.create();
		}
	}

}
