package com.ralnoro.anymate.utils;

public class StringUtils {

    // null, or a String that is empty
    public static boolean isEmpty(Object value) {
        return value == null || (value instanceof String && ((String) value).isEmpty());
    }
}
