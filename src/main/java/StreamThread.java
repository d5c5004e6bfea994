import java.awt.Component;
import java.util.Vector;

/**
 * Pumps frames from the CGI stream into ImageQueue and sends camera and interval changes through
 * control requests.
 */
public class StreamThread  extends Component implements Runnable
{
    public StreamApplet app                     = null;

    public volatile Thread pumpImageThread      = null;
    
    public ImgCan       ImgView                 = null;

    private SingleCgi   m_sysCGI                = null;

    private StreamCgi   m_stmCGI                = null;

    private byte        m_pResBuff[];

    protected Vector    ImageQueue              = null;
    protected IMsg      m_IMsg                  = null;

    protected int       Q_IMG_LENTH             = 0;

    //构图用信息结构
    private FInfo       opInfo                  = null;

//·功能：  构造函数
//·参数：  Vector imgque: 数据队列
//        int qNum: 队列尺寸
//        FInfo fInfo: 连接信息
//        StreamApplet Papp: 所属Applet
    public StreamThread(Vector imgque, int qNum, FInfo fInfo, StreamApplet Papp){
        // Q_IMG_LENTH is the queue size at which EnQueue starts waiting.
        this.Q_IMG_LENTH = qNum;
        this.ImageQueue = imgque;
        this.opInfo = fInfo;
        this.app = Papp;
    }

//·功能: 启动流获得线程
//·原型: public void start()
//·参数: 无
//·返回: 无
    public void start(){
        //建立并启动一个CGI流模块
        this.m_sysCGI = new SingleCgi();
        // stop() relies on start() having created m_stmCGI.
        this.m_stmCGI = new StreamCgi();
        this.pumpImageThread = new Thread(this);
        this.pumpImageThread.setPriority(Thread.MIN_PRIORITY);
        this.pumpImageThread.start();
    }

//·功能: 停止流获得线程
//·原型: public void stop()
//·参数: 无
//·返回: 无
    public void stop(){
        Thread thread = pumpImageThread;
        // run() leaves its loop once pumpImageThread is cleared. Closing the socket makes a
        // blocked read fail, and the interrupt ends a sleep or a wait.
        pumpImageThread = null;
        this.m_stmCGI.CloseCgiStream();
        if(thread != null)
            thread.interrupt();
    }

//·功能: 流获得线程的执行函数
//·原型: public void run()
//·参数: 无
//·返回: 无
    public void run(){
        //状态机: 0 - 需要建立流连接, 1 - 流连接已建立
        int nStatus = 0;
        
        int nAppKey = 0;

        //扫描模式
        int[] iScanMode = new int[1];
        int[] DaemonIDBuff = new int[1];

        //尚未取得DaemonID时为-1
        DaemonIDBuff[0] = -1;

        StringBuffer tstr = null;

        while(null != this.pumpImageThread){
            switch(nStatus){
              default:
              case 0:
                // A new AppKey is made for every connection attempt, below 1000000000, and sent as
                // 8 hex digits. For example, 305419896 becomes "0x12345678". Control requests
                // reuse it with the DaemonId.
                nAppKey = (int)(Math.random()*1000000000);

                //构造CGI请求包
                tstr = new StringBuffer(1024);
                tstr.append("/cgi-bin/fwstream.cgi?ServerId=");
                tstr.append(this.opInfo.m_iServerID);
                tstr.append("&AppKey=");
                tstr.append(new PrintfFormat("0x%08x").sprintf(nAppKey));
                tstr.append("&CameraId=");
                tstr.append(this.GetCamList(this.opInfo.m_QueryMng.GetCurrCamList()));
                tstr.append("&PauseTime=");
                tstr.append(this.opInfo.m_QueryMng.GetCurrInterval());
                tstr.append("&FwCgiVer=");
               // The version is always sent as "0x0001".
               tstr.append(new PrintfFormat("0x%04x").sprintf(1));

                CgiQueryInfo qInfo = new CgiQueryInfo(tstr.toString(), this.opInfo.m_strIP, this.opInfo.m_iPort, this.opInfo.m_strID, this.opInfo.m_strPWD);               
                if(false == this.m_stmCGI.OpenCgiStream(qInfo)){
                    //连接错误,线程暂停
                    try{
                        // nStatus stays 0, so the connection is retried after the pause.
                        Thread.sleep(5000);   //休眠5000ms
                    } catch(Exception ex){
                    }
                    break;
                } else {
                    //连接成功
                    nStatus = 1;
                    // A new connection starts at an unknown stream position, so it must search for
                    // a boundary first. Its DaemonId comes with its first frame.
                    iScanMode[0] = StreamCgi.SCAN_RAW_MODE;
                    DaemonIDBuff[0] = -1;
                    break;
                }

              case 1:
                //CGI控制连接存在
                //是否调整图像源
                if((-1 != DaemonIDBuff[0]) &&
                (true != this.UpdateCamSource(nAppKey, DaemonIDBuff[0]))){
                  //source更新错误,需要重连,nStatus置0,并关闭源地址的连接
                    nStatus = 0;
                    this.m_stmCGI.CloseCgiStream();
                    break;
                }
                //获取数据
                if (0 != this.opInfo.m_QueryMng.GetCurrCamList()) {
                  //目前还有需要显示的图像
                  m_pResBuff = new byte[512000];
                  if(0 >= this.m_stmCGI.GetCgiStream(m_pResBuff, iScanMode, DaemonIDBuff)){
                    //取流时出错,需要重连,nStatus置0,并关闭源地址的连接
                      nStatus = 0;
                      this.m_stmCGI.CloseCgiStream();
                      //通知Applet停止更新数据
                      this.opInfo.m_bNetStatus = true;
                      this.ImgView = new ImgCan(this.app);
                      this.ImgView.Disconnect();
                  } else {
                      m_IMsg = new IMsg();
                      m_IMsg.m_iCamNum = JHManda.StreamToShort(m_pResBuff, JHManda.OFFSET_CAMERA_ID);
                      m_IMsg.m_jpegbuff = m_pResBuff;
                      m_IMsg.m_strTime = this.MakeServerTime(m_pResBuff);

                      this.EnQueue(m_IMsg);
                  }
                } else {
                  //关闭当前的连接
                  this.m_stmCGI.CloseCgiStream();

                  //所有摄像头都已经关闭，把线程休眠，直到被唤醒
                  nStatus = 0;
                  // Forgets the DaemonId so the next connection waits for a new one before sending
                  // control requests.
                  DaemonIDBuff[0] = -1;
                  // The monitor is this Thread object, pumpImageThread in AwakeStreamThread. A
                  // wakeup reconnects; if no camera is selected yet, the loop ends up waiting here
                  // again. A camera selected since the check above is seen here, so its wakeup is
                  // not lost.
                  synchronized(Thread.currentThread()){
                    try{
                      if (0 == this.opInfo.m_QueryMng.GetCurrCamList()) Thread.currentThread().wait();
                    } catch(InterruptedException e){
                    }
                  }
                }
                break;
            }  //switch 结束
        }
    } 

//·功能: 调整图像源
//·原型: private boolean UpdateCamSource(int nAppKey, int nDaemonID)
//·参数: int nAppKey: AppKey
//  int nDaemonID: DaemonID
//·返回: boolean - 更新是否成功
    private boolean UpdateCamSource(int nAppKey, int nDaemonID){
        String strRemoveList = null;
        String strAddList = null;

        byte pResBuff[] = new byte[1024];

        if(this.opInfo.m_QueryMng.GetCurrCamList() != this.opInfo.m_QueryMng.GetPrevCamList()){

            // For example, previous 0b0101 and current 0b0110 remove camera "1" and add camera
            // "2".
            int temListNeedRemove = this.opInfo.m_QueryMng.GetPrevCamList() & (~(this.opInfo.m_QueryMng.GetCurrCamList()));
            int temListNeedAdd = this.opInfo.m_QueryMng.GetCurrCamList() & (~(this.opInfo.m_QueryMng.GetPrevCamList()));

            strRemoveList = this.GetCamList(temListNeedRemove);
            strAddList = this.GetCamList(temListNeedAdd);

            //调用摄像头队列添加函数
            if((null != strAddList) && (strAddList.length() > 0)){
                // Any failure returns before SyncCamList, so the same difference is sent again
                // after the reconnect.
                if(0 > this.m_sysCGI.FwStCtrCgi(this.opInfo.m_iServerID, nAppKey, nDaemonID, "Add",
                                                strAddList, 0, this.opInfo.m_strIP, this.opInfo.m_iPort,
                                                this.opInfo.m_strID, this.opInfo.m_strPWD, pResBuff)){
                    return false;
                }
            }

            //把摄像头从队列中移除
            if((null != strRemoveList) && (strRemoveList.length() > 0)){
                if(0 > this.m_sysCGI.FwStCtrCgi(this.opInfo.m_iServerID, nAppKey, nDaemonID, "Remove",
                                    strRemoveList, 0, this.opInfo.m_strIP, this.opInfo.m_iPort,
                                    this.opInfo.m_strID, this.opInfo.m_strPWD, pResBuff)){
                    return false;
                }
            }
            //同步CamList
            this.opInfo.m_QueryMng.SyncCamList();
        }

        //比较CGI发送频率,并调整
        if(this.opInfo.m_QueryMng.GetCurrInterval() !=  this.opInfo.m_QueryMng.GetPrevInterval()){
            if(0 > this.m_sysCGI.FwStCtrCgi(this.opInfo.m_iServerID, nAppKey, nDaemonID, "Set",
                                null, this.opInfo.m_QueryMng.GetCurrInterval(),
                                this.opInfo.m_strIP, this.opInfo.m_iPort,
                                this.opInfo.m_strID, this.opInfo.m_strPWD, pResBuff)){
                return false;
            }
            this.opInfo.m_QueryMng.SyncInterval();
        }
        return true;
    }

//·功能: 由摄像头掩码获得摄像头列表
//·原型: private String GetCamList(int camList)
//·参数: int camList         - 摄像头列表掩码
//·返回: String 摄像头列表字符串
    private String GetCamList(int camList){
        StringBuffer tstr = new StringBuffer(32);
        int bCamOnList;
        int nBit = 1;
        int nNum = FInfo.MAX_CAMNUM;
        // Only the low 6 bits are used. For example, 0b100101 gives "1,3,6", and 0 gives "".
        for(int j = 0;j < nNum;j++){
            //掩码比较
            bCamOnList = (camList&nBit);
            if(bCamOnList != 0){
                tstr.append(j+1);
                tstr.append(",");
            }
            nBit = nBit << 1;
        }

        String strList = tstr.toString();
        if ( strList.length() > 0 ){
            return strList.substring(0, strList.length()-1);
        }else{
            return strList;
        }
    }

//·功能：    重唤醒线程
//·原型：    public void AwakeStreamThread()
//·参数：    无
//·返回：    无
    public void AwakeStreamThread(){
        // start() must have run, because pumpImageThread is the monitor. If run() is not waiting,
        // the notify has no effect.
        synchronized(pumpImageThread){
            try{
                pumpImageThread.notify();
            }catch(IllegalMonitorStateException a){
                pumpImageThread.notify();
            }
        }
    }

//·功能：    队列的写入操作
//·原型：    public synchronized void EnQueue(IMsg msg)
//·参数：    IMsg msg: 写入队列的数据
//·返回：    无
    public synchronized void EnQueue(IMsg msg){
        
        if(msg == null)
            return;
        // Waits once when the queue holds Q_IMG_LENTH or more messages; the consumer must notify
        // ImageQueue to end the wait. After any wakeup, including an interrupt, the message is
        // added without checking the size again.
        synchronized(ImageQueue){
            if(Q_IMG_LENTH <= ImageQueue.size()){
                try{
                    ImageQueue.wait();
                } catch(InterruptedException e){
                }
                ImageQueue.addElement(msg);
                ImageQueue.notify();
            } else {
                ImageQueue.addElement(msg);
                ImageQueue.notify();
            }
        }

    }


//·功能: 返回服务器时间
//·原型: private String MakeServerTime(byte[] m_pResBuff)
//·参数: byte[] m_pResBuff
//·返回: String - 服务器时间字符串
    private String MakeServerTime(byte[] m_pResBuff){
        StringBuffer tstr = new StringBuffer();
        tstr.append(new PrintfFormat("%04d").sprintf(JHManda.StreamToShort(m_pResBuff, JHManda.OFFSET_TIME_YEAR)));
        tstr.append("/");
        tstr.append(new PrintfFormat("%02d").sprintf(m_pResBuff[JHManda.OFFSET_TIME_MONTH]));
        tstr.append("/");
        tstr.append(new PrintfFormat("%02d").sprintf(m_pResBuff[JHManda.OFFSET_TIME_DAY]));
        tstr.append(" ");
        tstr.append(new PrintfFormat("%02d").sprintf(m_pResBuff[JHManda.OFFSET_TIME_HOUR]));
        tstr.append(":");
        tstr.append(new PrintfFormat("%02d").sprintf(m_pResBuff[JHManda.OFFSET_TIME_MIN]));
        tstr.append(":");
        tstr.append(new PrintfFormat("%02d").sprintf(m_pResBuff[JHManda.OFFSET_TIME_SEC]));
        tstr.append(".");
        // The tick byte is scaled by 10 into three digits. For example, 45 prints as "450".
        tstr.append(new PrintfFormat("%03d").sprintf(m_pResBuff[JHManda.OFFSET_TIME_TICK]*10));
        return tstr.toString();
    }

}
