package com.fenlerel.msdict.query;

// splits a URI string into scheme, path, query and fragment
public class Uri2 {
	
  protected String scheme;
  protected String path;
  protected String query;
  protected String fragment;

  protected Uri2() {
  }

  public Uri2(Uri2 version) {
    this.scheme = version.scheme;
    this.path = version.path;
    this.query = version.query;
    this.fragment = version.fragment;
  }
  
  /**
   * Starts from a copy of base. The fragment is always replaced, and a scheme clears path and
   * query. Without a scheme, an empty remaining path keeps base's path.
   */
  public static Uri2 parse(Uri2 base, String uri2) {
    Uri2 uri = (base == null) ? new Uri2() : new Uri2(base);
    
    // get the fragment part and return if nothing else is left
    int i = uri2.indexOf('#');
    if (i >= 0) {
      uri.fragment = uri2.substring(i + 1);
      uri2 = uri2.substring(0, i);
    } else {
      uri.fragment = null;
    }
    if (uri2.length() == 0) {
      return uri;
    }

    // check if there is a leading scheme part and parse it if any
    boolean isOk = false;
    char c = uri2.charAt(0);
    // A scheme is an ASCII letter, then ASCII letters, digits, '+', '-' or '.', up to ':'. "http:"
    // gives scheme "http". Anything else means no scheme, and the ':' stays in the path.
    if (Character.isLetter(c) && c < 128) {
      for (i = 1; i < uri2.length(); ++i) {
        c = uri2.charAt(i);
        if (c == ':') {
          isOk = true;
          break;
        }
        if (c < 128 && Character.isLetterOrDigit(c)) {
          continue;
        }
        if (c == '+' || c == '-' || c == '.') {
          continue;
        }
        break;
      }
    }
    if (isOk) {
      uri.scheme = uri2.substring(0, i);
      uri.path = null;
      uri.query = null;
      uri2 = uri2.substring(i +1);
      // "mailto:" alone yields a scheme with null path and query.
      if (uri2.length() == 0) {
        return uri;
      }
    }

    // after a scheme, anything but an absolute path is kept whole as the path
    if (isOk && uri2.charAt(0) != '/') {
      uri.path = uri2;
      return uri;
    }

    // get the query part, if any
    i = uri2.indexOf('?');
    if (i >= 0) {
      uri.query = uri2.substring(i +1);
      uri2 = uri2.substring(0, i);
    } else {
      uri.query = null;
    }
    if (uri2.length() > 0) {
      uri.path = uri2;
    }

    return uri;
  }
  
  public static Uri2 parse(String uri2) {
    return parse(null, uri2);
  }

  public String getScheme() {
    return scheme;
  }

  public String getPath() {
    return path;
  }

  public String getQuery() {
    return query;
  }

  public String getFragment() {
    return fragment;
  }

  /**
   * Null or empty parts are left out, so parsing "a:#" and "a:" both print "a:".
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    if (scheme != null && scheme.length() > 0) {
      sb.append(scheme);
      sb.append(":");
    }
    if (path != null && path.length() > 0) {
      sb.append(path);
    }
    if (query != null && query.length() > 0) {
      sb.append('?');
      sb.append(query);
    }
    if (fragment != null && fragment.length() > 0) {
      sb.append('#');
      sb.append(fragment);
    }
    return sb.toString();
  }

}
