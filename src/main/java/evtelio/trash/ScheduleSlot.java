/*
 * Holds one scheduled task and the time after which it runs.
 */
package evtelio.trash;

public final class ScheduleSlot {
  protected long executeTime = 0L;
  public Runnable task;
}
