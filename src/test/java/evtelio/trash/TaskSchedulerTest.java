/*
 * Tests the task scheduler owned by ServerClock. A scheduled task runs once after its delay, on a
 * thread other than the clock itself, and the clock must be started for tasks to run. A scheduler
 * whose clock was built with 2 accepts two pending tasks and refuses a third by returning false.
 */
package evtelio.trash;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TaskSchedulerTest {

	@Test
	void aTaskRunsOnceAfterItsDelay() throws Exception {
		ServerClock clock = new ServerClock(4);
		clock.start();
		AtomicInteger runs = new AtomicInteger();
		CompletableFuture<Thread> first = new CompletableFuture<>();
		CompletableFuture<Integer> later = new CompletableFuture<>();
		long scheduledAt = System.currentTimeMillis();
		assertTrue(clock.scheduler.schedule(() -> {
			runs.incrementAndGet();
			first.complete(Thread.currentThread());
		}, 200));
		// At 400 ms this reads the run count, so 1 shows the first task ran exactly once and was
		// not repeated.
		assertTrue(clock.scheduler.schedule(() -> later.complete(runs.get()), 400));

		assertNotSame(clock, first.get(5, TimeUnit.SECONDS));
		// The clock ticks every 10 ms, so the task may run up to one tick early
		long elapsed = System.currentTimeMillis() - scheduledAt;
		// 190 is the 200 ms delay less one 10 ms tick.
		assertTrue(elapsed >= 190, "ran after " + elapsed);
		assertEquals(1, later.get(5, TimeUnit.SECONDS));
		clock.interrupt();
	}

	@Test
	void aFullSchedulerRefuses() {
		// The clock is never started. Scheduling alone fills the slots, and the 60 s delay keeps
		// all three tasks pending while the capacity is tested.
		TaskScheduler scheduler = new ServerClock(2).scheduler;
		Runnable task = () -> {
		};
		assertTrue(scheduler.schedule(task, 60_000));
		assertTrue(scheduler.schedule(task, 60_000));
		assertFalse(scheduler.schedule(task, 60_000));
	}
}
