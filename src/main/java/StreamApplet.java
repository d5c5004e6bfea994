/*
 * Shows a live camera stream in a browser page. start() spawns a low-priority drawing thread whose
 * run() first sets up the session and a single screen in init_job, then loops main_job. A
 * StreamThread is handed ImageQueue. main_job takes each message through DeQueue, reads the camera
 * state and image size from the buffer header, decodes the bytes and draws them on the matching
 * ImgCan/StrCan pair. The public methods change cameras, intervals and sizing, and page JavaScript
 * functions are called through showDocument with javascript: URLs.
 */
import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

public class StreamApplet extends Applet implements Runnable {

    /*****************************************************
     * Constants
     *****************************************************/
    private final int MAX_CAMNUM = 6;
    private final int MIN_SLEEP = 0;
    private final int Q_IMG_LENTH = 1;

    private final int INIT_ERR_COPY = -1;
    private final int INIT_ERR_JVM  = -2;
    private final int INIT_ERR_INIT  = -3;

    /*****************************************************
     * Variables definition
     *****************************************************/
    public FInfo opInfo = null;
    public StreamThread pumpImageThread = null;
    /**
     * Only waited on, in init_job and main_job, to hold the drawing thread behind an error screen.
     */
    private Semaphore m_KeySema = new Semaphore(0, 0);

    /**
     * Sized for six screens, but init_job fills only index 0.
     */
    public ImgCan  []ImgView = new ImgCan [MAX_CAMNUM];
    public StrCan  []StrView   = new StrCan [MAX_CAMNUM];

    public IMsg      m_iOffMsg = null;

    /**
     * Written by start() and stop() and read by run() and DeQueue() on the drawing thread;
     * volatile makes the clear in stop() visible there.
     */
    public volatile Thread drawThread = null;
    private Panel  Msg_Panel = null;
    public Vector  ImageQueue;
    /**
     * Stays 0 in this class, so run() never sleeps and the loop is paced by DeQueue waiting on an
     * empty queue.
     */
    private long m_Interval = 0;

    public int iLargeScreenNum = -1;
    public int iCodecType = 0;
    private int m_iType = 0;

    private int iIndex;
    private int ObjectWidth = 0;
    private int ObjectHeight = 0;
    /**
     * Last camera number, 1-based, reported to the page through ChgCamName; starting at 1 means a
     * first frame from camera 1 sends no call.
     */
    private int CirculationCamNum = 1;
    private boolean bStretch = false;

    public void init() {
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    public void start() {
        // A new thread on each start, so any older drawing thread sees drawThread change and
        // leaves its loop.
        drawThread = new Thread(this);
        drawThread.setPriority(Thread.MIN_PRIORITY);
        drawThread.start();
    }

    /**
     * Runs on the drawing thread before the first main_job: it logs in through FInfo, reports
     * permissions to the page, sizes and adds screen 0, and starts the stream thread only once
     * ImageQueue and the views exist.
     */
    private void init_job() {

        opInfo = new FInfo(this, m_iType);
        opInfo.setCallback(new LoginDialog(SwingUtilities.getWindowAncestor(this), opInfo));
        if(true != opInfo.Initialize()) {
            INIT_ERROR_SCREEN(INIT_ERR_INIT);
            // Nothing frees m_KeySema: only stop()'s interrupt ends the wait, and the thread ends.
            m_KeySema.Lock();
            return;
        }

        if(opInfo.m_Permission == true) {
            DoPermissionCheck(1);
            PtzPermissionCheck(1);
        }

        ImageQueue = new Vector(Q_IMG_LENTH);

        // With a border, components sit 2 pixels apart and from the edges, so the sizes below
        // leave room for those gaps.
        if(opInfo.m_bBorder == true) {
            setLayout(new FlowLayout(FlowLayout.CENTER, 2, 2));
        } else {
            setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));
        }

        int iProperWidth  = getSize().width;
        int iProperHeight = getSize().height;

