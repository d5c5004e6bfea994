/*
 * Builds the viewer's settings for an applet. It takes the connection target and credentials from
 * the code-base URL and HTML parameters, then reads server capabilities and per-user rights
 * through SingleCgi requests. Finally it loads the screen-to-camera layout, pause states and
 * timing into a QueryMng. Initialize runs these steps in a fixed order because each step reads
 * fields set by the steps before it. Every request reuses one shared response buffer. A failure to
 * read the server info or the user rights makes Initialize return false, while a failed
 * camera-name lookup leaves only that name unset.
 */
import java.applet.Applet;
import java.net.URL;

public final class FInfo
{
	/*********************************************************************/
	public static final boolean __DEBUG__ = true;
	public static final boolean __OEM__ = false;
	public static final boolean __HONEYWELL__ = false;
	public static final boolean __GROW__ = false;
	public static final boolean __KEVIS__ = false;
	/*********************************************************************/
	
	protected LoginDlg callback = null;

	/**
	 * Upper bound on cameras: it sizes bPaused and m_strCamName and clamps the server's reported
	 * camera count, and the 0x3f masks below set exactly these six bits.
	 */
	public static final int MAX_CAMNUM = 6;

	/**
	 * m_iType holds one of these. GetHTMLParam2 gives GENERAL a configurable screen count, FWM one
	 * screen per camera, and any other type a single screen.
	 */
	public static final int CLASS_TYPE_GENERAL= 0;
	public static final int CLASS_TYPE_FWATCH	= 1;
	public static final int CLASS_TYPE_FWB			= 2;
	public static final int CLASS_TYPE_FWM			= 3;

	/**
	 * Set by checkJVM when the runtime matches its version test; Initialize discards checkJVM's
	 * return value, so this field is the lasting result.
	 */
	public boolean FInfo_bJVM_Filter = false;

	public int iStartCamNum = 1;
	public boolean bDoubleClicked = false;

	// from applet
	public boolean m_bBorder = true;
	public boolean m_bString = true;
	public boolean m_bResize = true;
	public boolean m_bImgSize = false;
	public boolean m_Permission = false;
	public boolean m_bNetStatus = false;
	public boolean m_bLiveConnect = false;

	public String  m_strIP = null;
	public int     m_iPort = 80;
	public String  m_strID = null;
	public String  m_strPWD = null;
	public String  m_strDesc = "SYT_FLEX";
	public String  m_strKeySvr = null;
	public String  m_strKeyUsr = "";
	public int     m_iServerID = 0;
	public boolean bCopyrightViolation = false;
	/**
	 * Indexed by screen number minus one. GetHTMLParam2 fills the first m_iMaxScrNum entries, or
	 * only entry 0 for single-screen types.
	 */
	public boolean[] bPaused = new boolean[FInfo.MAX_CAMNUM];

	public int        m_iSvrModel = 0;
	public int        m_iKernelVersion = 0;
	public int        m_iMaxCamNum = FInfo.MAX_CAMNUM;
	public int        m_iMaxDiNum = 0;
	public int        m_iMaxDoNum = 0;
	public int        m_iVideoModel = 0;

	public String	m_strVType = null;
	public String	m_strOsType = null;

	private Applet    appletRef = null;
	private SingleCgi m_sysCGI = null;
	/**
	 * One response buffer reused by every server request; each call overwrites it, so a reply must
	 * be parsed before the next request is sent.
	 */
	private byte []   m_pResBuff = new byte[1024];	
	private int       m_iType = 0;
	public  QueryMng  m_QueryMng = null;
	public  int       m_iMaxScrNum = 1;
	/**
	 * Filled by makeCameraName as "C<n>: <name>"; an entry stays null for cameras past
	 * m_iMaxCamNum or when the name lookup fails.
	 */
	public  String[]  m_strCamName = new String[FInfo.MAX_CAMNUM];

	private int  iRotationTerm = 0;

	/**
	 * Length of the property array in GetUserProperty; only the first half, four words, is filled
	 * and scanned.
	 */
	static final int    MAX_FW_PROP_ARRY = 8;
	/**
	 * Per-camera rights masks. GetHTMLParam2 uses bit i of usr_prop_cam to gate camera i+1, and -1
	 * sets every bit.
	 */
	public        int    usr_prop_cam = 0;
	public        int    usr_prop_do = 0;
	public        int    usr_prop_ptz = 0;
	public        int    usr_prop_vic = 0;
	
