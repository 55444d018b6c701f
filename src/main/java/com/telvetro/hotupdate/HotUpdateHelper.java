/*
 * Asks a logic server whether a newer install package exists. Depending on the reply it either
 * launches another installed package, tells the user to update the channel, or downloads, verifies
 * and installs an APK. New must run first to fill the instance that Self returns. TryAsyncUpdate
 * then runs TryUpdate on a new thread, which calls CheckUpdate and, if needed, DownloadApk,
 * DownloadApkRaw and the installer in that order; each HTTP call blocks by joining the helper's
 * thread. The listener receives log lines, exceptions, retry counts and byte progress along the
 * way.
 */
package com.telvetro.hotupdate;

import android.content.Context;
import android.os.Build;

import com.telvetro.jean.Box;
import com.telvetro.jean.Do;
import com.telvetro.jean.FileHelper;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.Md5Helper;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.ThreadHelper;
import com.telvetro.jean.android.AppLifeCycleHelper;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.jean.android.ResourcesHelper;
import com.telvetro.jean.exception.LogOnlyException;
import com.telvetro.jean.exception.ParseMalformationException;
import com.telvetro.support.ClubHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Instances come only from New, because the constructor is private; the one configured instance
 * lives in a static field.
 */
public final class HotUpdateHelper {
    private HotUpdateHelper() {

    }
    
    /**
     * Returns null until New has been called.
     */
    public static HotUpdateHelper Self() {
        return _Self;
    }

    //region 基本参数

    private static HotUpdateHelper _Self = null;
    private static final String TAG = "HotUpdateHelper";

    /**
     * Every call replaces the earlier instance, so the latest configuration wins. Nothing is
     * checked here: a null listener only fails later, when the first listener method is called.
     */
    public static void New(Context context,
        String strFileProviderAuthortySuffix,
        String strShowingGameName,
        String strDeviceId,
        String logicServerPureHttpUrl,
        IListener listener
    ) {

        _Self = new HotUpdateHelper();
        _Self.context = context;
        _Self.strFileProviderAuthortySuffix = strFileProviderAuthortySuffix;
        _Self.strChannelShowName = strShowingGameName;
        _Self.strDeviceId = strDeviceId;
        _Self.LogicServerPureHttpUrl = logicServerPureHttpUrl;
        _Self.listener = listener;

    }

    /**
     * 上下文环境
     */
    private Context context;

    /**
     * apk安装文件提供器 - 权限后缀
     */
    private String strFileProviderAuthortySuffix;

    /**
     * 客户看到的渠道/游戏名
     */
    private String strChannelShowName;

    /**
     * 此游戏在玩家手机上的唯一编码
     */
    private String strDeviceId;

    /**
     * 逻辑服务器地址
     */
    private String LogicServerPureHttpUrl;

    /**
     * Called from the update thread and from the HTTP helper's callbacks.
     */
    private IListener listener;

    //endregion

    public void TryAsyncUpdate(final Do.V1<String> afterAction) {

        // The whole update runs on a fresh thread, so network and file work stay off the caller's
        // thread. afterAction runs on that same thread, so Android UI work inside it has to be
        // posted to the main thread. If TryUpdate throws, the thread ends and afterAction is never
        // called.
        new Thread(
            new Runnable() {
                @Override
                public void run() {
                    String strFinalResult = TryUpdate();
                    afterAction.Do(strFinalResult);
                }
            }
        ).start();

    }

    /**
     * 当前通信协议版本号
     */
    private static final int CURRENT_PROTOCOL_VERSION = 2;

    /**
     * 请求更新包的子地址
     */
    private static final String HOT_UPDATE_SUB_URL = "hot-update-check";

    /**
     * 下载地址的参数格式
     */
    private static final String CDN_PARAM_PATTERN = "?hash=%s";

    /**
     * 下载安装包的重试次数
     */
    private static final int APK_FILE_RETRY_COUNT_MAX = 2;

    /**
     * 下载安装包的超时（毫秒）
     */
    private static final long APK_FILE_RETRY_INTERVAL_MS = 30 * 1000;

