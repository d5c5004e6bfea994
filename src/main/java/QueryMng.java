/**
 * Maps up to six screens to sets of cameras and rotates each screen through its set. Each screen
 * has a byte mask where camera n is bit n-1. CalCamList advances every screen to its next assigned
 * camera and ORs the cameras of enabled screens into CurrCamList. The Timer calls tick, which
 * steps all screens once per tick while RotateTerm is positive. SCR_2_CAM_TEMP stages a screen's
 * new set through CamConfig_Insert until CamConfig_Validate commits it. InitMaxCamCnt and
 * InitMaxScrCnt must run before any mapping, since the loops stop at those counts rather than at
 * the array size.
 */
final public class QueryMng implements TCBack{
	final private int MAX_SCREEN_CNT = 6;
	
	private int MaxCameraCnt = 0;
	private int MaxScreenCnt = 0;

	/**
	 * One byte per screen, so a mask holds bits for cameras 1 to 8 only.
	 */
	private byte SCR_2_CAM[] = new byte[MAX_SCREEN_CNT];
	/**
	 * Zero-based camera bit last chosen for each screen; -1 means none yet.
	 */
	private int BitPos[]=new int[MAX_SCREEN_CNT];

	/**
	 * A disabled screen still rotates but adds nothing to CurrCamList.
	 */
	private boolean Disable[] = new boolean[MAX_SCREEN_CNT];
	private byte SCR_2_CAM_TEMP[] = new byte[MAX_SCREEN_CNT];

	private int CurrCamList=0;
	private int PrevCamList=0;
	
	private int CurrInterval=0;
	private int PrevInterval=0;
	
	private int RotateTerm=0;
	private int TimerState=0;

	private Timer timer=null;

	public QueryMng(){
		for(int i=0; i<MAX_SCREEN_CNT; i++){
			SCR_2_CAM[i]=0;
			SCR_2_CAM_TEMP[i] = 0;
			BitPos[i]=-1;
			Disable[i] = false;
		}
		timer=new Timer(this);
	}
	protected void finalize() throws Throwable{
		timer.stop();
		timer=null;
		super.finalize();
	}

	public final void InitMaxCamCnt(int maxCamCnt){ 
		MaxCameraCnt = maxCamCnt;
	}
	public final void InitMaxScrCnt(int maxScrCnt){ 
		MaxScreenCnt = maxScrCnt;
	}
	
	/**
	 * Both numbers are one-based. Refused if the camera is already on any screen; e.g. screen 2
	 * with camera 3 sets bit 2 of SCR_2_CAM[1].
	 */
	public final boolean InsertSCR_2_CAM(int scrnb, int camnb){
		int tInt=0;

		if( scrnb < 1 || scrnb > MAX_SCREEN_CNT ) return false;
		if( camnb < 1 || camnb > FInfo.MAX_CAMNUM ) return false;

		for(int cnt = 0; cnt < MaxScreenCnt; cnt++)
			tInt |= SCR_2_CAM[cnt];
		if(0 != ((1<<(camnb-1)) & tInt)) return false;

		SCR_2_CAM[scrnb-1] |= (byte)(1 << (camnb-1));
		CalCamList();
		return true;
	}
	
	private final boolean RemoveSCR_2_CAM(int scrnb, int camnb){
		if(scrnb<1 || scrnb>MAX_SCREEN_CNT) return false;
		if(camnb<1 || camnb>FInfo.MAX_CAMNUM) return false;
		
		SCR_2_CAM[scrnb-1] &= ~(1<<(camnb-1));
		CalCamList();
		return true;
	}

	/**
	 * No range check: scrnb is one-based, so 0 throws ArrayIndexOutOfBoundsException.
	 */
	public final boolean EnableScreen(int scrnb){
		Disable[scrnb-1] = false;
		CalCamList();
		return true;
	}

	public final boolean DisableScreen(int scrnb){
		Disable[scrnb-1] = true;
		CalCamList();
		return true;
	}

	public void tick(){
		RotateChannel();
	}

	/**
	 * Re-applies the interval on each tick and starts the timer if it is idle.
	 */
	private final void RotateChannel(){
		if(RotateTerm>0){
			timer.setInterval(RotateTerm);
			if(TimerState==0){
				TimerState=1;
				timer.start();
			}
		}else{
			if(TimerState==1){
				TimerState=0;
				timer.stop();
				// Rotation is off: the tick that stops the timer steps no screen.
				return;
			}
		}
		CalCamList();
	}

	/**
	 * Each call moves every screen one step, so inserting a camera or enabling a screen also
	 * advances the rotation. E.g. mask 0b1010 with BitPos 1 picks 3, and bit 3 is set in Q.
	 */
	private final void CalCamList(){
		int Q = 0;
		
		for(int cnt = 0; cnt < MaxScreenCnt; cnt++){
			BitPos[cnt] = GetNextCamera(cnt);
			if(BitPos[cnt]>=0 && !Disable[cnt]){
				Q |= (byte)(1 << (BitPos[cnt]));
			}
		}
		CurrCamList=Q;
	}