	/**
	 * Only wires up the collaborators; nothing is read or fetched until Initialize runs.
	 */
	public FInfo(Applet appletRef, int iType){
		this.appletRef   = appletRef;
		this.m_iType     = iType;
		this.m_sysCGI    = new SingleCgi(); 
		this.m_QueryMng  = new QueryMng();
		
	}
	
	/**
	 * Must be set before Initialize whenever the first status check can fail, because
	 * GetServerInfo calls it between retries without a null check.
	 */
	public void setCallback(LoginDlg cb)
	{
		callback = cb;
	}
	
	/**
	 * HTML parameters must override the code-base address before the server query uses the final
	 * address and credentials. GetHTMLParam2 needs the camera count and usr_prop_cam already set.
	 * Returns false only when the server info or the user rights cannot be read.
	 */
	public boolean Initialize(){

		GetLoginInfo();
		GetHTMLParam();
		
		if (!GetServerInfo()) return false;

		if(m_iKernelVersion >= 768){
			if (!GetUserProperty()) return false;
		}else{
			// An older kernel has no user rights to read, so every camera is allowed.
			this.usr_prop_cam = -1;
		}
		
		SetCameraInfo();
		GetHTMLParam2();
		
		checkJVM();
		
		return true;
	}
	
	/**
	 * URL.getPort returns -1 when the code base has no explicit port, so that case falls back to
	 * 80.
	 */
	private void GetLoginInfo(){
		URL url = appletRef.getCodeBase();
		
		this.m_strIP  = url.getHost();
		this.m_iPort  = url.getPort();
		if ( this.m_iPort == -1 ) this.m_iPort = 80;
		
		System.out.println("IP : "+this.m_strIP+" /// Port : "+this.m_iPort);
	}
	
	/**
	 * Runs after GetLoginInfo so that ServerIP and ServerPort replace the code-base values.
	 * Numeric parameters go through Integer.parseInt, which throws NumberFormatException on text
	 * that is not a number.
	 */
	private void GetHTMLParam(){
		String paramStr = null;
		
		paramStr = appletRef.getParameter("ServerIP");
		if (paramStr!=null) this.m_strIP = paramStr;

		paramStr = appletRef.getParameter("ServerPort");
		if (paramStr!=null) this.m_iPort = Integer.parseInt(paramStr);
		
		System.out.println("IP : "+this.m_strIP+" /// Port : "+this.m_iPort);
		
		paramStr = appletRef.getParameter("ServerID");
		if (paramStr==null) paramStr = "0";
		this.m_iServerID = Integer.parseInt(paramStr);
		// The border and caption flags are forced off here whatever their initial values.
		this.m_bBorder   = false;
		this.m_bString   = false;	
		
		System.out.println("Server ID : "+this.m_iServerID);
		
		paramStr = appletRef.getParameter("ServerImgSize");
		if ( (paramStr!=null)&&(paramStr.equalsIgnoreCase("true")) )
			this.m_bImgSize = true;
		
		paramStr = appletRef.getParameter("ServerPermission");
		if ( (paramStr!=null)&&(paramStr.equalsIgnoreCase("true")) )
			this.m_Permission = true;
		
		paramStr = appletRef.getParameter("LiveConnect");
		if ( (paramStr!=null)&&(paramStr.equalsIgnoreCase("true")) )
			this.m_bLiveConnect = true;
		
		System.out.println("ServerImgSize : "+this.m_bImgSize+" /// ServerPermission : "+this.m_Permission+" /// LiveConnect : "+this.m_bLiveConnect);
			
		this.m_strID = appletRef.getParameter("UserID");
		// An absent ID, or one over 23 characters, becomes empty: a 24-character ID is dropped,
		// not truncated. The password below follows the same rule.
		if ( (this.m_strID==null)||(this.m_strID.length()>23) ) 
			this.m_strID = "";

		this.m_strPWD = appletRef.getParameter("PassWD");
		if ( (this.m_strPWD==null)||(this.m_strPWD.length()>23) ) 
			this.m_strPWD = "";
		
		System.out.println("UserID : "+this.m_strID+" /// PassWD : ****");		
	}
	
