/*
 * Draws a one-line status strip for a screen: the server time in yellow at the left, and the
 * camera name in white at x=140 or "NO CAM" when no camera is set. StreamApplet creates it beside
 * an ImgCan, sets iCurrCamNum and m_strServerTime, then asks for a repaint.
 */
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

public class StrCan extends Canvas {

    public FInfo opInfo = null;

    /**
     * Index into opInfo.bPaused for the screen this strip belongs to.
     */
    private int iScreenNum = -1;
    /**
     * Zero-based index into opInfo.m_strCamName; -1 means no camera.
     */
    public int iCurrCamNum = -1;
    public String m_strServerTime = null;

    public StrCan(FInfo opInfo, int iScreenNum) {
        super();
        this.opInfo = opInfo;
        this.iScreenNum = iScreenNum;
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    /**
     * Overriding without calling super keeps mouse events from reaching any registered
     * MouseListener.
     */
    protected void processMouseEvent(MouseEvent e) {
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        DrawServerTime(g);
        g.dispose();
        g = null;
    }

    private void DrawServerTime(Graphics g) {
        String strTime = null;
        if (g == null) return;
        g.clearRect(0, 0, getSize().width, getSize().height);
        g.setFont(new Font("PLAIN", 0, 12));
        if (iCurrCamNum >= 0) {
            // A paused screen shows an empty time string and still shows the camera name, and so
            // does a screen with no server time yet.
            if (opInfo.bPaused[iScreenNum] == true)
                strTime = "";
            else if (opInfo.bPaused[iScreenNum] == false)
                strTime = m_strServerTime;
            g.setColor(Color.yellow);
            if (strTime != null) g.drawString(strTime, 4, 13);
            g.setColor(Color.white);
            if (iCurrCamNum >= 0)
                g.drawString(opInfo.m_strCamName[iCurrCamNum], 140, 13);
            else
                g.drawString("NO CAM", 140, 13);
        } else {
            g.drawString("NO CAM", 140, 13);
        }
    }
}
