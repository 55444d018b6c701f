/*
 * Keeps an in-memory buffer of recent log lines alongside Android's log, and on an exception posts
 * those lines with app and device details to a report server once per distinct stack trace. The d,
 * i, w, e and xf methods all feed AddLogRaw; xf also hashes the trace's frame lines into a key and
 * calls TryReportLog, which checks it against a comma-separated key set in SharedPreferences. A
 * new key makes ReportLogCtnr drain the buffer through FlushLog into a JSON post, and a positive
 * acknowledgment saves the key. The set is wiped when the app's version name changes, and nothing
 * is sent until EnableNetReport supplies the URL root.
 */
package com.telvetro.logger;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.telvetro.jean.CollectionHelper;
import com.telvetro.jean.Do;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.Md5Helper;
import com.telvetro.jean.RegexHelper;
import com.telvetro.jean.ThreadHelper;
import com.telvetro.jean.android.ApplicationHelper;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.TreeMap;

public final class L {

    private final static String TAG = "L";


    // ==== LogCtnr ====
    private final static String PREFS_FILE_NAME = L.class.getCanonicalName();


    /**
     * All keys are stored as one string joined by LCK_CSV_SEP, for example "k1,k2".
     */
    private final static String LCK_FN_LOG_CTNR_KEY_SET = "LOG_CTNR_KEY_SET";
    private final static String LCK_CSV_SEP = ",";


    /**
     * Version name the stored key set was built under; a mismatch clears the set in
     * IsLogCtnrKeyExist.
     */
    private final static String LCK_FN_LAST_VERSION_NAME = "LAST_VERSION_NAME";


    /**
     * Applied only in synchronous mode: 2 retries and a timeout of 2 × 1000 = 2000 ms.
     */
    private static final int RETRY_TIME_OUT_SEC = 2;
    private static final int RETRY_COUNT = 2;
    /**
     * Appended to the URL root after a slash to form the post address.
     */
    private static final String SEGMENT_L_ReportLogCtnr = "L-ReportLogCtnr";


    // ==== public ====
    public static void EnableNetReport(final String strReportUrlRoot) {
        Log.i(TAG, "EnableNetReport().strReportUrlRoot: " + strReportUrlRoot);
        // Until this is set, ReportLogCtnr returns early and saves no key, so the same exception
        // is offered again on its next occurrence.
        self.strReportUrlRootOrNull = strReportUrlRoot;
    }


    // ========
    private static L self = new L();
    /**
     * The singleton is built before the static block assigns DATE_FORMAT, so construction must not
     * format any LogInfo; instance field initializers, context included, run before this body, so
     * GetOrMakeDeviceInfo already has a context.
     */
    private L() {
        GetOrMakeDeviceInfo();
    }


    // ==== Log ====
    public static void d(final String tag, final String s) {
        // Each level records into the buffer first, then writes to Android's log under the same
        // tag.
        self.AddLogRaw(tag, s, LogType.Debug);
        Log.d(tag, s);
    }

    public static void i(final String tag, final String s) {
        self.AddLogRaw(tag, s, LogType.Info);
        Log.i(tag, s);
    }

    public static void w(final String tag, final String s) {
        self.AddLogRaw(tag, s, LogType.Warning);
        Log.w(tag, s);
    }

    public static void e(final String tag, final String s) {
        self.AddLogRaw(tag, s, LogType.Error);
        Log.e(tag, s);
    }

    public static void xf(final String tag, final Throwable e) {
        // Defaults to asynchronous reporting.
        xf(tag, e, false);
    }

    public static void xf(final String tag, final Throwable e, final boolean bSynbMode){
        ByteArrayOutputStream osStackTrace = new ByteArrayOutputStream();
        e.printStackTrace(new PrintStream(osStackTrace));

        String strStackTrace = osStackTrace.toString();

        // Only frame lines starting with a tab and "at " are hashed, so the message line, "Caused
        // by:" headers and "... N more" lines are left out; one throw site with different messages
        // gives one key.
        final String strLogCtnrKey = BuildLogCtnrKey(
                strStackTrace,
                new Do.R1<Boolean, String>() {
                    @Override
                    public Boolean Do(final String s) {
                        if (true == s.startsWith("\tat ")) {
                            // 发现如下字符串时，表示是 stack trace 的具体信息，此行需要用于 md5 计算的。
                            return true;
                        } else {
                            return false;
                        }
                    }
                });

        // The full trace goes into the buffer, while the message is sent separately as the first
        // line of the report.
        xf(tag, strLogCtnrKey, e.getMessage(), strStackTrace, bSynbMode);
    }