        int i = 0;
        {
            StrView[i] = new StrCan(opInfo, i);
            ImgView[i] = new ImgCan(opInfo, i, this, StrView[i]);

            // With border and strip, height loses 24 for the 18-pixel strip and the gaps, and
            // width loses 4: a 320x260 applet gives a 316x236 image over a 316x18 strip.
            if (opInfo.m_bBorder && opInfo.m_bString) {
                ImgView[i].setSize(iProperWidth - 4, iProperHeight - 24);
                StrView[i].setSize(iProperWidth - 4, 18);
            } else if (opInfo.m_bBorder && !opInfo.m_bString) {
                ImgView[i].setSize(iProperWidth - 4, iProperHeight - 4);
                StrView[i].setSize(iProperWidth - 4, 18);
            } else if (!opInfo.m_bBorder && opInfo.m_bString) {
                ImgView[i].setSize(iProperWidth - 0, iProperHeight - 20);
                StrView[i].setSize(iProperWidth - 0, 18);
            } else {
                ImgView[i].setSize(iProperWidth - 0, iProperHeight - 0);
                StrView[i].setSize(iProperWidth - 0, 18);
            }

            // GetCurrCamNumber takes a 1-based screen number; the result goes to both views so
            // image and strip agree.
            int iCamNum = opInfo.m_QueryMng.GetCurrCamNumber(i+1);
            ImgView[i].iCurrCamNum = iCamNum;
            StrView[i].iCurrCamNum = iCamNum;

            ImgView[i].setEnabled(true);
            StrView[i].setEnabled(true);
            ImgView[i].setVisible(true);
            StrView[i].setVisible(true);
        }
        // A start after stop() replaces the views of the last start.
        removeAll();
        add(ImgView[0]);
        // The strip is built and sized either way but laid out only when m_bString is set.
        if (opInfo.m_bString) add(StrView[0]);
        validate();

