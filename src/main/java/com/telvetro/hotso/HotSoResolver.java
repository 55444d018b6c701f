/*
 * Manages hot-updated native .so payloads stored in a client data repo. The repo keeps every
 * payload as a flat file name in which '~' stands for a folder separator. MountAll moves each
 * filtered payload into the "-mnt" directory at the decoded path, and UnMountAll moves it back.
 * IsCheckHashFilter lets .so files through only for the current CPU arch. New creates the single
 * instance that Self returns, and it also clears the il2cpp cache folder; Self returns null until
 * New has run.
 */
package com.telvetro.hotso;

import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.cupinfohelper.CupInfoHelper;
import com.telvetro.hotgo.CheckHashItem;
import com.telvetro.hotgo.HotGoException_File;
import com.telvetro.hotgo.HotGoResolverAbstract;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.FsHelper;
import com.telvetro.jean.RegexHelper;
import com.telvetro.jean.android.ApplicationHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HotSoResolver extends HotGoResolverAbstract {
  private static final String TAG = HotSoResolver.class.getSimpleName();

  /**
   * Replaced on every call to New.
   */
  private static HotSoResolver _Self;

  public static HotSoResolver Self() {

    return _Self;
  }

  /**
   * Stores the instance first, then deletes the il2cpp cache, so Self works even while the cleanup
   * runs.
   */
  public static void New(IAbRepoInjection injectionArg, IListener listenerArg) {

    _Self = new HotSoResolver(injectionArg, listenerArg);

    TryDeleteExternall2cppCacheDir();
  }
  static void TryDeleteExternall2cppCacheDir() {
    final String EXTERNAL_2CPP_CACHE_DIR_NAME = "il2cpp";
    String externalFilesDirPathName = ApplicationHelper.getApp().getExternalFilesDir(null).getAbsolutePath();

    String external2cppCacheDirPathName = externalFilesDirPathName + "/" + EXTERNAL_2CPP_CACHE_DIR_NAME;
    File external2cppCacheDir = new File(external2cppCacheDirPathName);
    if (false == external2cppCacheDir.exists()) {

      return;
    }

    // A FileNotFoundException is ignored because the folder may disappear between the exists check
    // and the delete.
    try {
      FsHelper.Delete(external2cppCacheDir);
    }
    catch (FileNotFoundException ex) { // absent
    }
  }

  private HotSoResolver(IAbRepoInjection injectionArg, IListener listenerArg) {

    super("HotSo", HotSoConst.ClubType, injectionArg, listenerArg, 1232896.0F);
  }

  /**
   * "foo" gives "libfoo.so", and "libfoo" also gives "libfoo.so". The ".so" suffix is always
   * appended, so "libfoo.so" gives "libfoo.so.so".
   */
  static String MakSoLongFileName(String shortName) {
    final String PREFIX = "lib";
    String headSuped = (true == shortName.startsWith(PREFIX)) ? shortName : (PREFIX + shortName);

    final String DLL = ".so";
    return headSuped + DLL;
  }

  public String GetSoDir_InMnt() {

    return GetMntDir() + "/lib/" + CupInfoHelper.GetCupArchId();
  }
  public String GetSoFilePathName_InMnt_ByShortFileName(String shortName) {

    return GetSoDir_InMnt() + "/" + MakSoLongFileName(shortName);
  }

  /**
   * The name has no '~', so the file is read straight from the mount directory's top level as
   * UTF-8 text. Read errors are rethrown as HotGoException_File.
   */
  public String GetDllInfoJsonSrc_InMnt() {
    final String SO_INFO_FILENAME = "any_os_dll.inf";
    String DllInfoJsonPathName = GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(SO_INFO_FILENAME);

    File file = new File(DllInfoJsonPathName);
    try {

      return FileHelper.ReadAllText_Utf8(file);
    }
    catch (IOException ex) {

      throw new HotGoException_File(ex);
    }
  }

  /**
   * The name is split on a regex-escaped '~'. For example, "lib~A~libfoo.so" splits into
   * ["lib","A","libfoo.so"], so "A" is compared with the current arch id. Non-.so names and .so
   * names with no '~' always pass.
   */
  @Override
  protected boolean IsCheckHashFilter(CheckHashItem checkHashItem) {
    // a ".so" file passes only when its second-to-last '~' part is the current arch
    String FILE_NAME_SEP = String.valueOf('~');

    String shortFileName = new File(checkHashItem.pathname).getName();

    String escapedFILE_NAME_SEP = RegexHelper.Escape(FILE_NAME_SEP);
    String currentCup = CupInfoHelper.GetCupArchId();
    if (!shortFileName.endsWith(".so")) {

      return true;
    }
    String[] lastestParts = shortFileName.split(escapedFILE_NAME_SEP);
    // With fewer than two parts there is no arch segment to compare.
    if (lastestParts.length < 2) {

      return true;
    }

    String currentFileName_PossibleSplit_Cup = lastestParts[lastestParts.length-2];
    if (currentCup.equals(currentFileName_PossibleSplit_Cup)) {

      return true;
    }

    return false;
  }

  /**
   * The repo keeps the flat name unchanged, with '~' still in it.
   */
  private String GetFilePathName_OfUnMounted_InRepo_ByUnMountedFileName(String unMountedFileName) {
    return Repo_GetClientDataRepoDir() + "/" + unMountedFileName;
  }
  public String GetMntDir() {
    final String mntDirPostfix = "-mnt";

    return Repo_GetClientDataRelatedDir(mntDirPostfix);
  }
  /**
   * For example, "lib~A~libfoo.so" maps to GetMntDir() + "/lib/A/libfoo.so", the same layout that
   * GetSoDir_InMnt builds.
   */
  private String GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(String unMountedFileName) {
    // 原输入名称有特殊命名含义，将其转换为与挂载后的子文件名称

    String unMountedFileName_AsMountedSubFileName = ConvertUnMountedFileName_ToMountedSubFilePathName(unMountedFileName);
    return GetMntDir() + "/" + unMountedFileName_AsMountedSubFileName;
  }
  public static String ConvertUnMountedFileName_ToMountedSubFilePathName(String unMountedFileName) {

    return unMountedFileName.replace('~', '/');
  }
  /**
   * This is the inverse of the conversion above, but the round trip only holds for names that
   * contained no '/' to begin with.
   */
  public static String ConvertMountedSubFilePathName_ToUnMountedFileName(String unMountedFileName_AsMountedSubFileName) {

    return unMountedFileName_AsMountedSubFileName.replace('/', '~');
  }

  /**
   * Moves each filtered payload from the repo into the mount directory and replaces any file
   * already mounted there. The first IOException stops the loop as HotGoException_File, and
   * payloads moved before it stay mounted.
   */
  public void MountAll() {
    for (CheckHashItem checkHashItem : SelectCheckHashList_OfFilterOkPayload_InRepoConfig()) {
      String unMountedFileName = checkHashItem.pathname;

      File mntFile = new File(GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(unMountedFileName));
      File norFile = new File(GetFilePathName_OfUnMounted_InRepo_ByUnMountedFileName(unMountedFileName));

      // mv .NorFile .MntFile <- Mount.

      try {

        FsHelper.Move(norFile /* SRC */, mntFile/* DST */, /* overwriteIfExistDestFile */ true);
      }
      catch (IOException ex) {

        throw new HotGoException_File(ex);
      }

    }
  }

  /**
   * Moves mounted payloads back to their flat repo names. An item is skipped if it is not mounted
   * or if its repo file already exists, so the move never overwrites anything. A move failure
   * stops the loop as a RuntimeException.
   */
  public void UnMountAll() {

    for (CheckHashItem checkHashItem : SelectCheckHashList_OfFilterOkPayload_InRepoConfig()) {
      String unMountedFileName = checkHashItem.pathname;

      File mntFile = new File(GetFilePathName_OfMounted_InMnt_ByUnMountedFileName(unMountedFileName));
      File norFile = new File(GetFilePathName_OfUnMounted_InRepo_ByUnMountedFileName(unMountedFileName));
      if (!mntFile.exists()) {
        continue;
      }

      if (true == norFile.exists()) {

        continue;
      }

      // // mv MntFile .NorFile <- UnMount.

      try {

        FsHelper.Move(mntFile /* SRC */, norFile/* DST */, /* overwriteIfExistDestFile */ false);
      }
      catch (IOException ex) {

        throw new RuntimeException(ex);
      }

    }

  }

}