    /**
     * Example: for "java.lang.IllegalStateException: x\n\tat a.B.c(B.java:5)\n\tat
     * a.D.e(D.java:9)" with the xf filter, the hashed text is the two frame lines joined with no
     * separator. Lines are split on the newline only, so a carriage return would stay in its line.
     */
    public static String BuildLogCtnrKey(final String strStackTrace,
                                         final Do.R1<Boolean, String> fnLineFilter
    ) {
        // the md5 of the lines accepted by the filter is used as the key.
        String[] arrLine = strStackTrace.split(RegexHelper.Escape("\n"));
        StringBuilder sbForMd5 = new StringBuilder();
        for (String strLine : arrLine) {
            if (true == fnLineFilter.Do(strLine)) {
                sbForMd5.append(strLine);
            }
        }
        return Md5Helper.md5(sbForMd5.toString());
    }


    public static void xf(
            final String tag, final String strLogCtnrKey,
            final String strExecptionMessage, final String strStackTrace,
            boolean isSynbMode) {
        // The exception entry is buffered before reporting so that the trace is among the lines
        // ReportLogCtnr flushes.
        self.AddLogRaw(tag, strStackTrace, LogType.Exception_AndFlush);
        Log.e(tag, strStackTrace);

        self.TryReportLog(strLogCtnrKey, strExecptionMessage, isSynbMode);
    }


    /**
     * 如果 strLogCtnrKey 对应的key 不曾被记录，则进行后续的 report。
     * @param strLogCtnrKey
     * @param strExecptionMessage
     * @param isSynbMode
     */
    public void TryReportLog(String strLogCtnrKey, String strExecptionMessage, boolean isSynbMode) {
        // A key already acknowledged under the current version name stops the report; the trace
        // still reaches the buffer and Android's log.
        boolean isLogCtnrKeyExist = IsLogCtnrKeyExist(strLogCtnrKey);
        if (true == isLogCtnrKeyExist) {
            return;
        }


        ReportLogCtnr(strLogCtnrKey, strExecptionMessage, isSynbMode);
    }


    // ========
    private final static SimpleDateFormat DATE_FORMAT;

    static {
        DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }


    private long lLogIndex = 0; // 记录当前的 Log 序号。
    /**
     * Guarded by this; FlushLog replaces the whole list rather than clearing it.
     */
    private LinkedList<LogInfo> logFifo = new LinkedList<>();

    private static final int LOG_FIFO_SIZE = 256;

    private enum LogType {
        Info,
        Debug,
        Warning,
        Error,

        Exception_AndFlush, // 这个比较特殊，表示把缓冲的所有内容 flush 出去。
    }

    private static class LogInfo {
        private long lIndex;
        private Date localDt;
        private LogType logType;
        private String strTag;
        private String strText;
        private long lRepeatCount;

        public final long getIndex() {
            return lIndex;
        }

        public final Date getLocalDt() {
            return localDt;
        }

        public final LogType getType() {
            return logType;
        }

        public final String getTag() {
            return strTag;
        }

        public final String getText() {
            return strText;
        }

        public final long getRepeatCount() {
            return lRepeatCount;
        }

        /**
         * Starts as one occurrence, stamped with the creation time.
         */
        public LogInfo(long lIndex, LogType type, String strTag, String strText) {
            this.lIndex = lIndex;
            this.localDt = new Date();
            this.logType = type;
            this.strTag = strTag;
            this.strText = strText;

            lRepeatCount = 1;
        }

        // 合并同值的 重复 log
        public final boolean TryMergeRepeat(final String strNewTag, final String strNewText, final LogType newType) {
            // Only an exact match of type, tag and text merges; the stamp then moves to the latest
            // occurrence.
            if (this.getType() == newType && this.getTag().equals(strNewTag) && this.getText().equals(strNewText)) {
            } else {
                return false;
            }
            lRepeatCount += 1;
            localDt = new Date();

            return true;
        }

