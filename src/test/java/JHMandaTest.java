/*
 * Checks JHManda's big-endian conversions: 00 00 01 F4 reads as 500, 80 01 reads as the signed
 * short -32767, and the writes put the high byte first, keeping the sign both ways.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class JHMandaTest {

    @Test
    public void bigEndianConversionsKeepTheSign() {
        byte[] buff = {0x00, 0x00, 0x01, (byte) 0xF4, (byte) 0x80, 0x01};
        assertEquals(500, JHManda.StreamToInt(buff, 0));
        assertEquals(-32767, JHManda.StreamToShort(buff, 4));

        JHManda.IntToStream(buff, 0, 0xFFFFFFFE);
        assertEquals(-2, JHManda.StreamToInt(buff, 0));
        JHManda.ShortToStream(buff, 4, (short) 0x1234);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, 0x12, 0x34}, buff);
    }
}
