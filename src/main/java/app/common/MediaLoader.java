/*
 * load works out the output path and the matching timed segments on the calling thread. It then
 * starts one worker thread that, while holding the shared lock, either keeps an existing file or
 * cuts the audio with write, and posts the callbacks to the main looper. write reads the whole
 * source into memory, finds the "fmt " and "data" chunks with findChunk, and copies the byte spans
 * of each segment after the original header. cancel interrupts the worker; write checks the
 * interrupt at its end and deletes its output when the interrupt is set. Because every worker
 * takes the same lock, workers run one after another.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.bible.Audio;
import app.bible.AudioItem;
import app.bible.BibleReader;
import app.bible.Book;
import app.bible.Term;
import app.search.NamedValue;
import app.search.SortedNameList;
import app.util.FileUtils;
import app.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes the media file of the selected verses of a page to share: the parts of the page's audio
 * file that its timings give the verses are written, in the background, to a file in the loader's
 * folder named after the title of the selection; back on the main thread the load's listener and
 * the loader's own listener (the sharer) hear of it. One load runs at a time; a load can be
 * cancelled.
 */
public class MediaLoader {

    /**
     * Hears of the loads.
     */
    public interface Listener {
        /**
         * The media file of the selection, titled so, is written at the path.
         */
        default void onLoaded(String title, String path) {
        }
    }

    /**
     * Every output file is placed in this folder, under the selection's title.
     */
    private final String folder;
    private final BibleReader library;
    private final Listener sharer;
    /**
     * The thread of the latest load. cancel clears it, so only the newest worker can be
     * interrupted from here.
     */
    private Thread worker;
    /**
     * Shared by all workers of this loader, so writing and deleting never overlap between loads.
     */
    private final Object lock = new Object();

    /**
     * The folder the media files are written to; the library whose current book has the pages;
     * the listener that hears of every file made.
     */
    public MediaLoader(String folder, BibleReader library, Listener sharer) {
        this.folder = folder;
        this.library = library;
        this.sharer = sharer;
    }

    /**
     * Writes the audio of the selected verses from the audio file at the source path, the audio of
     * the current book's page with the id, to the file named after the title of the selected
     * verses; with replace a file already there is overwritten, else kept. A load still running is
     * cancelled first.
     */
    public void load(SortedNameList selection, int pageId, String sourcePath, String title, Listener listener, boolean replace) {
        // Interrupting the earlier worker makes it skip or discard its file, but the new worker
        // still waits on the lock until the earlier one leaves it.
        cancel();
        // The source's extension is reused, so the copy keeps the kind of file it was cut from.
        final String outputPath = FileUtils.joinPath(folder, title + "." + StringUtils.getExtension(sourcePath));
        // The segments are computed on the caller's thread before the worker starts, so the
        // library is read here and not from the worker.
        final List<AudioItem> parts = findParts(selection, pageId);
        // Used so that both listeners run on the main thread and not on the worker.
        final Handler main = new Handler(Looper.getMainLooper());
        worker = new Thread(() -> {
            synchronized (lock) {
                // A load cancelled before its turn writes nothing, so it cannot delete the next
                // one's file.
                if (!Thread.currentThread().isInterrupted()
                        && ((!replace && FileUtils.exists(outputPath)) || write(sourcePath, parts, outputPath))) {
                    // The load's own listener is told first, then the sharer. Neither is called
                    // when the load is skipped or fails.
                    main.post(() -> {
                        listener.onLoaded(title, outputPath);
                        sharer.onLoaded(title, outputPath);
                    });
                }
            }
        });
        worker.start();
    }