        @Override
        public String toString() {
            // Tab-separated output: the index right-aligned in nine columns (7 becomes eight
            // spaces then 7), the time, the type such as [w], R(3) when repeated, the tag, then
            // the text.
            StringBuilder sb = new StringBuilder();

            // ==== index ====
            sb.append(String.format("%9d", getIndex()));

            // ==== time ====
            synchronized (DATE_FORMAT) { // SimpleDateFormat is not thread-safe
                sb.append("\t").append(DATE_FORMAT.format(getLocalDt()));
            }

            // ==== type ====
            sb.append("\t");
            sb.append("[").append(MakeLogTypeShortName(getType())).append("]");

            // ==== repeat count ====
            if (getRepeatCount() > 1) {
                sb.append("\t").append("R(").append(getRepeatCount()).append(")");
            }

            // ==== tag ====
            sb.append("\t").append(getTag());

            // ==== text ====
            sb.append("\t").append(getText());

            return sb.toString();
        }


        private static String MakeLogTypeShortName(final LogType type) {
            switch (type) {
                case Info:
                    return "i";

                case Debug:
                    return "d";

                case Warning:
                    return "w";

                case Error:
                    return "e";

                case Exception_AndFlush:
                    return "x";
            }

            // Reached only if LogType gains a constant the switch doesn't handle.
            throw new RuntimeException("未知的类型: " + type);
        }
    }


    private void AddLogRaw(final String strTag, final String strText, final LogType type) {
        synchronized (this) {
            // The index is taken before the merge check, so a merged repeat still uses one: three
            // identical calls starting at index 5 leave one entry with index 5 and R(3), and the
            // next distinct line gets index 8.
            final LogInfo logInfo = new LogInfo(lLogIndex++, type, strTag, strText);

            // 如果有重复的信息，挂接到上一个上面。
            if (true == logFifo.isEmpty() || false == logFifo.getLast().TryMergeRepeat(strTag, strText, type)) {
                // Only the last entry is compared, so repeats merge only when consecutive.
                logFifo.addLast(logInfo);

                // remove first to limit the FIFO size.
                int nSize = logFifo.size();
                // Adding the 257th entry drops the oldest, so the buffer never holds more than
                // 256.
                if (nSize > LOG_FIFO_SIZE) {
                    logFifo.removeFirst();
                }
            }

        }
    }

    private ArrayList<String> FlushLog() {
        ArrayList<String> retList = new ArrayList<>();

        LinkedList<LogInfo> oldLogFifo;
        // Swapping under the lock lets formatting run outside it; lines logged meanwhile go into
        // the new list and wait for the next flush.
        synchronized (this) {
            oldLogFifo = logFifo;
            logFifo = new LinkedList<>();
        }

        for (LogInfo logInfo : oldLogFifo) {
            retList.add(logInfo.toString());
        }

        return retList;
    }


    private void ReportLogCtnr(final String strLogCtnrKey, final String strExecptionMessage
            , final boolean isSynbMode
    ) {

        if (null == strReportUrlRootOrNull) {
            // This warning goes through w, so it is itself buffered and sent with a later report.
            w(TAG, "还没有初始化网络。");
            return;
        }

        DeviceInfo deviceInfo = GetOrMakeDeviceInfo();

        // === 构建 Log ctnr.
        ReqL_ReportLogCtnr req = new ReqL_ReportLogCtnr();

        req.package_name = deviceInfo.package_name;
        req.version_name = deviceInfo.version_name;
        req.version_code = deviceInfo.version_code;

        req.log_ctnr_key = strLogCtnrKey;
        // The request holds the same map object as the cached device info, not a copy.
        req.build_info_map = deviceInfo.buildInfoMap;
        // The log list is laid out as the exception message, a newline entry, a "Log:" header,
        // then every buffered line, oldest first.
        req.log_list.add(strExecptionMessage);
        req.log_list.add("\n");
        req.log_list.add("Log:");
        // The buffer is emptied here, before the post, whatever the post's outcome.
        req.log_list.addAll(FlushLog());


        HttpClientHelper.ReqOption reqOption;

        if (true == isSynbMode) {
            Log.w(TAG, "======StartSendThread_OfSynbMode");
            reqOption = new HttpClientHelper.ReqOption()
                    .ChangeRetryCount(RETRY_COUNT)
                    .ChangeTimeOutMs(RETRY_TIME_OUT_SEC * 1000L);
        } else {
            reqOption = new HttpClientHelper.ReqOption();
        }

        // _ 发送
        Thread t = HttpClientHelper.Post_Json(
                strReportUrlRootOrNull + "/" + SEGMENT_L_ReportLogCtnr,
                req,
                new Do.V1<String>() {
                    @Override
                    public void Do(final String strAck) {
                        // A null ack leaves the key unsaved, so this exception is reported again
                        // on its next occurrence.
                        if (null == strAck) {
                            // 这里的错误不需要在logger里打log
                            return;
                        }

                        Gson gson = new Gson();
                        AckL_ReportLogCtnr ack = gson.fromJson(strAck, AckL_ReportLogCtnr.class);
                        // Only a true ret records the key; a false one allows later reports of the
                        // same trace.
                        if (ack.ret) {
                            SaveLogCtnrKey(strLogCtnrKey);
                        }

                    }
                }, reqOption);

        if(true == isSynbMode){

            // Blocks the caller until the post thread ends.
            ThreadHelper.Join_ForSimple(t);

            Log.w(TAG, "======EndSendThread_OfSynbMode");

        }


    }

