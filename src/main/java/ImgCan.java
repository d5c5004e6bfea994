/*
 * A Canvas that shows the frames of one screen of a stream. draw_procedure takes the latest frame
 * from m_NotPrepImage, prepares it (scaled to the canvas when resizing is on and m_iCamState is
 * non-zero) and paints it. If a frame is not ready yet, imageUpdate paints it once loading
 * completes and frees m_sema. paint picks between the paused, no-camera, waiting and centred-image
 * views, and clears the canvas when the camera or frame size changes. StopStream and StartStream
 * set this screen's pause flag in the shared FInfo and its enable state in QueryMng.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.image.ImageObserver;

public class ImgCan extends Canvas
                    implements ImageObserver{
	/**
	 * iScreenNum is a zero-based index into opInfo.bPaused and app.StrView; QueryMng calls made
	 * from here pass iScreenNum + 1.
	 */
	private StreamApplet app=null;
	private FInfo opInfo=null;
	private StrCan strView=null;
	private int iScreenNum=-1;
	/**
	 * Set outside this class; a value below zero means no camera, and paint clears once whenever
	 * the current number differs from the previous one.
	 */
	public int iCurrCamNum=-1;
	public int iPrevCamNum=-1;

	private int org_width=0;
	private int org_height=0;

	/**
	 * Starts with no permits; imageUpdate frees one each time an image finishes loading.
	 */
	private Semaphore m_sema=new Semaphore(0, 0);

	/**
	 * Latest undrawn frame, written by other code and read by draw_procedure; StopStream sets it
	 * to null.
	 */
	public Image m_NotPrepImage=null;
	private Image m_ResizedImage=null;

	/**
	 * The image paint draws, set only after prepareImage or imageUpdate reports it fully loaded.
	 */
	private Image m_PreparedImage=null;

	private Panel Msg_Panel=null;
	public int m_iCurrImgWidth = -1;
	public int m_iCurrImgHeight = -1;
	private int m_iPrevImgWidth = -1;
	private int m_iPrevImgHeight = -1;

	/**
	 * Zero means draw at natural size and centred; non-zero with opInfo.m_bResize means the frame
	 * is stretched to the canvas.
	 */
	public int m_iCamState=0;

	public ImgCan(StreamApplet app){
		super();
		this.app=app;
	}
	public ImgCan(FInfo finfo,int ScreenNum, StreamApplet app, StrCan strView){
		this.opInfo=finfo;
		this.iScreenNum=ScreenNum;
		this.app=app;
		this.strView=strView;
	}
	/**
	 * Calls paint directly, so AWT's default background fill is skipped between frames and
	 * clearing happens only through clearScreen.
	 */
	public void update(Graphics g){
		paint(g);
	}
	
	public void paint(Graphics g){

		if(g==null) return;

		// pauseScreen draws nothing, so the last frame stays visible while paused.
		if(opInfo.bPaused[iScreenNum]){
			pauseScreen();
			g.dispose();
			return;
		}

		if(iCurrCamNum != iPrevCamNum){
			clearScreen();
			iPrevCamNum = iCurrCamNum;
		}

		if(iCurrCamNum < 0){
			noCameraScreen();
			g.dispose();
			return;
		}

		if(m_PreparedImage != null){
			Point org = ImageCentering();

			// A size change clears the canvas first, so that edges of a larger earlier frame are
			// not left behind.
			if(m_iCurrImgWidth != m_iPrevImgWidth || m_iCurrImgHeight != m_iPrevImgHeight){
				clearScreen();
				m_iPrevImgWidth = m_iCurrImgWidth;
				m_iPrevImgHeight = m_iCurrImgHeight;
			}
			g.drawImage( m_PreparedImage, org.x, org.y, null);
		}
		else{
			// No frame has loaded yet, so the waiting message is shown instead.
			waitScreen();
		}

	 	g.dispose();
	 	g = null;
	}

	/**
	 * Returns the top-left corner for drawing; e.g. a 640x480 canvas and a 320x240 image give
	 * (160,120), while an axis where the image is larger gets 0. When m_iCamState is 0 it re-reads
	 * the image size first; otherwise it uses the stored size or, with resizing on, returns (0,0)
	 * because the image was scaled to the canvas.
	 */
	private Point ImageCentering(){
		Point org = new Point();

		if (0 == m_iCamState){
			m_iCurrImgWidth = m_PreparedImage.getWidth(this);
			m_iCurrImgHeight = m_PreparedImage.getHeight(this);
			if(getSize().width>m_iCurrImgWidth){
				org.x = ((getSize().width-m_iCurrImgWidth)/2);
			}
			else{
				org.x = 0;
			}
			if(getSize().height>m_iCurrImgHeight){
				org.y = ((getSize().height-m_iCurrImgHeight)/2);
			}
			else{
				org.y = 0;
			}
		} else
		if(opInfo.m_bResize){
			org.x=0;
			org.y=0;
		}else{
			if(getSize().width>m_iCurrImgWidth){
				org.x = ((getSize().width-m_iCurrImgWidth)/2);
			}
			else{
				org.x = 0;
			}
			if(getSize().height>m_iCurrImgHeight){
				org.y = ((getSize().height-m_iCurrImgHeight)/2);
			}
			else{
				org.y = 0;
			}
		}
		return org;
	}

	public void Disconnect(){
		app.removeAll();
	}
	
	/**
	 * Draws with its own Graphics from getGraphics rather than the one paint received.
	 */
	private void waitScreen() {
		String waitString="Please wait while loading";

		Graphics g=getGraphics();
		if(g==null) return;

		g.clearRect(0,0,getSize().width,getSize().height);
		
		g.setFont(new Font("BOLD",Font.BOLD,18));
		g.setColor(Color.white);

		g.drawString(waitString, 20,20);

		g.dispose(); g = null;
	}

	private void noCameraScreen(){
		String warningString="No camera is assigned.";

		Graphics g=getGraphics();
		if(g==null) return;

		g.clearRect(0,0,getSize().width,getSize().height);
		
		Font fNotice = new Font("BOLD",Font.BOLD,16);
		g.setColor(Color.orange);
		g.setFont(fNotice);
		g.drawString(warningString, 10,20);

		g.dispose(); g = null;
	}

	/**
	 * Gets a Graphics and disposes it without drawing, leaving the canvas as it was.
	 */
	private void pauseScreen(){
		Graphics g=getGraphics();
		if(g==null) return;

		g.dispose(); g = null;
	}

	private void clearScreen(){
		Graphics g=getGraphics();
		if(g==null) return;

		g.clearRect(0,0,getSize().width,getSize().height);
		
		g.dispose(); g = null;
	}

	/**
	 * Returns early when there is no frame or the screen has no camera assigned. prepareImage
	 * returns true only when the image is fully loaded; otherwise loading goes on and imageUpdate
	 * completes the draw.
	 */
	public void draw_procedure(){
		if( null == m_NotPrepImage ) return;

		if(opInfo.m_QueryMng.IsScreenEmpty(iScreenNum)) return;

		if( !opInfo.m_bResize ){
			if( prepareImage( m_NotPrepImage, this ) ){
				m_PreparedImage = m_NotPrepImage;
				Graphics g=getGraphics();
				if(g != null) this.paint(g);
			}
		} else {
			if( 0 == m_iCamState ){
				if( prepareImage( m_NotPrepImage, this ) ){
					m_PreparedImage = m_NotPrepImage;
					Graphics g=getGraphics();
					if(g != null) this.paint(g);
				}
			} else {
				// A new scaled copy is made for every frame, at the canvas's current size.
				m_ResizedImage = m_NotPrepImage.getScaledInstance( getSize().width, getSize().height, Image.SCALE_FAST);
				if( prepareImage( m_ResizedImage, this ) ){
					m_PreparedImage = m_ResizedImage;
					Graphics g=getGraphics();
					if(g != null) this.paint(g);
				}
			}
		}
	}

	/**
	 * Returning false stops further notices for img once every bit is loaded; returning true keeps
	 * them coming. Completeness is checked at the canvas size, not the image's own size.
	 */
	public boolean imageUpdate( Image img, int flags, int col, int row, int width, int height ){
		int iStatus = getToolkit().checkImage( img, getSize().width, getSize().height, null);

		if( ( iStatus & ALLBITS ) == ALLBITS ){
			m_PreparedImage = img;
			Graphics g=getGraphics();
			if(g != null) this.paint(g);
			m_sema.Free(1);
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the applet so it holds only this canvas and, if opInfo.m_bString is set, this
	 * screen's text view, both at the given size.
	 */
	public void Maximize(int width, int height){
		app.removeAll();
		setSize(width, height);
		app.StrView[iScreenNum].setSize(width, height);
		app.add(this);
		if(opInfo.m_bString) app.add(app.StrView[iScreenNum]);
		app.doLayout();
	}

	/**
	 * QueryMng's DisableScreen drops this screen's camera from the current camera list; the
	 * repaint then takes paint's pause branch.
	 */
	public void StopStream(){
		opInfo.bPaused[iScreenNum] = true;

		m_NotPrepImage = null;
		opInfo.m_QueryMng.DisableScreen( iScreenNum + 1 );
		repaint();
	}

	/**
	 * Clears, unpauses, re-enables the screen and wakes the pumping thread so that frames flow
	 * again.
	 */
	public void StartStream(){
		clearScreen();

		opInfo.bPaused[iScreenNum] = false;
		opInfo.m_QueryMng.EnableScreen( iScreenNum + 1 );
		app.pumpImageThread.AwakeStreamThread();

		repaint();
	}
}
