/*
 * Maps a bare file extension to a FileType by a case-insensitive lookup in fixed extension lists,
 * and can list every known extension. analyze does the matching. isPictureAnalysable builds on it
 * to exclude GIFs, and allFormats joins all the lists into one.
 */
package com.velnetro.sheji;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class FileTypeAdvisor {



    /**
     * Entries are lower-case and have no dot, because analyze compares them against the
     * lower-cased input.
     */
    public static List<String> imageFormats = Arrays.asList("cr2", "nef", "arw", "raf", "rw2", "pef", "dng", "jpg", "jpeg", "jpe", "png", "pns", "svg", "tiff", "bmp", "rle", "dib", "gif", "tif", "crw", "cr3", "srf", "sr2", "orf", "rwl", "raw", "ptx");
    private static List<String> videoFormats = Arrays.asList("mp4", "avi", "wmv", "mkv", "vob", "rmvb", "mpeg", "mpg", "flv", "mov", "m4v");
    private static List<String> audioFormats = Arrays.asList("mp3", "wma", "wav", "ogg", "m4a", "flac");
    private static List<String> designFormats = Arrays.asList("psd", "pdd", "ai", "cdr");
    private static List<String> documentFormats = Arrays.asList("xls", "xlsx", "pdf", "ppt", "pptx", "txt", "docx", "doc", "xmind", "pages", "numbers", "key");
    /**
     * Only allFormats reads otherFormats; analyze still gives OTHER for these extensions because
     * they fall through every check.
     */
    private static List<String> otherFormats = Arrays.asList("7z", "rar", "zip");

    /**
     * format must be non-null and a bare extension such as "jpg", without the dot. Blank input
     * yields OTHER. Lists are searched in the order below, so if an extension appears in two
     * lists, the first match wins.
     */
    public static FileType analyze(String format) {
        // Matching ignores case, so "MP4" and "mp4" both give VIDEO, but surrounding spaces are
        // not trimmed, so " mp4" matches nothing and gives OTHER.
        String lowerFormat = format.toLowerCase();
        if (StringUtils.isBlank(lowerFormat)) {
            return FileType.OTHER;
        } else if (videoFormats.contains(lowerFormat)) {
            return FileType.VIDEO;
        } else if (audioFormats.contains(lowerFormat)) {
            return FileType.AUDIO;
        } else if (designFormats.contains(lowerFormat)) {
            return FileType.DESIGN;
        } else if (documentFormats.contains(lowerFormat)) {
            return FileType.DOCUMENT;
        } else if (imageFormats.contains(lowerFormat)) {
            return FileType.PICTURE;
        } else {
            return FileType.OTHER;
        }
    }

    public static boolean isPictureAnalysable(String format) {
        // The format is lower-cased again for the GIF test, so case does not matter: "PNG" and
        // "cr2" give true, "gif" and "GIF" give false, and a non-picture such as "mp4" gives
        // false.
        return FileType.PICTURE == analyze(format) && !Objects.equals("gif", format.toLowerCase());
    }

    public static List<String> allFormats() {
        // Each call builds a new ArrayList, so a caller can change the result without touching the
        // lists; entries come in image, video, audio, design, document, other order.
        List<String> formats = new ArrayList<>();
        formats.addAll(imageFormats);
        formats.addAll(videoFormats);
        formats.addAll(audioFormats);
        formats.addAll(designFormats);
        formats.addAll(documentFormats);
        formats.addAll(otherFormats);
        return formats;
    }


}