    /**
     * Starts the message of the exception raised when the HTTP helper hands back a null body. Both
     * the update check and the APK download use it.
     */
    private static final String HTTP_RETRY_FAILED_EXCEPTION_EXPRESS_PREFIX = "HttpClientHelper Fail";

    /**
     * 新版本Apk的下载目录
     *
     * @return
     */
    private String APK_DOWNLOAD_DIR() {

        // MakeApkPathName, DownloadApk and the final message in TryUpdate all build on this folder
        // under the shared external-files directory, so they agree on where the APK lives.
        return (ClubHelper.GetShareDir(ClubHelper.Type.EXTERNAL_FILES) + "/HotUpdateDownload");

    }

    /**
     * Returns null only when the server reports no update; every other outcome returns text for
     * the user. A mismatch between the primary and backup file names throws out of this method
     * through MakeApkPathName.
     */
    private String TryUpdate() {

        //-1- 去服务器端检测更新
        AckHotUpdate ack = CheckUpdate();
        // ack is null whenever the check callback never stored a parsed reply, for example when no
        // response body arrived.
        if (ack == null) {

            //检测失败：返回提示，不再继续
            return (ResourcesHelper.GetString_ById(R.string.hotupdate_check_failed));

        }
        listener.Log("[HotUpdate]ack.result: " + ack.result);
        if (ack.result == false) {

            //没有新版本，返回空
            return (null);

        }

        //-2- 服务器端通知：换到另一个已安装的包
        {

            String strCurrentGamePackageName =
                    ApplicationHelper.GetPackageName();
            // The redirect applies only when the target differs from the running package and is
            // installed. If the target is this package or is missing, the code falls through to
            // the channel-update check and then to the download.
            if (
                    !strCurrentGamePackageName.equals(ack.target_package_name)
                            &&
                            AppLifeCycleHelper.IsAppInstalled(ack.target_package_name) == true
                    ) {

                AppLifeCycleHelper.StartExternalApp_ByPackageName(
                        this.context,
                        ack.target_package_name
                );

                return (
                        ResourcesHelper.GetString_ById(R.string.hotupdate_redirected)
                                + "\n\n"
                                + "----------------------------------------------"
                                + "\n"
                                + ack.target_package_name
                                + "\n"
                                + "----------------------------------------------"
                );
            }

        }

        //-3- 服务器端通知：更新渠道
        if (ack.channel_update == true) {

            // The localized text is used as a format string, with the channel display name as its
            // single argument.
            return (
                    String.format(
                            ResourcesHelper.GetString_ById(R.string.hotupdate_need_channel_update),
                            this.strChannelShowName
                    )
            );

        }

        //-4- 是否需要下载新版本？检测本地md5
        String strApkPathName = MakeApkPathName(ack);
        // Reuses an APK already on disk when its MD5 matches the server's value, so an earlier
        // complete download is installed again without fetching it anew.
        String strFileMd5 = GetApkFileMd5(strApkPathName);
        boolean bNeedDownLoad = !StringHelper.equals(ack.md5, strFileMd5);
        listener.Log("[HotUpdate]bNeedDownLoad: " + bNeedDownLoad);
        if (bNeedDownLoad) {

            DownloadApk(ack);

        }

        //-5- 去安装：无论刚已经下载好，还是本来就有的
        listener.Log("[HotUpdate]strApkPathName: " + strApkPathName);

        // The file is hashed again instead of trusting DownloadApk, because a failed write on the
        // primary attempt, or an earlier partial file, must not reach the installer. A mismatch is
        // only logged, and the same closing message is still returned.
        String strFileMd5_Recheck = GetApkFileMd5(strApkPathName);
        if (StringHelper.equals(ack.md5, strFileMd5_Recheck)) {

            AppLifeCycleHelper.TryInstallApk(
                this.context,
                strApkPathName,
                this.strFileProviderAuthortySuffix
            );

        }
        else {

            listener.LogException(
                new LogOnlyException(
                    "Download apk file. strApkPathName: " + strApkPathName
                    + ", strFileMd5: " + strFileMd5_Recheck
                )
            );

        }

        //-6- 返回安装提示与下载目录
        return (
                ResourcesHelper.GetString_ById(R.string.hotupdate_if_not_install_ok)
                + "\n\n" + "----------------------------------------------"
                + "\n" + APK_DOWNLOAD_DIR() 
                + "\n" + "----------------------------------------------"
        );

    }

