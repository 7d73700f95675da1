/*
 * Applies ROT13 to ASCII letters, shifting each by 13 places within its own case and leaving every
 * other character unchanged.
 */
package com.norveza.common;

import android.text.TextUtils;

/**
 * ROT13算法
 */
public class ROT13 {

    /**
     * 生成ROT13码
     */
    public static String rot13(String input) {
        // A null or empty input returns an empty string instead of null.
        if (!TextUtils.isEmpty(input)) {
            StringBuilder result = new StringBuilder(input);
            for (int i = 0; i < result.length(); i++) {
                int c = (int) result.charAt(i);
                char s = (char) c;

                if ('A' <= c && c <= 'Z') {
                    s = (char) (c + 13);
                    if (s > 'Z') {
                        // The shifted value is at most 'Z' + 13, so the modulo leaves the
                        // overshoot, and adding 'A' - 1 wraps around. For example, 'X' (88) + 13 =
                        // 101, 101 % 90 = 11, and 11 + 64 = 75, which is 'K'.
                        s = (char) (s % 'Z' + 'A' - 1);
                    }
                } else if ('a' <= c && c <= 'z') {
                    s = (char) (c + 13);
                    if (s > 'z') {
                        s = (char) (s % 'z' + 'a' - 1);
                    }
                }
                result.setCharAt(i, s);
            }
            return result.toString();
        } else {
            return ("");
        }
    }
}
