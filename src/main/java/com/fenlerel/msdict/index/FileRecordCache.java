/*
 * Caches downloaded records on disk. Each record is stored whole in a file REC_<index> inside a
 * directory named from a URL, next to a HEADER file holding the record count, an optional tag and
 * headerLength. The constructor loads any existing HEADER, and setRecordCount and setTag rewrite
 * it in full. Record sizes come from file lengths. The size of the last written or measured record
 * is kept in cachedRecord and totalLength, so repeated recordSize calls skip the file system.
 * Record and header access locks on this.
 */
package com.fenlerel.msdict.index;

import android.util.Log;

import com.fenlerel.debug.Assert;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileRecordCache implements RecordCache {

    /**
     * Stored in HEADER: loadHeader reads it and flushHeader writes it back.
     */
    int headerLength;
    File cacheDir;
    String tag;
    int recordCount;

    /**
     * Index of the record whose size totalLength holds, or -1 when none is held.
     */
    int cachedRecord = -1;
    int totalLength;

    public FileRecordCache(String url, String basedir) {
        recordCount = -1;
        tag = null;

        // cacheName supplies the leading '/', so basedir and the name join into one path.
        cacheDir = new File(basedir + cacheName(url));

        loadHeader();
        DatabaseHelper.register(this);
    }

    /**
     * Deletes the whole base directory. It is first renamed to the same path with ".old" appended,
     * which frees the original path as soon as the rename succeeds. If the rename fails, the
     * directory is deleted where it is.
     */
    public static void resetCache(String basedir) {
        File workdir = new File(basedir);

        if (workdir.exists()) {
            final File toDeleteFolder = new File(workdir.getPath() + ".old");
            File toDeleteTmp = workdir;
            if (workdir.renameTo(toDeleteFolder)) {
                toDeleteTmp = toDeleteFolder;
            }

            deleteRecursive(toDeleteTmp);
        }
    }

    /**
     * Deletes children before their directory, since File.delete removes only empty directories.
     * Failures are logged and the walk goes on.
     */
    protected static void deleteRecursive(File f) {
        DatabaseHelper.beforeDelete();
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; ++i) {
                    deleteRecursive(files[i]);
                }
            }
        }

        if (!f.delete()) {
            Log.d("MSDict", String.format("Can't delete '%s'", f.getPath()));
        }
    }

    public static String cacheName(String url) {
        int idx = url.indexOf(":");

        if (idx >= 0) {
            ++idx;
            while (url.charAt(idx) == '/') {
                ++idx;
            }
            url = url.substring(idx);
        }

        return "/" + url.replace('/', '.').replace('?', '.') + "/";
    }

    /**
     * Number of REC_ files in the directory, or 0 while the directory does not exist.
     */
    @Override
    public int count() {
        synchronized (this) {
            if (!cacheDir.exists()) {
                return 0;
            }

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("REC_");
                }
            };

            return cacheDir.list(filter).length;
        }
    }

    /**
     * A record counts as cached if it is the one held in cachedRecord or its file exists.
     */
    @Override
    public boolean isCached(int recordIndex) {
        synchronized (this) {
            return recordIndex == cachedRecord
                    || new File(cacheDir, recordName(recordIndex)).exists();
        }
    }

    @Override
    public String getTag() {
        synchronized (this) {
            return tag;
        }
    }

    @Override
    public int getRecordCount() {
        synchronized (this) {
            return recordCount;
        }
    }

    @Override
    public int recordSize(int recordIndex) {
        synchronized (this) {
            if (recordIndex == cachedRecord) {
                return totalLength;
            }

            // File.length reports 0 for a missing record file, and that 0 is stored like any other
            // size.
            cachedRecord = -1;
            totalLength = (int) new File(cacheDir, recordName(recordIndex))
                    .length();
            cachedRecord = recordIndex;
            return totalLength;
        }
    }

    @Override
    public int read(int record, int recordOffset, byte[] buf) throws IOException {
        synchronized (this) {
            File recordFile = new File(cacheDir, recordName(record));

            // FileInputStream throws FileNotFoundException when the record file is absent.
            FileInputStream reader = new FileInputStream(recordFile);

            try {
                // Reads until buf is full or the file ends; -1 when recordOffset is at or past the
                // end of the file.
                reader.skip(recordOffset);
                int readCount = reader.read(buf);
                for (int n; readCount > 0 && readCount < buf.length
                        && (n = reader.read(buf, readCount, buf.length - readCount)) > 0; ) {
                    readCount += n;
                }
                return readCount;
            } finally {
                reader.close();
            }
        }
    }

    String recordName(int recordIndex) {
        return "REC_" + Integer.toString(recordIndex);
    }

    /**
     * Replaces the record file with data in one write and stores this record's size, so a
     * following recordSize needs no file lookup.
     */
    @Override
    public void write(int record, byte[] data) throws IOException {
        synchronized (this) {
            cacheDir.mkdirs();
            File f = new File(cacheDir, recordName(record));
            f.createNewFile();

            FileOutputStream writer = new FileOutputStream(f);

            try {
                writer.write(data);
                cachedRecord = record;
                totalLength = data.length;
            } finally {
                writer.close();
            }
        }
    }

    @Override
    public void clear() {
        // HEADER goes with the directory and is written again by the next setRecordCount or
        // setTag. It is deleted outside the lock, since deleteRecursive locks every open cache.
        deleteRecursive(cacheDir);
        synchronized (this) {
            cachedRecord = -1;
            recordCount = -1;
            tag = null;
        }
    }

    @Override
    public void setRecordCount(int aRecordCount) throws IOException {
        synchronized (this) {
            recordCount = aRecordCount;
            flushHeader();
        }
    }

    /**
     * Layout is int version 1, int recordCount, boolean tag present, UTF tag if present, int
     * headerLength. loadHeader reads in this same order.
     */
    void flushHeader() throws IOException {
        Assert.log("[FileSystemCache] ", "flushHeader()");

        cacheDir.mkdirs();

        File headerF = new File(cacheDir, "HEADER");

        if (!headerF.exists()) {
            headerF.createNewFile();
        }

        FileOutputStream outs = new FileOutputStream(headerF);
        try {
            DataOutputStream dout = new DataOutputStream(outs);
            try {
                // Version marker; loadHeader skips it without checking.
                dout.writeInt(1);

                dout.writeInt(recordCount);
                if (tag == null) {
                    dout.writeBoolean(false);
                } else {
                    dout.writeBoolean(true);
                    dout.writeUTF(tag);
                }

                dout.writeInt(headerLength);
            } finally {
                dout.close();
            }
        } finally {
            outs.close();
        }
    }

    @Override
    public void setTag(String aTag) throws IOException {
        synchronized (this) {
            tag = aTag;
            flushHeader();
        }
    }

    /**
     * Fills recordCount, tag and headerLength from HEADER in the order flushHeader writes them.
     * Any IOException, such as a missing file, is swallowed. Fields read before the failure keep
     * their new values and the rest keep their previous ones, such as -1 and null from the
     * constructor.
     */
    void loadHeader() {
        synchronized (this) {
            Assert.log("[FileSystemCache] ", "loadHeader()");

            try {
                FileInputStream ins = new FileInputStream(new File(cacheDir,
                        "HEADER"));
                try {
                    DataInputStream din = new DataInputStream(ins);

                    try {
                        // header version
                        din.readInt();

                        recordCount = din.readInt();

                        tag = null;
                        if (din.readBoolean()) {
                            tag = din.readUTF();
                        }

                        headerLength = din.readInt();
                    } finally {
                        din.close();
                    }
                } finally {
                    ins.close();
                }
            } catch (IOException e) {
            }
        }

    }
}
