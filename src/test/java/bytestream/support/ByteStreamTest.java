package bytestream.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import app.ioerror.IoFailureException;
import compat.throwable.ThrowableSuppressor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okio.Buffer;
import okio.ByteString;
import okio.Options;
import okio.SegmentedByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Under Robolectric: off it, ThrowableSuppressor's look-up of android.os.Build would find the
// android-all jar on the test class path, fail to initialise it, and break the later tests.
@RunWith(RobolectricTestRunner.class)
public class ByteStreamTest {
    /** A buffer with one segment for each string: copied segments are shared, so none merge. */
    private static Buffer buffer(String... segments) {
        Buffer buffer = new Buffer();
        for (String s : segments)
            new Buffer().writeUtf8(s).copyTo(buffer, 0);
        return buffer;
    }

    @Test
    public void readUtf8LineAcrossSegments() throws IOException {
        Buffer buffer = buffer("ab\r", "\nc\n");
        assertEquals("ab", BufferUtilKt.readUtf8Line(buffer, 3));
        assertEquals("c", BufferUtilKt.readUtf8Line(buffer, 1));
        assertEquals(null, buffer.head);
    }

    @Test
    public void selectWalksTheTrie() {
        Options options = Options.of(ByteString.encodeUtf8("ab"), ByteString.encodeUtf8("ac"));
        assertEquals(0, BufferUtilKt.select(buffer("a", "b"), options, false));
        assertEquals(1, BufferUtilKt.select(buffer("ac"), options, false));
        assertEquals(-1, BufferUtilKt.select(buffer("ax"), options, false));
        assertEquals(-2, BufferUtilKt.select(buffer("a"), options, true));
        assertEquals(-2, BufferUtilKt.select(new Buffer(), options, true));
    }

    @Test
    public void segmentForOffsetAtTheBorders() {
        SegmentedByteString bytes = new SegmentedByteString(new byte[3][], new int[] {3, 7, 10});
        int[][] offsetToSegment = {{0, 0}, {2, 0}, {3, 1}, {6, 1}, {7, 2}, {9, 2}};
        for (int[] pair : offsetToSegment)
            assertEquals("offset " + pair[0], pair[1], SegmentSearchKt.segmentForOffset(bytes, pair[0]));
    }

    @Test
    public void utf8CharsCountsUtf16Units() {
        assertEquals(3, Utf8CodecKt.utf8Chars("abc".getBytes(StandardCharsets.UTF_8), 10));
        assertEquals(2, Utf8CodecKt.utf8Chars("abc".getBytes(StandardCharsets.UTF_8), 2));
        assertEquals(2, Utf8CodecKt.utf8Chars("aé".getBytes(StandardCharsets.UTF_8), 10));
        assertEquals(1, Utf8CodecKt.utf8Chars("€".getBytes(StandardCharsets.UTF_8), 10));
        assertEquals(2, Utf8CodecKt.utf8Chars("\uD83D\uDE00".getBytes(StandardCharsets.UTF_8), 10));
        assertEquals(-1, Utf8CodecKt.utf8Chars(new byte[] {'a', (byte) 0xC3}, 10));
        assertEquals(-1, Utf8CodecKt.utf8Chars(new byte[] {'a', 1}, 10));
    }

    @Test
    public void hexValueOfDigits() {
        assertEquals(12, Utf8CodecKt.hexValue('c'));
        assertEquals(12, Utf8CodecKt.hexValue('C'));
        assertEquals(9, Utf8CodecKt.hexValue('9'));
        assertThrows(IllegalArgumentException.class, () -> Utf8CodecKt.hexValue('g'));
    }

    @Test
    public void writeUtf8WritesTheRange() {
        Buffer buffer = new Buffer();
        Utf8CodecKt.writeUtf8(ByteString.encodeUtf8("hello"), buffer, 1, 3);
        assertEquals("ell", buffer.readUtf8());
    }

    @Test
    public void ioFailureKeepsFirstAndLast() {
        IOException first = new IOException("1"), second = new IOException("2"), third = new IOException("3");
        IoFailureException failure = new IoFailureException(first);
        failure.addFailure(second);
        failure.addFailure(third);
        assertSame(first, failure.getFirstException());
        assertSame(third, failure.getLastException());
        assertArrayEquals(new Throwable[] {second, third}, first.getSuppressed());
    }

    @Test
    public void throwableSuppressorAttaches() {
        Exception cause = new Exception(), suppressed = new Exception();
        new ThrowableSuppressor().addSuppressed(cause, suppressed);
        assertArrayEquals(new Throwable[] {suppressed}, cause.getSuppressed());
    }
}
