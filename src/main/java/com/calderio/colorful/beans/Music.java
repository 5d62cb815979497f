/*
 * Holds the metadata of one song, with every field set through setters. No constructor fills
 * anything in, so type and the strings start as null and the numbers as 0 until they are set. Type
 * tells which enum source the song belongs to. MusicFragment shows getTitle as the name of the
 * song that is playing.
 */
package com.calderio.colorful.beans;

/**
 * 一首歌曲：本地（媒体库）或assets中的文件
 */
public class Music {

    public enum Type {
        LOCAL,
        ASSET
    }

    private Type type;
    private long id;
    private String title;
    private String artist;
    private long duration;
    private String path;
    private String fileName;

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
