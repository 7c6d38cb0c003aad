/*
 * Plays dictionary audio from a stream, either handing Speex data directly to SpeexUtils or
 * writing Opus data to a temp file and passing its path to the opuslib classes. The optional
 * listener brackets playback: onStart runs before, and onFinish runs after SpeexUtils returns or
 * from the callback object given to b.a(), which also deletes the temp file.
 */
package com.fenlerel.msdict;

import android.content.Context;

import com.google.common.io.ByteStreams;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import top.oply.opuslib.a;
import top.oply.opuslib.b;

public class AudioPlayer {
    private static void saveToTempFile(Context context, InputStream audioStream) {
        File fileDir = new File(context.getFilesDir(), "temp");
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        try {
            File file = new File(fileDir, "buffer.opus");
            // Exceptions while creating or copying the file are printed and swallowed, so
            // playAudio continues to the player call regardless.
            DataOutputStream outStream = new DataOutputStream(new FileOutputStream(file));
            try {
                ByteStreams.copy(audioStream, outStream);
                outStream.flush();
            } finally {
                outStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteTempFile(Context context) {
        File tempDir = new File(context.getFilesDir(), "temp");
        if (tempDir.exists()) {
            try {
                File file = new File(tempDir, "buffer.opus");
                if (file.exists())
                    file.delete();
            } catch (Exception e) {

            }
        }
    }

    public static boolean playAudio(Context context, int type, InputStream audioStream, final ProgressOverlay.OverlayListener listener) {
        // Returns false only for types other than 2 and 3.
        boolean result = true;

        if (type == 2) {
            // Play as speex
            if (listener != null) {
                listener.onStart();
            }

            SpeexUtils.createAudioTrack(audioStream);

            if (listener != null) {
                listener.onFinish();
            }
        } else if (type == 3) {
            // Play as opus
            if (!b.a().d()) {
                // Save the stream to a temp file
                saveToTempFile(context, audioStream);

                // Get temp file path
                String tempPath = context.getFilesDir() + "/temp/buffer.opus";

                if (listener != null) {
                    listener.onStart();
                }

                // Play the temp file
                b.a().a(new a() {
                    @Override
                    public void a() {
                        deleteTempFile(context);
                        if (listener != null) {
                            listener.onFinish();
                        }
                    }
                });
                b.a().a(tempPath);
            }
        } else result = false;

        return result;
    }
}
