package com.fenlerel.msdict;

import java.io.IOException;
import java.io.InputStream;

/**
 * A stand-in for the Speex decoding and playback behind SpeexUtils (no Speex decoder is served).
 * It plays nothing: it reads the audio stream through, blocking as playback would, and returns.
 */
public class SpeexUtils {
    public static void createAudioTrack(InputStream audioStream) {
        if (audioStream == null) {
            return;
        }
        byte[] buffer = new byte[4096];
        try {
            while (audioStream.read(buffer) != -1) {
                // read through
            }
        } catch (IOException e) {
            // An unreadable stream ends playback.
        } finally {
            try {
                audioStream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
