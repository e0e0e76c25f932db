package com.ralverio.video.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies and deletes directory trees, reporting progress in percent of a known total.
 */
public class FileMover {

    public interface ProgressListener {
        void onProgress(int percent);

        boolean isCancelled();
    }

    public static long sizeOf(File file) {
        if (file.isDirectory()) {
            long size = 0;
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) size += sizeOf(child);
            }
            return size;
        }
        return file.length();
    }

    /**
     * @return the bytes copied so far (done included), or -1 when cancelled or on an error
     */
    public static long copyRecursive(File source, File target, long total, long done, ProgressListener listener) {
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) return -1;
            File[] children = source.listFiles();
            if (children == null) return -1;
            for (File child : children) {
                done = copyRecursive(child, new File(target, child.getName()), total, done, listener);
                if (done < 0) return -1;
            }
            return done;
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                if (listener != null && listener.isCancelled()) return -1;
                out.write(buffer, 0, n);
                done += n;
                if (listener != null && total > 0) listener.onProgress((int) (done * 100 / total));
            }
        } catch (IOException e) {
            return -1;
        }
        return done;
    }

    /**
     * @return true when nothing is left at the path; a null file is nothing to delete
     */
    public static boolean deleteRecursive(File file) {
        if (file == null) return true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursive(child);
        }
        return file.delete() || !file.exists();
    }
}
