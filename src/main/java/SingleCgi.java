/**
 * Sends HTTP GET requests for cgi paths to a device and reads the reply into a buffer the caller
 * supplies. Each public request method builds a query string and passes it to CgiSingle or
 * AspSingle. Those open a new StreamSocket, send the request, read and close the socket, and
 * return the byte count or -1. The socket is held in a field, so one instance runs one request at
 * a time. Static helpers pull header values out of the bytes and parse numbers.
 */
public class SingleCgi
{
	/**
	 * Initial capacities only; the StringBuffer grows past them.
	 */
	private static final int MAX_REQUEST_STRING_SIZE=100;
	private static final int MAX_QUERY=1024;
	private static final int FWCGI_VERSION=1;


	private StreamSocket m_StreamSock=null;
	private StringBuffer m_strRequestString=null;
	private String m_strRequest=null;
	private String m_strAuth = null;

	public SingleCgi(){
	}

	/**
	 * The socket is closed here after a read; OpenCgiSingle closes it itself when opening fails.
	 */
	final private int CgiSingle(String query, String IPAdr,
			int nPort, String uid, String pwd, byte[] buffer){

		if(!OpenCgiSingle(new CgiQueryInfo(query,IPAdr,nPort,uid,pwd))) return -1;
		int nReadCnt=ReadCgiSingle(buffer);
		CloseCgiSingle();
		if( 0 > nReadCnt){
			return -1;
		}
		return nReadCnt;
	}

	final private int AspSingle(String query, String IPAdr,
			int nPort, String uid, String pwd, byte[] buffer){

		if(!OpenCgiSingle(new CgiQueryInfo(query,IPAdr,nPort,uid,pwd))) return -1;
		int nReadCnt=ReadAspSingle(buffer);
		CloseCgiSingle();
		if( 0 > nReadCnt){
			return -1;
		}
		return nReadCnt;
	}

	/**
	 * The Host header carries the IP string. An empty ID sends no Authorization header; otherwise
	 * ID and password joined by a colon are encoded for Basic auth. A SendData result of 0 counts
	 * as failure.
	 */
	final private boolean OpenCgiSingle(CgiQueryInfo info){
		if( null == info ) return false;
		m_StreamSock = new StreamSocket( info.m_iPort, info.m_strIP );
		if( ! m_StreamSock.InitializeSocket() ){
			m_StreamSock.CloseSocket();
			return false;
		}

		m_strRequestString=new StringBuffer(MAX_REQUEST_STRING_SIZE);
		m_strRequestString.append("GET ");
		m_strRequestString.append(info.m_strQuery);
		m_strRequestString.append(" HTTP/1.1\r\n");
		m_strRequestString.append("Host: ");
		m_strRequestString.append(info.m_strIP);
		m_strRequestString.append("\r\nConnection: Keep-Alive\r\n");

		if(info.m_strID.length() > 0){
			m_strAuth = MIMEBase64.encode(info.m_strID + ":" + info.m_strPWD);
			m_strRequestString.append("Authorization: Basic ");
			m_strRequestString.append(m_strAuth);
			m_strRequestString.append("\r\n");
		}
		m_strRequestString.append("\r\n");
		m_strRequest = m_strRequestString.toString();
		if( 0 == m_StreamSock.SendData( m_strRequest) ){
			m_StreamSock.CloseSocket();
			return false;
		}
		return true;
	}

	/**
	 * Content-Length is searched only within the header bytes. Without it, only the header count
	 * is returned and no body is read. E.g. a 120-byte header with length 500 needs a buffer of at
	 * least 620, reads the body at offset 120 and returns 620.
	 */
	final private int ReadCgiSingle(byte[] buffer){
		int nHeader = m_StreamSock.ReadHttpHeader(buffer);
		if(0 >= nHeader){
			return -1;
		}

		String strCL = CgiParser(buffer, "Content-Length: ", nHeader ,0);

		if(null == strCL){
			return nHeader;
		}

		int nContentLength = StrToInt(strCL);

		if(buffer.length < nHeader+nContentLength){
			return -1;
		}

		if( nContentLength != m_StreamSock.ReadData( buffer, nContentLength, nHeader)){
			return -1;
		}
		return nHeader+nContentLength;

	}

	/**
	 * Reads raw bytes from offset 0 up to the buffer's length, without parsing headers, so any
	 * response headers stay in the buffer.
	 */
	final private int ReadAspSingle(byte[] buffer){
		int nBodyCnt = m_StreamSock.ReadData(buffer, buffer.length, 0);
		return nBodyCnt;
	}

	final private void CloseCgiSingle(){
		m_StreamSock.CloseSocket();
	}

	/**
	 * Decodes with the platform default charset, finds the first match of the key and returns the
	 * text up to the next CRLF; "Content-Length: 42\r\n" gives "42". Returns null if the key or
	 * the line end is missing.
	 */
	public static String CgiParser(byte[] buffer, String strKey, int nSize,int nOffset){
		String strTemp = new String(buffer,nOffset,nSize);

		int nIdx = strTemp.indexOf(strKey,0);
		if(0 > nIdx) return null;
		int nEnd = strTemp.indexOf("\r\n",nIdx);
		if( 0 > nEnd) return null;

		return strTemp.substring(nIdx+strKey.length(),nEnd);
	}

