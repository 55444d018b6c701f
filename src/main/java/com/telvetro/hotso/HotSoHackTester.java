/*
 * Resolves where the hot-loaded .so files and their mount directory live for a test setup,
 * following the same layout as HotSoResolver but without needing its instance, and copies files
 * from the app's bundled assets under "HackedFiles" into that mount directory. Every path is built
 * from GetMntDir, so copied files land where the resolver's mounted files would sit. The class
 * only has static members and constants.
 */
package com.telvetro.hotso;

import android.util.Log;

import com.telvetro.abrepo.AbRepoResolverHelper;
import com.telvetro.cupinfohelper.CupInfoHelper;
import com.telvetro.jean.StreamHelper;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.support.ClubHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class HotSoHackTester {
  private static final String TAG = HotSoHackTester.class.getSimpleName();

  /**
   * Deletes the il2cpp folder under the app's external files directory, if it is present.
   */
  public static void TryDeleteExternall2cppCacheDir() {
    HotSoResolver.TryDeleteExternall2cppCacheDir();
  }

  //-------------------- HackTester --------------------

  public static String GetSoFilePathName_InMnt_ByShortFileName(String shortName) {
    // For example, "foo" gives GetMntDir() + "/lib/" + arch id + "/libfoo.so".
    return GetSoDir_InMnt() + "/" + HotSoResolver.MakSoLongFileName(shortName);
  }
  public static String GetSoDir_InMnt() {

    return GetMntDir() + "/lib/" + CupInfoHelper.GetCupArchId();
  }
  public static String GetMntDir() {

    // Builds the mount directory from the subject "HotSo" plus the "-mnt" postfix and this class's
    // own domain id, through the repo helper.
    return Repo_GetClientDataRelatedDir(
      HotSoConst.ClubType,
      "HotSo",
      "-mnt",
      LOW_SDK_DOMAIN_ID);
  }
  private static String Repo_GetClientDataRelatedDir(ClubHelper.Type clubType, String subject, String subjectPostfix, String domainId) {
    // mimitate  HotSoResolver.Repo_GetClientDataRelatedDir(...);
    return AbRepoResolverHelper.GetClientDataRepoDir(clubType, subject + subjectPostfix, domainId);
  }

  private static String GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(String unMountedFileName) {
    // imitate HotSoResolver.GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(String unMountedFileName);

    String unMountedFileName_AsMountedSubFileName = HotSoResolver.ConvertUnMountedFileName_ToMountedSubFilePathName(unMountedFileName);
    return GetMntDir() + "/" + unMountedFileName_AsMountedSubFileName;
  }
  /**
   * Asset folder that holds the files to copy.
   */
  private static final String HACKED_FILE_SUB_DIR = "HackedFiles";

  /**
   * Each name is used unchanged for both the asset path and the mount path, with no '~' to '/'
   * conversion. An existing target file is overwritten. The first IOException stops the loop as a
   * RuntimeException, and files copied before it stay in place.
   */
  public static void CopyHackedFileList(List<String> unMountedFileNameList) {
    for (String unMountedFileName : unMountedFileNameList) {
      String subDir = HACKED_FILE_SUB_DIR;

      String hackedPath = subDir + "/" + unMountedFileName;
      String mntPath = GetMntDir() + "/" + unMountedFileName;
      Log.d(TAG, "Copy: " + hackedPath + " -> " + mntPath);

      File mntFile = new File(mntPath);
      File mntFileParent = mntFile.getParentFile();
      // The name may contain subfolders, so the target's parent folders are created before the
      // file is opened for writing.
      if (null != mntFileParent && !mntFileParent.exists()) {
        mntFileParent.mkdirs();
      }

      try (
        InputStream hackedIS = ApplicationHelper.getApp().getAssets().open(hackedPath);
        FileOutputStream mntFOS = new FileOutputStream(mntFile);
      ) {
        StreamHelper.Write(hackedIS, mntFOS);
      }
      catch (IOException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Copies each entry listed in HackedFiles/subDir to the same name under GetMntDir()/subDir,
   * overwriting existing files.
   */
  public static void CopyAllHackedFile_InSubDir(String subDir) {

    String mountDir = GetMntDir();
    String hackedSrcDir = HACKED_FILE_SUB_DIR + "/" + subDir;
    String hackedDstDir = mountDir + "/" + subDir;

    try {

      // An asset folder that lists no entries copies nothing.
      for (String unMountedFileName : ApplicationHelper.getApp().getAssets().list(hackedSrcDir)) {
        String hackedSrcPathName = hackedSrcDir + "/" + unMountedFileName;
        String hackedDstPathnme = hackedDstDir + "/" + unMountedFileName;

        Log.d(TAG, "Copy: " + hackedSrcPathName + " -> " + hackedDstPathnme);

        File mntFile = new File(hackedDstPathnme);
        File mntFileParent = mntFile.getParentFile();
        if (null != mntFileParent && !mntFileParent.exists()) {
          mntFileParent.mkdirs();
        }

        try (
          InputStream hackedIS = ApplicationHelper.getApp().getAssets().open(hackedSrcPathName);
          FileOutputStream mntFOS = new FileOutputStream(mntFile);
        ) {
          StreamHelper.Write(hackedIS, mntFOS);
        }
        catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      }
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public static String GetBuildtimeVersion() {
    return BUILD_TIME_VERSION;
  }

  /**
   * Domain id passed to the repo lookup that GetMntDir uses.
   */
  private static final String LOW_SDK_DOMAIN_ID = "domain-hacktester";

  private static final String BUILD_TIME_VERSION = "0.0.0.0";
}
