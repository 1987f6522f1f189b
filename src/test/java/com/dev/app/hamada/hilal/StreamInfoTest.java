/*
 * Parses status pages the way the stub server writes them: seven comma-separated values in the
 * body, in a fixed order, the last being the song. The tests check each value's field and that the
 * parser returns null for bodies that don't fit this form.
 */
package com.dev.app.hamada.hilal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StreamInfoTest {
    @Test
    public void readsEveryValueOfAStatusPage() {
        StreamInfo info = StreamInfo.parse("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,20,100,9,128,Tom &amp; Jerry - Hello, World</body></html>");

        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(20, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The song keeps its own comma, and &amp; is decoded to &.
        assertEquals("Tom & Jerry - Hello, World", info.getDescription());
    }

    @Test
    public void aPageWithTooFewValuesGivesNoInfo() {
        // Three values is fewer than the seven a status line has, so the parser gives null.
        assertNull(StreamInfo.parse("<html><body>12,1,20</body></html>"));
    }

    @Test
    public void aPageOfOtherTextGivesNoInfo() {
        // The values here are words, not numbers.
        assertNull(StreamInfo.parse("<html><body>Welcome, to, our, radio, station, online</body></html>"));
    }
}
