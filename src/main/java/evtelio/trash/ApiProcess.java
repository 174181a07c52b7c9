/*
 * Abstract handler that turns a GET parameter map or a POST body into a response string.
 */
package evtelio.trash;

import evtelio.core.ThreadPool;

import java.util.HashMap;

public abstract class ApiProcess {

	public static ThreadPool threadPool;

	public abstract String responseGet(HashMap<String, String> params);

	public abstract String responsePost(String body);

}