	/**
	 * Probes at most MaxCameraCnt bits, starting one past pos and wrapping. An out-of-range pos
	 * becomes MaxCameraCnt, so with 4 cameras probing starts at bit 1 and reaches bit 0 last.
	 */
	private final int GetNextCamera(int scrCnt){
		int pos=BitPos[scrCnt];
		
		if(SCR_2_CAM[scrCnt]==0) return -1;

		if( 0 > pos || pos > MaxCameraCnt )
			pos = MaxCameraCnt;

		pos++;
		pos %= MaxCameraCnt;

		for(int n = 0;n < MaxCameraCnt;n++){
			if(0 != (SCR_2_CAM[scrCnt] & (1<<pos))){
				return pos;
			}
			pos++;
			pos %= MaxCameraCnt;
		}
		return -1;	
	}
	
	public final void SyncCamList(){ PrevCamList=CurrCamList; }
	public final void SyncInterval(){ PrevInterval=CurrInterval; }
		
	public final void ResetSCR_2_CAM(){
		for(int i=0; i<MaxScreenCnt; i++){
			SCR_2_CAM[i]=0;
			BitPos[i]=-1;
		}
		CalCamList();
	}
	/**
	 * Caps at 500 (800 becomes 500) and keeps the old value as the previous interval.
	 */
	public final void SetCurrInterval(int interval){
		if(interval>500){ interval=500; }
		PrevInterval=CurrInterval;
		CurrInterval=interval;
	}
	public final void SetPrevInterval(int interval){
		PrevInterval=interval;
	}
	/**
	 * Starts the timer if it is idle; a term of 0 or less makes the next tick stop it.
	 */
	public final void SetRotateTerm(int rot){
		RotateTerm=rot;
		timer.setInterval(RotateTerm);
		if(TimerState==0){
			TimerState=1;
			timer.start();
		}
	}

	public void CirculationOff(){
		TimerState = 0;
		timer.stop();
	}
	
	public final int GetCurrCamList(){ return CurrCamList; }
	public final int GetPrevCamList(){ return PrevCamList; }
	public final int GetCurrInterval(){ return CurrInterval; }
	public final int GetPrevInterval(){ return PrevInterval; }
	public final int GetRotateTerm(){ return RotateTerm; }

	/**
	 * Returns the zero-based screen that holds the camera, but only while that camera is in
	 * CurrCamList; otherwise -1.
	 */
	public final int GetScreenNumber(int camnb){
		if(0==(CurrCamList&(1<<(camnb-1)))) return -1;

		int scr=0;
		while(scr<MaxScreenCnt && 0==(SCR_2_CAM[scr] & (1<<(camnb-1)))){
			scr++;
		}
		if(scr==MaxScreenCnt) return -1;
		return scr;
	}

	/**
	 * Takes a one-based screen and returns a zero-based camera bit, or -1.
	 */
	public final int GetCurrCamNumber(int screen){
		return BitPos[screen - 1];
	}

	/**
	 * Stages into SCR_2_CAM_TEMP; the duplicate check covers only staged masks.
	 */
	public final boolean CamConfig_Insert(int scrnb, int camnb){
		int tInt=0;

		if( scrnb < 1 || scrnb > MAX_SCREEN_CNT ) return false;
		if( camnb < 1 || camnb > FInfo.MAX_CAMNUM ) return false;

		for(int cnt = 0; cnt < MaxScreenCnt; cnt++)
			tInt |= SCR_2_CAM_TEMP[cnt];
		if(0 != ((1<<(camnb-1)) & tInt)) return false;

		SCR_2_CAM_TEMP[scrnb-1] |= (byte)(1 << (camnb-1));
		return true;
	}

	/**
	 * Removes the staged cameras from every live mask, installs them on this screen, restarts its
	 * rotation and empties the staging slot. E.g. staged cameras 1 and 2 for screen 1, while
	 * screen 2 has 2 and 3, leaves screen 2 with 3 only.
	 */
	public final boolean CamConfig_Validate(int scrnb){
		if( scrnb < 1 || scrnb > MAX_SCREEN_CNT ) return false;

		for(int cnt = 0; cnt < MaxScreenCnt; cnt++)
			SCR_2_CAM[cnt] = (byte)(SCR_2_CAM[cnt] & ~SCR_2_CAM_TEMP[scrnb-1]);

		SCR_2_CAM[scrnb-1] = SCR_2_CAM_TEMP[scrnb-1];
		BitPos[scrnb-1] = -1;
		
		SCR_2_CAM_TEMP[scrnb-1] = 0;
		CalCamList();
		return true;
	}

	/**
	 * Takes a zero-based index, unlike EnableScreen and DisableScreen.
	 */
	public boolean IsScreenEmpty(int screen){
		if(SCR_2_CAM[screen]==0) return true;
		return false;
	}
}
