/*
 * Two threads block in Lock on a semaphore built with no permits. Once both are WAITING, Free(2)
 * must release both threads within two seconds each.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SemaphoreTest {

    @Test
    public void freeingTwoPermitsWakesTwoWaiters() throws Exception {
        Semaphore sema = new Semaphore(0, 0);
        Thread[] waiters = {new Thread(sema::Lock), new Thread(sema::Lock)};
        for (Thread t : waiters) t.start();
        while (waiters[0].getState() != Thread.State.WAITING || waiters[1].getState() != Thread.State.WAITING) Thread.sleep(10);
        sema.Free(2);
        for (Thread t : waiters) t.join(2000);
        assertFalse(waiters[0].isAlive() || waiters[1].isAlive());
    }
}
