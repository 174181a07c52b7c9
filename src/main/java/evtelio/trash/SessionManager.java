/*
 * Keeps a fixed table of real-time sessions plus the thread that drives them. addSession assigns a
 * free slot under a lock. run loops about every 10 ms: it publishes System.currentTimeMillis() to
 * the static clocks of several classes, closes sessions whose timeoutTime has passed and
 * dispatches sessions with pending data to the thread pool. The slot index serves as the session
 * id and as the index into frameReaders, which holds one ChannelState per slot.
 */
package evtelio.trash;

import evtelio.core.OneHitProcessing;
import evtelio.core.ThreadPool;
import evtelio.core.realtime.SessionCoreRealTime;
import evtelio.core.realtime.StateCoreRealTime;

public class SessionManager extends Thread {

	private ThreadPool pool;
	public short size;
	/**
	 * Where the next search begins; it advances by one per added session rather than moving past
	 * the slot used.
	 */
	private short nextSlot;
	/**
	 * Cleared when ServerCoreBase.setBufferSession replaces this manager, which ends run().
	 */
	public volatile boolean active = true;
	public long requestCount;
	public long rejectCount;

	public RealTimeSession[] sessions;
	public ChannelState[] frameReaders;
	private Object lock = new Object();

	public SessionManager(short size) {

		this.pool = ThreadPool.gI();
		this.size = size;
		this.sessions = new RealTimeSession[size];
		this.nextSlot = 0;

		this.frameReaders = new ChannelState[this.size];
		for (short i = 0; i < this.size; i++) {
			this.frameReaders[i] = new ChannelState();
		}
	}

	public final boolean addSession(RealTimeSession session) {
		synchronized (this.lock) {
			this.requestCount++;
			// Searches nextSlot to size-1, then 0 to nextSlot-1. For example, with size 4,
			// nextSlot 2, slots 2 and 3 taken and slot 0 free, the session takes slot 0 and
			// nextSlot becomes 3.
			for (short i = this.nextSlot; i < this.size; i++) {
				if (this.sessions[i] == null) {
					session.attachSession(i);
					this.sessions[i] = session;
					if (++this.nextSlot == this.size) {
						this.nextSlot = 0;
					}
					return true;
				}
			}
			for (short i = 0; i < this.nextSlot; i++) {
				if (this.sessions[i] == null) {
					session.attachSession(i);
					this.sessions[i] = session;
					if (++this.nextSlot == this.size) {
						this.nextSlot = 0;
					}
					return true;
				}
			}
			// Every slot is taken, so the request is counted as rejected and the caller gets
			// false.
			this.rejectCount++;
		}
		return false;
	}

	@Override
	public void run() {
		long currentTimeMillis;
		RealTimeSession session;
		while (this.active) {
			currentTimeMillis = System.currentTimeMillis();
			ServerClock.currentTimeMillis = currentTimeMillis;
			OneHitProcessing.currentTimeMillis = currentTimeMillis;
			BackendServerBase.currentTimeMillis = currentTimeMillis;
			ServerCoreBase.currentTimeMillis = currentTimeMillis;
			StateCoreRealTime.currentTimeMillis = currentTimeMillis;
			SessionCoreRealTime.currentTimeMillis = currentTimeMillis;

			for (short i = 0; i < this.size; i++) {
				if ((session = this.sessions[i]) != null) {
					if (currentTimeMillis > session.timeoutTime) {
						// The slot is freed at once, and closing runs on the pool so a slow close
						// does not stall the loop.
						this.sessions[i] = null;
						final RealTimeSession temp = session;
						this.pool.runThread(new Runnable() {
							@Override
							public final void run() {
								temp.closeRealTime();
							}
						});
					} else if (session.validated) {
						if (session.hasPendingData()) {
							// Clearing validated before dispatch keeps this loop from running the
							// same session again until the flag is set back to true.
							session.validated = false;
							this.pool.runThread(session);
						}
					}
				}
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
			}
		}
	}
}
