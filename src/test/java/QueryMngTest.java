/*
 * Tests QueryMng's screen-to-camera table, built by mng from a camera count and a screen count.
 * Screens and cameras are passed 1-based. GetScreenNumber returns a 0-based screen, or -1 when the
 * camera is not found. GetCurrCamList is a bitmask with bit n-1 for camera n, so showing cameras 2
 * and 3 gives 0x6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class QueryMngTest {

    private static QueryMng mng(int iCams, int iScreens) {
        QueryMng q = new QueryMng();
        q.InitMaxCamCnt(iCams);
        q.InitMaxScrCnt(iScreens);
        return q;
    }

    @Test
    public void cameraSitsOnOneScreenAndIsFoundThere() {
        QueryMng q = mng(4, 2);
        assertTrue(q.InsertSCR_2_CAM(1, 2));
        // Camera 2 is already on screen 1, so it cannot go on screen 2. Screen 7 is beyond the two
        // screens.
        assertFalse(q.InsertSCR_2_CAM(2, 2));
        assertFalse(q.InsertSCR_2_CAM(7, 1));
        assertTrue(q.InsertSCR_2_CAM(2, 3));
        assertEquals(0, q.GetScreenNumber(2));
        assertEquals(1, q.GetScreenNumber(3));
        assertEquals(-1, q.GetScreenNumber(1));
        assertEquals(0x6, q.GetCurrCamList());

        // Disabling screen 2 hides camera 3 from both the lookup and the list until the screen is
        // enabled again.
        q.DisableScreen(2);
        assertEquals(-1, q.GetScreenNumber(3));
        assertEquals(0x2, q.GetCurrCamList());
        q.EnableScreen(2);
        assertEquals(1, q.GetScreenNumber(3));
    }

    @Test
    public void rotationStepsRoundTheScreensCameras() {
        QueryMng q = mng(4, 1);
        q.InsertSCR_2_CAM(1, 1);
        q.InsertSCR_2_CAM(1, 2);
        q.InsertSCR_2_CAM(1, 4);
        // GetCurrCamNumber is 0-based and starts at the last camera inserted, camera 4 (index 3).
        // Each tick then steps to 0, 1, 3 and back to 0.
        assertEquals(3, q.GetCurrCamNumber(1));
        int[] order = new int[4];
        for (int i = 0; i < order.length; i++) {
            q.tick();
            order[i] = q.GetCurrCamNumber(1);
        }
        assertArrayEquals(new int[] {0, 1, 3, 0}, order);
        assertEquals(0x1, q.GetCurrCamList());

        // A camera above the server's count is never reached.
        QueryMng q2 = mng(2, 1);
        q2.InsertSCR_2_CAM(1, 3);
        // Camera 3 with only two cameras gives -1 and an empty list.
        assertEquals(-1, q2.GetCurrCamNumber(1));
        assertEquals(0, q2.GetCurrCamList());
    }

    @Test
    public void stagedCamerasMoveToTheValidatedScreen() {
        QueryMng q = mng(4, 2);
        q.InsertSCR_2_CAM(1, 1);
        q.InsertSCR_2_CAM(2, 2);
        assertTrue(q.CamConfig_Insert(2, 1));
        // A camera can be staged only once, so staging camera 1 again fails.
        assertFalse(q.CamConfig_Insert(1, 1));
        assertTrue(q.CamConfig_Insert(2, 3));
        assertFalse(q.CamConfig_Validate(0));

        // Validating screen 2 replaces its camera 2 with the staged cameras, and camera 1, now
        // staged there, leaves screen 1 empty.
        assertTrue(q.CamConfig_Validate(2));
        assertTrue(q.IsScreenEmpty(0));
        assertEquals(1, q.GetScreenNumber(3));
        assertEquals(-1, q.GetScreenNumber(2));
        // The stage is cleared: the same camera can be staged again.
        assertTrue(q.CamConfig_Insert(1, 1));
    }

    @Test
    public void intervalIsCappedAndKeepsThePreviousOne() {
        QueryMng q = mng(4, 1);
        q.SetCurrInterval(20);
        q.SyncInterval();
        q.SetCurrInterval(900);
        // 900 is capped to 500, and the previous interval stays at the 20 that SyncInterval
        // stored.
        assertEquals(500, q.GetCurrInterval());
        assertEquals(20, q.GetPrevInterval());
    }
}
