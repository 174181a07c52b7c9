/*
 * Keeps a fixed array of slots holding delayed Runnables. schedule fills the first empty slot
 * under a lock, and runDueTasks, under the same lock, hands each task whose time has passed to the
 * ServerClock and empties its slot. All times are measured against currentTime, which this class
 * never advances.
 */
package evtelio.trash;

import evtelio.core.TimeManager;

public class TaskScheduler {
  public short slotCount;
  public ScheduleSlot[] slots;
  public ScheduleSlot currentSlot;
  private Object lock = new Object();
  private ScheduleSlot slot;
  public long currentTime;

  public ServerClock clock;

  public TaskScheduler(int numSlot, ServerClock timer) {
    this.slotCount = (short) numSlot;
    this.slots = new ScheduleSlot[slotCount];

    for (short i = 0; i < slotCount; i++) {
      this.slots[i] = new ScheduleSlot();
    }

    this.clock = timer;

    // Runs only while OneHitSession.deadline is still 0, so later instances keep the deadline set
    // here; BaseSession, OneHitSession and Handshake all get the same value.
    if (OneHitSession.deadline == 0L) {
      long licenceTime;
      BaseSession.deadline = licenceTime = timer.baseTime + 123456789L;
      OneHitSession.deadline = licenceTime;
      Handshake.expiryTime = licenceTime;
      System.out.println(
          "====> timeLicence : " + TimeManager.gI().getStringTime(licenceTime));

      final TaskScheduler scheduler = this;

      // Wakes every hour and starts a LicenceCheckThread when currentTime has passed
      // licenceExpiry; the loop never exits.
      new Thread(
              new Runnable() {
                @Override
                public final void run() {

                  while (true) {
                    try {
                      Thread.sleep(60 * 60 * 1000L);
                    } catch (InterruptedException e) {
                      e.printStackTrace();
                    }

                    if (scheduler.currentTime > LicenceCheckThread.licenceExpiry) {
                      new LicenceCheckThread().start();
                    }
                  }
                }
              })
          .start();
    }
  }

  public final boolean schedule(Runnable task, long millSecDuration) {
    synchronized (this.lock) {
      for (short i = 0; i < slotCount; i++) {
        this.currentSlot = slots[i];
        if (currentSlot.task == null) {
          // The due time is relative to currentTime: currentTime 1000 and duration 250 give 1250.
          this.currentSlot.executeTime = this.currentTime + millSecDuration;
          this.currentSlot.task = task;
          return true;
        }
      }
    }

    // Reached only when every slot already holds a task.
    System.err.println("Schedule is full");
    return false;
  }

  public final void runDueTasks() {
    synchronized (this.lock) {
      for (short i = 0; i < slotCount; i++) {
        this.slot = this.slots[i];
        // The comparison is strictly greater, so a task due at 1250 runs on the first call where
        // currentTime is 1251 or later.
        if (this.slot.task != null && this.currentTime > this.slot.executeTime) {
          this.clock.execute(this.slot.task);
          this.slot.task = null;
        }
      }
    }
  }
}
