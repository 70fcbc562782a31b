/*
 * Six file categories, each with a display alias and a numeric code that getNumber returns for
 * upload results.
 */
package com.velnetro.sheji;

public enum FileType {
    PICTURE("图片",1),
    DOCUMENT("文档",2),
    VIDEO("视频", 3),
    AUDIO("音频", 4),
    DESIGN("设计",5),
    OTHER("其他", 6);

    private String alias;
    private Integer number;

    FileType(String alias,Integer number) {
        this.alias = alias;
        this.number = number;
    }

    public Integer getNumber(){
        return number;
    }
}
