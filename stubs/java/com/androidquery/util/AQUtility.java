/*
 * Stand-in for android-query's com.androidquery.util.AQUtility: the served
 * android-query jars keep getMD5Hex private, so this stand-in offers the one
 * member the app calls (the hex MD5 digest of a string, used for file names).
 */
package com.androidquery.util;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AQUtility {

    public static String getMD5Hex(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
