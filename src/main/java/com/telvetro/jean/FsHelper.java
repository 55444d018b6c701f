/*
 * Static file-system helpers for extension lookup, containment and identity checks, and recursive
 * copy, move and delete. Copy and Move run the same checks in the same order: the source must
 * exist, a source directory may not contain the destination, and an existing destination is
 * replaced only when overwriting is allowed and both are of the same kind. When an existing
 * destination directory contains the source, both go through a temporary sibling path named by
 * appending the current UTC milliseconds, then Move that sibling onto the destination. Move tries
 * renameTo at most twice before falling back to Copy followed by Delete.
 */
package com.telvetro.jean;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FsHelper {

    private FsHelper() {
    }

    /**
     * Uses the last dot, so "archive.tar.gz" gives "gz". A name ending in a dot, such as "name.",
     * gives an empty string because the substring starts at the end.
     */
    public static String GetExtension(File fileInfo) {
        String fileName = fileInfo.getName();
        if (fileName.lastIndexOf(".") == -1 || fileName.lastIndexOf(".") == 0) { // 无扩展名, 或以 . 开头 (如 .htaccess)
            return "";
        }

        return fileName.substring(fileName.lastIndexOf(".") + 1);
    }

    /**
     * 判断File是否嵌套,如果rootDirFile包含childFile返回true;否则,返回false;
     * 注意:rootDirFile必须为文件夹
     */
    public static boolean IsNested(File rootDirFile, File childFile)
            throws IOException // Must: rootDirFile.isDirectory(); May: !childFile.exists();
    {
        if (false == rootDirFile.isDirectory())
            throw new IOException("rootDirFile Must be a directory: " + rootDirFile);

        // Canonical paths resolve "." and ".." segments, so "root/sub/../x" is compared as
        // "root/x".
        String strRootDirCanonicalPath = rootDirFile.getCanonicalPath();
        String strChildCanonicalPath = childFile.getCanonicalPath();
        // A child whose canonical path equals the root's skips the check below and returns true,
        // so a directory counts as nested in itself.
        boolean bRet = strChildCanonicalPath.startsWith(strRootDirCanonicalPath);
        // hack: 保守检查，避免前缀相同导致的误伤
        if (bRet && (strChildCanonicalPath.length() > strRootDirCanonicalPath.length())) {
            // A shared prefix alone would put "/data/app2" inside "/data/app", so the character
            // right after the root prefix must be a separator. Example: root "/data/app" and child
            // "/data/app2/x" give '2' at index 9, and the result becomes false.
            char ch = strChildCanonicalPath.charAt(strRootDirCanonicalPath.length());
            boolean bContain = true;
            switch (ch) {
                case '/':
                case '\\':
                    break;
                default:
                    bContain = false;
                    break;
            }

            bRet = bContain;
        }

        return bRet;
    }

    /**
     * Bounds the temporary-name search in Copy and Move. The loop throws only once iRetryCount
     * exceeds 4, so at most six candidate names are tried.
     */
    private static final int FIND_TEMP_DEST_COUNT_MAX = 4;

    /**
     * 复制文件
     *
     * @param srcFile
     * @param destFile
     * @param bOverwrite 目标文件存在的时候，是否覆盖
     * @throws IOException
     */
    public static void Copy(File srcFile, File destFile, boolean bOverwrite) throws IOException {
        if (false == srcFile.exists())
            throw new FileNotFoundException("srcFile: " + srcFile);
        // Runs before anything is deleted, since copying a directory into its own subtree would
        // keep listing the copies it creates. A destination equal to a source directory counts as
        // nested, so that case throws here and never reaches the same-file return below.
        if (true == srcFile.isDirectory() && true == FsHelper.IsNested(srcFile, destFile))
            throw new IOException("Cannot be Nested: " + destFile + " <contains> " + srcFile);

        if (true == destFile.exists()) {
            if (false == bOverwrite)
                throw new IOException("destFile already existed: " + destFile);
            if (srcFile.isDirectory() != destFile.isDirectory())
                throw new IOException("destFile.isDirectory(): " + destFile.isDirectory());
            if (true == FsHelper.IsSame(srcFile, destFile)) // The same file: deleting the destination would delete the source.
                return;
            if (true == destFile.isDirectory() && true == FsHelper.IsNested(destFile, srcFile)) // 目标目录包含源: 先复制到临时目录, 再移动覆盖目标
            {
                File finalDestFile = destFile;
                int iRetryCount = 0;

                while (true) {
                    // Each retry appends another stamp to the previous candidate, so the names
                    // grow: "/d/out" becomes "/d/outT1", then "/d/outT1T2".
                    finalDestFile = new File(finalDestFile.getAbsolutePath() + DateHelper.getCurUtcMs());
                    if (false == finalDestFile.exists()) {
                        // The full copy is written to the fresh sibling first. The Move onto
                        // destFile then deletes the old destination, including the source inside
                        // it, only after the copy exists. The sibling's path starts with
                        // destFile's path, so IsNested's separator check is what keeps that Move
                        // from treating it as nested.
                        Copy(srcFile, finalDestFile, false);
                        Move(finalDestFile, destFile, true);
                        break;
                    } else if (iRetryCount > FIND_TEMP_DEST_COUNT_MAX) {
                        throw new IOException("temp dest existed: " + finalDestFile);
                    }
                    ++iRetryCount;
                }
                return;
            }

            // An existing destination is removed whole, so a directory destination loses any
            // entries the source lacks instead of being merged.
            Delete(destFile);
        }

        if (true != srcFile.isDirectory()) // 如果srcFile是一般文件
        {
            // Opening the output creates or truncates destFile but does not create missing parent
            // directories. The inner try closes the input before the output.
            try (FileOutputStream dest = new FileOutputStream(destFile)) {
                try (FileInputStream src = new FileInputStream(srcFile)) {
                    StreamHelper.Write(src, dest);
                }
            }
            return;
        }

        destFile.mkdirs(); // hack: 使用mkdirs,而不是mkdir

        // Children are joined with "/" and recurse through Copy, so the nesting and overwrite
        // checks run again for every entry.
        for (File content : srcFile.listFiles()) {
            Copy(content, new File(destFile.getAbsolutePath() + "/" + content.getName()), bOverwrite);
        }
    }

    public static void Move(File srcFile, File destFile, boolean bOverwrite) throws IOException {
        if (false == srcFile.exists()) {
            throw new FileNotFoundException("srcFile: " + srcFile);
        }
        if (true == srcFile.isDirectory() && true == FsHelper.IsNested(srcFile, destFile)) {
            throw new IOException("Cannot be Nested: " + destFile + " <contains> " + srcFile);
        }

        if (true == destFile.exists()) {
            if (false == bOverwrite) {
                throw new IOException("destFile already existed: " + destFile);
            }
            if (srcFile.isDirectory() != destFile.isDirectory()) {
                throw new IOException("destFile.isDirectory(): " + destFile.isDirectory());
            }
            if (true == FsHelper.IsSame(srcFile, destFile)) { // The same file: deleting the destination would delete the source.
                return;
            }
            if (true == destFile.isDirectory() && true == FsHelper.IsNested(destFile, srcFile)) {
                File finalDestFile = destFile;

                int iRetryCount = 0;
                while (true) {
                    finalDestFile = new File(finalDestFile.getAbsolutePath() + DateHelper.getCurUtcMs());
                    if (false == finalDestFile.exists()) {
                        // Moves the source out to the fresh sibling first, so the later Delete of
                        // destFile no longer reaches it.
                        Move(srcFile, finalDestFile, false);
                        Move(finalDestFile, destFile, true);

                        break;
                    } else if (iRetryCount > FIND_TEMP_DEST_COUNT_MAX) {
                        throw new IOException("temp dest existed: " + finalDestFile);
                    }
                    ++iRetryCount;
                }

                return;
            }

            Delete(destFile);
        }

        // getAbsoluteFile gives a bare relative name such as "out.txt" a parent (the working
        // directory) rather than null.
        File parentFile = destFile.getAbsoluteFile().getParentFile();
        if (!parentFile.exists()) // 父目录不存在时先创建
        {
            parentFile.mkdirs();
        }

        // 先尝试重命名, 失败则退回为复制后删除
        final int FAST_MOVE_RETRY_COUNT_MAX = 2;
        final int FAST_MOVE_RETRY_INTERVAL_MS = 2;
        boolean bSuc = false;
        // The loop tries renameTo at most twice, pausing 2 ms after each failure. renameTo can
        // fail across file systems, and the copy fallback below handles that case.
        for (int iRetryCount = 0; iRetryCount < FAST_MOVE_RETRY_COUNT_MAX; ++iRetryCount) {
            if (true == srcFile.renameTo(destFile)) {
                bSuc = true;
                break;
            }
            try {
                Thread.sleep(FAST_MOVE_RETRY_INTERVAL_MS);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag so callers can still see it. With the flag set, the
                // next sleep throws at once.
                Thread.currentThread().interrupt();
            }
        }

        if (false == bSuc) {
            // Any existing destination was already handed to Delete above, so this Copy normally
            // writes to a free path.
            Copy(srcFile, destFile, bOverwrite);
            // If the copy finished but the source cannot be removed, both copies remain and the
            // caller gets an IOException.
            if (false == Delete(srcFile))
                throw new IOException("srcFile not deleted: " + srcFile);
        }
    }

    /**
     * A missing target throws instead of returning false. Recursion stops at the first entry that
     * cannot be removed and returns false, leaving the remaining entries in place.
     */
    public static boolean Delete(File targetFile) throws FileNotFoundException {
        if (false == targetFile.exists()) {
            throw new FileNotFoundException("targetFile: " + targetFile);
        }

        if (false == targetFile.isDirectory()) {
            return targetFile.delete();
        }

        File[] files = targetFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (false == Delete(files[i])) {
                return false;
            }
        }
        // The directory itself is removed last because File.delete removes only empty directories.
        if (!targetFile.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Compares canonical files, so two paths that reach the same file through ".." count as equal.
     * If canonicalization throws, it falls back to comparing absolute paths, and those aliases
     * then count as different.
     */
    public static boolean IsSame(File aFile, File bFile) {
        boolean bRet;

        try {
            File aCanonicalFile = aFile.getCanonicalFile(); // 访问文件系统
            File bCanonicalFile = bFile.getCanonicalFile();

            bRet = aCanonicalFile.equals(bCanonicalFile);
        } catch (IOException e) {
            bRet = aFile.getAbsoluteFile().equals(bFile.getAbsoluteFile());
        }

        return bRet;
    }
}