	private boolean GetServerInfo(){
		int iQRet = 0;
		String strBuf = null;
		int iRetry = 0;

		// Allows up to four requests. iRetry is tested before it is incremented, so non-200
		// replies with iRetry 0, 1 and 2 loop again (three Login_Interface calls) and the fourth
		// returns false. A non-positive request result fails at once.
		do {
			// FwSysGetCgi 로 발송, 응답이 있으면...
			if( 0 >= (iQRet = this.m_sysCGI.FwSysGetCgi(this.m_iServerID, this.m_strIP, this.m_iPort, this.m_strID, this.m_strPWD, this.m_pResBuff)) ){
				
				return false;
			}else{
				// Bytes 9 to 11 are where an HTTP/1.x status line carries its three-digit status
				// code.
				if ( (new String( this.m_pResBuff, 9, 3 )).equalsIgnoreCase("200") ){
					break;
				}else if( (iRetry++) > 2 ){

					return false;
				}
			}
			callback.Login_Interface();
		}while(true);

		// Model
		strBuf = this.m_sysCGI.CgiParser(this.m_pResBuff, "Model=", iQRet, 0);
		if (strBuf == null) return false;
		this.m_iSvrModel = this.m_sysCGI.StrToInt(strBuf);

		// KernelVersion
		strBuf = this.m_sysCGI.CgiParser(this.m_pResBuff, "KernelVersion=", iQRet, 0);
		if (strBuf == null) return false;
		this.m_iKernelVersion = this.m_sysCGI.StrToInt(strBuf);
		
		// OsType is required only from kernel version 768 upward; older replies are accepted
		// without it.
		if( this.m_iKernelVersion >= 768){
			this.m_strOsType = this.m_sysCGI.CgiParser(this.m_pResBuff, "OsType=", iQRet, 0);
			if (this.m_strOsType == null) return false;
		}

		// CameraCount
		strBuf = this.m_sysCGI.CgiParser(this.m_pResBuff, "SupportCameraCount=", iQRet, 0);
		if (strBuf == null) return false;
		this.m_iMaxCamNum = this.m_sysCGI.StrToInt(strBuf);
		// Clamped to 0..MAX_CAMNUM so the per-camera arrays are never overrun; for example, a
		// reported 8 becomes 6.
		if (this.m_iMaxCamNum < 0) this.m_iMaxCamNum = 0;
		else if (this.m_iMaxCamNum > FInfo.MAX_CAMNUM) this.m_iMaxCamNum = FInfo.MAX_CAMNUM;

		// DigitalIutputCount
		strBuf = this.m_sysCGI.CgiParser(this.m_pResBuff, "SupportDigitalIutputCount=", iQRet, 0);
		if (strBuf == null) return false;
		this.m_iMaxDiNum = this.m_sysCGI.StrToInt(strBuf);

		// DigitalOutputCount
		strBuf = this.m_sysCGI.CgiParser(this.m_pResBuff, "SupportDigitalOutputCount=", iQRet, 0);
		if (strBuf == null) return false;
		this.m_iMaxDoNum = this.m_sysCGI.StrToInt(strBuf);
		return true;
	}

