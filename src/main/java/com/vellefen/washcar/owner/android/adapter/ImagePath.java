/*
 * Keeps three paths for one picture plus a checked flag, and converts to and from a comma-joined
 * string.
 */
package com.vellefen.washcar.owner.android.adapter;

/**
 * 一张图片的原图、缩略图和压缩图路径, 以及是否被选中
 */
public class ImagePath {

    String srcPath;             // 原图
    String thumPath;            // 缩略图
    String compressPath;        // 压缩图
    /**
     * Not part of toString, so valueOf always returns an unchecked item.
     */
    boolean checked = false;

    public ImagePath(String srcPath, String thumPath, String compressPath) {
        this.srcPath = srcPath;
        this.thumPath = thumPath;
        this.compressPath = compressPath;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public String getThumPath() {
        return thumPath;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    // "原图,缩略图,压缩图"
    public static ImagePath valueOf(String value) {
        // The -1 limit keeps empty trailing parts, so "a,b," gives an empty compressPath; a string
        // with fewer than two commas throws ArrayIndexOutOfBoundsException.
        String[] paths = value.split(",", -1);
        return new ImagePath(paths[0], paths[1], paths[2]);
    }

    @Override
    public String toString() {
        // Round-trips through valueOf only when no path contains a comma.
        return srcPath + "," + thumPath + "," + compressPath;
    }
}
