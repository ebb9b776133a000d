/*
 * Holds seller, partner and key strings as public static fields, which any code can reassign at
 * run time.
 */
package com.vellefen.android.common.pay.alipay;

public final class Keys {
	public static String PUBLIC = "";
	public static String PRIVATE = ""; 
	public static String DEFAULT_SELLER = ""; 
	public static String DEFAULT_PARTNER = "";
}
