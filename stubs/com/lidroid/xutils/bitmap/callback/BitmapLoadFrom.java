// Stands in for xUtils 2's BitmapLoadFrom: where a shown bitmap came from (this stand-in only downloads).
package com.lidroid.xutils.bitmap.callback;

public enum BitmapLoadFrom {
    URI
}
