/*
 * Builds repository paths and moves repository directories between a swap location and a working
 * location. Remote and client-data paths both end in root/repoName/repo/android. The root comes
 * from the injection, the fixed AbRepo folder, or a club root plus a sub-directory. The import and
 * export helpers run the same three guards before touching disk and differ only in direction and
 * in moving versus copying. Both report any skip or IOException as false instead of throwing.
 */
package com.telvetro.abrepo;

import android.util.Log;

import com.telvetro.jean.FsHelper;
import com.telvetro.jean.StringHelper;
import com.telvetro.support.ClubHelper;

import java.io.File;
import java.io.IOException;

public class AbRepoResolverHelper {
    private static final String TAG = AbRepoResolverHelper.class.getSimpleName();

    /**
     * Picks the root by source type; ReadFromStreamingAssets uses a relative root with no host,
     * and an unknown type throws.
     */
    public static String GetRemoteRepoUrl(AbRepoRemoteType type, String strRepoName, IAbRepoInjection injection) {
        String strRoot;
        switch (type) {
            case ReadFromWeb:
                strRoot = injection.getWebUrl();
                break;
            case ReadFromCdn:
                strRoot = injection.getCdnUrl();
                break;
            case ReadFromStreamingAssets:
                strRoot = "AbRepo";
                break;
            default:
                throw new RuntimeException("未知的类型");
        }
        return GetRepoFullPath(strRoot, strRepoName);
    }

    /**
     * 获取Ab repo
     */
    public static String GetClientDataRepoDir(ClubHelper.Type type, String strRepoName, String strSubDir) {
        String strClientDataClubDir = ClubHelper.GetClubRootDir(type);

        // Example: club root /data/x, sub dir ab and repo r give /data/x/ab/r/repo/android.
        String strSubRepoRoot = strClientDataClubDir + "/" + strSubDir;

        return GetRepoFullPath(strSubRepoRoot, strRepoName);
    }

    private static String GetRepoFullPath(String strRoot, String strRepoName) {
        // A null or empty root adds no leading segment, so root AbRepo and repo base give
        // AbRepo/base/repo/android, while an empty root gives base/repo/android.
        String strRootFlodSlash = "";
        if (false == StringHelper.IsNullOrEmpty(strRoot)) {
            strRootFlodSlash = strRoot + "/";
        }

        return strRootFlodSlash + strRepoName + "/" + "repo/android";
    }


    /**
     * Moves swap into working only when swap exists and working does not, so an existing working
     * repo is left untouched; it also skips when FsHelper reports the two paths as the same.
     */
    public static boolean TryImportRepoDirRaw(File swapRepoDir, File workingRepoDir) {
        {
            if (false == swapRepoDir.exists()) {
                Log.i(TAG, "TryImportRepoDirRaw Skipped, Not Existed swapRepoDir: " + swapRepoDir);
                return false;
            }

            if (true == workingRepoDir.exists()) {
                Log.i(TAG, "TryImportRepoDirRaw Skipped, Existed workingRepoDir: " + workingRepoDir);
                return false;
            }

            boolean bSameFlag = FsHelper.IsSame(swapRepoDir, workingRepoDir);
            if (bSameFlag) {
                Log.w(TAG, "TryImportRepoDirRaw Skipped, bSameFlag: " + bSameFlag);
                return false;
            }
        }

        {
            Log.w(TAG, "TryImportRepoDirRaw: " + swapRepoDir + " -> " + workingRepoDir);
            try {
                FsHelper.Move(swapRepoDir, workingRepoDir, false);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * Same guards in the opposite direction: copies working to swap and leaves the working repo in
     * place, refusing when swap already exists.
     */
    public static boolean TryExportRepoDirRaw(File workingRepoDir, File swapRepoDir) {
        {
            if (false == workingRepoDir.exists()) {
                Log.i(TAG, "TryExportRepoDirRaw Skipped, Not Existed workingRepoDir: " + workingRepoDir);
                return false;
            }

            if (true == swapRepoDir.exists()) {
                Log.i(TAG, "TryExportRepoDirRaw Skipped, Existed swapRepoDir: " + swapRepoDir);
                return false;
            }

            boolean bSameFlag = FsHelper.IsSame(swapRepoDir, workingRepoDir);
            if (true == bSameFlag) {
                Log.w(TAG, "TryExportRepoDirRaw Skipped, bSameFlag: " + bSameFlag);
                return false;
            }
        }

        {
            Log.w(TAG, "TryExportRepoDirRaw: " + swapRepoDir + " -> " + workingRepoDir);
            try {
                FsHelper.Copy(workingRepoDir, swapRepoDir, false);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
    }
}
