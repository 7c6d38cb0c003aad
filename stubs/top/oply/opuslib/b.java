package top.oply.opuslib;

import android.os.Handler;
import android.os.Looper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * A stand-in for the Opus player library top.oply.opuslib (not served), under the one-letter
 * names the code uses. It plays nothing: it reads the file through on a worker thread and then
 * reports completion on the main thread.
 */

/** The player: a() is the instance, d() tells whether it is busy, a(a) sets the listener, a(String) plays a file. */
public class b {
    private static b instance;

    private volatile boolean busy;
    private a listener;

    public static synchronized b a() {
        if (instance == null) {
            instance = new b();
        }
        return instance;
    }

    public boolean d() {
        return busy;
    }

    public void a(a listener) {
        this.listener = listener;
    }

    public void a(final String path) {
        busy = true;
        final a done = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[4096];
                try (InputStream in = new FileInputStream(path)) {
                    while (in.read(buffer) != -1) {
                        // read through
                    }
                } catch (IOException e) {
                    // A missing or unreadable file ends playback at once.
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        busy = false;
                        if (done != null) {
                            done.a();
                        }
                    }
                });
            }
        }).start();
    }
}