    private boolean IsLogCtnrKeyExist(String strKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);

        // ==== 如果不是当前版本，则清空 LogCtnrKeySet。
        String strSettedVersionName = sharedPreferences.getString(LCK_FN_LAST_VERSION_NAME, null);
        // The first check after install, or after any change of version name, resets the key set,
        // so each version reports each distinct trace again.
        if (
                null == strSettedVersionName
                        || false == strSettedVersionName.equals(GetOrMakeDeviceInfo().version_name)
                ) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(LCK_FN_LAST_VERSION_NAME, GetOrMakeDeviceInfo().version_name);
            editor.putString(LCK_FN_LOG_CTNR_KEY_SET, "");

            editor.commit();
        }


        String strLogCtnrKeySet = sharedPreferences.getString(LCK_FN_LOG_CTNR_KEY_SET, "");

        // Example: "k1,k2" splits into {k1, k2}, and membership needs the exact key.
        String[] setArr = strLogCtnrKeySet.split(LCK_CSV_SEP);
        HashSet<String> set = new HashSet<String>(Arrays.asList(setArr));

        return set.contains(strKey);
    }

    private void SaveLogCtnrKey(String strKey) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                PREFS_FILE_NAME, Context.MODE_PRIVATE);

        String strLogCtnrKeySet = sharedPreferences.getString(LCK_FN_LOG_CTNR_KEY_SET, "");

        // The separator goes only between keys, so the first save stores "k1" and the second
        // "k1,k2".
        if (0 == strLogCtnrKeySet.length()) {
            strLogCtnrKeySet += strKey;
        } else {
            strLogCtnrKeySet += LCK_CSV_SEP + strKey;
        }

        sharedPreferences.edit().putString(LCK_FN_LOG_CTNR_KEY_SET, strLogCtnrKeySet).commit();
    }


    // ======= ======= ======= ======= Device Info ...
    private static class DeviceInfo {
        public String package_name;
        public String version_name;
        public int version_code;

        /**
         * TreeMap keeps entries sorted by field name.
         */
        private TreeMap<String, String> buildInfoMap = new TreeMap<String, String>();
    }


    private DeviceInfo deviceInfo = null;
    /**
     * Fixed when the singleton is constructed.
     */
    private Context context = ApplicationHelper.getApp();
    private String strReportUrlRootOrNull = null;

    private DeviceInfo GetOrMakeDeviceInfo() {
        // Built once and cached; if the try block throws, the partly filled object stays cached
        // and is not rebuilt.
        if (null == deviceInfo) {
            deviceInfo = new DeviceInfo();

            try {
                deviceInfo.package_name = context.getPackageName();
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    // A null versionName becomes the text "null", so IsLogCtnrKeyExist still
                    // compares against a string.
                    deviceInfo.version_name = packageInfo.versionName == null ? "null"
                            : packageInfo.versionName;
                    deviceInfo.version_code = packageInfo.versionCode;
                }

                Field[] fields = Build.class.getDeclaredFields();
                for (Field field : fields) {
                    // Only the static fields are read: Android's Build has no others, a test host's may.
                    if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    Object obj = field.get(null);
                    String strValue = null;

                    // Arrays are rendered element by element and iterables as bracketed CSV, while
                    // anything else, null included, goes through String.valueOf.
                    if (obj instanceof String[]) {
                        strValue = Arrays.toString((String[]) obj);
                    } else if (obj instanceof Iterable) {
                        strValue = "[" + CollectionHelper.ToCsv((Iterable) obj) + "]";
                    } else {
                        strValue = String.valueOf(obj);
                    }

                    deviceInfo.buildInfoMap.put(field.getName(), strValue);
                }
            } catch (PackageManager.NameNotFoundException | IllegalAccessException e) {
                Log.e(TAG, "an error occured when collect package info", e);
            }

        }


        return deviceInfo;
    }
}
