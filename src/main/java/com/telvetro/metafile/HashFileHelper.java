/*
 * Singleton helper that gives its base class the ".hash" meta file extension and the HashStamp
 * type, whose stamp holds the MD5 of a file's bytes.
 */
package com.telvetro.metafile;

import com.telvetro.jean.Md5Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HashFileHelper extends MetaFileHelperAbstract<HashFileHelper.HashStamp> {
    private static HashFileHelper _Self;
    /**
     * The instance is built on the first call; the second null check under the class lock stops a
     * thread that waited on the lock from building another one.
     */
    public static HashFileHelper Self() {
        if (_Self == null) {
            synchronized (HashFileHelper.class) {
                if (_Self == null) {
                    _Self = new HashFileHelper();
                }
            }
        }
        return _Self;
    }
    private HashFileHelper() {
    }

    @Override public String getMetaFileNameExt() {
        return ".hash";
    }

    @Override protected Class<HashStamp> getClassOfMetaStamp() {
        return HashStamp.class;
    }

    public static class HashStamp extends MetaStampAbstract {
        public String md5;

        @Override public void FillMetaFileContent(File file) throws IOException {
            // Try-with-resources closes the stream even when hashing throws, and read errors
            // propagate as IOException.
            try (FileInputStream fis = new FileInputStream(file)) {
                md5 = Md5Helper.md5(fis);
            }
        }
    }
}
