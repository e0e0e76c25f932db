/*
 * Renders bytes as lowercase hexadecimal text, two characters per byte, high nibble first.
 */
package app.common;

public class HexUtil {

    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    public static String toHex(byte[] data) {
        return encodeHex(data, 0, data.length, HEX_DIGITS);
    }


    /**
     * Rejects a start after end or outside the array, but silently clamps end to the array length;
     * for data {0x1F, 0xA0} with start 0 and end 5 the loop covers both bytes and yields "1fa0".
     */
    public static String encodeHex(byte[] data, int start, int end, char[] hexDigits) {
      int endIndex = 0;

      if (start > end) {
        throw new IllegalArgumentException();
      }
      int dataLength = data.length;
      if (start < 0 || start > dataLength) {
        throw new ArrayIndexOutOfBoundsException();
      }
      if (hexDigits.length != 16) {
        throw new IllegalArgumentException();
      }
      if (end > dataLength) {
        endIndex = dataLength;
      } else {
        endIndex = end;
      }
      StringBuilder builder = new StringBuilder((endIndex - start) * 2);
      for (int i = start; i < endIndex; i++) {
        // Masking with 0xff turns a negative byte such as -96 into 160, so the shift gives nibble
        // 10 instead of a sign-extended value.
        int dataByte = ((data[i]) & 0xff);
        int highNibble = dataByte >>> 4;
        int lowNibble = dataByte & 0xf;
        builder.append(hexDigits[highNibble]);
        builder.append(hexDigits[lowNibble]);
      }

      return builder.toString();
    }
    
}