	private void GetHTMLParam2(){
		String paramStr = null;

		// The camera count is handed to QueryMng before any screen mapping is inserted.
		this.m_QueryMng.InitMaxCamCnt(this.m_iMaxCamNum);

		if ( this.m_iType == CLASS_TYPE_GENERAL ){
			paramStr = appletRef.getParameter("ScreenCount");
			if (paramStr != null){
				this.m_iMaxScrNum = Integer.parseInt(paramStr);
				if( this.m_iMaxScrNum < 1 ) this.m_iMaxScrNum = 1;
				else if( this.m_iMaxScrNum > this.m_iMaxCamNum ) this.m_iMaxScrNum = this.m_iMaxCamNum;
				// ScreenCount is first clamped to 1..m_iMaxCamNum, then 3 is raised to 4 and 5 to
				// 6. For example, ScreenCount=5 with six cameras gives 6, and with four cameras
				// gives 4.
				if( this.m_iMaxScrNum == 3 ) this.m_iMaxScrNum = 4;
				if( this.m_iMaxScrNum == 5 ) this.m_iMaxScrNum = 6;
			}
			this.m_QueryMng.InitMaxScrCnt(this.m_iMaxScrNum);		
		}else if ( this.m_iType == CLASS_TYPE_FWM ){
			this.m_iMaxScrNum = this.m_iMaxCamNum;
			this.m_QueryMng.InitMaxScrCnt(this.m_iMaxScrNum);
		}else{
			this.m_iMaxScrNum = 1;
			this.m_QueryMng.InitMaxScrCnt(this.m_iMaxScrNum);		
		}

		// PAUSE
		if ( this.m_iType == CLASS_TYPE_GENERAL ){
			for( int i=0; i < this.m_iMaxScrNum; i++){
				// Only the text false (in any case) pauses a screen; a missing or other value
				// leaves it running. Screen numbers given to QueryMng are 1-based.
				paramStr = appletRef.getParameter("ScreenRun"+String.valueOf(i+1));
				if (paramStr != null){
					if (paramStr.equalsIgnoreCase("false")) this.bPaused[i] = true;
					else if (paramStr.equalsIgnoreCase("true")) this.bPaused[i] = false;
					else this.bPaused[i] = false;
				}else this.bPaused[i] = false;

				if (this.bPaused[i]) this.m_QueryMng.DisableScreen(i+1);
				else this.m_QueryMng.EnableScreen(i+1);
				
			}
		}else if ( this.m_iType == CLASS_TYPE_FWM ){
			for( int i=0; i < this.m_iMaxScrNum; i++){
				paramStr = appletRef.getParameter("camrun"+String.valueOf(i+1));
				if (paramStr != null){
					if (paramStr.equalsIgnoreCase("false")) this.bPaused[i] = true;
					else if (paramStr.equalsIgnoreCase("true")) this.bPaused[i] = false;
					else this.bPaused[i] = false;
				}else this.bPaused[i] = false;

				if (this.bPaused[i]) this.m_QueryMng.DisableScreen(i+1);
				else this.m_QueryMng.EnableScreen(i+1);
			}	  
		}else{
			paramStr = appletRef.getParameter("camrun");
			if (paramStr != null){
				if (paramStr.equalsIgnoreCase("false")) this.bPaused[0] = true;
				else if (paramStr.equalsIgnoreCase("true")) this.bPaused[0] = false;
				else this.bPaused[0] = false;
			}else this.bPaused[0] = false;

			if (this.bPaused[0]) this.m_QueryMng.DisableScreen(1);
			else this.m_QueryMng.EnableScreen(1);
		}

		// Screen Initialize
		if (this.m_iType == CLASS_TYPE_GENERAL){
			for (int i=0; i < FInfo.MAX_CAMNUM; i++){
				// Cameras whose bit is clear in usr_prop_cam are skipped. For example,
				// usr_prop_cam 0x05 reads only ScreenForCamera1 and ScreenForCamera3, while -1
				// reads all six.
				if( (this.usr_prop_cam & (0x01 << i)) == 0) continue;
				paramStr = appletRef.getParameter("ScreenForCamera"+String.valueOf(i+1));
				if (paramStr != null){
					int iScrLoc = Integer.valueOf(paramStr, 10).intValue();
					this.m_QueryMng.InsertSCR_2_CAM(iScrLoc, i+1);
				}
			}
		}else if (this.m_iType == CLASS_TYPE_FWM){
			for (int i=0; i < this.m_iMaxScrNum; i++){
				this.m_QueryMng.InsertSCR_2_CAM(i+1, i+1);
			}
		}else{
			paramStr = appletRef.getParameter("camNum");
			if (paramStr != null){
				this.iStartCamNum = Integer.parseInt(paramStr);
				// A start camera outside 1..m_iMaxCamNum falls back to 1, and it is always mapped
				// to screen 1.
				if (this.iStartCamNum < 1 || this.iStartCamNum > this.m_iMaxCamNum) this.iStartCamNum = 1;
			}else this.iStartCamNum = 1;
			this.m_QueryMng.InsertSCR_2_CAM(1, iStartCamNum);			
		}

		paramStr = appletRef.getParameter("SequenceInterval");
		if(paramStr != null) this.iRotationTerm = Integer.parseInt(paramStr);
		else this.iRotationTerm = 0;
		// SequenceInterval is multiplied by 1000 before it reaches SetRotateTerm; an absent
		// parameter gives 0.
		this.m_QueryMng.SetRotateTerm(this.iRotationTerm*1000);

		paramStr = appletRef.getParameter("FrameInterval");
		if (paramStr == null) paramStr = "0";
		// Integer division by 10: FrameInterval 250 gives 25, and any value below 10 gives 0.
		this.m_QueryMng.SetCurrInterval(Integer.parseInt(paramStr)/10);
	}
	
