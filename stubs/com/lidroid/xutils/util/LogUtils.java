// Stands in for xUtils 2's LogUtils: only the settings the app assigns; this stand-in logs nothing.
package com.lidroid.xutils.util;

public class LogUtils {

    public static String customTagPrefix = "";
    public static boolean allowD = true;
}
