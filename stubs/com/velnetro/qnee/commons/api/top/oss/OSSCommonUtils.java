/*
 * Stand-in for the maker's OSSCommonUtils, which no registry serves. It holds only what
 * DamOpenOssUtils uses and hands every call on to the real Aliyun OSS SDK client in one bucket.
 */
package com.velnetro.qnee.commons.api.top.oss;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class OSSCommonUtils {

    public OSS ossClient;

    public String ossBucketName;

    public OSSCommonUtils(String endpoint, String accessKeyId, String accessKeySecret, String bucketName) {
        this.ossClient = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
        this.ossBucketName = bucketName;
    }

    public void uploadFileToOSS(String key, byte[] bytes, ObjectMetadata meta) {
        ossClient.putObject(ossBucketName, key, new ByteArrayInputStream(bytes), meta);
    }

    public void uploadFileToOSS(String key, InputStream input) {
        ossClient.putObject(ossBucketName, key, input);
    }

    public long getFileSize(String key) {
        return ossClient.getSimplifiedObjectMeta(ossBucketName, key).getSize();
    }

    public boolean fileExist(String key) {
        return ossClient.doesObjectExist(ossBucketName, key);
    }
}
