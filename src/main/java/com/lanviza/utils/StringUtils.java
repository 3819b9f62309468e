package com.lanviza.utils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

public class StringUtils {

  /**
   * Concatenates a list of items with separator.
   * For example, for input list: ["the","man","came","back"] output string will be "the,man,came,back"
   *
   * @param items list of items
   * @return a separated string
   */
  public static String implode(List<String> items) {
    // An empty list gives "". Items containing commas are not escaped.
    StringBuilder builder = new StringBuilder();
    boolean isFirst = true;

    for (String item : items) {
      if (!isFirst) {
        builder.append(',');
      }
      builder.append(item);
      isFirst = false;
    }

    return builder.toString();
  }

  /**
   * Returns an UTF-8 URL-encoded version of the given string, or null upon error
   *
   * @param str the string to encode
   * @return UTF-8 encoded string
   */
  public static String urlEncode(String str) {
    try {
      return URLEncoder.encode(str, "UTF-8");
    } catch (Throwable t) {
      return null;
    }
  }
  
  /**
   * Decodes a URL-encoded string, also accepting "\xHH" escapes.
   * Returns the input unchanged if it cannot be decoded.
   */
  public static String decodeUrl(String input) {
	  try {

		  String s = input;

		  // Each "\xHH" becomes "%HH" first, so URLDecoder handles both forms. For example,
		  // "a\x20b" becomes "a%20b" and then "a b".
		  s = s.replaceAll("\\\\x([0-9a-fA-F][0-9a-fA-F])", "%$1");

		  s = URLDecoder.decode(s, "UTF-8");

		  return s;

	  } catch (Exception e) {
		  return input;
	  }
  }
  
  /**
   * Returns a hex-string representation of a byte array.
   * For example, for input [5, 16, 64] output string will be "051040"
   * 
   * @param bytes byte array to convert
   * @return hex-string
   */
  public static String toHexString(byte[] bytes) {
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < bytes.length; ++i) {
	        // Adding 0x100 always gives three hex digits, and substring(1) drops the leading 1
	        // while keeping the zero pad. For example, 5 becomes "105" and then "05".
	        sb.append(Integer.toString((bytes[i] & 0xFF) + 0x100, 16).substring(1));
	    }
	    return sb.toString();
	}

    /**
     * Converts any List to a concatenated string like toString() does for arrays.
     */
    public static String toString(List items) {
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        // Elements go through StringBuilder.append, so null items appear as "null". An empty list
        // gives "".
        for (Object o: items) {
            if (!first) {
                builder.append(',');
            }
            first = false;
            builder.append(o);
        }
        return builder.toString();
    }
}
