/**
 * Groups a query string with a server address, port, login ID and password in public fields that
 * the constructor assigns as given and that callers may overwrite.
 */
public class CgiQueryInfo {
	
	private final int MAX_QUERY  = 1024;
	private final int MAX_TEXT   = 12;
	private final int MAX_IPADDR = 20;

	public String m_strQuery = null;
	public String m_strIP    = null;
	public int    m_iPort    = 0;
	public String m_strID    = null;
	public String m_strPWD   = null;

	public CgiQueryInfo(String m_strQuery, String m_strIP, int m_iPort, String m_strID, String m_strPWD) {
		this.m_strQuery = m_strQuery;
		this.m_strIP    = m_strIP;
		this.m_iPort    = m_iPort;
		this.m_strID    = m_strID;
		this.m_strPWD   = m_strPWD;
	}
}
