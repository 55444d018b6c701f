/*
 * Computes MD5 digests of byte arrays, UTF-8 strings, files and streams and renders each as 32
 * lowercase hex characters. The string and file overloads pass their data on to the byte-array and
 * stream overloads. Null input, I/O errors and an unavailable algorithm return null instead of
 * throwing.
 */
package com.telvetro.jean;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Helper {
    /**
     * 十六进制字符表
     */
    private static final char[] hexDigits = new char[]{'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 计算byte[]，返回哈希字符串
     *
     * @param bt 待计算的byte[]
     * @return md5值的哈希字符串
     */
    public static String md5(byte[] bt) {
        if (bt == null)
            return null;
        try {
            // A new MessageDigest is obtained on each call, so no digest state is shared between
            // calls.
            MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(bt);
            return byteArrayToHex(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String md5(String input) {
        if (input == null) {
            return null;
        }
        return md5(input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 计算文件，返回哈希字符串
     *
     * @param file 指示文件的File
     * @return 文件md5值的哈希字符串
     */

    public static String md5(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            return md5(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 计算文件流，返回哈希字符串; 读取完毕后关闭流
     *
     * @param in 指示文件的文件流
     * @return 文件md5值的哈希字符串
     */
    public static String md5(InputStream in) {
        MessageDigest mDigest;
        // try (in) closes the caller's stream when hashing ends, even after an error.
        try (in) {
            mDigest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[1024];
            int read;
            // Reads in 1 KB chunks until read returns -1, feeding the digest only the bytes
            // actually read.
            while ((read = in.read(buffer)) != -1) {
                mDigest.update(buffer, 0, read);
            }

            return byteArrayToHex(mDigest.digest());
        } catch (NoSuchAlgorithmException | IOException e) {
            return null;
        }
    }

    /**
     * Each byte gives two characters, high nibble first. b >>> 4 promotes the signed byte to int,
     * and & 15 keeps four bits, so b = -1 yields 15 twice and gives "ff".
     */
    private static String byteArrayToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];

        int pos = 0;
        for (byte b : bytes) {
            hexChars[pos++] = hexDigits[b >>> 4 & 15];
            hexChars[pos++] = hexDigits[b & 15];
        }

        return new String(hexChars);
    }

}
