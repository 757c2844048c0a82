package bytes;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Bytes kept in segments, read from the head and written at the tail.
 */
public final class DataBuffer {
    /** The first segment, or null when the buffer is empty. */
    public BufferSegment head;
    private BufferSegment tail;

    /** Appends source[beginIndex, endIndex). */
    public void write(byte[] source, int beginIndex, int endIndex) {
        if (endIndex <= beginIndex) return;
        BufferSegment segment = new BufferSegment(Arrays.copyOfRange(source, beginIndex, endIndex), 0,
                endIndex - beginIndex);
        if (head == null) head = segment;
        else tail.next = segment;
        segment.next = head;
        tail = segment;
    }

    public byte getByte(long index) {
        BufferSegment segment = head;
        while (segment != null && index >= segment.limit - segment.pos) {
            index -= segment.limit - segment.pos;
            segment = segment.next == head ? null : segment.next;
        }
        if (segment == null || index < 0) throw new IndexOutOfBoundsException("index " + index);
        return segment.data[segment.pos + (int) index];
    }

    /** Reads and removes byteCount bytes as UTF-8 text. */
    public String readUtf8(long byteCount) {
        byte[] bytes = new byte[(int) byteCount];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = getByte(i);
        skip(byteCount);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public void skip(long byteCount) {
        while (byteCount > 0) {
            if (head == null) throw new IndexOutOfBoundsException("buffer exhausted");
            int n = (int) Math.min(byteCount, head.limit - head.pos);
            head.pos += n;
            byteCount -= n;
            if (head.pos == head.limit) {
                if (head == tail) {
                    head = tail = null;
                } else {
                    head = head.next;
                    tail.next = head;
                }
            }
        }
    }
}
