/*
 * Checks that TagLengthValue.encode handles a 16 MiB value (1 << 24 = 16,777,216 bytes) within ten
 * seconds. The expected header is the tag, then 0x84 (long form, four length bytes follow), then
 * 01 00 00 00, which is 16,777,216 in hex. That makes six header bytes before the value.
 */
package uz.yt.eimzo.kernel.utils.tlv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TagLengthValueTest {

    @Test
    void valueOf16MiBGetsAFourByteLength() {
        final byte[] value = new byte[1 << 24];
        byte[] tlv = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> TagLengthValue.encode((byte) 0x10, value));
        assertArrayEquals(new byte[]{0x10, (byte) 0x84, 0x01, 0x00, 0x00, 0x00}, Arrays.copyOf(tlv, 6));
        assertEquals(6 + value.length, tlv.length);
    }
}
