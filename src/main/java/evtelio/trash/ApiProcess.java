package evtelio.trash;

import evtelio.core.ThreadPool;

public abstract class ApiProcess {

	public static ThreadPool threadPool;

	public abstract String responseGet();

	public abstract String responsePost();

}