    /**
     * Stops the load under way; its file is not left half written.
     */
    public void cancel() {
        // Only sets the interrupt flag; write notices it after copying, and its output is then
        // deleted.
        if (worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /**
     * The timed segments of the page's audio that belong to the selected verses (a name such as
     * "3" or "3-4"), in the order they play.
     */
    private List<AudioItem> findParts(SortedNameList selection, int pageId) {
        List<AudioItem> parts = new ArrayList<>();
        Book book = library.getCurrentBook();
        for (Term page : book.getPages()) {
            // Only the page with the matching id supplies timings. If no page matches, the result
            // is empty and write copies the whole file.
            Audio audio = (page.getId() == pageId) ? book.getSectionFor(page) : null;
            if (audio != null) {
                for (AudioItem item : audio.getTimings()) {
                    // Keys that give 0 or less are excluded by the verse > 0 test below.
                    int verse = StringUtils.toInt(item.getKey());
                    for (NamedValue element : selection) {
                        // A timing is taken when its verse lies between the start and end of a
                        // selected name, inclusive, as StringUtils parses them.
                        if (verse > 0 && verse >= StringUtils.parseRangeStart(element.getName()) && verse <= StringUtils.parseRangeEnd(element.getName())) {
                            parts.add(item);
                            // Stops at the first match, so a timing covered by two selected ranges
                            // is added only once.
                            break;
                        }
                    }
                }
            }
        }
        return parts;
    }

    /**
     * A wave file is written with the sound of the parts alone (its header kept, its sizes
     * mended); a file of another kind, or audio without timings for the verses, whole. False when
     * the load was cancelled or failed.
     */
    private static boolean write(String sourcePath, List<AudioItem> parts, String outputPath) {
        // The folder is created first so that both the whole-file copy and the RandomAccessFile
        // can open the path.
        FileUtils.ensureFolder(new File(outputPath).getParent());
        boolean written = false;
        try {
            // The whole source is held in memory, so a large file costs that much memory.
            byte[] source = Files.readAllBytes(new File(sourcePath).toPath());
            // Little-endian because the sizes and fields in a RIFF header are stored that way.
            ByteBuffer wave = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
            int data = findChunk(source, "data");
            int format = findChunk(source, "fmt ");
            // With no segments, or a file that is not a wave file with both chunks, the source is
            // copied byte for byte.
            if (parts.isEmpty() || data < 0 || format < 0) {
                Files.write(new File(outputPath).toPath(), source);
            } else {
                // After the 8-byte chunk header come the format tag (2 bytes), the channel count
                // (2) and the sample rate (4), which puts the byte rate at +16 and the block align
                // at +20.
                int byteRate = wave.getInt(format + 16);
                int blockAlign = wave.getShort(format + 20);
                // Clamps the end of the data to the file length in case the size field claims more
                // bytes than the file holds.
                int dataEnd = Math.min(source.length, data + 8 + wave.getInt(data + 4));
                try (RandomAccessFile output = new RandomAccessFile(outputPath, "rw")) {
                    // Truncates first, so overwriting a longer existing file leaves no stale bytes
                    // after the new end.
                    output.setLength(0);
                    // Copies everything up to and including the data chunk's 8-byte header. Any
                    // chunk after the data in the source is not carried over.
                    output.write(source, 0, data + 8);
                    for (AudioItem part : parts) {
                        // Converts milliseconds to a byte offset, rounded down to a whole block.
                        // For example, 3 ms at a byte rate of 264600 with a block align of 6 gives
                        // 793, which rounds down to 792. The long arithmetic keeps ten minutes
                        // times that rate from overflowing an int.
                        int start = Math.min(dataEnd, data + 8 + (int) ((long) part.getStart() * byteRate / 1000 / blockAlign * blockAlign));
                        int end = Math.min(dataEnd, data + 8 + (int) ((long) part.getEnd() * byteRate / 1000 / blockAlign * blockAlign));
                        // A segment whose end falls at or before its start writes nothing instead
                        // of failing.
                        output.write(source, start, Math.max(0, end - start));
                    }
                    // Fixes the sizes. With data at 36 and segments of 1000 and 2000 bytes, the
                    // length is 3044, so the RIFF size becomes 3036 and the data size 3000.
                    int length = (int) output.length();
                    output.seek(4);
                    output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length - 8).array());
                    output.seek(data + 4);
                    // The data size covers everything written after the data chunk's header.
                    output.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(length - data - 8).array());
                }
            }
            // An interrupt that arrives during the copy still makes this false, so the finished
            // file is discarded.
            written = !Thread.currentThread().isInterrupted();
        } catch (IOException | RuntimeException e) {
            Log.e("AB-Share", "Cannot write " + outputPath + ": " + e.getMessage());
        }
        if (!written) {
            // Also reached after an exception, so a partly written file is not left behind.
            new File(outputPath).delete();
        }
        return written;
    }

    /**
     * The offset of the chunk of a wave file with the id; -1 when the file is not a wave file or
     * has no such chunk.
     */
    private static int findChunk(byte[] source, String id) {
        ByteBuffer wave = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
        // At least 12 bytes are needed: "RIFF", the overall size and the form type. The chunks
        // start after them.
        if (source.length < 12 || !new String(source, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
            return -1;
        }
        // Each step skips the 8-byte header, the size and a pad byte when the size is odd: a "fmt
        // " chunk of 16 at offset 12 leads to offset 36, and one of 17 leads to 38. The scan stops
        // at a negative size or when no full header remains.
        for (int offset = 12; offset + 8 <= source.length && wave.getInt(offset + 4) >= 0; offset += 8 + wave.getInt(offset + 4) + (wave.getInt(offset + 4) & 1)) {
            if (new String(source, offset, 4, StandardCharsets.US_ASCII).equals(id)) {
                return offset;
            }
        }
        return -1;
    }
}
