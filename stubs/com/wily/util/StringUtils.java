// Stand-in for the Introscope agent's string utilities (not available here): hands on to commons-lang3.
package com.wily.util;

public class StringUtils {
    public static String[] parseAndTrimList(String list, String delimiters) {
        return org.apache.commons.lang3.StringUtils.stripAll(org.apache.commons.lang3.StringUtils.split(list, delimiters));
    }

    public static boolean isEmpty(String s) {
        return org.apache.commons.lang3.StringUtils.isEmpty(s);
    }
}
