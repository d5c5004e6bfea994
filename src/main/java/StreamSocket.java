import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Blocking TCP connection. Reads time out after SOCKET_TIMEOUT ms.
 */
public final class StreamSocket
{
    private Socket          m_sckSource             = null;     //数据源句柄
    private DataInputStream m_disInStream           = null;     //输入流
    private DataOutputStream    m_dosToSource           = null;     //输出流
    private int             m_nPort                 = 80;       //端口号
    private String          m_strHost               = null;     //数据源主机地址

    public static final int SOCKET_TIMEOUT          = 5000;     //连接超时
    
    //结束符查找状态
    public static final int STATE0                  = 0;
    public static final int STATE1                  = 1;
    public static final int STATE2                  = 2;
    public static final int STATE3                  = 3;
    public static final int STATE4                  = 4;
    
//·功能：    初始化
//·原型：    public StreamSocket(int port, String host)
//·参数：    int port    : 端口号
//·        string host : 数据源主机地址
//·返回：    无
    public StreamSocket(int port, String host){
        m_strHost = host;
        m_nPort = port;
    }

//·功能：    建立连接
//·原型：    public boolean InitializeSocket(void)
//·参数：    无
//·返回：    boolean : 真：成功, 假：失败
    public final boolean InitializeSocket(){
        try{
            this.m_sckSource = new Socket(this.m_strHost, this.m_nPort);
            // A read blocked longer than 5000 ms throws SocketTimeoutException, which is an
            // IOException, so the read methods report failure instead of hanging.
            this.m_sckSource.setSoTimeout(SOCKET_TIMEOUT);
            InputStream isStream = this.m_sckSource.getInputStream();
            this.m_disInStream = new DataInputStream(isStream);
            OutputStream osStream = this.m_sckSource.getOutputStream();
            this.m_dosToSource = new DataOutputStream(osStream);
            return true;
        }catch (IOException e){
            return false; 
        }
    }

//·功能：    发送数据
//·原型：    public int SendData(string request)
//·参数：    string request: 请求字串
//·返回：    int : 发送尺寸
    public final int SendData(String request){
        try{
           // writeBytes sends only the low byte of each char, so the request must be single-byte
           // text. The return value is the char count.
           this.m_dosToSource.writeBytes(request);
           return request.length();
        }catch(IOException e){
            return 0;
        }
    }

//·功能：    读取数据
//     必须要读满指定的尺寸
//·原型：    public int ReadData(byte buff[], int length, int filledSize)
//·参数：    byte buff[] : 接收缓存
//·        int length  : 读取尺寸
//·        int filledSize: 开始位置
//·返回：    int : 读取数据尺寸, 出错时为0
    public final int ReadData(byte buff[], int length, int filledSize){
        try{
            // Out-of-range arguments return 0 without reading, the same as an error. A length of 0
            // also returns 0, which callers treat as failure. readFully blocks until all length
            // bytes arrive or the stream ends.
            if(length >= 0 && filledSize >= 0 && length <= buff.length - filledSize){
                m_disInStream.readFully(buff, filledSize, length);
                return length;
            } else {
                return 0;
            }
        } catch(IOException e){
            return 0; 
        }
    }
   
//·功能：    获取流输入的一些数据
//      可能会小于指定尺寸
//·原型：    public int SocketRecv(byte buff[], int length, int nReadPos)
//·参数：    byte buff[] : 接收缓存
//·        int length  : 读取尺寸
//·        int nReadPos: 开始位置
//·返回：    int : 实际读取数据尺寸
    public final int SocketRecv(byte buff[], int length, int nReadPos){
        int nReadSize = 0;
        try{
            // Reads byte by byte so that on timeout or end of stream the partial count is
            // returned. Bytes already stored are kept.
            for(nReadSize = 0; nReadSize < length; nReadSize++){
                buff[nReadPos++] = this.m_disInStream.readByte();
            }
            return length;
        } catch(IOException e){
            return nReadSize; 
        }
    }

//·功能：    关闭Socket
//·原型：    public void CloseSocket(void)
//·参数：    无
//·返回：    无
    public final void CloseSocket(){
        try{
            // Any exception is ignored, including a NullPointerException when InitializeSocket
            // never set the streams.
            this.m_sckSource.close();
            this.m_disInStream.close();
            this.m_dosToSource.close();
        } catch(Exception e){
        }
    }

//·功能：读取HTTP协议报文头
//·原型：public int ReadHttpHeader(byte pByte[])
//·参数：byte[] pByte
//·返回：读取的字节数, 出错时为-1
    public final int ReadHttpHeader(byte pByte[]){
        int nReadCounter = 0;
        int nStatus = STATE0;
        // Reads one byte at a time so nothing past the blank line is consumed. When pByte fills
        // first, pByte.length is returned without the end marker.
        while(nReadCounter < pByte.length){
            if(0 >= this.ReadData(pByte, 1, nReadCounter)){
                return -1;
            }
            nStatus = FindEndOfHeader(nStatus, (char)pByte[nReadCounter]);
            nReadCounter++;
            if(nStatus == STATE4){
                break;
            }
        }
        return nReadCounter;
    }

//·功能：找结束符
//·原型：private int FindEndOfHeader(int nMode, char a)
//·参数：int nMode: 现在的状态
//      char a:   查找的字符
//·返回：新的状态
    private final int FindEndOfHeader(int nMode, char a){
        // The state counts how much of CR LF CR LF has matched so far. Any other character resets
        // it to STATE0.
        if(a == '\r'){
            switch(nMode){
              case STATE0:
                  return STATE1;
              case STATE2:
                  return STATE3;
              default:
                  return STATE0;
            }
        } else { 
            if(a == '\n'){
                switch(nMode){
                  case STATE1:
                      return STATE2;
                  case STATE3:
                      return STATE4;
                  default:
                      return STATE0;
                }
            } else {
                return STATE0;
            }
        }
    }
    
}
