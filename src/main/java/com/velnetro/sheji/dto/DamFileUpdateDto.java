/*
 * Plain holder for the results of one upload, filled through setters and read through getters.
 */
package com.velnetro.sheji.dto;

/**
 * What an upload reports: the OSS key, the stored size, the FileType number, the name, and for a
 * picture its width, height and thumbnail key.
 */
public class DamFileUpdateDto {

    /**
     * Holds the object key such as org1/dam/DATE/UUID.ext, as the tests show, not a full URL.
     */
    private String url;
    private Long size;
    private Integer fileType;
    private String name;
    /**
     * Stays null unless a thumbnail was written, which happens only for a picture longer than 1200
     * pixels on a side.
     */
    private String thumbnail;
    /**
     * Width and height stay null for files that are not pictures, as for mp4 in the tests.
     */
    private Integer width;
    private Integer height;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public Integer getFileType() {
        return fileType;
    }

    public void setFileType(Integer fileType) {
        this.fileType = fileType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }
}
