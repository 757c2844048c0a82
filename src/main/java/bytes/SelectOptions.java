package bytes;

/**
 * Options for BufferUtilKt.select, as the trie it walks. A node is two ints, a header and the
 * index of the option that ends there (-1 for none), then either a scan (header -n: n bytes that
 * must follow in order, then the next step) or a select (header n: n candidate bytes in order,
 * then one next step for each). A step is an option index when >= 0, else the negated trie offset
 * of the next node.
 */
public final class SelectOptions {
    private final int[] trie;

    public SelectOptions(int[] trie) {
        this.trie = trie;
    }

    public int[] trie() {
        return trie;
    }
}
