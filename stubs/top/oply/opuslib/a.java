package top.oply.opuslib;

/*
 * A stand-in for the Opus player library top.oply.opuslib (not served), under the one-letter
 * names the code uses. It plays nothing: it reads the file through and reports completion.
 */

/** Told when playback has finished. */
public abstract class a {
    public abstract void a();
}
