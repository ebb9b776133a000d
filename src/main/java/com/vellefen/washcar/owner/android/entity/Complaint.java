/*
 * Carries a complaint's text and image paths as one Serializable value.
 */
package com.vellefen.washcar.owner.android.entity;

import java.io.Serializable;

public class Complaint implements Serializable {
	/**
	 * Fixed, so instances serialized earlier can still be read after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -17475401831951500L;

    String content = null;              // 投诉内容
    String imgPath = null;              // 投诉图片, 逗号分隔的路径对

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getImgPath() {
        return imgPath;
    }

    public void setImgPath(String imgPath) {
        this.imgPath = imgPath;
    }
}
