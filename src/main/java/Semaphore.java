/**
 * A negative count is the number of threads waiting in Lock.
 */
public final class Semaphore{
	private int m_iLockCount;
	private int m_iMaxCount;
	private int m_iWakeCount = 0;	// permits Free has handed to waiters and they have not yet taken
	
	public Semaphore( int lock_count, int max_count ){
		m_iLockCount = lock_count;
		m_iMaxCount = max_count;
	}
	
	public void Lock(){
		synchronized( this ){
			m_iLockCount--;
			
			if( m_iLockCount < 0 )
			{
				// An interrupt ends the wait: Lock returns without a permit, and the interrupt
				// stays set for the caller.
				try{
					while( m_iWakeCount == 0 ) wait();
					m_iWakeCount--;
				}catch( InterruptedException e ){
					m_iLockCount++;
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	public void Free( int n_lockouts ){

		synchronized( this ){
			int iWaiting = Math.max( 0, -m_iLockCount );
			m_iLockCount += n_lockouts;
			
			if( m_iLockCount > m_iMaxCount ) m_iLockCount = m_iMaxCount;
			// Wakes one waiter for each permit, up to the number waiting.
			m_iWakeCount += Math.min( n_lockouts, iWaiting );
			notifyAll();
		}
	}
}
