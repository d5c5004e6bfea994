/*
 * Tests SingleCgi's static number and reply parsers, and how FwPtzGetCgi handles a reply larger
 * than its buffer, served from a local ServerSocket on a free port.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class SingleCgiTest {

    @Test
    public void strToIntReadsHexUntilTheFirstOtherCharacter() {
        // StrToInt reads 0x-prefixed hex up to the first other character, and plain decimal
        // otherwise. 0x80000000 wraps to Integer.MIN_VALUE, and an uppercase 0X throws.
        assertEquals(31, SingleCgi.StrToInt("0x1f;"));
        assertEquals(0x300, SingleCgi.StrToInt("0x0300\r"));
        assertEquals(0x80000000, SingleCgi.StrToInt("0x80000000"));
        assertEquals(42, SingleCgi.StrToInt("42"));
        try {
            SingleCgi.StrToInt("0X10");
            fail();
        } catch (NumberFormatException e) {
        }
    }

    @Test
    public void theConnectionIsClosedWhenTheReplyDoesNotFit() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            int[] n = {0};
            Thread client = new Thread(() -> n[0] = new SingleCgi().FwPtzGetCgi(0, "127.0.0.1", server.getLocalPort(), "", "", new byte[100]));
            client.start();
            try (Socket s = server.accept()) {
                // The header announces 500 bytes, but the buffer holds only 100, so the call
                // returns -1.
                s.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 500\r\n\r\n".getBytes());
                client.join(5000);
                assertEquals(-1, n[0]);
                // The request, then the end of the stream: a read that times out fails the test.
                s.setSoTimeout(2000);
                InputStream in = s.getInputStream();
                while (in.read() != -1) { }
            }
        }
    }

    @Test
    public void parsersTakeTheValueUpToTheLineEnd() {
        byte[] buff = "HTTP/1.0 200 OK\r\n\r\nModel=0x0104\r\nOsType=Linux\r\nPROPERTY0=0x1\r\nTail=x".getBytes();
        assertEquals("0x0104", SingleCgi.CgiParser(buff, "Model=", buff.length, 0));
        assertEquals("Linux", SingleCgi.CgiParser(buff, "OsType=", buff.length, 0));
        assertNull(SingleCgi.CgiParser(buff, "Missing=", buff.length, 0));
        // A value with no line end after it gives null. PropertyParser also keeps the CR, as the
        // "0x1\r" result shows.
        assertNull(SingleCgi.CgiParser(buff, "Tail=", buff.length, 0));
        assertEquals("0x1\r", SingleCgi.PropertyParser(buff, "PROPERTY0=", buff.length, 0));
        assertNull(SingleCgi.PropertyParser(buff, "Tail=", buff.length, 0));
    }
}
