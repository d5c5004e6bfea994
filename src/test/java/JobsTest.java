/*
 * Runs AppletHost and its applet end to end against a CameraServer on a local port, one test per
 * job, in name order. Each test checks three outputs: the request lines the server logs in
 * m_listRequest, the lines printed to standard output (the javascript: calls and the errors that
 * call() prints), and screen pixels read by a Robot. setUpClass sets up the output copy, the
 * settings and the Robot once. setUp gives each test a new server, and tearDown disposes the host
 * before it closes the server. The applet works on its own threads, so the tests poll with waitFor
 * instead of checking right away.
 */
import static org.junit.Assert.*;

import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of ../shared/JOBS.md: the host and its applet against the stand-in of stubs/,
 * reading what the job gives: the requests received, the javascript: lines, the picture drawn.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {

    /**
     * Holds a copy of everything printed. The applet's threads write to it while a test reads it,
     * so every access takes its lock.
     */
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final Properties SETTINGS = new Properties();
    /**
     * Reads pixels off the screen, so the tests need a display and an unobscured applet window.
     */
    private static Robot ROBOT;

    private int m_iPort;
    private CameraServer m_server;
    private AppletHost m_host;

    @BeforeClass
    public static void setUpClass() throws Exception {
        final PrintStream console = System.out;
        // Each byte goes to the real console and to OUT. Autoflush is on, so a println reaches OUT
        // as soon as it is printed.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                synchronized (OUT) { OUT.write(b); }
            }
        }, true));
        // Loaded once and passed to every server; a test that changes a key copies these settings
        // first.
        try (InputStream in = new FileInputStream("stubs/camera-server.properties")) {
            SETTINGS.load(in);
        }
        ROBOT = new Robot();
    }

    @Before
    public void setUp() throws Exception {
        // Drops the output of the previous test, so that printed() only sees lines from this one.
        synchronized (OUT) { OUT.reset(); }
        // A port below the ephemeral range, so that a reconnect to a stopped server cannot
        // connect the socket to itself.
        while (m_server == null) {
            // Picks a port from 20000 to 31999. A BindException is swallowed, m_server stays null,
            // and the loop tries another port.
            m_iPort = 20000 + (int) (Math.random() * 12000);
            try {
                m_server = new CameraServer(m_iPort, SETTINGS).start();
            } catch (java.net.BindException e) {
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        // Closes the host first so that its threads stop while the server is still there to
        // answer.
        closeHost();
        m_server.close();
    }

    private void closeHost() {
        // Returns at once when there is no host, so a test can close its host itself before
        // tearDown calls this again.
        if (m_host == null) return;
        try {
            m_host.applet.stop();
        } catch (RuntimeException e) {
            // stop() after a failed start, or a second stop()
        }
        m_host.dispose();
        // Setting the field to null keeps tearDown from stopping and disposing the same host
        // twice.
        m_host = null;
    }

    private void start(String... params) throws Exception {
        m_host = new AppletHost(new URL("http://127.0.0.1:" + m_iPort + "/"), params);
    }

    private void call(String line) {
        // Splits on single spaces, where main splits on any whitespace, so a test line must
        // separate its words with exactly one space.
        m_host.call(line.split(" "));
    }

    private static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // The deadline is 20 s and the condition is polled every 50 ms. The assert fails the test
        // and names what it waited for.
        long lEnd = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            assertTrue("waited for: " + what, System.currentTimeMillis() < lEnd);
            Thread.sleep(50);
        }
    }

    /**
     * Counts the logged request lines that contain the given text. It locks the list because the
     * server adds to it from other threads.
     */
    private int requests(String part) {
        int n = 0;
        synchronized (m_server.m_listRequest) {
            for (String line : m_server.m_listRequest) if (line.contains(part)) n++;
        }
        return n;
    }

    private static boolean printed(String line) {
        synchronized (OUT) {
            // Matches whole lines, ended by either CRLF or LF, so "javascript:DoStatus(true)" does
            // not match a longer line that merely starts with it.
            return Arrays.asList(OUT.toString().split("\\r?\\n")).contains(line);
        }
    }

    private BufferedImage capture() {
        // Captures exactly the applet's area on screen, which needs the window to be showing.
        return ROBOT.createScreenCapture(new Rectangle(m_host.applet.getLocationOnScreen(), m_host.applet.getSize()));
    }

    /** The applet's top left shows camera n's colour. */
    private boolean shows(int iCam) {
        Point p = m_host.applet.getLocationOnScreen();
        Color c = ROBOT.getPixelColor(p.x + 5, p.y + 5), e = CameraServer.CAM_COLOR[iCam - 1];
        // Samples the pixel 5,5 in from the applet's corner and adds up the absolute channel
        // differences. For example, a pixel that is off by 20 in each of red, green and blue sums
        // to 60 and does not match.
        return Math.abs(c.getRed() - e.getRed()) + Math.abs(c.getGreen() - e.getGreen()) + Math.abs(c.getBlue() - e.getBlue()) < 60;
    }

    /**
     * Collects the text of every Label depth first, each followed by a newline, and goes down into
     * nested containers.
     */
    private static String labels(Container c) {
        StringBuilder sb = new StringBuilder();
        for (Component k : c.getComponents()) {
            if (k instanceof Label) sb.append(((Label) k).getText()).append('\n');
            else if (k instanceof Container) sb.append(labels((Container) k));
        }
        return sb.toString();
    }

    private boolean failureScreen() {
        // Matches only when these three labels are the applet's only labels.
        return labels(m_host.applet).equals("Initialization failed.\nCheck your network or\nApplet parameters.\n");
    }

    /** Frames drawn in the time given, counted by the server time shown. */
    private int frames(long lMillis) throws InterruptedException {
        int n = 0;
        // Counts changes of view 0's server time, sampled every 10 ms. A null reading never
        // counts, and two frames that fall within one sample count as one.
        String strLast = m_host.applet.StrView[0].m_strServerTime;
        for (long lEnd = System.currentTimeMillis() + lMillis; System.currentTimeMillis() < lEnd; Thread.sleep(10)) {
            String strTime = m_host.applet.StrView[0].m_strServerTime;
            if (strTime != null && !strTime.equals(strLast)) n++;
            strLast = strTime;
        }
        return n;
    }

    /** Answers the Login dialog as a user would: types into its fields and presses OK. */
    private static void login(String strID, String strPWD) throws Exception {
        // A one-element array, so that the lambda can store the dialog it finds.
        final Dialog[] dlg = new Dialog[1];
        waitFor("the Login dialog", () -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && "Login".equals(((Dialog) w).getTitle())) dlg[0] = (Dialog) w;
            return dlg[0] != null;
        });
        // Runs on the event thread because it reads and changes AWT components.
        EventQueue.invokeAndWait(() -> {
            List<TextField> fields = new ArrayList<TextField>();
            Button ok = null;
            for (Component k : dlg[0].getComponents()) {
                if (k instanceof TextField) fields.add((TextField) k);
                if (k instanceof Button) ok = (Button) k;
            }
            // The first TextField is the user ID and the second is the password, following
            // LoginDialog's add order.
            fields.get(0).setText(strID);
            fields.get(1).setText(strPWD);
            // Sends the action event straight to OK. LoginDialog then copies both texts into FInfo
            // and hides itself.
            ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, ok.getLabel()));
        });
        // Waits for the dialog to hide, so that the next login() cannot find the same dialog still
        // showing.
        waitFor("the Login dialog to close", () -> !dlg[0].isShowing());
    }

    private void waitForStreamToWait() throws InterruptedException {
        // True once the stream thread exists and is parked with no timeout.
        waitFor("the stream thread to wait", () -> m_host.applet.pumpImageThread != null
            && m_host.applet.pumpImageThread.pumpImageThread.getState() == Thread.State.WAITING);
    }

    @Test
    public void job01StartAndLiveView() throws Exception {
        // Nothing is thrown on any thread, painting before the views are made included.
        List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
        // Collects exceptions that escape any thread. The handler is put back before the assert,
        // so that a failure does not leave it installed for later tests.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
        // The code base names a port with nothing behind it: ServerIP and ServerPort win.
        m_host = new AppletHost(new URL("http://localhost:1/"), new String[] {"ServerIP=127.0.0.1",
            "ServerPort=" + m_iPort, "UserID=admin", "PassWD=admin", "ScreenForCamera1=1", "CamName2=Door"});
        waitFor("camera 1 drawn", () -> shows(1));
        // One system query, one user query and three camera queries. Camera 2 is never queried:
        // its name comes from the CamName2=Door parameter, as the names list below shows.
        assertEquals(1, requests("GET /cgi-bin/fwsysget.cgi?ServerId=0&FwCgiVer=0x0001 "));
        assertEquals(1, requests("GET /asp-get/fwusrget.asp "));
        assertEquals(3, requests("GET /cgi-bin/fwcamget.cgi?ServerId=0&CameraId="));
        assertEquals(0, requests("fwcamget.cgi?ServerId=0&CameraId=2&"));
        assertEquals(Arrays.asList("C1: Gate", "C2: Door", "C3: Parking", "C4: Office", null, null),
            Arrays.asList(m_host.applet.opInfo.m_strCamName));
        // Without FrameInterval the stream request carries PauseTime=0.
        assertEquals(1, requests("&CameraId=1&PauseTime=0&FwCgiVer=0x0001 "));
        BufferedImage first = capture();
        int w = first.getWidth(), h = first.getHeight();
        // Keeps capturing until the picture differs from the first capture, which shows that
        // frames keep arriving.
        waitFor("the picture changes", () -> !Arrays.equals(first.getRGB(0, 0, w, h, null, 0, w), capture().getRGB(0, 0, w, h, null, 0, w)));
        assertTrue(shows(1));
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals("[]", uncaught.toString());
        closeHost();

        // A kernel older than 0x300 has no user rights to read: every camera may be shown.
        m_server.close();
        // Copies the settings so that SETTINGS itself stays unchanged for the later tests.
        Properties settings = new Properties();
        settings.putAll(SETTINGS);
        settings.setProperty("KernelVersion", "0x02FF");
        // The port is free once the last server's connections have let it go.
        waitFor("the port free", () -> {
            try {
                // Bind fails with an IOException until the old server's connections have released
                // the port.
                m_server = new CameraServer(m_iPort, settings).start();
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        start("UserID=guest", "PassWD=guest", "ScreenForCamera3=1");
        waitFor("camera 3 drawn", () -> shows(3));
        // The guest reaches camera 3 without any fwusrget.asp request.
        assertEquals(0, requests("fwusrget.asp"));
    }

    @Test
    public void job02LoginWhenTheServerRefuses() throws Exception {
        // With no UserID given, the server refuses, and the Login dialog appears.
        start("ScreenForCamera1=1");
        login("admin", "admin");
        waitFor("the live picture after the login", () -> shows(1));
        closeHost();

        start("UserID=admin", "PassWD=wrong", "ScreenForCamera1=1");
        // Three wrong logins in a row end in the failure screen.
        for (int i = 0; i < 3; i++) login("guest", "wrong");
        waitFor("the failure screen", this::failureScreen);
        // Six fwsysget requests over both hosts. The first host sends two: the refused one and the
        // one after the login. The second host sends four: its own and one after each of the three
        // logins.
        assertEquals(2 + 4, requests("fwsysget.cgi"));
    }

    @Test
    public void job03FailureScreen() throws Exception {
        // With no server listening, the host must show the failure screen.
        m_server.close();
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1");
        waitFor("the failure screen with no server", this::failureScreen);
        closeHost();

        Properties settings = new Properties();
        settings.putAll(SETTINGS);
        // The server's reply now lacks this key. The applet reads fwsysget once and never opens a
        // stream.
        settings.remove("SupportDigitalOutputCount");
        m_server = new CameraServer(m_iPort, settings).start();
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1");
        waitFor("the failure screen on a reply without the keys", this::failureScreen);
        assertEquals(1, requests("fwsysget.cgi"));
        assertEquals(0, requests("fwstream.cgi"));
    }

    @Test
    public void job04RightsToThePage() throws Exception {
        // With ServerPermission=true, the guest's rights are sent to the page at start, as false
        // for both digital output and PTZ.
        start("UserID=guest", "PassWD=guest", "ScreenForCamera1=1", "ServerPermission=true");
        waitFor("the rights at start", () -> printed("javascript:DoStatus(false)") && printed("javascript:PtzStatus(false)"));
        assertFalse(printed("javascript:DoStatus(true)") || printed("javascript:PtzStatus(true)"));
        // After these two calls with 2, the page is told true for both.
        call("DoPermissionCheck 2");
        call("PtzPermissionCheck 2");
        assertTrue(printed("javascript:DoStatus(true)"));
        assertTrue(printed("javascript:PtzStatus(true)"));
    }

    @Test
    public void job05ChangeCamera() throws Exception {
        start("UserID=guest", "PassWD=guest", "ScreenForCamera1=1", "LiveConnect=true");
        waitFor("camera 1 drawn", () -> shows(1));
        call("ChangeCamSrc 3");
        // Camera 3 does not take: the list stays at camera 1 alone, bit 0, and the last assert
        // shows that no Add of camera 3 is ever sent.
        assertEquals(1, m_host.applet.opInfo.m_QueryMng.GetCurrCamList());
        call("ChangeCamSrc x");
        // The argument is not a number. The exception's text is printed by AppletHost.call,
        // whether it is thrown there or inside the applet.
        assertTrue(printed("java.lang.NumberFormatException: For input string: \"x\""));

        call("ChangeCamSrc 2");
        waitFor("camera 2 drawn", () -> shows(2));
        // The change goes to the running stream as one Add of camera 2 and one Remove of camera 1.
        assertEquals(1, requests("&Action=Add&CameraId=2&FwCgiVer=0x0001 "));
        assertEquals(1, requests("&Action=Remove&CameraId=1&FwCgiVer=0x0001 "));
        waitFor("the page told", () -> printed("javascript:ChgCamName(\"2\")"));
        assertEquals(0, requests("&Action=Add&CameraId=3&"));
    }

    @Test
    public void job06FrameInterval() throws Exception {
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1", "FrameInterval=200");
        waitFor("camera 1 drawn", () -> shows(1));
        // The interval value appears divided by ten in the request: 200 becomes 20 here, and 600
        // becomes 60 below.
        assertEquals(1, requests("&CameraId=1&PauseTime=20&"));
        int iFast = frames(1500);
        call("SetStreamInterval 600");
        waitFor("the new interval sent", () -> requests("&Action=Set&PauseTime=60&") == 1);
        int iSlow = frames(1500);
        // At least five frames in 1.5 s at the fast interval, and at most three at the slow one.
        assertTrue(iFast + " frames, then " + iSlow, iFast >= 5 && iSlow <= 3);
    }

    @Test
    public void job07CameraRotation() throws Exception {
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1", "ScreenForCamera2=1", "SequenceInterval=1");
        // Two screens with one camera each and SequenceInterval=1, so the view rotates 1, 2, 1.
        for (int iCam : new int[] {1, 2, 1}) waitFor("camera " + iCam + " in turn", () -> shows(iCam));
        call("InitCirculation");
        call("InitCirculation");
        // Calling InitCirculation twice must not print a NullPointerException.
        synchronized (OUT) { assertFalse(OUT.toString().contains("NullPointerException")); }
        Thread.sleep(500);
        int nAdds = requests("Action=Add");
        Thread.sleep(2500);
        // After a 500 ms settle, no new Add is sent for 2.5 s, which shows that the rotation has
        // stopped.
        assertEquals(nAdds, requests("Action=Add"));
        call("SetSequenceInterval 1");
        // SetSequenceInterval starts the rotation again.
        waitFor("the rotation again", () -> requests("Action=Add") > nAdds);
    }

    @Test
    public void job08PauseAndResume() throws Exception {
        // ScreenRun1=false starts the stream thread paused.
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1", "ScreenRun1=false");
        waitForStreamToWait();
        // The stream thread closes its socket without reading a reply, so the request may be
        // logged after the thread waits.
        waitFor("the stream opened with no camera", () -> requests("&CameraId=&PauseTime=") == 1);
        // No frame is drawn while the stream is paused.
        assertNull(m_host.applet.StrView[0].m_strServerTime);
        call("StartStream");
        waitFor("camera 1 drawn", () -> shows(1));
        assertEquals(1, requests("&CameraId=1&PauseTime="));

        call("StopStream");
        waitForStreamToWait();
        // StopStream removes camera 1 from the stream, and the thread pauses again.
        assertEquals(1, requests("&Action=Remove&CameraId=1&"));
        assertEquals(0, frames(500));
        call("StartStream");
        // StartStream opens a second stream request for camera 1.
        waitFor("a new stream", () -> requests("&CameraId=1&PauseTime=") == 2);
        assertTrue(frames(1000) > 0);
    }

    @Test
    public void job09SetScreenCameras() throws Exception {
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1");
        waitFor("camera 1 drawn", () -> shows(1));
        // Staging camera 3 on screen 1 changes nothing on screen.
        call("TmpCamConfing_Insert 1 3");
        assertTrue(shows(1));
        // Validating screen 1 applies the staged camera: one Add of camera 3 and one Remove of
        // camera 1.
        call("TmpCamConfing_Validate 1");
        waitFor("camera 3 drawn", () -> shows(3));
        assertEquals(1, requests("&Action=Add&CameraId=3&"));
        assertEquals(1, requests("&Action=Remove&CameraId=1&"));
    }

    @Test
    public void job10ImageSizeToThePage() throws Exception {
        // ServerImgSize=true with a 400x300 applet: the page is told the image's 320x240 size, and
        // the view takes that size.
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1", "ServerImgSize=true", "width=400", "height=300");
        waitFor("the image size told", () -> printed("javascript:ChgResolution(\"320\", \"240\")"));
        waitFor("the view at the image size", () -> m_host.applet.ImgView[0].getSize().equals(new Dimension(320, 240)));
        // Stretch makes the view fill the applet; Restore brings it back to the image size.
        call("Stretch");
        waitFor("the view at the applet's size", () -> m_host.applet.ImgView[0].getSize().equals(new Dimension(400, 300)));
        call("Restore");
        waitFor("the view at the image size again", () -> m_host.applet.ImgView[0].getSize().equals(new Dimension(320, 240)));
    }

    @Test
    public void job11Reconnect() throws Exception {
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1");
        waitFor("camera 1 drawn", () -> shows(1));
        call("SetStreamInterval 100");
        // 100 reads back as 10 once the Set reply has been handled.
        waitFor("the Set reply", () -> m_host.applet.opInfo.m_QueryMng.GetPrevInterval() == 10);
        // Finds the DaemonId of the first stream in the logged requests. After the server comes
        // back, no request may carry it.
        Matcher daemon = Pattern.compile("&DaemonId=\\d+&").matcher(m_server.m_listRequest.toString());
        assertTrue(daemon.find());
        m_server.close();
        // The applet removes its components when the connection is lost.
        waitFor("the applet clears", () -> m_host.applet.getComponentCount() == 0);
        // The camera changed while the server was away: the new stream has it, and no control
        // request goes to the old stream.
        call("ChangeCamSrc 2");
        m_server = new CameraServer(m_iPort, SETTINGS).start();
        // The new server's log starts empty, so this waits for exactly one stream request.
        waitFor("a new stream", () -> requests("fwstream.cgi") == 1);
        waitFor("frames again", () -> m_host.applet.getComponentCount() == 1 && shows(2));
        assertEquals(0, requests(daemon.group()));
    }

    @Test
    public void job12Stop() throws Exception {
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1");
        waitFor("camera 1 drawn", () -> shows(1));
        // Keeps the threads before stop(), in case stop() changes the fields.
        Thread draw = m_host.applet.drawThread, pump = m_host.applet.pumpImageThread.pumpImageThread;
        m_host.applet.stop();
        draw.join(5000);
        pump.join(5000);
        assertFalse(draw.isAlive() || pump.isAlive());
        // Both threads end within 5 s, and stop() opens no second stream.
        assertEquals(1, requests("fwstream.cgi"));

        closeHost();

        // Stopped while paused, with no stream to break, and started again: one view.
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1", "ScreenRun1=false");
        waitForStreamToWait();
        m_host.applet.stop();
        m_host.applet.start();
        waitForStreamToWait();
        // Stopping and starting while paused must leave exactly one view component.
        assertEquals(1, m_host.applet.getComponentCount());
        closeHost();

        // After a failed start, stop() ends the drawing thread and starts no stream.
        m_server.close();
        start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1");
        waitFor("the failure screen", this::failureScreen);
        draw = m_host.applet.drawThread;
        m_host.applet.stop();
        draw.join(5000);
        assertFalse(draw.isAlive());
        // After a failed start, stop() ends the drawing thread, and no stream thread was ever
        // made.
        assertNull(m_host.applet.pumpImageThread);
    }

    @Test
    public void job13OldJavaRefused() throws Exception {
        String strVendor = System.getProperty("java.vendor"), strVersion = System.getProperty("java.version");
        System.setProperty("java.vendor", "Sun Microsystems Inc.");
        // Fakes an old Java. The finally block restores the real values so that later tests see
        // them.
        System.setProperty("java.version", "1.5.0_22");
        try {
            start("UserID=admin", "PassWD=admin", "ScreenForCamera1=1");
            waitFor("the old Java screen", () -> labels(m_host.applet).startsWith("You have to install \nJava Plug-in(JRE) above 1.6\n"));
            // The text is drawn in orange, and its labels stay: they are not built again at each paint.
            waitFor("the message drawn", () -> {
                BufferedImage shot = capture();
                int w = shot.getWidth();
                // Looks for any pixel that is exactly Color.orange.
                return Arrays.stream(shot.getRGB(0, 0, w, shot.getHeight(), null, 0, w)).anyMatch(i -> i == Color.orange.getRGB());
            });
            Component[] labels = ((Container) m_host.applet.getComponent(0)).getComponents();
            Thread.sleep(1000);
            // Component does not override equals, so this compares the same Label objects a second
            // later.
            assertArrayEquals(labels, ((Container) m_host.applet.getComponent(0)).getComponents());
        } finally {
            System.setProperty("java.vendor", strVendor);
            System.setProperty("java.version", strVersion);
        }
        assertTrue(m_host.applet.opInfo.FInfo_bJVM_Filter);
    }

    @Test
    public void job14PtzSettingsQuery() throws Exception {
        byte[] buff = new byte[1024];
        // Calls SingleCgi directly and gets back the number of reply bytes in buff.
        int n = new SingleCgi().FwPtzGetCgi(0, "127.0.0.1", m_iPort, "admin", "admin", buff);
        String strReply = new String(buff, 0, n);
        assertTrue(strReply, strReply.startsWith("HTTP/1.0 200 ") && strReply.endsWith("\r\n\r\nPtzAddress1=1\r\nPtzBaudRate1=9600\r\nPtzProtocol1=PELCO-D\r\n"));
        // The PTZ query is sent exactly once, for server 0.
        assertEquals(1, requests("GET /cgi-bin/fwptzget.cgi?ServerId=0&FwCgiVer=0x0001 HTTP/1.1"));
    }
}
