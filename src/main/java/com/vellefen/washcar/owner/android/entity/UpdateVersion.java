/*
 * Holds the latest release's versionCode, APK download location and update notes.
 * UpdateVersionHandler fills it from the version file's elements; version stays 0 until it is set.
 */
package com.vellefen.washcar.owner.android.entity;

public class UpdateVersion {

    int version;                    // 最新版本号(versionCode)
    String download = null;         // APK下载地址
    String description = null;      // 更新说明

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getDownload() {
        return download;
    }

    public void setDownload(String download) {
        this.download = download;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
