/**
 * Reads one JPEG frame at a time from a multipart HTTP CGI stream. Each frame is a boundary block,
 * a fixed header of JHManda.sizeof() bytes, an extra header whose size depends on flag bits, the
 * image data, and then the next boundary block, which carries the DaemonId.
 */
public class StreamCgi {

    private static final int AUTH_BUFF_SIZE             = 100;      //认证信息的最大尺寸
    private static final int MAX_PACK_SIZE              = 65536;    //JPEG数据的最大尺寸

    private static final int MAX_QUERY                  = 1024;     //CGI请求的最大尺寸
    private static final int TIMEOUT                    = 5000;     //连接超时

    private static final String BOUNDARY                = "--myboundary";      //通信数据分割符
    private static final String DAEMONID                = "DaemonId:";         //DaemonId标记名
    private static final String SEPERATOR               = "\r\n\r\n";          //HTTP协议报头分隔符

    private static final int MAX_HTTP_HEADER            = 200;
    private static final int MAX_RANGE_TO_SEARCH        = 100;

    //分隔符报文模板
    private static final String MYBOUNDARY          = "--myboundary\r\nContent-type:image/jpeg\r\n"+"DaemonId:"+"0xDDDDDDDD"+"\r\n\r\n";
    /**
     * Only this prefix is compared. Reads still take exactly MYBOUNDARY.length() bytes per
     * boundary block, so a received DaemonId value must be as long as the one in the template.
     */
    private static final String BOUNDARY_1          = "--myboundary\r\nContent-type:image/jpeg\r\n"+"DaemonId:";
    private static final String BOUNDARY_2          = "0xDDDDDDDD"+"\r\n\r\n";
    private static final String CONTENT_LENGTH      = "Content-Length:";

    private static final int MAX_TEXT                   = 12;
    private static final int MAX_IPADDR                 = 20;
    private static final int MAX_DIGIT                  = 5;
    private static final int R_SUCCESS                  = 1;
    private static final int R_FAILURE                  = 0;
    private static final int R_ERROR                    = -1;

    //特殊常量
    private static final int INVALID_DAEMONID           = -1;       //初始值

    //自定义常量
    private static final int MAX_READ_SINGLE            = 0x200;
    private static final int FWCGI_VERSION              = 1;
    private static final int PAUSE_TIME                 = 0;
    
    private StreamSocket    m_StreamSock            = null;     //数据源句柄

    private StringBuffer    m_strRequestString      = null;     //CGI流请求报文
    private String          m_strRequest            = null;     //CGI流请求报文
    private String          m_strAuth               = null;

    public static final int SCAN_RAW_MODE               = 0x00;     //扫描模式,原始模式
    public static final int SCAN_CAN_MODE               = 0x01;     //扫描模式,变裁模式

    //扫描模式定义
    private int             m_iScanMode             = SCAN_RAW_MODE;    //扫描模式,缺省为原始模式

    private CgiQueryInfo    m_qInfo                 = null;

    //报文解析结果常量
    private static final int MAX_RESPONSE               = 0x400;

    private static final int STATE0                     = 0;
    private static final int STATE1                     = 1;
    private static final int STATE2                     = 2;
    private static final int STATE3                     = 3;
    private static final int STATE4                     = 4;

    private static final int JPG_NORMAL                 = 0x00;
    private static final int JPG_COMPRESSION            = 0x01;
    private static final int JPG_ENCRYPTION             = 0x02;

