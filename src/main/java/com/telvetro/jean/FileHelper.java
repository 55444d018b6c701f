/*
 * Reads and writes whole files either as bytes or as UTF-8 text. The text writer encodes its input
 * and passes it to WriteAllByte. The text reader drops one leading byte-order mark and keeps every
 * other character, including line breaks, exactly as stored.
 */
package com.telvetro.jean;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class FileHelper {

    private FileHelper() {

    }

    public static void WriteAllText_Utf8(File file, String strText) throws IOException {

        byte[] btContent = strText.getBytes(StandardCharsets.UTF_8);
        WriteAllByte(file, btContent);

    }

    public static void WriteAllByte(File file, byte[] btContent) throws IOException {
        // Directories are rejected first; otherwise the delete below would remove an empty
        // directory.
        if (file.isDirectory()) {

            throw new FileNotFoundException("Cannot write to a Directory: " + file.getAbsolutePath());

        }

        // The old file is deleted before the new content is written, so if the write then fails,
        // the previous content is lost.
        file.getAbsoluteFile().getParentFile().mkdirs();
        file.delete();

        try (FileOutputStream write = new FileOutputStream(file)) {

            write.write(btContent);

        }
    }

    public static byte[] ReadAllByte(File file) throws IOException {

        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {

            StreamHelper.Write(in, output);

            byte[] btBack = output.toByteArray();
            return (btBack);

        }

    }

    public static String ReadAllText_Utf8(File fileTarget) throws IOException {

        FileInputStream streamFile = new FileInputStream(fileTarget);
        InputStreamReader streamReader = new InputStreamReader(streamFile, StandardCharsets.UTF_8);
        try (BufferedReader bufferedReader = new BufferedReader(streamReader)) {

            //BOM（可选）处理：UTF-8解码后BOM是单个字符U+FEFF
            bufferedReader.mark(1);
            int cBom = bufferedReader.read();

            if (cBom != '\uFEFF') {
                // When the file has no BOM, the first character is restored. An empty file reads
                // -1 here and resets harmlessly.
                bufferedReader.reset();
            }

            // Read char by char, so the line breaks stay as the file has them.
            int c;
            StringBuffer sb = new StringBuffer();
            while ((c = bufferedReader.read()) != -1) {

                // The cast cannot lose data, because read returns either a single UTF-16 char or
                // -1, and -1 ends the loop.
                sb.append((char) c);

            }

            return sb.toString();

        }
    }

}
