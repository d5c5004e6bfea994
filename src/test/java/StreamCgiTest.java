/*
 * Checks a reader of a multipart JPEG camera stream, and the socket under it, against a local
 * server that answers one request with prepared bytes. Each stream test builds the reply from the
 * HTTP header, boundary blocks carrying a DaemonId and binary frames. It then checks what each
 * GetCgiStream call returns, the scan mode and DaemonId written back, and the frame bytes. serve()
 * keeps the request header lines, so the test thread can check the request line and the
 * Authorization header afterwards.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class StreamCgiTest {

    private static final String HEADER = "HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=myboundary\r\n\r\n";
    /**
     * Synchronized because the server thread adds lines while the test thread may read them; it
     * gathers the lines of every serve() call made in one test.
     */
    private final List<String> m_listRequest = Collections.synchronizedList(new ArrayList<String>());

    /** A server that reads one request to its empty line, sends the reply and closes. */
    private int serve(final byte[] reply) throws Exception {
        // Bound before the thread starts, so the client cannot connect before a listening socket
        // exists; port 0 takes any free port, and that port is returned.
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // Both sockets close after the one reply, so each call serves a single connection, and
            // the client meets the end of the stream after the reply's last byte.
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // The reply is written only after the request's empty line, so a client that does
                // not end its headers gets no reply.
                for (String line; (line = in.readLine()) != null && line.length() > 0; ) m_listRequest.add(line);
                s.getOutputStream().write(reply);
            } catch (Exception e) {
            }
        }).start();
        return server.getLocalPort();
    }

    private static byte[] boundary(int iDaemonId) {
        return String.format("--myboundary\r\nContent-type:image/jpeg\r\nDaemonId:0x%08X\r\n\r\n", iDaemonId).getBytes();
    }

    /** A frame whose option flags select an extra header of iExtra bytes, its data all iCam. */
    private static byte[] frame(int iCam, int iOption, int iExtra, int iData, int iCut) {
        // A frame is a 60-byte fixed header, then the extra header, then the data; for example
        // frame(6, 0, 30, 20, 10) is 110 bytes, but its length field at 48 says 120, so the next
        // boundary starts 10 bytes before that length ends.
        byte[] f = new byte[60 + iExtra + iData];
        JHManda.ShortToStream(f, 30, (short) iCam);
        JHManda.IntToStream(f, 48, f.length + iCut);
        JHManda.ShortToStream(f, 58, (short) iOption);
        java.util.Arrays.fill(f, 60 + iExtra, f.length, (byte) iCam);
        return f;
    }

    private StreamCgi open(byte[] reply, String strID) throws Exception {
        StreamCgi cgi = new StreamCgi();
        assertTrue(cgi.OpenCgiStream(new CgiQueryInfo("/cgi-bin/fwstream.cgi?CameraId=1", "127.0.0.1", serve(reply), strID, "secret")));
        return cgi;
    }

    /**
     * Whatever extra header a frame was sent with, it is expected back with a 30-byte one:
     * frame(2, 1, 8, 40, 0) is 108 bytes when sent, but must return with length 130 and its data
     * at 90 to 129.
     */
    private static void assertFrame(byte[] buff, int iCam, int iData) {
        assertEquals(iCam, JHManda.StreamToShort(buff, 30));
        assertEquals(90 + iData, JHManda.StreamToInt(buff, 48));
        for (int i = 0; i < iData; i++) assertEquals(iCam, buff[90 + i]);
    }

    @Test
    public void framesOfEveryLayoutAndTheFallBackToRawMode() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(HEADER.getBytes());
        byte[][] frames = {
            frame(1, 0, 30, 40, 0), frame(2, 1, 8, 40, 0), frame(3, 3, 20, 40, 0),
            frame(4, 2, 0, 20, 0), frame(5, 0, 30, 40, 0),
            frame(6, 0, 30, 20, 10), frame(7, 0, 30, 20, 0), frame(8, 0, 30, 40, 0) };
        for (int i = 0; i < frames.length; i++) {
            stream.write(boundary(0x10 + i));
            stream.write(frames[i]);
        }
        stream.write(boundary(0x20));
        StreamCgi cgi = open(stream.toByteArray(), "");

        byte[] buff = new byte[512000];
        // One-element arrays carry the scan mode and DaemonId back from GetCgiStream; daemon
        // starts at -1, so the first check shows that it was set.
        int[] mode = {StreamCgi.SCAN_RAW_MODE};
        int[] daemon = {-1};
        // Camera n's frame is followed by the boundary that carries DaemonId 0x10 + n, the last by 0x20.
        int[][] expect = {
            {1, 1, StreamCgi.SCAN_CAN_MODE, 0x11}, {1, 2, StreamCgi.SCAN_CAN_MODE, 0x12},
            {1, 3, StreamCgi.SCAN_CAN_MODE, 0x13},
            {-1, 0, StreamCgi.SCAN_RAW_MODE, 0x13},  // encryption alone: no known layout
            {1, 5, StreamCgi.SCAN_CAN_MODE, 0x15},
            {-1, 0, StreamCgi.SCAN_RAW_MODE, 0x15},  // cut frame: the boundary is not where its length says
            {1, 8, StreamCgi.SCAN_CAN_MODE, 0x20} };
        // The table expects a failed call to switch the mode to raw and to leave the DaemonId as
        // it was, and the next success to switch it back. Camera 7 never comes back: after the cut
        // frame, the next frame returned is camera 8.
        for (int[] e : expect) {
            assertEquals(e[0], cgi.GetCgiStream(buff, mode, daemon));
            assertEquals(e[2], mode[0]);
            assertEquals(e[3], daemon[0]);
            if (e[0] == 1) assertFrame(buff, e[1], 40);
        }
        cgi.CloseCgiStream();
        assertTrue(m_listRequest.get(0).startsWith("GET /cgi-bin/fwstream.cgi?CameraId=1 HTTP/1.1"));
    }

    @Test
    public void rawModeFindsTheBoundaryWhereverItStarts() throws Exception {
        // Before the boundary: two UTF-8 "\u00e9" (4 bytes, 2 chars), or bytes that put it 7 or 11
        // bytes before the end of the first 122-byte read, so that the fixed header, some of the
        // extra header or, past an 8-byte one, some data are held already. The DaemonIds that
        // follow have the top bit set.
        byte[][] before = {"\u00e9\u00e9".getBytes("UTF-8"), new byte[115 - HEADER.length()], new byte[111 - HEADER.length()]};
        int[] option = {0, 0, 1}, extra = {30, 30, 8};
        for (int i = 0; i < before.length; i++) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(HEADER.getBytes());
            stream.write(before[i]);
            stream.write(boundary(1));
            stream.write(frame(2 + i, option[i], extra[i], 40, 0));
            stream.write(boundary(0x80000001 + i));
            StreamCgi cgi = open(stream.toByteArray(), "");
            byte[] buff = new byte[512000];
            int[] daemon = {-1};
            assertEquals(1, cgi.GetCgiStream(buff, new int[] {StreamCgi.SCAN_RAW_MODE}, daemon));
            assertFrame(buff, 2 + i, 40);
            // The expected DaemonId is the one in the boundary after the frame, not the 1 before
            // it; %08X writes the negative int 0x80000001 as 80000001.
            assertEquals(0x80000001 + i, daemon[0]);
            cgi.CloseCgiStream();
        }
    }

    @Test
    public void streamWithAUserEndsItsHeaders() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(HEADER.getBytes());
        stream.write(boundary(1));
        stream.write(frame(2, 0, 30, 40, 0));
        stream.write(boundary(1));
        StreamCgi cgi = open(stream.toByteArray(), "admin");

        byte[] buff = new byte[512000];
        assertEquals(1, cgi.GetCgiStream(buff, new int[] {StreamCgi.SCAN_RAW_MODE}, new int[1]));
        assertFrame(buff, 2, 40);
        // The Basic credentials are the Base64 of "admin:secret", the user and password given to
        // CgiQueryInfo.
        assertTrue(m_listRequest.contains("Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("admin:secret".getBytes())));
    }

    @Test
    public void httpHeaderIsReadToItsEmptyLine() throws Exception {
        StreamSocket sock = new StreamSocket(serve("HTTP/1.0 200 OK\r\nA: \rb\r\n\r\nBODY".getBytes()), "127.0.0.1");
        assertTrue(sock.InitializeSocket());
        // This must be sent before reading, because serve() replies only after the request's empty
        // line.
        sock.SendData("GET / HTTP/1.0\r\n\r\n");
        byte[] buff = new byte[64];
        // The 26 header bytes end at the first empty line; the lone carriage return in "A: \rb"
        // does not end it.
        assertEquals(26, sock.ReadHttpHeader(buff));
        assertEquals(4, sock.ReadData(buff, 4, 26));
        assertEquals("BODY", new String(buff, 26, 4));
        // Once the body is read, the server has closed, and a further header read is expected to
        // give -1.
        assertEquals(-1, sock.ReadHttpHeader(buff));
        sock.CloseSocket();

        sock = new StreamSocket(serve("HTTP/1.0 200 OK\r\n\r\n".getBytes()), "127.0.0.1");
        sock.InitializeSocket();
        sock.SendData("GET / HTTP/1.0\r\n\r\n");
        // The 19-byte header does not fit the 10-byte buffer, so the read is expected to return
        // 10, the buffer's length.
        assertEquals(10, sock.ReadHttpHeader(new byte[10]));
        sock.CloseSocket();
    }
}
