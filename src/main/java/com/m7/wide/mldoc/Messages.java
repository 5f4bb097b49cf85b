/*
 * Looks up the document model's messages by key in one resource bundle base name, filling in the
 * given arguments, through a single shared ResourceUtil.
 */
package com.m7.wide.mldoc;

import com.m7.wide.ResourceUtil;

/**
 * The texts of the document model's own messages.
 */
final class Messages {

    private static final String BASE_NAME = "com.m7.wide.mldoc.messages";

    private static final ResourceUtil sResourceUtil = new ResourceUtil();

    private Messages() {
    }

    static String get(String key, Object... args) {
        return sResourceUtil.getMessage(BASE_NAME, key, args);
    }
}
