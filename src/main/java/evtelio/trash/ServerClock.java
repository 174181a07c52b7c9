/*
 * Runs one clock loop for its TaskScheduler, while execute sends scheduled work to the shared pool
 * instead of the loop thread.
 */
package evtelio.trash;

import evtelio.core.ThreadPool;

/**
 * Ticks about every 10 ms: updates the time and runs its scheduler's due tasks.
 */
public class ServerClock extends Thread {
	public static long currentTimeMillis;
	public long baseTime;
	public TaskScheduler scheduler;

	public ServerClock(int slotCount) {
		this.baseTime = System.currentTimeMillis();
		this.scheduler = new TaskScheduler(slotCount, this);
		// Set here so the scheduler has a time before the first tick.
		this.scheduler.currentTime = System.currentTimeMillis();
	}

	public void execute(Runnable task) {
		ThreadPool.gI().runThread(task);
	}

	@Override
	public void run() {
		while (true) {
			currentTimeMillis = System.currentTimeMillis();
			this.scheduler.currentTime = currentTimeMillis;
			this.scheduler.runDueTasks();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				// Interrupting the thread while it sleeps ends the loop.
				return;
			}
		}
	}
}
