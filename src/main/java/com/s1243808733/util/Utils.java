/*
 * Reports whether the JVM default locale's language is Chinese, whatever its country, so zh_TW
 * counts as well as zh_CN.
 */
package com.s1243808733.util;

import java.util.Locale;

public class Utils {
    public static boolean isCN() {
        return Locale.getDefault().getLanguage().equals(Locale.CHINESE.getLanguage());
    }
}
