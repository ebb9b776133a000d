/*
 * Receives the cache paths that BitmapCompress produced.
 */
package com.vellefen.android.common.bitmap;

import java.util.List;

public interface CompressCB {
	public void Finish(List<String> file);
}
