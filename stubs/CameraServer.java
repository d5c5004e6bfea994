/*
 * Stand-in for the network video server (a device), not a real one: it answers the CGI requests
 * that StreamApplet sends, with the users, rights and camera names of its settings file, and
 * streams JPEG frames that it draws itself. Run it as it is:
 *
 *     java stubs/CameraServer.java [port] [settings]
 *
 * It binds 127.0.0.1, port 8080 and stubs/camera-server.properties unless told otherwise, and
 * prints each request line it receives.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.imageio.ImageIO;

public class CameraServer implements Runnable {

    private static final String BOUNDARY_BLOCK = "--myboundary\r\nContent-type:image/jpeg\r\nDaemonId:0x%08X\r\n\r\n";
    /** Each camera's picture has a colour of its own, so that a switch can be seen. */
    public static final Color[] CAM_COLOR = {
        new Color(200, 0, 0), new Color(0, 160, 0), new Color(0, 0, 200),
        new Color(200, 160, 0), new Color(160, 0, 160), new Color(0, 160, 160) };

    private static int m_iLastDaemonId = 0;

    private final Properties m_props;
    private final ServerSocket m_server;
    private final List<Socket> m_listOpen = Collections.synchronizedList(new ArrayList<Socket>());
    private final Map<Integer, Stream> m_mapStream = Collections.synchronizedMap(new HashMap<Integer, Stream>());
    /** The request lines received, oldest first. */
    public final List<String> m_listRequest = Collections.synchronizedList(new ArrayList<String>());

    /** One fwstream.cgi connection: its key, its cameras and its pause. */
    private static class Stream {
        String strAppKey;
        TreeSet<Integer> setCam = new TreeSet<Integer>();
        int iPauseTime;
    }

    public static void main(String[] args) throws IOException {
        int iPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 1 ? args[1] : "stubs/camera-server.properties")) {
            props.load(in);
        }
        new CameraServer(iPort, props).run();
    }

    public CameraServer(int iPort, Properties props) throws IOException {
        m_props = props;
        m_server = new ServerSocket();
        m_server.setReuseAddress(true);
        m_server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), iPort));
    }

    /** Starts the server on a thread of its own. */
    public CameraServer start() {
        Thread thread = new Thread(this, "CameraServer");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void run() {
        System.out.println("CameraServer on 127.0.0.1:" + m_server.getLocalPort());
        while (!m_server.isClosed()) {
            try {
                final Socket sock = m_server.accept();
                m_listOpen.add(sock);
                new Thread(() -> serve(sock)).start();
            } catch (IOException e) {
            }
        }
        // Switched off: once nothing is accepted any more, every open connection is dropped.
        synchronized (m_listOpen) {
            for (Socket sock : m_listOpen) {
                try {
                    sock.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /** Switches the server off: it stops listening, then drops every open connection. */
    public void close() throws IOException {
        m_server.close();
    }

    private void serve(Socket sock) {
        try (Socket s = sock) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            String strLine = in.readLine();
            if (strLine == null) return;
            System.out.println(strLine);
            m_listRequest.add(strLine);
            String strUser = null;
            for (String h; (h = in.readLine()) != null && h.length() > 0; ) {
                if (h.startsWith("Authorization: Basic ")) strUser = findUser(h.substring(21).trim());
            }
            String strTarget = strLine.split(" ")[1];
            int iQuery = strTarget.indexOf('?');
            String strPath = iQuery < 0 ? strTarget : strTarget.substring(0, iQuery);
            Map<String, String> query = new HashMap<String, String>();
            if (iQuery >= 0) {
                for (String pair : strTarget.substring(iQuery + 1).split("&")) {
                    int iEq = pair.indexOf('=');
                    if (iEq > 0) query.put(pair.substring(0, iEq), pair.substring(iEq + 1));
                }
            }
            OutputStream out = s.getOutputStream();
            if (strUser == null) {
                out.write("HTTP/1.0 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"video server\"\r\n\r\n".getBytes("ISO-8859-1"));
            } else if (strPath.equals("/cgi-bin/fwsysget.cgi")) {
                StringBuilder body = new StringBuilder();
                for (String key : new String[] { "Model", "KernelVersion", "OsType", "SupportCameraCount",
                        "SupportDigitalIutputCount", "SupportDigitalOutputCount" }) {
                    if (m_props.getProperty(key) != null) body.append(key + "=" + m_props.getProperty(key) + "\r\n");
                }
                reply(out, body.toString());
            } else if (strPath.equals("/cgi-bin/fwcamget.cgi")) {
                reply(out, "CamName=" + camName(Integer.parseInt(query.get("CameraId"))) + "\r\n");
            } else if (strPath.equals("/cgi-bin/fwptzget.cgi")) {
                StringBuilder body = new StringBuilder();
                for (String key : new TreeSet<String>(m_props.stringPropertyNames())) {
                    if (key.startsWith("ptz.")) body.append(key.substring(4) + "=" + m_props.getProperty(key) + "\r\n");
                }
                reply(out, body.toString());
            } else if (strPath.equals("/asp-get/fwusrget.asp")) {
                String[] words = m_props.getProperty("user." + strUser).split(",");
                StringBuilder body = new StringBuilder();
                for (int i = 0; i < 4; i++) body.append("PROPERTY" + i + "=" + words[i + 1].trim() + "\r\n");
                reply(out, body.toString());
            } else if (strPath.equals("/cgi-bin/fwstream.cgi")) {
                stream(out, query);
            } else if (strPath.equals("/cgi-bin/fwstctr.cgi")) {
                control(out, query);
            } else {
                out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
            }
        } catch (IOException | RuntimeException e) {
        } finally {
            m_listOpen.remove(sock);
        }
    }

    /** The user whose "id:password" the Basic credentials give, or null. */
    private String findUser(String strAuth) {
        String strPair = new String(Base64.getDecoder().decode(strAuth));
        int iColon = strPair.indexOf(':');
        if (iColon < 0) return null;
        String strId = strPair.substring(0, iColon);
        String strWords = m_props.getProperty("user." + strId);
        if (strWords == null || !strWords.split(",")[0].equals(strPair.substring(iColon + 1))) return null;
        return strId;
    }

    private String camName(int iCam) {
        return m_props.getProperty("CamName" + iCam, "Camera " + iCam);
    }

    private static void reply(OutputStream out, String strBody) throws IOException {
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + strBody.length()
                + "\r\n\r\n" + strBody).getBytes("ISO-8859-1"));
    }

    private static TreeSet<Integer> camSet(String strList) {
        TreeSet<Integer> set = new TreeSet<Integer>();
        for (String strCam : strList.split(",")) {
            if (strCam.length() > 0) set.add(Integer.parseInt(strCam));
        }
        return set;
    }

    private void control(OutputStream out, Map<String, String> query) throws IOException {
        Stream st = m_mapStream.get(Integer.parseInt(query.get("DaemonId")));
        if (st == null || !st.strAppKey.equalsIgnoreCase(query.get("AppKey"))) {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes("ISO-8859-1"));
            return;
        }
        String strAction = query.get("Action");
        synchronized (st) {
            if (strAction.equals("Add")) st.setCam.addAll(camSet(query.get("CameraId")));
            else if (strAction.equals("Remove")) st.setCam.removeAll(camSet(query.get("CameraId")));
            else if (strAction.equals("Set")) st.iPauseTime = Integer.parseInt(query.get("PauseTime"));
        }
        reply(out, "");
    }

    /** Sends frames round the stream's cameras until the client goes away. */
    private void stream(OutputStream out, Map<String, String> query) throws IOException {
        Stream st = new Stream();
        st.strAppKey = query.get("AppKey");
        st.setCam = camSet(query.get("CameraId"));
        st.iPauseTime = Integer.parseInt(query.get("PauseTime"));
        int iDaemonId;
        synchronized (CameraServer.class) {
            iDaemonId = ++m_iLastDaemonId;
        }
        m_mapStream.put(iDaemonId, st);
        byte[] boundary = String.format(BOUNDARY_BLOCK, iDaemonId).getBytes("ISO-8859-1");
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=myboundary\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(boundary);
            out.flush();
            int iLastCam = 0;
            while (true) {
                Integer iCam;
                int iPause;
                synchronized (st) {
                    iCam = st.setCam.higher(iLastCam);
                    if (iCam == null && !st.setCam.isEmpty()) iCam = st.setCam.first();
                    iPause = Math.max(100, st.iPauseTime * 10);
                }
                if (iCam != null) {
                    out.write(frame(iCam));
                    out.write(boundary);
                    out.flush();
                    iLastCam = iCam;
                }
                try {
                    Thread.sleep(iPause);
                } catch (InterruptedException e) {
                    return;
                }
            }
        } finally {
            m_mapStream.remove(iDaemonId);
        }
    }

    /** One frame: the 60-byte header, the 30-byte extra header, then the JPEG without its SOI. */
    private byte[] frame(int iCam) throws IOException {
        Date now = new Date();
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(CAM_COLOR[(iCam - 1) % CAM_COLOR.length]);
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.white);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString("Camera " + iCam + ": " + camName(iCam), 16, 100);
        g.drawString(new SimpleDateFormat("HH:mm:ss.SSS").format(now), 16, 140);
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(img, "jpeg", jpeg);
        byte[] data = jpeg.toByteArray();

        int iLength = 60 + 30 + data.length - 2;
        byte[] frame = new byte[iLength];
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xD8;
        frame[2] = (byte) 0xFF;
        frame[3] = (byte) 0xE1;
        putShort(frame, 4, 56 + 30);
        putShort(frame, 30, iCam);
        putShort(frame, 32, cal.get(Calendar.YEAR));
        frame[34] = (byte) (cal.get(Calendar.MONTH) + 1);
        frame[35] = (byte) cal.get(Calendar.DAY_OF_MONTH);
        frame[36] = (byte) cal.get(Calendar.HOUR_OF_DAY);
        frame[37] = (byte) cal.get(Calendar.MINUTE);
        frame[38] = (byte) cal.get(Calendar.SECOND);
        frame[39] = (byte) (cal.get(Calendar.MILLISECOND) / 10);
        int iCamCount = Integer.parseInt(m_props.getProperty("SupportCameraCount", "4"));
        frame[41] = (byte) ((1 << iCamCount) - 1);
        putShort(frame, 48, iLength >> 16);
        putShort(frame, 50, iLength);
        System.arraycopy(data, 2, frame, 90, data.length - 2);
        return frame;
    }

    private static void putShort(byte[] buff, int iOfs, int iValue) {
        buff[iOfs] = (byte) (iValue >> 8);
        buff[iOfs + 1] = (byte) iValue;
    }
}
