/*
 * Checks how TextResourceLoader reads a UTF-8 file as text and as lines, and a gzip stream as one
 * string. Also checks what it gives for a missing file and for bytes that are not gzip.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TextResourceLoaderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void readsPlainLineAndGzipText() throws Exception {
        File file = folder.newFile("book.txt");
        Files.write(file.toPath(), "In the beginning\r\nwas the Word – λόγος".getBytes(StandardCharsets.UTF_8));
        // CRLF becomes LF, and in the text every line ends with a newline, the last one included.
        // The lines list carries no terminators.
        assertEquals("In the beginning\nwas the Word – λόγος\n", TextResourceLoader.readFileText(file.getPath()).toString());
        assertEquals(Arrays.asList("In the beginning", "was the Word – λόγος"), TextResourceLoader.readFileLines(file.getPath()));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A long text with multibyte characters checks that the whole gzip stream is decoded
        // intact.
        String long_text = String.join("\n", java.util.Collections.nCopies(400, "verse λόγος"));
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(long_text.getBytes(StandardCharsets.UTF_8));
        }
        // Unlike the file read, the gzip read adds no trailing newline.
        assertEquals(long_text, TextResourceLoader.readGzipText(new ByteArrayInputStream(bytes.toByteArray())));
    }

    @Test
    public void missingOrBrokenInputGivesWhatWasRead() {
        String missing = new File(folder.getRoot(), "missing.txt").getPath();
        // A missing file gives empty text and no lines instead of an exception, but bytes that are
        // not gzip give null.
        assertEquals("", TextResourceLoader.readFileText(missing).toString());
        assertEquals(0, TextResourceLoader.readFileLines(missing).size());
        assertNull(TextResourceLoader.readGzipText(new ByteArrayInputStream("not gzip".getBytes())));
    }
}
