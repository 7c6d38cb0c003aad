/*
 * Parses an '&'-separated location string into the inherited Location fields. parseInto consumes
 * parameters in a fixed order: an optional type word, an optional method word, an optional
 * lang=value, and then an optional idx= or txt= value. It returns true only when nothing is left
 * over. takeParam splits off one parameter at a time, and parseIndex or decodeText turns the final
 * value into a number or text.
 */
package com.fenlerel.msdict.query;

import java.io.UnsupportedEncodingException;

public class LocationParser extends Location {

  /**
   * Takes the next parameter's name and, optionally, its value.
   * @return the remaining parameter list after the current parameter
   */
  static String takeParam(String params, StringBuffer name, StringBuffer value) {
    // A null list returns null without clearing the buffers. Once the list is used up, later calls
    // leave the previous name in place.
    if (params == null || name == null || value == null) {
      return params;
    }
    name.setLength(0);
    value.setLength(0);
    int i = params.indexOf('&');
    String rem = null;
    if (i >= 0) {
      rem = params.substring(i + 1);
      params = params.substring(0, i);
    }
    // Only the first '=' splits the name from the value. "lang=en&idx=3" gives name "lang", value
    // "en" and remainder "idx=3", while a list with no '&' returns null as its remainder.
    i = params.indexOf('=');
    if (i >= 0) {
      value.append(params.substring(i +1));
      params = params.substring(0, i);
    }
    name.append(params);
    return rem;
  }
  
  static boolean isReserved(char c) {
    switch (c) {
    case ';':
    case '/':
    case '?':
    case ':':
    case '@':
    case '&':
    case '=':
    case '+':
    case ',':
    case '$':
      return true;
    default:
      return false;
    }
  }
  
  static boolean isMark(char c) {
    switch (c) {
    case '-':
    case '_':
    case '.':
    case '!':
    case '~':
    case '*':
    case '\'':
    case '(':
    case ')':
      return true;
    default:
      return false;
    }
  }
  
  /**
   * The reserved characters count as acceptable too, so decodeText keeps them literally. The
   * exception is '&', which ends decoding before this check runs.
   */
  static boolean isUnreserved(char c) {
    if (Character.isDigit(c)) {
      return true;
    }
    if (c >= 'a' && c <= 'z') {
      return true;
    }
    if (c >= 'A' && c <= 'Z') {
      return true;
    }
    if (isReserved(c)) {
      return true;
    }
    if (isMark(c)) {
      return true;
    }
    return false;
  }
  
  /**
   * Only ASCII digits are accepted, and any other character throws. An empty string gives 0, and
   * values past Integer.MAX_VALUE wrap around.
   */
  protected static int parseIndex(String text) {
    int index = 0;
    for (int i = 0; i < text.length(); ++i) {
      char c = text.charAt(i);
      if (c < '0' || c > '9') {
        throw new RuntimeException("Invalid MSDict query");
      }
      index = 10 * index + (c - '0');
    }
    return index;
  }

