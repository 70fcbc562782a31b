/*
 * Uploads files to OSS under per-organisation, dated, random keys and reports each result as a
 * DamFileUpdateDto holding the key, stored size, numeric file type and name. Every call goes
 * through the injected ossCommonUtils, either through its helper methods or directly through its
 * ossClient and ossBucketName. uploadFileAndThumbnailToOss buffers the input and uploads it whole
 * or, through multipartUpload, in 2 MB parts, then reads back the stored size. For pictures it
 * then decodes the same bytes, scales the longer side down toward 1200 pixels, re-encodes the
 * result with wirteBytes and uploads it as a thumbnail. Keys come from assembleKey, and categories
 * come from getFileFormat plus FileTypeAdvisor.
 */
package com.velnetro.sheji.util;

import com.aliyun.oss.ClientException;
import com.aliyun.oss.OSSException;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadResult;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.SimplifiedObjectMeta;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;
import com.velnetro.qnee.commons.api.top.oss.OSSCommonUtils;
import com.velnetro.sheji.FileType;
import com.velnetro.sheji.FileTypeAdvisor;
import com.velnetro.sheji.dto.DamFileUpdateDto;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import net.coobird.thumbnailator.Thumbnails;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DamOpenOssUtils {

    private static final Logger logger = LoggerFactory.getLogger(DamOpenOssUtils.class);

    /**
     * Fixed second path segment of every key that assembleKey builds.
     */
    public static final String DOMAIN = "dam";

    /**
     * The Spring bean named damOpenOssCommonUtils; every upload, existence check and size lookup
     * in this class goes through it.
     */
    @Autowired
    @Qualifier(value = "damOpenOssCommonUtils")
    OSSCommonUtils ossCommonUtils;

    /**
     * Builds a fresh key, stores the bytes with the getMetadata headers, then asks OSS for the
     * stored size instead of using bytes.length; any exception is logged and rethrown, so the
     * caller never gets a half-filled DTO.
     */
    public DamFileUpdateDto uploadFileToOss(String orgId, String name, byte[] bytes) {
        DamFileUpdateDto damFileUpdateDto = new DamFileUpdateDto();
        try {
            String url = assembleKey(orgId, name, false);
            ossCommonUtils.uploadFileToOSS(url, bytes, getMetadata(name));
            damFileUpdateDto.setUrl(url);
            damFileUpdateDto.setSize(ossCommonUtils.getFileSize(url));
            damFileUpdateDto.setFileType(getFileType(name).getNumber());
            damFileUpdateDto.setName(name);
            return damFileUpdateDto;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * Same flow as the byte-array overload, but the object is stored without ObjectMetadata, so
     * the cache and disposition headers from getMetadata are not set.
     */
    public DamFileUpdateDto uploadFileToOss(String orgId, String name, InputStream input) {
        DamFileUpdateDto damFileUpdateDto = new DamFileUpdateDto();
        try {
            String url = assembleKey(orgId, name, false);
            ossCommonUtils.uploadFileToOSS(url,input);
            damFileUpdateDto.setUrl(url);
            damFileUpdateDto.setSize(ossCommonUtils.getFileSize(url));
            damFileUpdateDto.setFileType(getFileType(name).getNumber());
            damFileUpdateDto.setName(name);
            return damFileUpdateDto;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw e;
        }
    }

    /**
     * The caller supplies the full key and metadata; unlike the two overloads above, a failure is
     * logged and reported as false instead of being thrown.
     */
    public boolean uploadFileToOss(String key, byte[] bytes, ObjectMetadata meta) {
        try {
            ossCommonUtils.uploadFileToOSS(key, bytes, meta);
            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    public boolean fileExist(String key) {
        return ossCommonUtils.fileExist(key);
    }

    /**
     * 上传文件，图片文件另生成缩略图
     *
     * @param orgId 组织ID
     * @param name  文件名字
     * @param input   文件InputStream
     * @param multipart 是否分片上传
     * @return DamFileUpdateDto
     * @throws Exception
     */
    public DamFileUpdateDto uploadFileAndThumbnailToOss(String orgId,String name, InputStream input,Boolean multipart) throws Exception {
        DamFileUpdateDto damFileUpdateDto = new DamFileUpdateDto();
        // The whole input is read into memory once, because the upload consumes its stream; the
        // two ByteArrayInputStreams each get their own copy of the bytes, one for OSS and one for
        // image decoding.
        ByteArrayOutputStream byteArrayOutputStream = cloneInputStream(input);
        InputStream fileStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        InputStream thumbnailStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
        try {
            String url = assembleKey(orgId, name, false);
            // multipart is a Boolean, so a null value throws a NullPointerException on unboxing
            // before anything is uploaded.
            if(multipart){
                multipartUpload(ossCommonUtils.ossBucketName, url,fileStream,getMetadata(name));
            }else {
                ossCommonUtils.ossClient.putObject(ossCommonUtils.ossBucketName,url,fileStream,getMetadata(name));
            }
            damFileUpdateDto.setUrl(url);
            // 文件大小
            SimplifiedObjectMeta simplifiedObjectMeta = ossCommonUtils.ossClient.getSimplifiedObjectMeta(ossCommonUtils.ossBucketName,url);
            damFileUpdateDto.setSize(simplifiedObjectMeta.getSize());
            damFileUpdateDto.setFileType(getFileType(name).getNumber());
            damFileUpdateDto.setName(name);
        } catch (ClientException ce) {
            logger.error("oss 上传异常", ce);
            throw ce;
        } catch (OSSException oe) {
            logger.error("OSSException", oe);
            throw oe;
        } catch (Exception e) {
            logger.error("oss 上传未知异常", e);
            throw e;
        }
        //生成缩略图
        if(getFileType(name).equals(FileType.PICTURE)){
            double scale = 1.0;
            try {
                // If no ImageIO reader accepts the bytes, read returns null and the next call
                // throws; the catch below logs it, and width, height and thumbnail stay unset.
                BufferedImage originalImage = ImageIO.read(thumbnailStream);
                BigDecimal width = new BigDecimal(originalImage.getWidth());
                BigDecimal height = new BigDecimal(originalImage.getHeight());
                BigDecimal stand = new BigDecimal(1200);
                // The longer side is the divisor (width on a tie), and the quotient is rounded
                // half-up to two decimals: 4000x3000 gives 1200/4000 = 0.30, so the thumbnail is
                // 1200x900, while 1000x800 gives 1.20, so no thumbnail is made but width and
                // height are still recorded.
                if(width.compareTo(height) > -1){
                    scale = stand.divide(width,2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }else{
                    scale = stand.divide(height,2, BigDecimal.ROUND_HALF_UP).doubleValue();
                }
                if(scale < 1.0){
                    BufferedImage thumbnail = Thumbnails.of(originalImage).scale(scale).asBufferedImage();
                    String thumbnailUrl = assembleKey(orgId, name, true);
                    // The thumbnail is encoded in the format named by the original's extension,
                    // for example "png" for "photo.png"; if ImageIO has no writer for it,
                    // wirteBytes throws and only the thumbnail is lost.
                    ossCommonUtils.ossClient.putObject(ossCommonUtils.ossBucketName, thumbnailUrl, new ByteArrayInputStream(wirteBytes(thumbnail,getFileFormat(name))));
                    damFileUpdateDto.setThumbnail(thumbnailUrl);
                }
                damFileUpdateDto.setWidth(width.intValue());
                damFileUpdateDto.setHeight(height.intValue());
            }catch (Exception e){
                logger.error("生成缩略图异常",e);
            }
        }
        return damFileUpdateDto;
    }

    /**
     * BufferedImage转换为字节数组
     *
     * @param source     图片数据对象
     * @param formatName 格式名称
     * @return 字节数组
     */
    public static byte[] wirteBytes(BufferedImage source, String formatName) {
        Assert.notNull(source, "source");
        Assert.notNull(formatName, "formatName");
        final ByteArrayOutputStream output = new ByteArrayOutputStream();

        // The copy is drawn into a TYPE_INT_RGB image, which has no alpha channel, so the encoded
        // bytes hold only colour channels.
        BufferedImage newBufferedImage = new BufferedImage(source.getWidth(),
                source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = newBufferedImage.createGraphics();
        try {
            g.drawImage(source, 0, 0, null);
            // ImageIO.write returns false instead of throwing when no writer handles formatName,
            // so that case is turned into an IllegalArgumentException here, and an IOException
            // becomes unchecked.
            if (!ImageIO.write(newBufferedImage, formatName, output)) {
                throw new IllegalArgumentException(String.format("not found writer for '%s'",
                        formatName));
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Releases the Graphics2D even when encoding fails.
            g.dispose();
        }

        return output.toByteArray();
    }

    /**
     * oss 分片上传模板
     *
     * @param bucketName oss bucketName
     * @param key last key
     * @param input     文件InputStream
     * @param metadata 获取文件信息
     * @return CompleteMultipartUploadResult
     * @throws Exception 上传异常
     */
    private CompleteMultipartUploadResult multipartUpload(String bucketName, String key, InputStream input, ObjectMetadata metadata) throws Exception {
        try {
            // 初始化分片
            InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(bucketName, key,metadata);
            InitiateMultipartUploadResult upresult = ossCommonUtils.ossClient.initiateMultipartUpload(request);
            // 返回uploadId,它是分片上传事件的唯一标识，您可以根据这个uploadId发起相关的操作，如取消分片上传、查询分片上传等。
            String uploadId = upresult.getUploadId();
            // 集合用以保存分片上传后的ETag和PartNumber
            List<PartETag> partETags = new ArrayList<PartETag>();
            // 每个分片固定大小为2MB
            long partSize = 2 * 1024 * 1024L;
            // available() is taken as the full length; for the ByteArrayInputStream passed by
            // uploadFileAndThumbnailToOss, this equals every unread byte.
            long fileLength = input.available();
            // 防止极限时只有一片，判断是否需要加1
            int partCount = (int) (fileLength / partSize);
            // 存在余数
            if (fileLength % partSize != 0) {
                // A 5 MB stream (5,242,880 bytes) gives 2 full parts plus a 1,048,576-byte
                // remainder, so 3 parts with a 1 MB last part; an empty stream gives 0 parts and
                // goes straight to completion.
                partCount++;
            }
            for (int i = 0; i < partCount; i++) {
                // 获取文件流的偏移量
                long startPos = i * partSize;
                // 计算每个分片的大小,判断剩余大小是否大于分片大小
                long curPartSize = (i + 1 == partCount) ? (fileLength - startPos) : partSize;
                // 流按顺序读取，上一分片已读到当前偏移量
                UploadPartRequest uploadPartRequest = new UploadPartRequest();
                uploadPartRequest.setBucketName(bucketName);
                uploadPartRequest.setKey(key);
                uploadPartRequest.setUploadId(uploadId);
                uploadPartRequest.setInputStream(input);
                // 设置分片大小
                uploadPartRequest.setPartSize(curPartSize);
                // 设置分片号，范围1-10000
                uploadPartRequest.setPartNumber(i + 1);
                // 上传每个分片
                UploadPartResult uploadPartResult = ossCommonUtils.ossClient.uploadPart(uploadPartRequest);
                // ETags are collected in part-number order, and completion is given exactly this
                // list.
                partETags.add(uploadPartResult.getPartETag());
            }
            // 完成分片上传
            CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(bucketName, key, uploadId, partETags);
            return ossCommonUtils.ossClient.completeMultipartUpload(completeMultipartUploadRequest);
        } catch (OSSException oe) {
            logger.error("OSS分片上传异常",oe);
            throw oe;
        } catch (IOException ie){
            logger.error("IO异常",ie);
            throw ie;
        }catch (Exception e){
            logger.error("分片上传未知异常",e);
            throw e;
        }
    }

    /**
     * 构建oss自身base信息
     *
     * @param fileName 文件名
     * @return
     */
    public ObjectMetadata getMetadata(String fileName) {
        ObjectMetadata metadata = new ObjectMetadata();
        // Both no-cache headers are set, so HTTP/1.1 and HTTP/1.0 clients revalidate instead of
        // serving a cached copy.
        metadata.setCacheControl("no-cache");
        metadata.setHeader("Pragma", "no-cache");
        metadata.setContentDisposition("inline;filename=" + fileName);
        metadata.setContentDisposition("attachment;filename=" + fileName);
        return metadata;
    }

    /**
     * 获取文件后缀名
     *
     * @param fileName 文件名
     * @return
     */
    public String getFilenameExtension(String fileName) {
        // A name without a dot has no extension and gives "". The result keeps the dot, so
        // "a.tar.gz" gives ".gz".
        int dot = fileName.lastIndexOf(".");
        return dot < 0 ? "" : fileName.substring(dot);
    }

    /**
     * 获取文件类型
     *
     * @param fileName 文件名
     * @return
     */
    public FileType getFileType(String fileName) {
        // "a.JPG" gives "JPG", which analyze lower-cases to PICTURE; a name with no dot is
        // analysed whole and normally gives OTHER.
        return FileTypeAdvisor.analyze(getFileFormat(fileName));
    }

    /**
     * 获取文件格式
     *
     * @param fileName 文件名
     * @return
     */
    public String getFileFormat(String fileName) {
        // Unlike getFilenameExtension, this drops the dot: a missing dot makes the index -1 + 1 =
        // 0, which returns the whole name, and "a.tar.gz" gives "gz".
        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * 拼接OSSKey
     * @param orgId
     * @param name
     * @param thumbnail
     * @return
     */
    private String assembleKey(String orgId, String name, Boolean thumbnail) {
        StringBuilder keyBuilder = new StringBuilder();
        // Keys take the form orgId/dam/yyyy-MM-dd/[thumbnail-]uuid[.ext], dated by the server's
        // current day. The random UUID keeps repeated names from colliding, so a thumbnail's key
        // cannot be derived from its original's.
        keyBuilder.append(orgId).append("/").append(DOMAIN).append("/").append(TimeUtils.getToday()).append("/");
        String prePath = keyBuilder.toString();
        //区分缩略图
        if (thumbnail) {
            // The thumbnail keeps the original's extension, dot included, which matches the format
            // wirteBytes is asked to encode.
            return prePath + "thumbnail-" + UUID.randomUUID().toString() + getFilenameExtension(name);
        }
        return prePath + UUID.randomUUID().toString() + getFilenameExtension(name);
    }

    /**
     * 将输入流内容读入字节输出流
     *
     * @param input 输入流
     * @return ByteArrayOutputStream
     */
    private static ByteArrayOutputStream cloneInputStream(InputStream input) {
        // Copies the input in 1024-byte chunks until read returns -1, so memory use grows with the
        // full stream size; the caller's stream is not closed, and an IOException is rethrown as
        // UncheckedIOException.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) > -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
            return baos;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