    /**
     * Returns null when the file does not exist; otherwise returns the MD5 of the file's contents.
     */
    private String GetApkFileMd5(String strApkPathName) {

        File fileApk = new File(strApkPathName);
        if (!fileApk.exists()) {

            return (null);

        }

        return(
            Md5Helper.md5(fileApk)
        );

    }

    /**
     * 从下载地址中截取文件名生成apk文件路径。
     * 主、备地址必须是同一个文件名。
     *
     * @param ack 更新请求结果数据
     * @return apk文件路径
     */
    private String MakeApkPathName(AckHotUpdate ack) {

        String strApkDownloadDir = APK_DOWNLOAD_DIR();

        String strApkFileName =
            GetFileNameForUrl(ack.url);
        String strApkFileName_Bk =
            GetFileNameForUrl(ack.url_bk);

        //断言
        if (!StringHelper.equals(strApkFileName, strApkFileName_Bk)) {
            // Throws instead of picking one name, because the backup download writes to the same
            // path as the primary one and the local MD5 checks read that path.
            throw new RuntimeException(
                "strApkFileName不一致"
                    + ": strApkFileName: " + strApkFileName
                    + ", strApkFileName_Bk: " + strApkFileName_Bk
            );
        }

        return (strApkDownloadDir + "/" + strApkFileName);

    }

    /**
     * Keeps only the last segment of the URL path; getPath excludes the query string. For example,
     * a URL whose path is /pkg/game-2.apk gives game-2.apk. A malformed URL gives null.
     */
    private String GetFileNameForUrl(String strUrl) {

        try {

            URL urlPath = new URL(strUrl);
            String strUrlPath = urlPath.getPath();

            File file = new File(strUrlPath);
            String strFileName = file.getName();

            return (strFileName);

        } catch (MalformedURLException e) {

            return (null);

        }

    }

    // <editor-fold desc="Detail">
    // <editor-fold desc="Detail : Check Hot Update">
    /**
     * 请求包
     */
    static class ReqHotUpdate {

        /**
         * 协议版本。
         */
        public int protocol_version;

        /**
         * 设备码
         */
        public String device_id;

        /**
         * 型号
         */
        public String model;

        /**
         * 当前版本号
         */
        public int version_code;

        /**
         * 当前包名
         */
        public String package_name;

        /**
         * 扩展数据
         */
        public String extend_param;

    }

    /**
     * 返回包
     */
    static class AckHotUpdate {

        /**
         * 是否有更新
         */
        public boolean result;

        /**
         * 是否需要更新渠道
         */
        public boolean channel_update;

        /**
         * 目标包
         */
        public String target_package_name;

        /**
         * 目标包的版本号
         */
        public int target_version_code;

        //region 以下：安装包的描述、尺寸、地址与校验

        /**
         * 安装包版本描述
         */
        public String desc;

        /**
         * 安装包总字节数
         */
        public long size;

        /**
         * 安装包地址
         */
        public String url;

        /**
         * 备份安装包地址
         */
        public String url_bk;

        /**
         * 安装包MD5
         */
        public String md5;

        //endregion

    }

