/*
 * Checks that isMediaExtension accepts an upper-case video extension and a lower-case audio
 * extension, and rejects a picture extension.
 */
package app.caption;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContentTypeTest {

    @Test
    public void videoAndAudioFilesAreMediaAndPicturesAreNot() {
        assertTrue(ContentType.isMediaExtension("MP4"));
        assertTrue(ContentType.isMediaExtension("mp3"));
        assertFalse(ContentType.isMediaExtension("png"));
    }
}
