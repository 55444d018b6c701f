package com.telvetro.jean;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamHelper {
    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies in to its end into out. Neither stream is closed.
     */
    public static void Write(InputStream in, OutputStream out) throws IOException {
        byte[] abyBuffer = new byte[BUFFER_SIZE];
        int iRead;
        while ((iRead = in.read(abyBuffer)) != -1) {
            out.write(abyBuffer, 0, iRead);
        }
        out.flush();
    }
}