    /**
     * 是否有更新
     *
     * @return 更新信息
     */
    private AckHotUpdate CheckUpdate() {
        
        //1.- 在线查询是否有更新
        final ReqHotUpdate update = new ReqHotUpdate();

        //  1.1.-传递协议版本号
        update.protocol_version = CURRENT_PROTOCOL_VERSION;

        //  1.2.-传递设备码
        update.device_id = this.strDeviceId;

        //  1.3.-传递型号
        update.model = Build.MODEL;

        //  1.4.-传递版本号
        update.version_code = ApplicationHelper.GetVersionCode();

        //  1.5.-传递当前包名
        update.package_name = ApplicationHelper.GetPackageName();

        //  1.6.-扩展数据
        update.extend_param = "";

        //  1.7.-请求
        final String strCheckUrl = this.LogicServerPureHttpUrl + "/" + HOT_UPDATE_SUB_URL;
        // The callback stores the reply in ackBox.content, and it is read only after the join
        // below.
        final Box.B1<AckHotUpdate> ackBox = new Box.B1<>();
        // The retry-warning option forwards each retry count to the listener while the request is
        // retried.
        Thread thread = HttpClientHelper.Post_Json(
                strCheckUrl,
                update,
                new Do.V1<String>() {
                    @Override
                    public void Do(String strAckJsonSrc) {

                        // A null body means the request failed. Throwing here means ackBox.content
                        // is never assigned.
                        if (strAckJsonSrc == null) {
                            throw new RuntimeException(
                                    HTTP_RETRY_FAILED_EXCEPTION_EXPRESS_PREFIX
                                            + "(CheckUpdate)"
                                            + ": " + strCheckUrl
                            );
                        }

                        try {
                            // Gson fills AckHotUpdate's public fields by matching JSON keys to
                            // field names, hence the snake_case names. Keys the server omits leave
                            // false, 0 or null.
                            ackBox.content = new Gson().fromJson(
                                    strAckJsonSrc,
                                    AckHotUpdate.class
                            );
                        } catch (JsonParseException e) {
                            throw new ParseMalformationException(
                                    "TryAsyncUpdate @ strAckJsonSrc: " + strAckJsonSrc,
                                    e
                            );
                        }

                    }
                },
                new HttpClientHelper.ReqOption()
                .ChangeRetryWarningAction(
                        new Do.V1<Integer>() {
                            @Override
                            public void Do(Integer nRetriedCount) {
                                listener.ReportUrlRetry(nRetriedCount);
                            }
                        }
                )
        );

        // Blocks until the request thread finishes; without the join, ackBox.content would be read
        // before the callback had set it.
        ThreadHelper.Join_ForSimple(thread);

        //  1.8.-解析
        AckHotUpdate ack = ackBox.content;

        return (ack);

    }

    // </editor-fold>

    // <editor-fold desc="Detail : Apk Download">

    /**
     * 下载新包
     *
     * @param ack 更新包的URL与md5校验码
     */
    private void DownloadApk(final AckHotUpdate ack) {

        // The download folder is created up front; WriteAllByte also creates missing parent
        // folders itself.
        String strApkDownloadDir = APK_DOWNLOAD_DIR();
        File fileApkDownloadDir = new File(strApkDownloadDir);
        if (!fileApkDownloadDir.exists()) {

            fileApkDownloadDir.mkdirs();

        }

        String strApkPathName = MakeApkPathName(ack);

        // When url equals url_bk there is no separate backup, so the first attempt already
        // disables the proxy cache. With a distinct backup, only the second attempt does.
        boolean bUrlNoBackUp = StringHelper.equals(ack.url, ack.url_bk);

        // Appends ?hash= followed by the expected MD5, so a different package gives a different
        // request URL. The local file name comes from ack.url alone and ignores this query.
        String strDownloadUrl = ack.url + String.format(CDN_PARAM_PATTERN, ack.md5);
        // Starts false, and only the primary attempt's fail callback sets it to true.
        final Box.B1<Boolean> failFlagBox = new Box.B1<>(false);
        DownloadApkRaw(
            bUrlNoBackUp,
            strDownloadUrl,
            strApkPathName,
            ack,
            new Do.V1<RuntimeException>() {
                @Override
                public void Do(RuntimeException fail) {

                    failFlagBox.content = true;
                    listener.LogException(fail);

                }
            }
        );

        // Returns after a successful primary attempt. Because that attempt only logs its failure,
        // any failure there, even when url equals url_bk, leads to a second attempt.
        if (!failFlagBox.content) {

            return;

        }

        //主地址失败后改用备用地址，再失败则抛出
        String strDownloadUrl_Bk = ack.url_bk + String.format(CDN_PARAM_PATTERN, ack.md5);
        // The backup attempt always disables the proxy cache.
        DownloadApkRaw(
            true,
            strDownloadUrl_Bk,
            strApkPathName,
            ack,
            new Do.V1<RuntimeException>() {
                @Override
                public void Do(RuntimeException fail) {

                    // Unlike the primary attempt, a failure here is rethrown rather than logged.
                    throw (fail);

                }
            }
        );

    }

