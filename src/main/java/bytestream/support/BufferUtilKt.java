/*
 * Helpers over an okio Buffer: one reads a line whose newline offset is already known and drops a
 * carriage return before it. Another walks an Options trie over the buffered bytes, following the
 * buffer's circular segment list from head until it wraps back. select$default forwards to select
 * with selectTruncated turned to false when its mask bit is set. HEX_BYTES holds the lowercase hex
 * digits as bytes.
 */
package bytestream.support;

import java.io.EOFException;

import okio.Buffer;
import okio.Options;
import okio.Segment;
import okio._JvmPlatformKt;

public final class BufferUtilKt {
   private static final byte[] HEX_BYTES = _JvmPlatformKt.asUtf8ToByteArray("0123456789abcdef");

   /**
    * newline must be the offset of a '\n' already in the buffer. If the byte before it is 13 (CR),
    * both are consumed and left out: for "ab\r\n" with newline 3 it reads "ab" and skips 2. With
    * newline 0 it returns "" and skips one byte.
    */
   public static final String readUtf8Line(Buffer buffer, long newline) throws EOFException {
      if (newline > 0L && buffer.getByte(newline - 1L) == (byte)13) {
         String line = buffer.readUtf8(newline - 1L);
         buffer.skip(2L);
         return line;
      } else {
         String line = buffer.readUtf8(newline);
         buffer.skip(1L);
         return line;
      }
   }

   // Walks the options trie over the buffered bytes and returns the index of the matched option
   public static final int select(Buffer buffer, Options options, boolean selectTruncated) {
      Segment head = buffer.head;
      if (head == null) {
         // An empty buffer cannot match anything, so the result is -2 when truncation is asked
         // about and -1 otherwise.
         return selectTruncated ? -2 : -1;
      } else {
         Segment segment = head;
         byte[] data = head.data;
         int pos = head.pos;
         int limit = head.limit;
         int[] trie = options.getTrie$okio();
         int triePos = 0;
         int prefixIndex = -1;

         navigate:
         while(true) {
            // Each node starts with two ints: the scan/select code and the option index that ends
            // at this node, or -1 if none ends here.
            int scanOrSelect = trie[triePos++];
            int possiblePrefixIndex = trie[triePos++];
            if (possiblePrefixIndex != -1) {
               // Remembers the longest option matched so far, so a later mismatch still returns
               // it.
               prefixIndex = possiblePrefixIndex;
            }

            // A null segment means the data wrapped back to head, so there is no byte left to
            // compare.
            if (segment == null) {
               break;
            }

            int nextStep;
            int nextPos;
            if (scanOrSelect < 0) {
               // a negative entry means a run of bytes that must all match in order
               int trieLimit = triePos + scanOrSelect * -1;
               while(true) {
                  nextPos = pos + 1;
                  int currentByte = data[pos] & 255;
                  int nextTriePos = triePos + 1;
                  if (currentByte != trie[triePos]) {
                     return prefixIndex;
                  }

                  boolean scanComplete = nextTriePos == trieLimit;
                  if (nextPos == limit) {
                     segment = segment.next;
                     nextPos = segment.pos;
                     data = segment.data;
                     limit = segment.limit;
                     // Back at head means the buffer is used up; an unfinished scan then counts as
                     // truncated input.
                     if (segment == head) {
                        if (!scanComplete) {
                           break navigate;
                        }

                        segment = null;
                     }
                  }

                  if (scanComplete) {
                     nextStep = trie[nextTriePos];
                     break;
                  }

                  pos = nextPos;
                  triePos = nextTriePos;
               }
            } else {
               // otherwise the entry counts candidate bytes, each followed later by its next step
               nextPos = pos + 1;
               int currentByte = data[pos] & 255;
               // With 2 candidates at triePos and triePos+1, their steps sit 2 entries later, at
               // triePos+2 and triePos+3.
               int selectLimit = triePos + scanOrSelect;

               while(true) {
                  if (triePos == selectLimit) {
                     return prefixIndex;
                  }

                  if (currentByte == trie[triePos]) {
                     nextStep = trie[triePos + scanOrSelect];
                     if (nextPos == limit) {
                        segment = segment.next;
                        nextPos = segment.pos;
                        data = segment.data;
                        limit = segment.limit;
                        if (segment == head) {
                           segment = null;
                        }
                     }
                     break;
                  }

                  ++triePos;
               }
            }

            // A non-negative step is the matched option's index; a negative one is the negated
            // trie position of the next node.
            if (nextStep >= 0) {
               return nextStep;
            }

            triePos = -nextStep;
            pos = nextPos;
         }

         // Reached only when the bytes ran out before the trie reached a result.
         return !selectTruncated ? prefixIndex : -2;
      }
   }

   public static final byte[] getHexBytes() {
      return HEX_BYTES;
   }

   // Kotlin default-argument bridge: bit 1 of mask means selectTruncated was left out
   public static int select$default(Buffer buffer, Options options, boolean selectTruncated, int mask, Object marker) {
      return select(buffer, options, (mask & 2) != 0 ? false : selectTruncated);
   }
}
