package bytes;

/**
 * Bytes held in several arrays. directory()[i] is the cumulative end offset of segment i.
 */
public final class SegmentedBytes {
    private final byte[][] segments;
    private final int[] directory;

    public SegmentedBytes(byte[][] segments, int[] directory) {
        this.segments = segments;
        this.directory = directory;
    }

    public byte[][] segments() {
        return segments;
    }

    public int[] directory() {
        return directory;
    }
}
