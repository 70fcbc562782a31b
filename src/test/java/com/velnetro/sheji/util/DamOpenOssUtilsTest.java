/*
 * Runs DamOpenOssUtils against the local OssStandIn server and reads the stored files back from
 * disk to compare bytes. start() must launch the server first, because the OSSCommonUtils bean
 * reads its port when the context builds it. The tests share one server, context and temp
 * directory, so every key they write is new. The helpers make repeatable random bytes, encode
 * images, and check the key shape org1/dam/TODAY/UUID.ext.
 */
package com.velnetro.sheji.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aliyun.oss.model.ObjectMetadata;
import com.sun.net.httpserver.HttpServer;
import com.velnetro.qnee.commons.api.top.oss.OSSCommonUtils;
import com.velnetro.sheji.FileType;
import com.velnetro.sheji.dto.DamFileUpdateDto;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import standin.OssStandIn;

class DamOpenOssUtilsTest {

    private static final String BUCKET = "dam-test";

    @TempDir
    static Path dir;
    static HttpServer server;
    static AnnotationConfigApplicationContext context;
    static DamOpenOssUtils utils;

    @Configuration
    static class OssConfig {
        @Bean(name = "damOpenOssCommonUtils")
        OSSCommonUtils damOpenOssCommonUtils() {
            // Reads server's port here, so this bean must not be created before start() has set
            // server.
            return new OSSCommonUtils("http://127.0.0.1:" + server.getAddress().getPort(), "id", "secret", BUCKET);
        }
    }

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, which the config above then reads back.
        server = OssStandIn.start(0, dir);
        // DamOpenOssUtils is registered as a class directly instead of being found by a component
        // scan.
        context = new AnnotationConfigApplicationContext(OssConfig.class, DamOpenOssUtils.class);
        utils = context.getBean(DamOpenOssUtils.class);
    }

    @AfterAll
    static void stop() {
        // The context is closed before the server is stopped.
        context.close();
        server.stop(0);
    }

    private static byte[] stored(String key) throws IOException {
        return Files.readAllBytes(dir.resolve(BUCKET).resolve(key));
    }

    private static void assertNewKey(DamFileUpdateDto dto, String name, String ext, long size, int fileType) {
        // A UUID with hyphens is 36 characters. The extension keeps the letter case of the file
        // name, as MP3 shows below.
        assertTrue(dto.getUrl().matches("org1/dam/" + LocalDate.now() + "/[0-9a-f-]{36}\\." + ext), dto.getUrl());
        assertEquals(size, dto.getSize());
        assertEquals(fileType, dto.getFileType());
        assertEquals(name, dto.getName());
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the same length always give the same bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private static byte[] image(int width, int height, String format) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.ORANGE);
        // Filling only the left half keeps the picture from being one flat colour.
        g.fillRect(0, 0, width / 2, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    @Test
    void uploadsBytesUnderANewKey() throws IOException {
        byte[] bytes = randomBytes(1000);
        DamFileUpdateDto dto = utils.uploadFileToOss("org1", "notes.pdf", bytes);
        assertNewKey(dto, "notes.pdf", "pdf", 1000, 2);
        assertArrayEquals(bytes, stored(dto.getUrl()));
        DamFileUpdateDto noExtension = utils.uploadFileToOss("org1", "README", bytes);
        // A name with no extension gives a key with no dot suffix.
        assertTrue(noExtension.getUrl().matches("org1/dam/" + LocalDate.now() + "/[0-9a-f-]{36}"), noExtension.getUrl());
        assertArrayEquals(bytes, stored(noExtension.getUrl()));
    }

    @Test
    void uploadsAStreamUnderANewKey() throws IOException {
        byte[] bytes = randomBytes(3000);
        DamFileUpdateDto dto = utils.uploadFileToOss("org1", "song.MP3", new ByteArrayInputStream(bytes));
        // .MP3 in upper case is still classed as audio (4), and the key keeps MP3 as written.
        assertNewKey(dto, "song.MP3", "MP3", 3000, 4);
        assertArrayEquals(bytes, stored(dto.getUrl()));
    }

    @Test
    void uploadsToAGivenKeyAndTellsWhetherAKeyExists() throws IOException {
        byte[] bytes = randomBytes(10);
        // This overload takes an explicit key and reports success as a boolean instead of a DTO.
        assertTrue(utils.uploadFileToOss("org1/given/a.txt", bytes, utils.getMetadata("a.txt")));
        assertArrayEquals(bytes, stored("org1/given/a.txt"));
        assertTrue(utils.fileExist("org1/given/a.txt"));
        assertFalse(utils.fileExist("org1/given/never.txt"));
        // Null bytes give false rather than an exception, and no object is left under that key.
        assertFalse(utils.uploadFileToOss("org1/given/b.txt", null, new ObjectMetadata()));
        assertFalse(utils.fileExist("org1/given/b.txt"));
    }

    @Test
    void uploadsALargePictureWithAThumbnail() throws Exception {
        byte[] jpeg = image(3000, 2000, "jpg");
        DamFileUpdateDto dto = utils.uploadFileAndThumbnailToOss("org1", "photo.jpg", new ByteArrayInputStream(jpeg), false);
        assertNewKey(dto, "photo.jpg", "jpg", jpeg.length, 1);
        assertArrayEquals(jpeg, stored(dto.getUrl()));
        assertEquals(3000, dto.getWidth());
        assertEquals(2000, dto.getHeight());
        assertTrue(dto.getThumbnail().matches("org1/dam/" + LocalDate.now() + "/thumbnail-[0-9a-f-]{36}\\.jpg"));
        BufferedImage thumbnail = ImageIO.read(new ByteArrayInputStream(stored(dto.getThumbnail())));
        // The longer side, 3000, is scaled to 1200 and the shorter side keeps the ratio: 2000 ×
        // 1200 / 3000 = 800.
        assertEquals(1200, thumbnail.getWidth());
        assertEquals(800, thumbnail.getHeight());
    }

    @Test
    void aPictureUpTo1200GetsItsSizeButNoThumbnail() throws Exception {
        // The long side is exactly 1200, so this is the boundary at which no thumbnail is made.
        DamFileUpdateDto dto = utils.uploadFileAndThumbnailToOss("org1", "tall.png",
                new ByteArrayInputStream(image(800, 1200, "png")), false);
        assertEquals(800, dto.getWidth());
        assertEquals(1200, dto.getHeight());
        assertNull(dto.getThumbnail());
    }

    @Test
    void uploadsInTwoMegabyteParts() throws Exception {
        byte[] bytes = randomBytes(5 * 1024 * 1024);
        DamFileUpdateDto dto = utils.uploadFileAndThumbnailToOss("org1", "film.mp4", new ByteArrayInputStream(bytes), true);
        assertNewKey(dto, "film.mp4", "mp4", bytes.length, 3);
        assertArrayEquals(bytes, stored(dto.getUrl()));
        assertNull(dto.getWidth());
        byte[] small = randomBytes(100);
        // 100 bytes is below one part, so this checks that a multipart upload also works with a
        // single short part.
        DamFileUpdateDto one = utils.uploadFileAndThumbnailToOss("org1", "clip.mp4", new ByteArrayInputStream(small), true);
        assertArrayEquals(small, stored(one.getUrl()));
    }

    @Test
    void encodesAnImageOrRefusesAFormatWithNoWriter() throws IOException {
        BufferedImage image = new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB);
        // The encoded bytes are decoded again to show that wirteBytes produced a readable PNG of
        // the same width.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(DamOpenOssUtils.wirteBytes(image, "png")));
        assertEquals(30, png.getWidth());
        // A format with no ImageIO writer gives IllegalArgumentException rather than empty bytes.
        assertThrows(IllegalArgumentException.class, () -> DamOpenOssUtils.wirteBytes(image, "nosuchformat"));
    }

    @Test
    void namesAndHeaders() {
        ObjectMetadata meta = utils.getMetadata("a.pdf");
        assertEquals("no-cache", meta.getCacheControl());
        assertEquals("no-cache", meta.getRawMetadata().get("Pragma"));
        assertEquals("attachment;filename=a.pdf", meta.getContentDisposition());
        // Only the last extension is taken: getFilenameExtension keeps the dot, and getFileFormat
        // drops it.
        assertEquals(".gz", utils.getFilenameExtension("a.tar.gz"));
        assertEquals("gz", utils.getFileFormat("a.tar.gz"));
        assertEquals(FileType.PICTURE, utils.getFileType("a.JPG"));
        assertEquals(FileType.OTHER, utils.getFileType("README"));
    }
}
