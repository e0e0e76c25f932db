/*
 * Tests FileMover on a small temporary tree: its size count, a full recursive copy with progress
 * reports, a copy cancelled through the listener, and a recursive delete that also takes null.
 */
package com.ralverio.video.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileMoverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * One 1000-byte file at the top and a 200 KiB one in a subfolder, 205,800 bytes in all; the
     * last byte is set to 7 so the byte comparison of the copy covers non-zero data.
     */
    private File tree() throws Exception {
        File root = tmp.newFolder("download");
        new File(root, "video").mkdir();
        Files.write(new File(root, "manifest.mpd").toPath(), new byte[1000]);
        byte[] media = new byte[200 * 1024];
        media[media.length - 1] = 7;
        Files.write(new File(root, "video/seg1.mp4").toPath(), media);
        return root;
    }

    /**
     * Records every percent; with cancelAfterFirst, isCancelled turns true as soon as one percent
     * has been recorded.
     */
    private static FileMover.ProgressListener listener(final List<Integer> progress, final boolean cancelAfterFirst) {
        return new FileMover.ProgressListener() {
            public void onProgress(int percent) {
                progress.add(percent);
            }

            public boolean isCancelled() {
                return cancelAfterFirst && !progress.isEmpty();
            }
        };
    }

    @Test
    public void copiesTheTreeReportingProgressUpToAHundred() throws Exception {
        File source = tree();
        // Neither sd nor sd/download exists yet, so the copy is expected to create them.
        File target = new File(tmp.getRoot(), "sd/download");
        long total = FileMover.sizeOf(source);
        assertEquals(1000 + 200 * 1024, total);

        List<Integer> progress = new ArrayList<>();
        // The copy is expected to return the same byte total it was given.
        assertEquals(total, FileMover.copyRecursive(source, target, total, 0L, listener(progress, false)));
        assertArrayEquals(Files.readAllBytes(new File(source, "video/seg1.mp4").toPath()),
                Files.readAllBytes(new File(target, "video/seg1.mp4").toPath()));
        assertEquals(total, FileMover.sizeOf(target));
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // Reported percentages must never fall.
        for (int i = 1; i < progress.size(); i++) assertTrue(progress.get(i) >= progress.get(i - 1));
    }

    @Test
    public void aCancelledCopyStopsAndReportsFailure() throws Exception {
        File source = tree();
        File target = new File(tmp.getRoot(), "sd/download");
        List<Integer> progress = new ArrayList<>();
        assertTrue(FileMover.copyRecursive(source, target, FileMover.sizeOf(source), 0L, listener(progress, true)) <= 0);
        // Cancellation is asked right after the first report, so exactly one report and a partial
        // target are expected.
        assertEquals(1, progress.size());
        assertTrue(FileMover.sizeOf(target) < FileMover.sizeOf(source));
    }

    @Test
    public void deletesTheWholeTreeAndAcceptsNull() throws Exception {
        File source = tree();
        assertTrue(FileMover.deleteRecursive(source));
        assertFalse(source.exists());
        // Null is expected to count as success.
        assertTrue(FileMover.deleteRecursive(null));
    }
}
