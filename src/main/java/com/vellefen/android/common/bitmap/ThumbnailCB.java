/*
 * Receives each source image path together with the path of the thumbnail made from it.
 */
package com.vellefen.android.common.bitmap;

public interface ThumbnailCB 
{
	public void Finish(String src,String dst);
}
