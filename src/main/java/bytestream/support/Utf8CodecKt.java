/*
 * UTF-8 and hex helpers. scanUtf8Chars decodes code points one lead byte at a time. It rejects
 * malformed or overlong sequences and control characters other than LF and CR, and it stops once
 * maxChars code points are counted. parseHexDigit maps one hex character to its value. writeUtf8
 * copies raw bytes from a ByteString into a Buffer without any encoding step.
 */
package bytestream.support;

import okio.Buffer;
import okio.ByteString;

public final class Utf8CodecKt {
   /**
    * Indexed by a nibble's value, so 10 gives 'a'.
    */
   private static final char[] HEX_CHARS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

   // Counts the UTF-16 chars of the first maxChars code points; -1 on malformed input or control characters
   private static final int scanUtf8Chars(byte[] bytes, int maxChars) {
      int length = bytes.length;
      int index = 0;
      int charCount = 0;
      int codePointCount = 0;

      while(index < length) {
         byte first = bytes[index];
         if (first >= 0) {
            int nextCount = codePointCount + 1;
            // The limit is checked before the next code point is validated, so a bad character
            // just past maxChars does not fail the scan.
            if (codePointCount == maxChars) {
               return charCount;
            }

            if ((first != 10 && first != 13 && ((first >= 0 && first < 32) || (127 <= first && first < 160)))
                    || first == 65533) {
               return -1;
            }

            charCount += first < 65536 ? 1 : 2;
            ++index;

            // fast path over a run of single-byte characters
            while(true) {
               codePointCount = nextCount;
               if (index >= length) {
                  break;
               }

               byte ascii = bytes[index];
               if (ascii < 0) {
                  break;
               }

               ++index;
               nextCount = codePointCount + 1;
               if (codePointCount == maxChars) {
                  return charCount;
               }

               if ((ascii != 10 && ascii != 13 && ((ascii >= 0 && ascii < 32) || (127 <= ascii && ascii < 160)))
                       || ascii == 65533) {
                  return -1;
               }

               charCount += ascii < 65536 ? 1 : 2;
            }
            continue;
         }

         int nextCount;
         // Matches a lead byte of the form 110xxxxx, which starts a two-byte sequence.
         if (first >> 5 == -2) {
            int end = index + 1;
            if (length <= end) {
               // A truncated or broken sequence only fails if the maxChars limit had not yet been
               // reached.
               return codePointCount == maxChars ? charCount : -1;
            }

            byte second = bytes[end];
            if ((second & 192) != 128) {
               return codePointCount == maxChars ? charCount : -1;
            }

            // One XOR strips the lead and continuation marker bits: for bytes C3 A9 the result is
            // 0xE9.
            int codePoint = second ^ 3968 ^ first << 6;
            // A value below 128 is an overlong encoding of an ASCII character.
            if (codePoint < 128) {
               return codePointCount == maxChars ? charCount : -1;
            }

            nextCount = codePointCount + 1;
            if (codePointCount == maxChars) {
               return charCount;
            }

            if ((codePoint != 10 && codePoint != 13 && ((codePoint >= 0 && codePoint < 32) || (127 <= codePoint && codePoint < 160)))
                    || codePoint == 65533) {
               return -1;
            }

            charCount += codePoint < 65536 ? 1 : 2;
            index += 2;
         } else if (first >> 4 == -2) {
            int end = index + 2;
            if (length <= end) {
               return codePointCount == maxChars ? charCount : -1;
            }

            byte second = bytes[index + 1];
            if ((second & 192) != 128) {
               return codePointCount == maxChars ? charCount : -1;
            }

            byte third = bytes[end];
            if ((third & 192) != 128) {
               return codePointCount == maxChars ? charCount : -1;
            }

            int codePoint = third ^ -123008 ^ second << 6 ^ first << 12;
            // Values below 2048 are overlong, and the next check rejects UTF-16 surrogate code
            // points.
            if (codePoint < 2048) {
               return codePointCount == maxChars ? charCount : -1;
            }

            if (55296 <= codePoint && codePoint < 57344) {
               return codePointCount == maxChars ? charCount : -1;
            }

            nextCount = codePointCount + 1;
            if (codePointCount == maxChars) {
               return charCount;
            }

            if ((codePoint != 10 && codePoint != 13 && ((codePoint >= 0 && codePoint < 32) || (127 <= codePoint && codePoint < 160)))
                    || codePoint == 65533) {
               return -1;
            }

            charCount += codePoint < 65536 ? 1 : 2;
            index += 3;
         } else {
            // Anything other than a 11110xxx lead here is a stray continuation byte or an invalid
            // lead.
            if (first >> 3 != -2) {
               return codePointCount == maxChars ? charCount : -1;
            }

            int end = index + 3;
            if (length <= end) {
               return codePointCount == maxChars ? charCount : -1;
            }

            byte second = bytes[index + 1];
            if ((second & 192) != 128) {
               return codePointCount == maxChars ? charCount : -1;
            }

            byte third = bytes[index + 2];
            if ((third & 192) != 128) {
               return codePointCount == maxChars ? charCount : -1;
            }

            byte fourth = bytes[end];
            if ((fourth & 192) != 128) {
               return codePointCount == maxChars ? charCount : -1;
            }

            int codePoint = fourth ^ 3678080 ^ third << 6 ^ second << 12 ^ first << 18;
            // Rejects values past the Unicode maximum, surrogates, and overlong forms below 65536.
            if (codePoint > 1114111) {
               return codePointCount == maxChars ? charCount : -1;
            }

            if (55296 <= codePoint && codePoint < 57344) {
               return codePointCount == maxChars ? charCount : -1;
            }

            if (codePoint < 65536) {
               return codePointCount == maxChars ? charCount : -1;
            }

            nextCount = codePointCount + 1;
            if (codePointCount == maxChars) {
               return charCount;
            }

            if ((codePoint != 10 && codePoint != 13 && ((codePoint >= 0 && codePoint < 32) || (127 <= codePoint && codePoint < 160)))
                    || codePoint == 65533) {
               return -1;
            }

            // A four-byte code point always reaches this point at 65536 or above, so it adds 2
            // chars as a surrogate pair.
            charCount += codePoint < 65536 ? 1 : 2;
            index += 4;
         }

         codePointCount = nextCount;
      }

      return charCount;
   }

   /**
    * offset and byteCount index the ByteString's own byte array.
    */
   public static final void writeUtf8(ByteString source, Buffer buffer, int offset, int byteCount) {
      buffer.write(source.internalArray$okio(), offset, byteCount);
   }

   public static final int utf8Chars(byte[] bytes, int maxChars) {
      return scanUtf8Chars(bytes, maxChars);
   }

   public static final int hexValue(char digit) {
      return parseHexDigit(digit);
   }

   /**
    * ':' and 'g'/'G' are the characters just after '9' and 'f'/'F'. For example, 'C' gives 67 - 65
    * + 10 = 12. Any other character throws IllegalArgumentException.
    */
   private static final int parseHexDigit(char digit) {
      int value;
      if ('0' <= digit && digit < ':') {
         value = digit - 48;
      } else {
         int base = 97;
         if (!('a' <= digit && digit < 'g')) {
            base = 65;
            if (!('A' <= digit && digit < 'G')) {
               throw new IllegalArgumentException("Unexpected hex digit: " + digit);
            }
         }

         value = digit - base + 10;
      }

      return value;
   }

   public static final char[] getHexChars() {
      return HEX_CHARS;
   }
}