	/**
	 * Ends at "\n" alone, so a value from a CRLF line keeps its trailing "\r".
	 */
	public static String PropertyParser(byte[] buffer, String strKey, int nSize,int nOffset){
		String strTemp = new String(buffer,nOffset,nSize);

		int nIdx = strTemp.indexOf(strKey,0);
		if(0 > nIdx) return null;
		int nEnd = strTemp.indexOf("\n",nIdx);
		if( 0 > nEnd) return null;

		return strTemp.substring(nIdx+strKey.length(),nEnd);
	}

	/**
	 * Hex after "0x" stops at the first non-hex character and returns the digits so far; "0x1A"
	 * gives 26 and "0x1G" gives 1. Other text goes to Integer.valueOf, which throws
	 * NumberFormatException for anything but a plain decimal.
	 */
	public static int StrToInt(String strNum){
		if(strNum.startsWith("0x")){
			int asc=2;
			int num=0;
			char temp_key;
			while(strNum.length()>asc){
				temp_key=strNum.charAt(asc);
				if('0'<=temp_key && '9'>=temp_key){
					temp_key-='0';
				}else
				if('a'<=temp_key && 'f'>=temp_key){
					temp_key-='a';
					temp_key+=10;
				}else
				if('A'<=temp_key && 'F'>=temp_key){
					temp_key-='A';
					temp_key+=10;
				}else{
					return num;
				}
				asc++;
				num*=16;
				num+=temp_key;
			}
			return num;
		}else{
			return Integer.valueOf(strNum, 10).intValue();
		}
	}

	public final int FwSysGetCgi(int ServerId, String IPAdr,
			int nPort, String uid, String pwd, byte[] infoBuffer){
		
		StringBuffer strQuery = new StringBuffer(MAX_QUERY);
		strQuery.append("/cgi-bin/fwsysget.cgi?ServerId=");
		strQuery.append(ServerId);
		strQuery.append("&FwCgiVer=");
		PrintfFormat pFormat=new PrintfFormat("0x%04x");
		strQuery.append(pFormat.sprintf(FWCGI_VERSION));
		return CgiSingle(
			strQuery.toString(),
			IPAdr, nPort, uid, pwd, infoBuffer);
	}
	
	public final int FwCamGetCgi(int ServerId, String IPAdr,
			int nPort, String uid, String pwd, byte[] infoBuffer,
			int CameraId){

		StringBuffer strQuery = new StringBuffer(MAX_QUERY);
		strQuery.append("/cgi-bin/fwcamget.cgi?ServerId=");
		strQuery.append(ServerId);
		strQuery.append("&CameraId=");
		strQuery.append(CameraId);
		strQuery.append("&FwCgiVer=");
		PrintfFormat pFormat=new PrintfFormat("0x%04x");
		strQuery.append(pFormat.sprintf(FWCGI_VERSION));

		return CgiSingle(
			strQuery.toString(),
			IPAdr, nPort, uid, pwd, infoBuffer);

	}

	public final int FwPtzGetCgi(int ServerId, String IPAdr,
			int nPort, String uid, String pwd, byte[] infoBuffer){

		StringBuffer strQuery = new StringBuffer(MAX_QUERY);
		strQuery.append("/cgi-bin/fwptzget.cgi?ServerId=");
		strQuery.append(ServerId);
		strQuery.append("&FwCgiVer=");
		PrintfFormat pFormat=new PrintfFormat("0x%04x");
		strQuery.append(pFormat.sprintf(FWCGI_VERSION));

		return CgiSingle(
			strQuery.toString(),
			IPAdr, nPort, uid, pwd, infoBuffer);
	}

	/**
	 * A non-null CameraId is sent in place of PauseTime; only one of the two appears in the query.
	 */
	public final int FwStCtrCgi(int ServerId, int AppKey,
			int DaemonId, String Action, String CameraId,
			int PauseTime, String IPAdr, int nPort, String uid, String pwd, byte[] infoBuffer){

		StringBuffer strQuery = new StringBuffer(MAX_QUERY);
		strQuery.append("/cgi-bin/fwstctr.cgi?ServerId=");
		strQuery.append(ServerId);
		strQuery.append("&AppKey=");
		PrintfFormat pFormat=new PrintfFormat("0x%08x");
		strQuery.append(pFormat.sprintf(AppKey));
		strQuery.append("&DaemonId=");
		strQuery.append(DaemonId);
		strQuery.append("&Action=");
		strQuery.append(Action);

		if(null!=CameraId){
			strQuery.append("&CameraId=");
			strQuery.append(CameraId);
		}else{
			strQuery.append("&PauseTime=");
			strQuery.append(PauseTime);
		}

		strQuery.append("&FwCgiVer=");
		pFormat=new PrintfFormat("0x%04x");
		strQuery.append(pFormat.sprintf(FWCGI_VERSION));

		return CgiSingle(
			strQuery.toString(),
			IPAdr, nPort, uid, pwd, infoBuffer);
	}
	
	/**
	 * ServerId is not used; AspName is sent as the request path unchanged.
	 */
	public final int GetAsp(int ServerId, String IPAdr,
			int nPort, String uid, String pwd, byte[] infoBuffer,
			String AspName){
		return AspSingle(AspName,IPAdr, nPort, uid, pwd, infoBuffer);
	}
	
}
