package auth.flow;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;

/** Util class. */
class Utils {
  private static final char[] HEX_DIGITS = {
    '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
  };

  /** Returns the milliseconds elapsed since the given time, clamped to the int range. */
  public static int elapsedMillis(long startTimeMillis) {
    long returnValue;
    long elapsedTime = System.currentTimeMillis() - startTimeMillis;
    // A negative difference, as when the clock moves backwards, becomes 0. Anything above
    // Integer.MAX_VALUE is clamped so the cast cannot wrap.
    if (elapsedTime < 0) {
      returnValue = 0;
    } else if (elapsedTime > Integer.MAX_VALUE) {
      returnValue = Integer.MAX_VALUE;
    } else {
      returnValue = elapsedTime;
    }

    return (int) returnValue;
  }

  /**
   * Null and empty arguments are skipped, so no doubled or leading separators appear. If every
   * argument is empty, the result is "".
   */
  private static String join(char separator, String... args) {
    StringBuilder sb = new StringBuilder();
    for (String arg : args) {
      if (TextUtils.isEmpty(arg)) {
        continue;
      }

      if (sb.length() != 0) {
        sb.append(separator);
      }
      sb.append(arg);
    }

    return sb.toString();
  }

  /**
   * Converts int to hex.
   *
   * @param number the number to convert.
   * @param length the result string length.
   * @return hex string.
   */
  public static String toHex(int number, int length) {
    // Always emits exactly length digits, most significant first, keeping leading zeros and
    // dropping higher bits. For example, toHex(255, 4) gives "00FF" and toHex(0x1234, 2) gives
    // "34".
    StringBuilder sb = new StringBuilder(length);
    while (length-- > 0) {
      int digit = (number >>> (length * 4)) & 0xf;
      sb.append(HEX_DIGITS[digit]);
    }

    return sb.toString();
  }

  /**
   * Joins the strings with Sso lib.
   *
   * @param level0 level0.
   * @param level1 level1.
   * @param level2 level2.
   * @return the joined string.
   */
  public static String joinWithSso(String level0, String level1, String level2) {
    return joinWithColon(AuthConstants.ssoLibName, level0, level1, level2);
  }

  /**
   * Joins the strings with colon.
   *
   * @param args the arguments.
   * @return the joined string.
   */
  public static String joinWithColon(String... args) {
    return join(':', args);
  }

  /**
   * Converts a Bundle to a map.
   *
   * @param b the bundle to be converted.
   * @return map.
   */
  public static HashMap<String, Object> toMap(Bundle b) {
    HashMap<String, Object> map = new HashMap<>();
    // Produces one map entry per bundle key, keeping the keys and values as they are.
    for (String key : b.keySet()) {
      map.put(key, b.get(key));
    }

    return map;
  }
}
