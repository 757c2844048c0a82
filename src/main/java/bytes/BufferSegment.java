package bytes;

/**
 * A piece of a DataBuffer: the readable bytes are data[pos, limit). A buffer's segments form a
 * circular list through next.
 */
public final class BufferSegment {
    public final byte[] data;
    public int pos;
    public int limit;
    public BufferSegment next;

    public BufferSegment(byte[] data, int pos, int limit) {
        this.data = data;
        this.pos = pos;
        this.limit = limit;
    }
}
