package bytes;

public final class ImmutableBytes {
    private final byte[] data;

    public ImmutableBytes(byte[] data) {
        this.data = data;
    }

    /** The array itself, not a copy: callers must not change it. */
    public byte[] internalArray() {
        return data;
    }
}
