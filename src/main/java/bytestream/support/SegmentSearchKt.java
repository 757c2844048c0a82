/*
 * Binary search helpers that find which segment of an okio SegmentedByteString holds a given byte
 * offset.
 */
package bytestream.support;

import okio.SegmentedByteString;

public final class SegmentSearchKt {
   /**
    * Searches the sorted range [fromIndex, toIndex) and returns the hit's index, or -(insertion
    * point) - 1 on a miss.
    */
   public static final int binarySearchInts(int[] array, int value, int fromIndex, int toIndex) {
      int low = fromIndex;
      int high = toIndex - 1;

      while(low <= high) {
         // The unsigned shift keeps the midpoint right even if low + high overflows int.
         int mid = low + high >>> 1;
         int midValue = array[mid];
         if (midValue < value) {
            low = mid + 1;
         } else {
            if (midValue <= value) {
               return mid;
            }

            high = mid - 1;
         }
      }

      return -low - 1;
   }

   public static final int segmentForOffset(SegmentedByteString bytes, int offset) {
      // With directory entries 3 and 7, offset 2 finds 3 at index 0, while offset 3 misses 4 and
      // its insertion point 1 is the segment.
      int searchResult = binarySearchInts(bytes.getDirectory$okio(), offset + 1, 0, bytes.getSegments$okio().length);
      int segment;
      if (searchResult >= 0) {
         segment = searchResult;
      } else {
         segment = ~searchResult;
      }

      return segment;
   }
}
