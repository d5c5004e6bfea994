/**
 * Calls the callback over and over on its own thread, then sleeps for whatever is left of the
 * interval. start() begins the loop and stop() ends it by clearing timerThread.
 */
public class Timer implements Runnable{
  protected volatile Thread timerThread;
  protected long interval;
  protected TCBack callback;

  public Timer() {
  }

  public Timer(TCBack n) {
    callback = n;
  }

  public Timer(long i) {
    interval = i;
  }

  public Timer(TCBack n, long i) {
    callback = n;
    interval = i;
  }

  public long getInterval() {
    return interval;
  }

  public void setInterval(long i) {
    interval = i;
  }

  public TCBack getCallback() {
    return callback;
  }

  public void setCallback(TCBack n) {
    callback = n;
  }

  public void start() {
    timerThread = new Thread(this);
    timerThread.start();
  }

  /**
   * run() leaves its loop once timerThread is cleared; the interrupt ends its sleep. A stop before
   * start(), or a second stop, does nothing.
   */
  public void stop() {
    Thread thread = timerThread;
    timerThread = null;
    if (thread != null) thread.interrupt();
  }

  public void run() {
    // A thread from an earlier start() leaves the loop once a later start() replaces timerThread.
    while (timerThread == Thread.currentThread()) {
      long startTime = System.currentTimeMillis();
      if (callback != null) callback.tick();
      long endTime = System.currentTimeMillis();
      // Time spent in the callback is taken off the sleep. For example, an interval of 1000 with a
      // 300 ms tick sleeps 700 ms, and a tick longer than the interval leads straight into the
      // next tick.
      long delta = interval - (endTime - startTime);
      if (delta > 0)
        try { Thread.sleep(delta); } catch (Exception e) { ; }
    }
  }
}