        pumpImageThread = new StreamThread(ImageQueue, Q_IMG_LENTH, opInfo, this);
        pumpImageThread.start();
    }

    public void stop() {
        Thread thread = drawThread;
        // After a failed start there is no stream thread, only the drawing thread on the failure
        // screen.
        if(pumpImageThread != null) pumpImageThread.stop();
        pumpImageThread = null;
        // run() leaves its loop once drawThread is cleared; the interrupt ends its wait.
        drawThread = null;
        thread.interrupt();
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        // Screens are repainted only once init_job has made them and no error screen is up;
        // main_job builds that screen once.
        if(ImgView[0] != null && !opInfo.FInfo_bJVM_Filter) drawNormalScreen();
        g.dispose();
        g = null;
    }

    /**
     * Returns false after showing the JVM message when FInfo's filter flag is set; main_job then
     * parks the thread.
     */
    private boolean drawErrorScreen() {
        if( opInfo.FInfo_bJVM_Filter ) {
            INIT_ERROR_SCREEN(INIT_ERR_JVM);
            return false;
        }
        return true;
    }

    private void drawNormalScreen() {
        // Locks ImgView then StrView, the same order main_job uses around draw_procedure, so the
        // two paths cannot deadlock on these locks.
        synchronized(ImgView) {
            synchronized(StrView) {
                for( iIndex = 0; iIndex < opInfo.m_iMaxScrNum; iIndex++) {
                    StrView[iIndex].repaint();
                    ImgView[iIndex].repaint();
                }
            }
        }
    }

    /**
     * Replaces all applet content with a message panel. The panel is made once and sized to the
     * applet at that moment, and its labels are rebuilt on each call, so a code other than the two
     * handled leaves it empty.
     */
    private void INIT_ERROR_SCREEN(int iErrorCode) {
        removeAll();
        if( Msg_Panel == null)
            Msg_Panel = CreateMsgPanel();

        Msg_Panel.removeAll();
        if( iErrorCode == INIT_ERR_JVM ) {
            Msg_Panel.setLayout(new GridLayout(6, 1));
            Msg_Panel.add(new Label("You have to install ",Label.LEFT));
            Msg_Panel.add(new Label("Java Plug-in(JRE) above 1.6",Label.LEFT));
            Msg_Panel.add(new Label("to run this applet.",Label.LEFT));
            Msg_Panel.add(new Label("Official site is,",Label.LEFT));
            Msg_Panel.add(new Label("http://java.sun.com/",Label.LEFT));
        } else if( iErrorCode == INIT_ERR_INIT ) {
            Msg_Panel.setLayout(new GridLayout(3, 1));
            Msg_Panel.add(new Label("Initialization failed.",Label.LEFT));
            Msg_Panel.add(new Label("Check your network or",Label.LEFT));
            Msg_Panel.add(new Label("Applet parameters.",Label.LEFT));
        }

        add(Msg_Panel);

        Msg_Panel.setEnabled(true);
        Msg_Panel.setVisible(true);
        validate();
    }

    public void run() {
        init_job();
        while(drawThread == Thread.currentThread()) {
            long lStartTime = System.currentTimeMillis();
            main_job();
            long lEndTime = System.currentTimeMillis();
            // Sleeps only what the job left of m_Interval: with an interval of 100 and a 30 ms job
            // it sleeps 70; with the interval at 0 the result is never positive, so it loops
            // straight on.
            long lSleepTime = m_Interval - (lEndTime - lStartTime);
            if (lSleepTime <= MIN_SLEEP) continue;
            try { Thread.sleep(lSleepTime); } catch (Exception ex) {}
        }
    }

    /**
     * Handles one queued message per call. Messages for cameras on no screen, or with an unknown
     * codec, are dropped before drawing.
     */
    private void main_job() {
        // Set outside this class; the image view is re-added and the flag cleared, so the rebuild
        // happens once each time the flag is raised.
        if(opInfo.m_bNetStatus == true) {
            removeAll();
            opInfo.m_bNetStatus = false;
            add(ImgView[0]);
            validate();
        }
        /* Error Screen with reason */
        if(!drawErrorScreen()) {
            // After this wait ends, DeQueue no longer waits, because drawThread has been cleared.
            m_KeySema.Lock();
        }
        /* offered image to draw */
            m_iOffMsg = DeQueue();
            if(m_iOffMsg != null) {
                /* get screen-number in cam-vector */
                int iScreen = opInfo.m_QueryMng.GetScreenNumber(m_iOffMsg.m_iCamNum);
                if(iScreen != -1) {
                    int iCamStateBit;
                    /* get camera state bit value */
                    iCamStateBit = (m_iOffMsg.m_jpegbuff[JHManda.OFFSET_CAM_STATE] & (1 << m_iOffMsg.m_iCamNum-1));

                    if(iCamStateBit == 0){
                        ImgView[iScreen].m_iCurrImgWidth = -1;
                        ImgView[iScreen].m_iCurrImgHeight = -1;
                        ImgView[iScreen].m_iCamState = iCamStateBit;
                    }else{
                        /* image size offsets depend on the low two bits of the custom option */
                        if( ((JHManda.StreamToShort(m_iOffMsg.m_jpegbuff,JHManda.OFFSET_OPTION_FLAGE)) & 3) == 0 ){
                            ImgView[iScreen].m_iCurrImgWidth  = JHStand.StreamToShort(m_iOffMsg.m_jpegbuff, 147+JHManda.sizeof()-1 );
                            ImgView[iScreen].m_iCurrImgHeight = JHStand.StreamToShort(m_iOffMsg.m_jpegbuff, 145+JHManda.sizeof()-1 );
                            ImgView[iScreen].m_iCamState = iCamStateBit;
                        }else{
                            ImgView[iScreen].m_iCurrImgWidth  = JHStand.StreamToShort(m_iOffMsg.m_jpegbuff, 147+JHManda.sizeof()-2 );
                            ImgView[iScreen].m_iCurrImgHeight = JHStand.StreamToShort(m_iOffMsg.m_jpegbuff, 145+JHManda.sizeof()-2 );
                            ImgView[iScreen].m_iCamState = iCamStateBit;
                        }
                    }

                    // The byte is signed, so 0xFF reads as -1.
                    iCodecType = m_iOffMsg.m_jpegbuff[0];

                    /* Check codec type */
                    if(iCodecType != -1 && iCodecType != 0x44 && iCodecType != 0x45 && iCodecType != 0x46) return;

                    if(m_iOffMsg.m_jpegbuff != null) {
                        ImgView[iScreen].m_NotPrepImage = getToolkit().createImage(m_iOffMsg.m_jpegbuff);

                        /* Set current camera number */
                        ImgView[iScreen].iCurrCamNum = m_iOffMsg.m_iCamNum - 1;
                        StrView[iScreen].iCurrCamNum = m_iOffMsg.m_iCamNum - 1;

                        /* Set timestamp */
                        StrView[iScreen].m_strServerTime = m_iOffMsg.m_strTime;

                        if(opInfo.m_bLiveConnect == true) {
                            // The page is told only when the camera changes: a frame from camera 2
                            // after camera 1 calls ChgCamName("2").
                            if(CirculationCamNum != m_iOffMsg.m_iCamNum) {
                                try {
                                    getAppletContext().showDocument(new URL("javascript:ChgCamName(\"" + m_iOffMsg.m_iCamNum + "\")"), "_self");
                                } catch (MalformedURLException ex) {}
                            }
                            CirculationCamNum = m_iOffMsg.m_iCamNum;
                        }

                        if(bStretch == true) {
                            if(opInfo.m_bImgSize == true) {
                                // Codec -1 is maximized to the applet's current size, but only
                                // when that size differs from the one last applied.
                                if( iCodecType == -1 ) {
                                    if((ObjectWidth != getSize().width) || (ObjectHeight != getSize().height))
                                        ImgView[iScreen].Maximize(getSize().width, getSize().height);
                                    ObjectWidth = getSize().width;
                                    ObjectHeight = getSize().height;
                                } else {
                                    // Other codecs send -1,-1 to the page and to Maximize on every
                                    // frame, since the stored size is reset to -1 each time.
                                    try {
                                        getAppletContext().showDocument(new URL("javascript:ChgResolution(\"-1\", \"-1\")"), "_self");
                                        ImgView[iScreen].Maximize(-1, -1);
                                    } catch (MalformedURLException ex) {}
                                    ObjectWidth = -1;
                                    ObjectHeight = -1;
                                }
                            }
                        } else {
                            // ImageIcon waits for the image to load, so getWidth and getHeight
                            // give real sizes, or -1 if loading failed.
                            Image image = new ImageIcon(ImgView[iScreen].m_NotPrepImage).getImage();
                            int nPadding1 = 0;
                            int nPadding2 = 0;
                            int width = image.getWidth(null);
                            int height = image.getHeight(null);

                            // ObjectWidth and ObjectHeight hold the last size sent, so
                            // ChgResolution and Maximize run only on a change: a 640x480 frame
                            // after 320x240 triggers them, and a second 640x480 frame does not.
                            if(opInfo.m_bImgSize == true) {
                                if( (width != -1 && height != -1) && ( (ObjectWidth != width) || (ObjectHeight != height)) ) {
                                    try {
                                        getAppletContext().showDocument(new URL("javascript:ChgResolution(\"" + width + "\", \"" + height + "\")"), "_self");
                                        ImgView[iScreen].Maximize(width, height);
                                    } catch (MalformedURLException ex) {}
                                }
                                if( (ObjectWidth != width) || (ObjectHeight != height) ) {
                                    try {
                                        getAppletContext().showDocument(new URL("javascript:ChgResolution(\"" + width + "\", \"" + height + "\")"), "_self");
                                        ImgView[iScreen].Maximize(width, height);
                                    } catch (MalformedURLException ex) {}
                                }
                                ObjectWidth = width;
                                ObjectHeight = height;
                            }
                        }

                    } else {
                        ImgView[iScreen].m_NotPrepImage = null;
                    }

                    // Held across the draw so drawNormalScreen cannot repaint these views in the
                    // middle of a frame.
                    synchronized(ImgView) {
                        synchronized(StrView) {
                            ImgView[iScreen].draw_procedure();
                            StrView[iScreen].repaint();
                        }
                    }
                }
                m_iOffMsg = null;
            }
    }

    /**
     * Takes the oldest message, waiting only while the queue is empty and this is still the
     * drawing thread; an interrupt or notify ends the wait early.
     */
    public synchronized IMsg DeQueue() {
        IMsg imsg = null;

        synchronized(ImageQueue) {
            if(ImageQueue.isEmpty() && drawThread == Thread.currentThread()) {
                try{ ImageQueue.wait(); }
                catch(InterruptedException ex) {}
                catch(IllegalMonitorStateException ex1) {}
            }
            // Woken by stop() with nothing queued: there is nothing to draw.
            if(ImageQueue.isEmpty()) return null;

            imsg = (IMsg)ImageQueue.firstElement();
            ImageQueue.removeElementAt(0);
            // Wakes one thread waiting on the queue's monitor once an entry is taken.
            ImageQueue.notify();
        }

        return imsg;
    }

    private Panel CreateMsgPanel() {
        Panel Tmp_Panel = new Panel();

        Tmp_Panel.setSize(getSize().width, getSize().height);
        Tmp_Panel.setBackground(Color.black);
        Tmp_Panel.setForeground(Color.orange);

        return Tmp_Panel;
    }

    /* Set stream interval */
    public void SetStreamInterval(int iInterval) {
        // Divides by 10 before passing on: 500 becomes 50, and values under 10 become 0.
        opInfo.m_QueryMng.SetCurrInterval(iInterval/10);
    }

    /* Change camera source */
    public void ChangeCamSrc(String sCamNum) {

        // Only cameras whose bit is set in usr_prop_cam can be chosen: "3" tests mask 4. A
        // non-numeric string throws NumberFormatException.
        if( (opInfo.usr_prop_cam & (1 << (Integer.parseInt(sCamNum) - 1))) == 0 ) return ;

        // Only single-screen mode remaps, clearing the map and binding screen 1 to the camera;
        // with more screens nothing changes.
        if(opInfo.m_iMaxScrNum == 1) {
            opInfo.m_QueryMng.ResetSCR_2_CAM();
            opInfo.m_QueryMng.InsertSCR_2_CAM(1, Integer.parseInt(sCamNum));
        }

    }

    public void SetSequenceInterval(int iSeconds) {
        // Accepts 1 to 99 seconds and passes milliseconds; other values are ignored.
        if(iSeconds > 0 && iSeconds < 100) opInfo.m_QueryMng.SetRotateTerm(iSeconds * 1000);
    }

    public void InitCirculation() {
        opInfo.m_QueryMng.CirculationOff();
    }


    public void Stretch() {
        bStretch = true;
    }

    public void Restore() {
        bStretch = false;
    }

    public void StartStream() {
        ImgView[0].StartStream();
    }

    public void StopStream() {
        ImgView[0].StopStream();
    }

    /* Insert current camera after add event */
    public void TmpCamConfing_Insert(int iScreenNum, int iCamNum) {

        // Same camera permission test as ChangeCamSrc.
        if( (opInfo.usr_prop_cam & (1 << (iCamNum-1))) == 0 ) return ;

        opInfo.m_QueryMng.CamConfig_Insert(iScreenNum, iCamNum);

    }

    /* Validate current configurations after THOSE insert */
    public void TmpCamConfing_Validate(int iConfigNum) {

            // Screens left with no camera then show "NO CAM" after their repaint, and the stream
            // thread is woken afterwards.
            opInfo.m_QueryMng.CamConfig_Validate(iConfigNum);

        /* Clear disabled Screen */
        for(int i = 0; i < opInfo.m_iMaxScrNum; i++) {
            if(opInfo.m_QueryMng.IsScreenEmpty(i)) {
                ImgView[i].iCurrCamNum = -1;
                StrView[i].iCurrCamNum = -1;
                ImgView[i].repaint();
                StrView[i].repaint();
            }
        }

        pumpImageThread.AwakeStreamThread();
    }

    public void DoPermissionCheck(int iPermNum) {

        // Tests bit iPermNum-1 of usr_prop_do: the page's DoStatus gets true when the bit is clear
        // and false when it is set.
        if( (opInfo.usr_prop_do & (1 << (iPermNum-1))) == 0 ) {

            try { getAppletContext().showDocument(new URL("javascript:DoStatus(true)"), "_self"); } catch (MalformedURLException ex) {}

        } else {

            try { getAppletContext().showDocument(new URL("javascript:DoStatus(false)"), "_self"); } catch (MalformedURLException ex) {}
        }
    }

    public void PtzPermissionCheck(int iPermNum) {

        // Same test against usr_prop_ptz, reported through PtzStatus.
        if( (opInfo.usr_prop_ptz & (1 << (iPermNum-1))) == 0 ) {

            try { getAppletContext().showDocument(new URL("javascript:PtzStatus(true)"), "_self"); } catch (MalformedURLException ex) {}

        } else {

            try { getAppletContext().showDocument(new URL("javascript:PtzStatus(false)"), "_self"); } catch (MalformedURLException ex) {}
        }
    }

}
