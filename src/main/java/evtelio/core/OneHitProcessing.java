/*
 * Abstract per-command handler: a subclass turns a MessageReceiving from a session into the
 * MessageSending returned by onMessage. Its static fields are shared by every handler.
 */
package evtelio.core;

import evtelio.core.server.BaseBackEnd_Session;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public abstract class OneHitProcessing {

    public short cmd;
    public String urlApiDescription;
    public static long currentTimeMillis;
    public String sceneName;
    public static ThreadPool threadPool;
    public static Random random;
    public byte[] dataCacheOH;

    public OneHitProcessing(short CMD) {
        this.cmd = CMD;
    }

    /**
     * Joins the exception text with one stack frame per line.
     */
    public final String getStringException(Exception e) {
        String msg = e.toString();
        StackTraceElement[] arrST;
        if ((arrST = e.getStackTrace()) != null) {
            for (StackTraceElement elm : arrST) {
                msg += "\n" + elm;
            }
        }
        return msg;
    }

    public abstract MessageSending onMessage(BaseBackEnd_Session session, MessageReceiving m);

    /**
     * Returns null unless a subclass overrides it.
     */
    public String onDescription(HashMap<String, String> variableMap, List<DescriptiveOnehit> inputs, List<DescriptiveOnehit> outputs) {
        return null;
    }
}
