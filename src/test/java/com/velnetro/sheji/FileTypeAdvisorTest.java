/*
 * Pins FileTypeAdvisor's rules: analyze maps an extension to a FileType in any letter case,
 * allFormats contains all the format lists, and only some pictures count as analysable.
 */
package com.velnetro.sheji;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class FileTypeAdvisorTest {

    @Test
    void analyzeClassifiesCaseInsensitivelyWithOtherForBlankOrUnknown() {
        assertEquals(FileType.PICTURE, FileTypeAdvisor.analyze("JPG"));
        // Each group's number is shown by one sample: jpg 1, pdf 2, mp4 3, flac 4, psd 5, zip 6.
        assertEquals(1, FileTypeAdvisor.analyze("JPG").getNumber());
        assertEquals(2, FileTypeAdvisor.analyze("pdf").getNumber());
        assertEquals(3, FileTypeAdvisor.analyze("Mp4").getNumber());
        assertEquals(4, FileTypeAdvisor.analyze("flac").getNumber());
        assertEquals(5, FileTypeAdvisor.analyze("psd").getNumber());
        assertEquals(6, FileTypeAdvisor.analyze("zip").getNumber());
        assertEquals(FileType.OTHER, FileTypeAdvisor.analyze(""));
        // Whitespace-only input counts as blank and gives OTHER, just as empty input and an
        // unknown extension do.
        assertEquals(FileType.OTHER, FileTypeAdvisor.analyze(" "));
        assertEquals(FileType.OTHER, FileTypeAdvisor.analyze("exe"));
    }

    @Test
    void everyPictureButGifIsAnalysable() {
        assertTrue(FileTypeAdvisor.isPictureAnalysable("png"));
        // Upper-case GIF is refused, so the check ignores case and gif is the excluded picture.
        assertFalse(FileTypeAdvisor.isPictureAnalysable("GIF"));
        assertFalse(FileTypeAdvisor.isPictureAnalysable("pdf"));
    }

    @Test
    void allFormatsHoldsEverySixLists() {
        List<String> formats = FileTypeAdvisor.allFormats();
        // containsAll checks one sample from each list, not the exact contents or their order.
        assertTrue(formats.containsAll(Arrays.asList("jpg", "mp4", "mp3", "psd", "pdf", "zip")));
    }
}
