/*
 * Plain JUnit tests of LansarixBuffer as a fixed-capacity byte FIFO. An add of a whole array fails
 * if the array would overflow the buffer. A read returns null rather than a short array. A read of
 * the newest bytes leaves them in place. Read lengths are taken modulo 256.
 */
package tw.com.lansarix.vdartsgame_android_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules of the FIFO that holds what the board sends. */
public class LansarixBufferTest {

    @Test
    public void addFillsTheBufferToItsSizeAndNoFurther() {
        LansarixBuffer buffer = new LansarixBuffer(10);
        assertEquals(1, buffer.AddToBuff(new byte[] {1, 2, 3, 4, 5, 6}));
        // 6 + 5 = 11 bytes would pass the capacity of 10, so 0 is expected and none of the five
        // are kept; 6 + 4 = 10 then fits exactly.
        assertEquals(0, buffer.AddToBuff(new byte[] {7, 8, 9, 10, 11}));
        assertEquals(1, buffer.AddToBuff(new byte[] {7, 8, 9, 10}));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, buffer.GetData(10));
    }

    @Test
    public void getDataTakesTheOldestAndGetLastDataPeeksTheNewest() {
        LansarixBuffer buffer = new LansarixBuffer(16);
        buffer.AddToBuff(new byte[] {'A', 'T', 'V', 'D'});
        assertArrayEquals(new byte[] {'V', 'D'}, buffer.GetLastData(2));
        assertArrayEquals(new byte[] {'A', 'T'}, buffer.GetData(2));
        assertArrayEquals(new byte[] {'V', 'D'}, buffer.GetData(2));
        assertNull(buffer.GetData(2));
        assertNull(buffer.GetLastData(1));
        buffer.AddToBuff(new byte[] {1});
        assertNull(buffer.GetData(2));
        buffer.Clear();
        assertNull(buffer.GetData(1));
    }

    @Test
    public void lengthIsTakenAsAnUnsignedByte() {
        LansarixBuffer buffer = new LansarixBuffer(300);
        buffer.AddToBuff(new byte[250]);
        assertEquals(200, buffer.GetData(200).length);
        // 300 & 0xff is 44, so 44 of the 50 bytes left after the first read come back, leaving the
        // 6 that GetLastData(6) returns.
        assertEquals(44, buffer.GetData(300).length);
        assertEquals(6, buffer.GetLastData(6).length);
    }
}