	/**
	 * Each 32-bit property word packs two 16-bit entries, index 0 the upper half and index 1 the
	 * lower. Each half holds an 8-bit module id, a 4-bit port and four flag bits (VOICE, DOCTL,
	 * PTZ, CAM).
	 */
	static final int [] MASK_MODID = {0xff000000,0x0000ff00};
	static final int [] MASK_PORTID= {0x00f00000,0x000000f0};
	static final int [] MASK_VOICE = {0x00080000,0x00000008};
	static final int [] MASK_DOCTL = {0x00040000,0x00000004};
	static final int [] MASK_PTZ   = {0x00020000,0x00000002};
	static final int [] MASK_CAM   = {0x00010000,0x00000001};

	private boolean GetUserProperty(){
		int [] iarFw = new int[MAX_FW_PROP_ARRY];
		String strBuf = null;

		// The rights reply lands in the shared buffer, and each PROPERTYn key is searched over the
		// whole buffer length; any missing key fails the step.
		this.m_sysCGI.GetAsp(this.m_iServerID, this.m_strIP, this.m_iPort, this.m_strID, this.m_strPWD, this.m_pResBuff, "/asp-get/fwusrget.asp");

		strBuf = this.m_sysCGI.PropertyParser(this.m_pResBuff, "PROPERTY0=", this.m_pResBuff.length, 0);
		if (strBuf == null) return false;
		iarFw[0] = this.m_sysCGI.StrToInt(strBuf);
		strBuf = this.m_sysCGI.PropertyParser(this.m_pResBuff, "PROPERTY1=", this.m_pResBuff.length, 0);
		if (strBuf == null) return false;
		iarFw[1] = this.m_sysCGI.StrToInt(strBuf);
		strBuf = this.m_sysCGI.PropertyParser(this.m_pResBuff, "PROPERTY2=", this.m_pResBuff.length, 0);
		if (strBuf == null) return false;
		iarFw[2] = this.m_sysCGI.StrToInt(strBuf);
		strBuf = this.m_sysCGI.PropertyParser(this.m_pResBuff, "PROPERTY3=", this.m_pResBuff.length, 0);
		if (strBuf == null) return false;
		iarFw[3] = this.m_sysCGI.StrToInt(strBuf);

		// The masks start cleared so that only rights granted below end up set.
		this.usr_prop_cam = 0;
		this.usr_prop_do = 0;
		this.usr_prop_ptz = 0;
		this.usr_prop_vic = 0;

		// When the top bit is set in words 0 and 1 but clear in words 2 and 3, only camera access
		// becomes unrestricted; the other three masks stay 0.
		if( ((iarFw[0]&0x80000000) != 0) &&
				((iarFw[1]&0x80000000) != 0) ){

			if( ((iarFw[2]&0x80000000) == 0) &&
					((iarFw[3]&0x80000000) == 0) ){
				this.usr_prop_cam = -1;	
				return true;
			}
		}

		// Otherwise, the top bit in word 0 grants every right on every camera.
		if( (iarFw[0]&0x80000000) != 0){
			
			this.usr_prop_cam = -1;
			this.usr_prop_ptz = -1;
			this.usr_prop_do = -1;
			this.usr_prop_vic = -1;

			return true;
		}

		// Both halves of each of the four words are checked, and a half applies only when its
		// module id equals m_iServerID. For example, word 0x01210000 with server ID 1 has module
		// 1, port 2 and only CAM set, so usr_prop_cam |= 0x04.
		for( int i = 0; i<MAX_FW_PROP_ARRY/2; i++){
			if( ((iarFw[i]& FInfo.MASK_MODID[0])>>24) == this.m_iServerID ){
				// A port number above MAX_CAMNUM grants the flagged right on all six cameras
				// (0x3f) instead of setting one bit.
				if( ((iarFw[i]&FInfo.MASK_PORTID[0])>>20) > FInfo.MAX_CAMNUM ){
					if( ((iarFw[i]&MASK_VOICE[0])>>19) > 0 ) this.usr_prop_vic |= 0x3f;
					if( ((iarFw[i]&MASK_DOCTL[0])>>18) > 0) this.usr_prop_do |= 0x3f;
					if( ((iarFw[i]&MASK_PTZ  [0])>>17) >0) this.usr_prop_ptz |= 0x3f;
					if( ((iarFw[i]&MASK_CAM  [0])>>16) >0) this.usr_prop_cam |= 0x3f;
				}else{
					if( ((iarFw[i]&MASK_VOICE[0])>>19) > 0) this.usr_prop_vic |= (0x1 << ((iarFw[i]&FInfo.MASK_PORTID[0])>>20));
					if( ((iarFw[i]&MASK_DOCTL[0])>>18) > 0) this.usr_prop_do |= (0x1 << ((iarFw[i]&FInfo.MASK_PORTID[0])>>20));
					if( ((iarFw[i]&MASK_PTZ  [0])>>17) > 0) this.usr_prop_ptz |= (0x1 << ((iarFw[i]&FInfo.MASK_PORTID[0])>>20));
					if( ((iarFw[i]&MASK_CAM  [0])>>16) > 0) this.usr_prop_cam |= (0x1 << ((iarFw[i]&FInfo.MASK_PORTID[0])>>20));
				}
			}
			if( ((iarFw[i]& FInfo.MASK_MODID[1])>>8) == this.m_iServerID ){
				if( ((iarFw[i]&FInfo.MASK_PORTID[1])>>4) > FInfo.MAX_CAMNUM ){
					if( ((iarFw[i]&MASK_VOICE[1])>>3) > 0) this.usr_prop_vic |= 0x3f;
					if( ((iarFw[i]&MASK_DOCTL[1])>>2) > 0) this.usr_prop_do |= 0x3f;
					if( ((iarFw[i]&MASK_PTZ  [1])>>1) > 0) this.usr_prop_ptz |= 0x3f;
					if( ((iarFw[i]&MASK_CAM  [1])>>0) > 0) this.usr_prop_cam |= 0x3f;
				}else{
					if( ((iarFw[i]&MASK_VOICE[1])>>3) > 0) this.usr_prop_vic |= (0x1 << ((iarFw[i]&FInfo.MASK_PORTID[1])>>4));
					if( ((iarFw[i]&MASK_DOCTL[1])>>2) > 0) this.usr_prop_do |= (0x1 << ((iarFw[i]&FInfo.MASK_PORTID[1])>>4));
					if( ((iarFw[i]&MASK_PTZ  [1])>>1) > 0) this.usr_prop_ptz |= (0x1 << ((iarFw[i]&FInfo.MASK_PORTID[1])>>4));
					if( ((iarFw[i]&MASK_CAM  [1])>>0) > 0) this.usr_prop_cam |= (0x1 << ((iarFw[i]&FInfo.MASK_PORTID[1])>>4));
				}
			}
		}
		return true;
	}
	
