/*
 * Builds a location string that LocationParser can read back, from a type, a method and either an
 * index or a text value. The setters fill the inherited fields, and toString joins them with '&'
 * in the order parseInto expects. Text is written as percent-encoded UTF-8 built one char at a
 * time.
 */
package com.fenlerel.msdict.query;

import com.fenlerel.util.Assert;

public class LocationWriter extends Location {

  /**
   * Appends a single character to the buffer, percent-encoding everything but letters and digits
   */
  static void appendPercentEncoded(char c, StringBuffer buffer) {
    if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z') {
      buffer.append(c);
      return;
    }
    buffer.append('%');
    int high = c >> 4;
    buffer.append((char)(high < 10 ? (high + '0') : (high - 10 + 'A')));
    int low = c & 15;
    buffer.append((char)(low < 10 ? (low + '0') : (low - 10 + 'A')));
  }

  /**
   * Appends a character as percent-encoded UTF-8
   */
  public static void appendEncoded(char c, StringBuffer buffer) {
    // Produces one, two or three UTF-8 bytes. For 'é' (0xE9), 0xE9 >> 6 = 3 gives 0xC3, and 0xE9 &
    // 0x3F = 0x29 gives 0xA9, so the output is "%C3%A9".
    if (c < 128) {
      appendPercentEncoded(c, buffer);
      return;
    }
    if (c < 2048) {
      appendPercentEncoded((char)(0xC0 | (c >> 6)), buffer);
    } else {
      appendPercentEncoded((char)(0xE0 | (c >> 12)), buffer);
      appendPercentEncoded((char)(0x80 | ((c >> 6) & 0x3F)), buffer);
    }
    appendPercentEncoded((char)(0x80 | (c & 0x3F)), buffer);
  }
  
  public void setMethod(byte method) {
    this.method = method;
  }
  
  /**
   * setIndex and setText each set kind, so whichever is called last decides which value toString
   * writes.
   */
  public void setIndex(int index) {
    this.kind = 2; // index
    this.index = index;
  }
  
  public void setType(byte type) {
    this.type = type;
  }
  
  public void setText(String text) {
    this.kind = 1; // text
    this.text = text;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Type -1 writes no type word and no separator. Only -1, 0, 1 and 4 have a spelling here, and
    // other values reach Assert.check(false).
    switch (type) {
      case -1:
        break;
      case 0:
        sb.append("article");
        break;
      case 1:
        sb.append("special");
        break;
      case 4:
        sb.append("hidden");
        break;
      default:
        Assert.check(false);
    }
    if (type != -1) {
      sb.append('&');
    }
    switch (method) {
      case 0:
        sb.append("locate");
        break;
      case 1:
        sb.append("open");
        break;
      case 2:
        sb.append("variants");
        break;
      case 3:
        sb.append("variant-list");
        break;
      case 4:
        sb.append("cache-index");
        break;
      case 5:
        sb.append("cache-1st-record");
        break;
      default:
        Assert.check(false);
    }
    // The language value is appended as given, without encoding.
    if (language != null) {
      sb.append('&');
      sb.append("lang=").append(language);
    }
    // Type 0, method 1 and index 12 give "article&open&idx=12". Text "café" gives "txt=caf%C3%A9".
    if (kind == 2) {
      sb.append('&');
      sb.append("idx");
      sb.append('=');
      sb.append(index);
    } else if (kind == 1) {
      sb.append('&');
      sb.append("txt");
      sb.append('=');
      for (int i = 0; i < text.length(); ++i) {
        appendEncoded(text.charAt(i), sb);
      }
    } else if (method == 4 || method == 5) {
      // cache methods need no idx or txt part
    } else {
      // Without an index or text, only the two cache methods produce a string; every other method
      // throws.
      throw new RuntimeException("MSDIct: Unknown location method");
    }
    return sb.toString();
  }

}
