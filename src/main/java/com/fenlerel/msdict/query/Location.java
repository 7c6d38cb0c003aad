package com.fenlerel.msdict.query;

/**
 * A parsed MSDict query location. LocationParser and LocationWriter set the fields; Location
 * itself only reads them.
 */
public class Location {

  /**
   * Object type: article (0), special (1), data (2), audio (3) or hidden (4).
   */
  protected byte type;
  
  /**
   * The kind of access this location is used for: locate (0), open (1),
   * variants (2), variant-list (3), cache-index (4) or cache-1st-record (5).
   */
  protected byte method;
  
  /**
   * The language parameter, if one was given
   */
  protected String language;
  
  /**
   * Represents the kind of location: none (0), text (1) or index (2).
   */
  protected byte kind;
  
  /**
   * Used only when kind is index. Represents the numeric index of the article.
   */
  protected int index;
  
  /**
   * Used only when kind is text. Represents the decoded text of the location.
   */
  protected String text;
  
  protected Location() {
    //public constructor disabled
  }
  
  /**
   * Matches only a leading "?audio"; the same text without the '?' gives false.
   */
  public static boolean isAudio(String uriString) {
    if (uriString.startsWith("?audio")) {
      return true;
    } else {
      return false;
    }
  }
  
  public static boolean isData(String uriString) {
    if (uriString.startsWith("?data")) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * Returns null when parameters are left unread or a txt value is badly percent-encoded.
   */
  public static Location parse(String uri2) {
    LocationParser lp = new LocationParser();
    boolean success = lp.parseInto(uri2);
    return success ? (Location)lp : null;
  }

  public String getText() {
    return text;
  }

  public int getIndex() {
    return index;
  }

  public String getLanguage() {
    return language;
  }

  public byte getType() {
    return type;
  }

  public byte getMethod() {
    return method;
  }

  public byte getKind() {
    return kind;
  }
  
}
