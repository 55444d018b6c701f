package com.telvetro.metafile;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.telvetro.jean.FileHelper;
import com.telvetro.logger.L;

import java.io.File;
import java.io.IOException;

/**
 * Keeps a JSON sidecar "<metaBase path><getMetaFileNameExt()>" of T beside a data file, so that an
 * unchanged data file (same length and lastModified) is not read again.
 */
public abstract class MetaFileHelperAbstract<T extends MetaStampAbstract> {
    private static final String TAG = MetaFileHelperAbstract.class.getSimpleName();

    public abstract String getMetaFileNameExt();

    protected abstract Class<T> getClassOfMetaStamp();

    public T GetMetaStamp(File dataFile, File metaBase) throws IOException {
        return GetMetaStamp(dataFile, metaBase, false);
    }

    /**
     * null when dataFile is absent. bRebuild ignores the sidecar and makes it again; a damaged
     * sidecar is made again too.
     */
    public T GetMetaStamp(File dataFile, File metaBase, boolean bRebuild) throws IOException {
        if (false == dataFile.isFile()) {
            return null;
        }
        File metaFile = new File(metaBase.getAbsolutePath() + getMetaFileNameExt());
        long lLength = dataFile.length();
        long lLastModified = dataFile.lastModified();

        if (false == bRebuild && metaFile.isFile()) {
            T stamp = null;
            try {
                stamp = new Gson().fromJson(FileHelper.ReadAllText_Utf8(metaFile), getClassOfMetaStamp());
            } catch (JsonParseException e) {
                L.w(TAG, "Damaged meta file: " + metaFile.getAbsolutePath() + ", e: " + e.getMessage());
            }
            if (stamp != null && stamp.data_length == lLength && stamp.data_last_modified == lLastModified) {
                return stamp;
            }
        }

        T stamp;
        try {
            stamp = getClassOfMetaStamp().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        stamp.FillMetaFileContent(dataFile);
        stamp.data_length = lLength;
        stamp.data_last_modified = lLastModified;
        FileHelper.WriteAllText_Utf8(metaFile, new Gson().toJson(stamp));
        return stamp;
    }
}
