/**
 * Called by Timer once per loop cycle.
 */
public interface TCBack
{
  /**
   * Implement this to receive calls upon completion of each count
   */
  public void tick();
}