  /**
   * Decodes a percent-encoded string into a normal string
   * @throws UnsupportedEncodingException
   */
  public static String decodeText(String text) {
    try {
      StringBuffer buffer = new StringBuffer();
      int length = text.length();
      for (int i = 0; i < length; ++i) {
        int cc;
        // Needs two more characters after '%', so a trailing "%A" throws. Each hex pair becomes
        // one byte value in the buffer.
        if (text.charAt(i) == '%') {
          if (length - i < 3) {
            throw new UnsupportedEncodingException();
          }
          ++i;
          char c1 = text.charAt(i);
          if (c1 >= 'a' && c1 <= 'f') {
            c1 -= 'a';
            c1 += 10;
          } else if (c1 >= 'A' && c1 <= 'F') {
            c1 -= 'A';
            c1 += 10;
          } else if (c1 >= '0' && c1 <= '9') {
            c1 -= '0';
          } else {
            throw new UnsupportedEncodingException();
          }
          ++i;
          char c2 = text.charAt(i);
          if (c2 >= 'a' && c2 <= 'f') {
            c2 -= 'a';
            c2 += 10;
          } else if (c2 >= 'A' && c2 <= 'F') {
            c2 -= 'A';
            c2 += 10;
          } else if (c2 >= '0' && c2 <= '9') {
            c2 -= '0';
          } else {
            throw new UnsupportedEncodingException();
          }
          cc = 16 * c1 + c2;
        } else if (text.charAt(i) == '&') {
          // Decoding stops at the first '&'; the rest of the string is dropped.
          break;
        } else {
          if (!isUnreserved(text.charAt(i))) {
            throw new UnsupportedEncodingException();
          }
          cc = text.charAt(i);
        }
        buffer.append((char) cc);
      }
      // Each buffered char is narrowed to one byte and the block is decoded as UTF-8, so "%C3%A9"
      // becomes the two bytes C3 A9 and then "é".
      byte[] block = new byte[buffer.length()];
      for (int i = 0; i < buffer.length(); ++i) {
        block[i] = (byte)buffer.charAt(i) ;
      }
      text = new String(block, "utf8");
    } catch (UnsupportedEncodingException e) {
      throw sneakyThrow(e);
    }
    return text;
  }

  public boolean parseInto(String uri2) {
    StringBuffer valueStr = new StringBuffer();
    StringBuffer paramStr = new StringBuffer();
    
    // valueStr is passed as the name buffer and paramStr as the value buffer, so valueStr holds
    // each parameter's name. type and method are set to their defaults first and only change if a
    // matching word is found.
    String ruri = takeParam(uri2, valueStr, paramStr);
    type = 0; // article
    method = 1; // open
    //type->part1
    String part1 = valueStr.toString();
    // A type word is consumed only if it matches. Otherwise the same name is tried as a method
    // word, so "open&idx=5" parses as an article opened at index 5.
    if (part1.equals("article")) {
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part1.equals("hidden")) {
      type = 4;
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part1.equals("special")) {
      type = 1;
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part1.equals("data")) {
      type = 2;
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part1.equals("audio")) {
      type = 3;
      ruri = takeParam(ruri, valueStr, paramStr);
    }
    
    //mode->part2
    String part2 = valueStr.toString();
    if (part2.equals("open")) {
      //everything's fine
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part2.equals("locate")) {
      method = 0;
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part2.equals("variants")) {
      method = 2;
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part2.equals("variant-list")) {
      method = 3;
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part2.equals("cache-index")) {
      method = 4;
      ruri = takeParam(ruri, valueStr, paramStr);
    } else if (part2.equals("cache-1st-record")) {
      method = 5;
      ruri = takeParam(ruri, valueStr, paramStr);
    } else {
      //keep the defaults
    }

    //language code
    language = null;
    // lang is recognized only after the type and method positions, and its value is stored
    // undecoded.
    String param = valueStr.toString();
    if (param.equals("lang")) {
      language = paramStr.toString();
      ruri = takeParam(ruri, valueStr, paramStr);
    }
    
    //index or text index
    kind = 0; // none
    // No takeParam follows idx or txt, so either must be the last parameter or ruri stays non-null
    // and the result is false.
    String paramName = valueStr.toString();
    if (paramName.equals("idx")) {
      kind = 2; // index
      // A non-digit here throws a RuntimeException out of parseInto instead of returning false.
      int anIndex = parseIndex(paramStr.toString());
      index = anIndex;
    } else if (paramName.equals("txt")) {
      kind = 1; // text
      try {
        text = decodeText(paramStr.toString());
      } catch (Exception e) {
        // decodeText throws UnsupportedEncodingException without declaring it
        if (e instanceof UnsupportedEncodingException) {
          return false;
        }
        throw e;
      }
    } else {
      //keep the defaults
    }

    // The result is true only when every parameter was consumed.
    return ruri == null;
  }

  /**
   * Throws a checked exception without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

}
