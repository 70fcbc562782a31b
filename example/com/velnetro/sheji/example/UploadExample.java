/*
 * Uploads each file named on the command line and prints what came back, taking the organisation
 * from args[0] and the multipart flag from args[1]. main gets DamOpenOssUtils from the Spring
 * context, and that bean is built around the OSSCommonUtils bean defined here, so the OSS settings
 * come only from system properties. Each file is streamed once through
 * uploadFileAndThumbnailToOss. The key that upload returns is then checked with fileExist.
 */
package com.velnetro.sheji.example;

import com.velnetro.qnee.commons.api.top.oss.OSSCommonUtils;
import com.velnetro.sheji.dto.DamFileUpdateDto;
import com.velnetro.sheji.util.DamOpenOssUtils;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Does a caller's part: a Spring context with the OSSCommonUtils bean "damOpenOssCommonUtils",
 * built from the system properties oss.endpoint, oss.accessKeyId, oss.accessKeySecret and
 * oss.bucket, and DamOpenOssUtils found by component scan. Usage: UploadExample ORG_ID MULTIPART FILE...
 */
@Configuration
@ComponentScan("com.velnetro.sheji.util")
public class UploadExample {

    @Bean(name = "damOpenOssCommonUtils")
    public OSSCommonUtils damOpenOssCommonUtils() {
        // When oss.accessKeyId and oss.accessKeySecret are unset, "id" and "secret" are used.
        // oss.endpoint and oss.bucket have no default and are passed on as null when absent.
        return new OSSCommonUtils(System.getProperty("oss.endpoint"), System.getProperty("oss.accessKeyId", "id"),
                System.getProperty("oss.accessKeySecret", "secret"), System.getProperty("oss.bucket"));
    }

    public static void main(String[] args) throws Exception {
        // Try-with-resources closes the context, and with it its beans, however main ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(UploadExample.class)) {
            DamOpenOssUtils utils = context.getBean(DamOpenOssUtils.class);
            // Files start at index 2 because the first two arguments are taken. With fewer than
            // three arguments nothing is uploaded.
            for (int i = 2; i < args.length; i++) {
                Path file = Paths.get(args[i]);
                // Only the last path element is used, and it becomes the DTO name.
                String name = file.getFileName().toString();
                try (InputStream input = Files.newInputStream(file)) {
                    // Boolean.valueOf gives true only for "true" in any letter case. Any other
                    // text, such as "yes", means a single upload.
                    DamFileUpdateDto dto = utils.uploadFileAndThumbnailToOss(args[0], name, input, Boolean.valueOf(args[1]));
                    // dto.getUrl() holds the object key, so passing it to fileExist checks the
                    // object just written.
                    System.out.println("name=" + dto.getName() + " url=" + dto.getUrl() + " size=" + dto.getSize()
                            + " fileType=" + dto.getFileType() + " thumbnail=" + dto.getThumbnail() + " width="
                            + dto.getWidth() + " height=" + dto.getHeight() + " exists=" + utils.fileExist(dto.getUrl()));
                }
            }
            // Stops the SDK's idle-connection thread, so that the program ends at once.
            context.getBean(OSSCommonUtils.class).ossClient.shutdown();
        }
    }
}