	/**
	 * Reads the first and third characters of java.version as digits. For the matched vendor,
	 * "1.5.0" gives 1 and 5, so the filter is set and false is returned, while "1.6.0" passes.
	 */
	public boolean checkJVM() {
		String jvmVendor = System.getProperty("java.vendor");
		String jvmVersion = System.getProperty("java.version");
		
		if(jvmVendor.equalsIgnoreCase("Sun Microsystems Inc.")
				&& ( 1 >= Integer.parseInt(jvmVersion.substring(0, 1)) )
				&& ( 6 > Integer.parseInt(jvmVersion.substring(2, 3)) ) ){
		
			FInfo_bJVM_Filter = true;
			return false;
		}
		return true;
	}
	
	private void SetCameraInfo(){
		for (int i=0;i<this.m_iMaxCamNum;i++){
			this.makeCameraName(i);
		}
	}

	/**
	 * A CamName<n> HTML parameter takes precedence; otherwise the name of camera i+1 is fetched,
	 * and a failed request or a missing CamName= key leaves the entry null. For example, i=2 with
	 * the name Lobby gives "C3: Lobby".
	 */
	private void makeCameraName(int i){

		String strBuf = null;
		int iQRet = 0;
		StringBuffer strbuf = new StringBuffer();
		String strCam = appletRef.getParameter("CamName"+String.valueOf(i+1));

		if (strCam == null){

			if( 0 >= (iQRet = this.m_sysCGI.FwCamGetCgi(this.m_iServerID, this.m_strIP, this.m_iPort, this.m_strID, this.m_strPWD, this.m_pResBuff, (i+1))) ){

				return;
			}else{
				strBuf = this.m_sysCGI.CgiParser(this.m_pResBuff, "CamName=", iQRet, 0);
				if (strBuf == null) return;
				else strCam = strBuf;
			}
		}
		strbuf.append("C");
		strbuf.append(String.valueOf(i+1));
		strbuf.append(": ");
		strbuf.append(strCam);
		this.m_strCamName[i] = strbuf.toString();
	}
};