    /**
     * 阻塞下载安装包
     *
     * @param bDisableProxyCache true:关闭代理缓存
     * @param strDownloadUrl     实际连接地址
     * @param strApkPathName     文件路径
     * @param ack                尺寸与md5
     */
    private void DownloadApkRaw(
        boolean bDisableProxyCache,
        final String strDownloadUrl,
        final String strApkPathName,
        final AckHotUpdate ack,
        final Do.V1<RuntimeException> afterFailAction
    ) {

        listener.Log("[HotUpdate]strDownloadUrl(DisableProxyCache:" + bDisableProxyCache + "): " + strDownloadUrl);

        // The callback receives the whole response body as one byte array, so the full APK is held
        // in memory before it is checked and saved.
        Thread threadDownload = HttpClientHelper.Get(
            strDownloadUrl,
            new Do.V1<byte[]>() {
                @Override
                public void Do(byte[] btFileContent) {

                    if (btFileContent == null) {

                        afterFailAction.Do(
                            new RuntimeException(
                                HTTP_RETRY_FAILED_EXCEPTION_EXPRESS_PREFIX
                                    + "(DownloadApk)"
                                    + ": " + strDownloadUrl
                            )
                        );
                        return;

                    }

                    // The MD5 is checked before writing, so a corrupted body never replaces the
                    // file on disk. Any existing file at the path stays untouched.
                    String strDownloadMd5 = Md5Helper.md5(btFileContent);
                    if (!StringHelper.equals(strDownloadMd5, ack.md5)) {
                        
                        afterFailAction.Do(
                            new ParseMalformationException(
                                "APK数据畸变。strDownloadMd5: " + strDownloadMd5 + ", ack.md5: " + ack.md5
                            )
                        );
                        return;

                    }

                    //2.- 存文件
                    try {

                        File fileExe = new File(strApkPathName);
                        // WriteAllByte deletes any old file at this path and creates missing
                        // parent folders before writing.
                        FileHelper.WriteAllByte(fileExe, btFileContent);

                    } catch (IOException e) {

                        // The IOException is wrapped because afterFailAction only accepts a
                        // RuntimeException.
                        afterFailAction.Do(
                            new RuntimeException(e)
                        );
                        return;

                    }

                }
            },
            new HttpClientHelper.ReqOption()
                .ChangeDisableProxyCache(bDisableProxyCache)
                .ChangeTimeOutMs(APK_FILE_RETRY_INTERVAL_MS)
                .ChangeRetryCount(APK_FILE_RETRY_COUNT_MAX)
                .ChangeRetryWarningAction(
                    new Do.V1<Integer>() {
                        @Override
                        public void Do(Integer nRetriedCount) {
                            listener.ReportUrlRetry(nRetriedCount);
                        }
                    }
                )
                .ChangeDownloadByteReportAction(
                	new Do.V1<Long>() {
                		@Override
                		public void Do(Long nReaded) {
    						// total is the size the server reported, and nReaded is the number of
    						// bytes read so far. If the server omitted size, total is 0, so a
    						// ratio computed by the listener would divide by zero.
    						listener.ReportProgress(ack.size, nReaded);
                		}
                	}
                )
        );

        // Blocks until the download thread ends, so the failure flag and the file on disk are
        // final before DownloadApk and TryUpdate read them.
        ThreadHelper.Join_ForSimple(threadDownload);

    }
    // </editor-fold>
    // </editor-fold>

    public interface IListener {
        void Log(String str);
        void LogException(Exception e);
        /**
         * Receives the retry count delivered by the HTTP helper for either the check or the
         * download.
         */
        void ReportUrlRetry(int times);
        void ReportProgress(long total, long current);
    }

}
