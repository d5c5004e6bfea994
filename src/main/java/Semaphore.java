/**
 * A negative count is the number of threads waiting in Lock.
 */
public final class Semaphore{
	private int m_iLockCount;
	private int m_iMaxCount;
	
	public Semaphore( int lock_count, int max_count ){
		m_iLockCount = lock_count;
		m_iMaxCount = max_count;
	}
	
	public void Lock(){
		synchronized( this ){
			m_iLockCount--;
			
			if( m_iLockCount < 0 )
			{
				// An interrupt ends the wait and Lock returns.
				try{
					wait();
				}catch( InterruptedException e ){
				}
			}
		}
	}
	
	public void Free( int n_lockouts ){

		synchronized( this ){
			m_iLockCount += n_lockouts;
			
			if( m_iLockCount > m_iMaxCount ) m_iLockCount = m_iMaxCount;
			// Wakes only one waiter, even when n_lockouts is larger.
			if( m_iLockCount >= 0) notify();
		}
	}
}
