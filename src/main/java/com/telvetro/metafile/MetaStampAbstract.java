package com.telvetro.metafile;

import java.io.File;
import java.io.IOException;

/**
 * What a sidecar meta file holds for one data file. data_length and data_last_modified are those
 * of the data file when the stamp was made; MetaFileHelperAbstract fills them.
 */
public abstract class MetaStampAbstract {
    long data_length;
    long data_last_modified;

    public abstract void FillMetaFileContent(File file) throws IOException;
}