    private static final int MAX_REQUEST_STRING_SIZE    = 100;

//·功能：    连接到指定的地址,准备传送流数据
//·原型：    public boolean OpenCgiStream(CgiQueryInfo qInfo)
//·参数：    CgiQueryInfo qInfo： CGI查询信息
//·返回：    boolean: true : 成功
//               false : 失败
    public final boolean OpenCgiStream(CgiQueryInfo qInfo){
		if(qInfo == null)return false;
		
        this.m_StreamSock = new StreamSocket(qInfo.m_iPort, qInfo.m_strIP);
        // If the connection fails, the streams stay null. CloseSocket ignores the exception this
        // causes.
        if(false == this.m_StreamSock.InitializeSocket()){
            this.m_StreamSock.CloseSocket();
            return false;
        }
        m_strRequestString = new StringBuffer(MAX_REQUEST_STRING_SIZE);
        this.m_strRequestString.append("GET ");
        this.m_strRequestString.append(qInfo.m_strQuery);
        this.m_strRequestString.append(" HTTP/1.1\r\nHost: ");
        this.m_strRequestString.append(qInfo.m_strIP);
        this.m_strRequestString.append("\r\nConnection: Keep-Alive\r\n");
        // m_strID must not be null. An empty id sends no Authorization header; otherwise Basic
        // credentials are base64 of "id:pwd".
        if(qInfo.m_strID.length() > 0){
            this.m_strAuth = MIMEBase64.encode(qInfo.m_strID+":"+qInfo.m_strPWD);
            this.m_strRequestString.append("Authorization: Basic ");
            this.m_strRequestString.append(this.m_strAuth);
            this.m_strRequestString.append("\r\n");
        }
        this.m_strRequestString.append("\r\n");
        this.m_strRequest = this.m_strRequestString.toString();
        // SendData reports 0 only when the write fails or the request is empty. Either case drops
        // the connection.
        if(0 == this.m_StreamSock.SendData(this.m_strRequest)){
            this.m_StreamSock.CloseSocket();
            return false;
        }
        return true;
    }

//·功能：    断开与指定地址的连接
//·原型：    public void CloseCgiStream(void)
//·参数：    无
//·返回：    无
    public final void CloseCgiStream(){
        // OpenCgiStream must have been called first, because m_StreamSock is null until then.
        this.m_StreamSock.CloseSocket();
        return;
    }

//·功能：    获取JPEG流数据及附加信息
//      从CGI流中取出一份数据,并根据结果调整扫描模式
//·原型：    public int GetCgiStream(byte buff[], int[] iScanMode, int[] DaemonIDBuff)
//·参数：    byte buff[]: 接收数据的缓存
//·        int[] iScanMode: 扫描格式
//        int[] DaemonIDBuff: DaemonID
//·返回：
//      R_SUCCESS  (=  1)  : 成功
//      R_ERROR    (< 0)   : 发生错误
    public final int GetCgiStream(byte buff[], int[] iScanMode, int[] DaemonIDBuff){
        // iScanMode[0] is read and written. A raw read leaves the stream right after a boundary
        // block, so the next call switches to can mode and starts at the header. A can-mode
        // failure falls back to raw mode so the next call searches for a boundary again. Callers
        // only ever see R_SUCCESS or R_ERROR.
        int nReturn = R_FAILURE;

        if(SCAN_CAN_MODE == iScanMode[0]){   //比较当前的模式是否为变裁模式
            nReturn = this.GetCgiStreamCanMode(buff, DaemonIDBuff);
            if(R_FAILURE == nReturn){
                iScanMode[0] = SCAN_RAW_MODE;    //调整扫描模式
                nReturn = R_ERROR;
            }
        } else {
            nReturn = this.GetCgiStreamRawMode(buff, DaemonIDBuff);
            if(R_FAILURE == nReturn){
                nReturn = R_ERROR;
            } else {
                iScanMode[0] = SCAN_CAN_MODE;    //调整扫描模式
            }
        }
        return nReturn;
    }

//·功能：    从流数据源中获取原始格式的流数据(未经裁剪的,包括JPEG头和所有附加数据)
//      在CGI流中查找第一个分隔符,再取出一份数据
//·原型：    private int GetCgiStreamRawMode(byte buff[], int[] DaemonIDBuff)
//·参数：    byte buff[]: 接收数据的缓存
//·        int[] DaemonIDBuff: DaemonID
//·返回：
//      R_SUCCESS  (=  1)  : 成功
//      R_FAILURE  (=  0)  : 失败
    private final int GetCgiStreamRawMode(byte buff[], int[] DaemonIDBuff){
        // Each phase returns how many valid bytes sit at buff[0] for the next phase, or a negative
        // value to stop.
        int nReadPos = 0;

        //查找第一个分隔符
        if( 0 > (nReadPos = this.FindFirstBoundaryPhase(buff))){
            return R_FAILURE;
        }
        //读取第一个分隔符
        if(0 > (nReadPos = this.ReadFirstBoundaryPhase(buff, nReadPos))){
            return R_FAILURE;
        }
        //读JPEG头数据
        if(0 > (nReadPos = this.ReadJpegHeaderPhase(buff, nReadPos))){
            return R_FAILURE;
        }

        //读JPEG数据
        if(0 > (nReadPos = this.ReadJpegDataPhase(buff, nReadPos))){
            return R_FAILURE;
        }

        //读第二个分隔符
        if(0 > (nReadPos = this.ReadSecondBoundaryPhase(buff, nReadPos, DaemonIDBuff))){
            return R_FAILURE;
        }
        return R_SUCCESS;
    }

//·功能: 读第一个分隔符前查找分隔符
//·原型: private int FindFirstBoundaryPhase(byte buff[])
//·参数: byte buff[]
//·返回:  int - 移到缓存开头的分隔符起的数据长度, 失败时为-1
    private final int FindFirstBoundaryPhase(byte buff[]){
        int nReadSize = 0;
        int nReadPos = 0;
        int nChunkSize = 0;
        int nBoundaryStartPos = 0;
        int[] nPara1 = new int[1];
        int[] nPara2 = new int[1];
        // Reads in chunks of at most MYBOUNDARY.length() + JHManda.sizeof() bytes. Fails when the
        // buffer fills without a boundary or the stream ends.
        while(nReadPos < buff.length){
            nChunkSize = Math.min(buff.length - nReadPos, MYBOUNDARY.length() + JHManda.sizeof());
            if( 0 >= (nReadSize = this.m_StreamSock.SocketRecv(buff, nChunkSize, nReadPos))){
                return -1;
            }
            nReadPos += nReadSize;
            if(R_SUCCESS == FindFirstBoundary(buff, nBoundaryStartPos, nReadPos, nPara1, nPara2)){
                // Moves everything from the boundary onward to buff[0]. The returned count covers
                // the boundary plus any bytes already read past it.
                System.arraycopy(buff, nPara1[0], buff, 0, nPara2[0]);
                return nPara2[0];
            }
            // Counts the bytes searched before the next chunk so the next search can overlap them.
            nBoundaryStartPos += nReadSize;
        }
        return -1;
    }

//·功能: 查找第一个起始分隔符
//·原型: private int FindFirstBoundary(byte buff[], int startPos, int filledSize,
//                                         int pPara1[], int pPara2[])
//·参数: int startPos: 本次读取前的计数
//      int filledSize:  读取的总字节数
//      int pPara1[]: 起始位置参数
//      int pPara2[]: 起始字符串长度参数
//·返回: R_SUCCESS, R_FAILURE
    private final int FindFirstBoundary(byte buff[], int startPos, int filledSize, int[] pPara1, int[] pPara2){
        int BoundarySize = BOUNDARY.length();
        if(filledSize < BoundarySize){
            return R_FAILURE;
        }
        // The search backs up by up to BOUNDARY.length() bytes so a boundary split across two
        // reads is still found. For example, startPos 30 with a 12-char boundary searches from 18;
        // startPos 5 searches from 0.
        int dRemain = startPos;
        int iSearchPos = startPos;
        if(dRemain < BoundarySize){
            iSearchPos = startPos - dRemain;
        } else {
            iSearchPos = startPos - BoundarySize;
        }
        if(R_SUCCESS == FindBoundary(buff, iSearchPos, filledSize - iSearchPos, pPara1, pPara2)){
            return R_SUCCESS;
        }
        return R_FAILURE;
    }

//·功能: 查找分段位置
//·原型: private int FindBoundary(byte buff[], int startPos, int filledSize, int pPara1[], int pPara2[])
//·参数: int startPos: 读取开始位置
//      int filledSize:  读取长度
//      int pPara1[]: 起始位置参数
//      int pPara2[]: 起始字符串长度参数
//·返回: R_SUCCESS, R_FAILURE
    private final int FindBoundary(byte buff[], int startPos, int filledSize, int[] pPara1, int[] pPara2){
        int iStartPos1 = memmem(buff, BOUNDARY, filledSize, startPos);
        if(iStartPos1 != -1){
            // pPara1 holds the absolute start of the boundary. pPara2 holds the bytes from there
            // to the end of the filled data.
            pPara1[0] = startPos + iStartPos1;
            pPara2[0] = filledSize - iStartPos1;
            return R_SUCCESS;
        }
        return R_FAILURE;
    }

//·功能: 读取第一个分隔符
//      成功结束后,数据缓存中的第一分隔符部分被剥掉
//·原型: private int ReadFirstBoundaryPhase(byte buff[], int nReadPos)
//·参数: byte buff[]
//·       int nReadPos: 读取起始数据的长度
//·返回:  int - 读取第一个分隔符后的起始位置
    private final int ReadFirstBoundaryPhase(byte buff[], int nReadPos){
        int nReadSize;
        int BoundarySize = MYBOUNDARY.length();
        // Tops up a partial boundary block with an exact read. The whole buffer is then boundary,
        // so no data follows it.
        if(nReadPos < BoundarySize){
            if( 0 >= (nReadSize = this.m_StreamSock.ReadData(buff, BoundarySize - nReadPos, nReadPos))){
                return -1;
            }
            String tstr = new String(buff, 0, BOUNDARY_1.length());
            if(!tstr.equals(BOUNDARY_1)){
                return -1;
            }
            //分隔符之后没有已读的数据
            return 0;
        }
        String tstr = new String(buff, 0, BOUNDARY_1.length());
        if(!tstr.equals(BOUNDARY_1)){
            return -1;
        }
        //数据缓存中的第一分隔符部分被剥掉
        int remain = nReadPos - BoundarySize;
        System.arraycopy(buff, BoundarySize, buff, 0, remain);
        return remain;
    }

//·功能: 读取JPEG头部数据
//·原型: private int ReadJpegHeaderPhase(byte buff[], int nReadPos)
//·参数: byte buff[]
//·       int nReadPos: 读取起始数据的长度
//·返回:  int - 读取JPEG头后的起始位置
    private final int ReadJpegHeaderPhase(byte buff[], int nReadPos){
        int nReadSize;
        // Makes sure at least the fixed header is at buff[0]. When more bytes are already
        // buffered, nReadPos is returned unchanged.
        if(nReadPos < JHManda.sizeof()){
            if( 0 >= (nReadSize = this.m_StreamSock.ReadData(buff, JHManda.sizeof() - nReadPos, nReadPos))){
                return -1;
            }
            nReadPos = JHManda.sizeof();
        }
        return nReadPos;
    }

//·功能: 读取JPEG实际图像数据
//      成功结束后,头部中的数据长度按实际保留的附加头尺寸修正
//·原型: private int ReadJpegDataPhase(byte buff[], int nReadPos)
//·参数: byte buff[]
//·       int nReadPos: 读取起始数据的长度
//·返回:  int - 读取JPEG数据后的起始位置
    private final int ReadJpegDataPhase(byte buff[], int nReadPos){
        int nReadSize, nOffset, nReadLength, nReadSum;
        int iHeaderSize;
        // The low two bits of the option flag select the extra-header layout.
        nOffset = JHManda.StreamToShort(buff, JHManda.OFFSET_OPTION_FLAGE);
        iHeaderSize = this.GetHeaderSize((short) nOffset);
        if(0 == iHeaderSize){
            return -1;
        }

        // Bytes held past the fixed header, left by a boundary found across two reads, are the
        // start of the extra header, and past its end the start of the data. The rest of the
        // extra header is read directly after the bytes already held.
        int nHeld = nReadPos - JHManda.sizeof();
        if( nHeld < iHeaderSize && 0 >= (nReadSize = this.m_StreamSock.ReadData(buff, iHeaderSize - nHeld, nReadPos))){
            return -1;
        }
        nHeld = Math.max(0, nHeld - iHeaderSize);
        nReadPos = JHManda.sizeof();
        System.arraycopy(buff, nReadPos + iHeaderSize, buff, nReadPos + (JHStand.sizeof() - 2), nHeld);

        // 得到头部中记录的数据总长度
        nReadLength = JHManda.StreamToInt(buff, JHManda.OFFSET_IMAGE_SIZE);
        // 再减掉已读出的，就是要读的数据长度。
        nReadLength = nReadLength - iHeaderSize - (JHManda.sizeof());
        // Data always starts JHStand.sizeof() - 2 bytes past nReadPos, whatever iHeaderSize was.
        // This gives every frame the same layout on return; the stored length is corrected below
        // to match.
        if(0 >= (nReadSum = this.m_StreamSock.ReadData(buff, nReadLength - nHeld, nReadPos + (JHStand.sizeof() - 2) + nHeld))){
            return -1;
        }
        int iJHStandSize = JHStand.sizeof() - 2;
        nOffset = JHManda.StreamToInt(buff, JHManda.OFFSET_IMAGE_SIZE);
        // For example, a stored 10000 with iHeaderSize 40 and JHStand.sizeof() - 2 of 30 becomes
        // 9990.
        nOffset += iJHStandSize - iHeaderSize;
        JHManda.IntToStream(buff, JHManda.OFFSET_IMAGE_SIZE, nOffset);
        return nReadPos + (JHStand.sizeof() - 2) + nReadLength;
    }
    
//·功能: 获取附加头的尺寸
//      根据标志位得到本框架程序中定义的各类附加元素尺寸
//·原型: private int GetHeaderSize(short nOptionFlag)
//·参数: short nOptionFlag: 各类附加元素组合
//      
//·返回: 附加头中各类附加元素尺寸, 未知组合时为0
    private final int GetHeaderSize(short nOptionFlag){
        int iHeaderSize = 0;
        // Only bits 0 and 1 count. The encryption bit alone (value 2) gives 0, which fails the
        // frame.
        switch(nOptionFlag & 0x3){
            case JPG_NORMAL:
                iHeaderSize = JHStand.sizeof() - 2;
                break;
            case JPG_COMPRESSION:
                iHeaderSize = JHCompr.sizeof();
                break;
            case JPG_COMPRESSION | JPG_ENCRYPTION:
                iHeaderSize =  JHEncry.sizeof() + JHCompr.sizeof();
                break;
             default:
                break;
        }
        return iHeaderSize;
    }

//·功能: 读取第二个分隔符
//      并从中解析出DaemonID
//·原型: private int ReadSecondBoundaryPhase(byte buff[], int nReadPos, int[] daemonID);
//·参数: byte buff[]
//·       int nReadPos: 读取起始数据的长度
//·       int[] daemonID: DaemonID
//·返回:  int - 读取第二个分隔符后的位置
    private final int ReadSecondBoundaryPhase(byte buff[], int nReadPos, int[] daemonID){
        int nReadSize, BoundarySize;
        BoundarySize = MYBOUNDARY.length();
        // The trailing boundary block is read with exactly the template's length. It must match
        // that length for the stream to stay aligned for the next frame.
        if(0 >= (nReadSize = this.m_StreamSock.ReadData(buff, BoundarySize, nReadPos))){
            return -1;
        }

        String tstr = new String(buff, nReadPos, BOUNDARY_1.length());
        if(!tstr.equals(BOUNDARY_1)){
            return -1;
        }
        // The DaemonId is the text between "DaemonId:" and the next CRLF inside this block.
        tstr = CgiParser(buff, DAEMONID, BoundarySize, nReadPos);
        daemonID[0] = StrToInt(tstr);
        // The stream now sits at the next frame's header, which is where can mode expects to
        // start.
        return nReadPos + BoundarySize;
    }

//·功能: 在缓冲内寻找字符串的位置
//·原型: memmem(byte buff[], String pattern, int filledSize, int startPos);
//·参数: byte[] buff, String pattern
//·       int   filledSize, int startPos
//·返回: int - 字符串相对startPos的起始位置, 未找到时为-1
    private static int memmem(byte buff[], String pattern, int filledSize, int startPos) {
        // Decodes filledSize bytes from startPos a char per byte, so that a char index is a byte
        // index. The result is relative to startPos, or -1 if not found.
        String tstr = new String(buff,startPos, filledSize, java.nio.charset.StandardCharsets.ISO_8859_1);
        int szStartPos = tstr.indexOf(pattern, 0);        
        return szStartPos;
    }

//·功能: 在缓冲内解析标记后的值
//·原型: CgiParser(byte[] buff, String pattern, int filledSize, int startPos);
//·参数: byte[] buff, String pattern
//·       int   filledSize, int startPos
//·返回: String - pattern之后到"\r\n"之间的子串, 未找到时为null
    private static String CgiParser(byte[] buff, String pattern, int filledSize, int startPos){
        // Returns null when the pattern is missing or no CRLF follows it.
        String strTemp = new String(buff, startPos, filledSize);
        int szStartPos = strTemp.indexOf(pattern, 0);
        if ( 0 > szStartPos ) return null;
        int szEndPos = strTemp.indexOf("\r\n", szStartPos);
        if ( 0 > szEndPos ) return null;
        return strTemp.substring(szStartPos + pattern.length(), szEndPos);
    }

//·功能: 字符串转换为整数
//·原型: private static int StrToInt(String pattern);
//·参数: String pattern - 字符串, "0x"开头时按十六进制解析
//·返回: int - 整数
    private static int StrToInt(String pattern){
        int ret;
        // The 'x' is replaced with '0' so base 16 parsing accepts it; for example, "0x1F" becomes
        // "001F", which is 31. Eight digits at or above 0x80000000 give a negative int. Text that
        // is not a number throws NumberFormatException.
        if(pattern.startsWith("0x")){
            StringBuffer tstr = new StringBuffer(pattern);
            tstr.setCharAt(1, '0');
            ret = (int)Long.parseLong(tstr.toString(), 16);
        } else {
            ret = Integer.valueOf(pattern, 10).intValue();
        }
        return ret;
    }

//·功能: 从流中获取一张被变裁过的图像流数据
//·原型: private int GetCgiStreamCanMode(byte buff[], int[] daemonIDBuff)
//·参数: byte buff[]: 接收数据的缓存
//·        int[] daemonIDBuff: DaemonID
//·返回:
//      R_SUCCESS  (=  1)  : 成功
//      R_FAILURE  (=  0)  : 失败
    private final int GetCgiStreamCanMode(byte buff[], int[] daemonIDBuff){
        // Can mode does not search for a boundary. It relies on the previous call having consumed
        // the trailing boundary, so any misalignment fails and GetCgiStream returns to raw mode.
        int nReadPos = 0;
        //读JPEG头数据
        if(0 > (nReadPos = this.ReadJpegHeaderPhase(buff, nReadPos))){
            return R_FAILURE;
        }

        //读JPEG数据
        if(0 > (nReadPos = this.ReadJpegDataPhase(buff, nReadPos))){
            return R_FAILURE;
        }

        //读第二个分隔符
        if(0 > (nReadPos = this.ReadSecondBoundaryPhase(buff, nReadPos, daemonIDBuff))){
            return R_FAILURE;
        }
        return R_SUCCESS;
    }
}
