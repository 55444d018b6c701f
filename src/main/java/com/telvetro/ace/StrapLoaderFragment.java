/*
 * Runs the startup chain of the splash screen: fetch the domain entry list, pick a domain, wait
 * out maintenance, load the domain's injection settings, run the hot update, then verify and mount
 * hot packages before handing control back to the activity. Each step issues one network request
 * or background job and, from its callback, hops to the UI thread with runOnUiThread before
 * touching views or starting the next step. A null getActivity() at any hop ends the chain
 * silently. The S6 worker thread and the device-message callback share a volatile flag, so that S9
 * waits for both.
 */
package com.telvetro.ace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvetro.abrepo.IAbRepoInjection;
import com.telvetro.hotgo.CheckHashItem;
import com.telvetro.hotgo.HotGoExceptionAbstract;
import com.telvetro.hotgo.HotGoException_File;
import com.telvetro.hotgo.HotGoException_Net;
import com.telvetro.hotgo.HotGoResolverAbstract;
import com.telvetro.hotgo.VerInfo;
import com.telvetro.hotso.HotSoResolver;
import com.telvetro.hotupdate.HotUpdateHelper;
import com.telvetro.jean.Box;
import com.telvetro.jean.Do;
import com.telvetro.jean.HttpClientHelper;
import com.telvetro.jean.Md5Helper;
import com.telvetro.jean.StringHelper;
import com.telvetro.jean.ThreadHelper;
import com.telvetro.jean.android.AppLifeCycleHelper;
import com.telvetro.jean.android.ApplicationHelper;
import com.telvetro.jean.android.BrowserHelper;
import com.telvetro.jean.android.DiskTool;
import com.telvetro.jean.android.LocaleHelper;
import com.telvetro.jean.android.ResourcesHelper;
import com.telvetro.jean.exception.ParseMalformationException;
import com.telvetro.logger.L;
import com.telvetro.lowsdk.LowSdkEnvir;
import com.telvetro.lowsdk.LowSdkStrapSlnHelper;
import com.telvetro.support.DeviceHelper;
import com.telvetro.support.TempActiveHelper;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

// 启动加载器
//   1. S1  加载引导参数
//   2. S2  判断维护状态
//   3. S3  加载注入参数
//   4. S5  加载热更新参数
//   5. S6  加载热包参数
//   6. S9  切换到应用数据加载器
public class StrapLoaderFragment extends AceSplashActivitySubFragmentAbstract
{
    /**
     * Log tag shared by every step and by the listeners handed to the hot update and hot package
     * resolvers.
     */
    private static final String TAG = StrapLoaderFragment.class.getSimpleName();

    // 配置 [引导参数目录条目文件名]
    private static final String DOMAIN_ENTRY_FILE = "domain_entry.json";

    // 控件,
    private TextView tvMaintenanceMessage;
    /**
     * Shows the hot update byte counts in S5 and the hashed name of the package being checked in
     * S6.
     */
    private TextView tvLoadingFileName;
    /**
     * Stays hidden until S6 begins. It receives 0..100 progress from both S5 and S6 and is forced
     * to 100 just before S9.
     */
    private ProgressBar pgbResolveProgress;
    /**
     * Made visible on the resolver thread in S6 with the build-time version and the version
     * reported by the web repo.
     */
    private TextView tvVersion;
    private Button btnGuestCs; // 游客客服
    /**
     * Stays hidden until S3, which fills it with the device id.
     */
    private TextView tvLowSdkDeviceId;
    private TextView tvTips; // 网络重试提示

    // HttpCmd.Post or HttpClientHelper 请求时的请求选项
    private HttpClientHelper.ReqOption reqOption = new HttpClientHelper.ReqOption()
            .ChangeDisableProxyCache(true)
            .ChangeRetryWarningAction(new Do.V1<Integer>() {@Override public void Do(Integer currentTryCount) { TryToastRetryWarning(currentTryCount);}});

    // 游客客服
    private static final String GUEST_CS_SUB_URL = "forum.php?forumlist=1";

    // 引导参数
    private String strWebDataRootUrl; // 网页数据根地址

    // 配置 [每个域名的维护参数文件名]
    private static final String MAINTENANCE_VAR_FILE = "maintenance_variable.json";
    /**
     * Gson fills these fields by matching JSON key names to field names, so renaming a field
     * breaks parsing of the server file. A key missing from the JSON leaves the Java default:
     * maintenance_flag stays 0, and the domain is then treated as not under maintenance.
     */
    private static class MaintenanceVar // S2: 每个域名的维护参数
    {
        /**
         * Only the exact value 1 holds the chain in S2; any other value moves on to S3.
         */
        public int maintenance_flag;                     //  是否维护, 1 表示在维护

        /**
         * Shown when LocaleHelper reports a simplified Chinese region.
         */
        public String maintenance_text;                  //  简体中文公告文本
        /**
         * Shown in every other locale.
         */
        public String maintenance_text_en;               //  外文公告文本

        /**
         * Relative to the domain folder: S3 appends it to <web root>/<domain id>/ to build the
         * injection URL.
         */
        public String domain_injection_file_path_name;   //  域名注入参数文件路径名
    }

    // S2: 判断是否维护中
    private static final long RE_REQ_MAINTENANCE_SPMS = 1 * 60 * 1000; // 维护中时重新请求的间隔(毫秒)
    /**
     * The count handed to TryToastRetryWarning is compared with this value. Counts 0 and 1 are
     * ignored, and 2 or more show tvTips.
     */
    private static final int RETRY_WARNING_COUNT = 2; // 重试次数达到此值时在ui层提示

    // 热包校验的并发数
    private static final int PAY_LOAD_CONCURRENT_COUNT = 5;

    /**
     * Attaches an empty Bundle, so getArguments() later returns a non-null, empty Bundle.
     */
    public static StrapLoaderFragment newInstance()
    {
        StrapLoaderFragment fragment = new StrapLoaderFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through a public no-argument constructor, so this must
     * stay public and take no parameters.
     */
    public StrapLoaderFragment()
    {
    }

    /**
     * Only defers to the superclass; no state is restored from arguments or savedInstanceState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Only inflates the layout and caches the views. The chain does not start here because it
     * needs the activity, so it starts in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(com.telvetro.acesdk.R.layout.fragment_strap_loader, container, false);

        tvMaintenanceMessage = view.findViewById(com.telvetro.acesdk.R.id.strap_loader_tvMaintenanceMessage);
        tvLoadingFileName = view.findViewById(com.telvetro.acesdk.R.id.strap_loader_tvLoadingFileName);
        pgbResolveProgress = view.findViewById(com.telvetro.acesdk.R.id.strap_loader_pgbResolveProgress);
        tvVersion = view.findViewById(com.telvetro.acesdk.R.id.strap_loader_tvVersion);
        btnGuestCs = view.findViewById(com.telvetro.acesdk.R.id.strap_loader_btnGuestCs);
        tvLowSdkDeviceId = view.findViewById(com.telvetro.acesdk.R.id.strap_loader_tvLowSdkDeviceId);
        tvTips = view.findViewById(com.telvetro.acesdk.R.id.strap_loader_tvTips);

        return view;
    }

    /**
     * Resets every view to its startup state and then starts S1. This runs after onCreateView, so
     * the cached views are non-null here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // 取网页数据根地址
        strWebDataRootUrl = LowSdkEnvir.Product.getRec().GetWebDataRootUrl();

        // 特殊初始化
        btnGuestCs.setVisibility(View.INVISIBLE);

        // These views stay hidden until later steps reveal them: the device id in S3, the version
        // in S6, and the maintenance text in S2.
        tvLowSdkDeviceId.setVisibility(View.INVISIBLE);
        tvVersion.setVisibility(View.INVISIBLE);
        tvMaintenanceMessage.setVisibility(View.INVISIBLE);

        // HotGo 首次加载初始化控件
        tvLoadingFileName.setVisibility(View.VISIBLE);
        // Cleared so no stale text shows before S5 first reports progress.
        tvLoadingFileName.setText("");
        // Hidden until S6 makes it visible, although S5 already updates its value.
        pgbResolveProgress.setVisibility(View.INVISIBLE);

        // Shown only after a request reaches RETRY_WARNING_COUNT retries.
        tvTips.setVisibility(View.INVISIBLE);

        // A tap anywhere on the fragment's root view dismisses the retry warning. A later retry at
        // or past the threshold shows it again.
        getView().setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                tvTips.setVisibility(View.INVISIBLE);
            }
        });

        // Entry point of the chain. Each step calls the next from its own asynchronous callback.
        S1_LoadDomainEntry();
    }

    // S1: 读取引导参数, 确定要使用的 域名ID
    private void S1_LoadDomainEntry()
    {
        // Fetches the product's domain list, records it in LowSdkEnvir, and resolves which domain
        // id S2 should check.
        L.d(TAG, "S1_LoadDomainEntry() begin.");

        // URL layout is <web root>/<product id>/domain_entry.json, for example
        // <root>/<pid>/domain_entry.json.
        String strUrl = strWebDataRootUrl + "/" + LowSdkEnvir.Product.getRec().LowSdkProductId + "/" + DOMAIN_ENTRY_FILE;
        // The callback gets the UTF-8 response body. reqOption disables proxy caching and routes
        // retry counts to TryToastRetryWarning.
        HttpClientHelper.Get_Utf8(strUrl
                , new Do.V1<String>() { @Override public void Do(String json)
                {
                    try
                    {
                        // 先 解析文本
                        LowSdkEnvir.DomainEntryVar.SetUp(json);

                        // Parsed by the SetUp call just above, so it reflects this response and
                        // not an earlier one.
                        LowSdkEnvir.DomainEntryVar.Rec data = LowSdkEnvir.DomainEntryVar.getRec();
                        // The domain saved earlier under the SELECTED_DOMAIN_ENTRY key, read
                        // through AceUtils.GetSharedPrefs_WithDes.
                        String strSelectedDomainId = AceUtils.GetSharedPrefs_WithDes(AceSplashActivityAbstract.EnSharedPrefsKey.SELECTED_DOMAIN_ENTRY.toString());
                        // A stored id only counts if the current server list still contains it;
                        // otherwise it is dropped and the default search below takes over.
                        if (!StringHelper.IsNullOrEmpty(strSelectedDomainId))
                        {
                            boolean bReal = false;
                            for (LowSdkEnvir.DomainEntryVar.Rec.Entry item : data.entry_list)
                            {
                                if (strSelectedDomainId.equals(item.domain_id))
                                {
                                    bReal = true;
                                    break;
                                }
                            }
                            // For example, a saved id "d7" against a list holding only "d1" and
                            // "d2" is discarded here.
                            if (false == bReal)
                            {
                                L.w(TAG, "SelectedDomainId not in entry_list, strSelectedDomainId: " + strSelectedDomainId);
                                strSelectedDomainId = null;
                            }
                        }

                        // 需要默认(或者强制)找一个合法值
    l_find_default_domain:
                        {
                            // strSelectedDomainId 当前有效
                            if (!StringHelper.IsNullOrEmpty(strSelectedDomainId))
                                break l_find_default_domain;

                            // 找一个默认值, 并写到 strSelectedDomainId
                            for (LowSdkEnvir.DomainEntryVar.Rec.Entry item : data.entry_list)
                            {
                                // Entries with default_flag 0 are skipped, and the first entry
                                // with any non-zero flag wins. If none qualifies, the id stays
                                // null or empty and is passed to S2 as is.
                                if (item.default_flag == 0)
                                    continue;
                                strSelectedDomainId = item.domain_id;
                                L.w(TAG, "No SelectedDomainId use default, strSelectedDomainId: " + strSelectedDomainId);
                                break l_find_default_domain;
                            }
                        }

                        // If the fragment is detached, the chain stops here without retrying.
                        if (getActivity() != null)
                        {
                            // A final copy is needed because the anonymous Runnable captures the
                            // value, and the local variable is reassigned above.
                            final String finalStrSelectedDomainId = strSelectedDomainId;
                            getActivity().runOnUiThread(new Runnable() { @Override public void run()
                            {
                                S2_CheckMaintenance(finalStrSelectedDomainId); // 进入 S2, <strSelectedDomainId> 可能是本地保存的值, 也可能是默认值
                            }});
                        }
                    }
                    catch (JsonParseException ex)
                    {
                        // Parse failures leave this callback as ParseMalformationException, and S2
                        // is not started.
                        throw new ParseMalformationException(ex);
                    }
                }}
                , reqOption);
    }

    // S2 判断目标域名是否有在维护中
    private void S2_CheckMaintenance(final String strSelectedDomainId)
    {
        // Reads the domain's maintenance file. It either loops on a timer while maintenance is on
        // or proceeds to S3 with the injection path from the same file.
        L.d(TAG, "S2_CheckMaintenance() begin.");

        // URL layout is <web root>/<domain id>/maintenance_variable.json.
        String strUrl = strWebDataRootUrl + "/" + strSelectedDomainId + "/" + MAINTENANCE_VAR_FILE;
        HttpClientHelper.Get_Utf8(strUrl
                , new Do.V1<String>() { @Override public void Do(String json)
                    {
                        try
                        {
                            // A null result, which Gson returns for an empty body, is turned into
                            // a parse error on the next line so it is handled like malformed JSON.
                            final MaintenanceVar var = new Gson().fromJson(json, MaintenanceVar.class);
                            if (var == null)
                                throw new JsonParseException(MaintenanceVar.class.getSimpleName() + " var == null");

                            // Checked after parsing, so a detached fragment ends the chain without
                            // touching views.
                            if (getActivity() == null)
                                return;
                            getActivity().runOnUiThread(new Runnable() { @Override public void run()
                            {
                                if (var.maintenance_flag == 1) // 处于维护中
                                {
                                    // GM mode skips the wait entirely and goes straight to S3 with
                                    // the same injection path. A short toast marks the bypass.
                                    if (LowSdkStrapSlnHelper.GetOrReadGmMode()) // GM模式绕过去
                                    {
                                        L.d(StrapLoaderFragment.TAG, "GM模式绕过Maintencance等待。");
                                        Toast.makeText(StrapLoaderFragment.this.getActivity(), "GM模式绕过Maintencance等待。", Toast.LENGTH_SHORT).show();
                                        S3_DomainInjection(strSelectedDomainId, var.domain_injection_file_path_name);
                                        return;
                                    }

                                    // Made visible here, and hidden again in S3 once maintenance
                                    // ends.
                                    tvMaintenanceMessage.setVisibility(View.VISIBLE);

                                    if (true == LocaleHelper.IsSimplifiedChineseRegion())
                                        tvMaintenanceMessage.setText(var.maintenance_text);
                                    else
                                        tvMaintenanceMessage.setText(var.maintenance_text_en);
                                    // The Handler is created inside the UI-thread Runnable, so it
                                    // posts back to the main looper. With 1 * 60 * 1000 the
                                    // re-check runs every 60000 ms for as long as the flag stays
                                    // 1.
                                    new Handler().postDelayed(new Runnable() { @Override public void run()
                                    {
                                        S2_CheckMaintenance(strSelectedDomainId); // 定时, 重连, 重新检查域名是否维护
                                    }}, RE_REQ_MAINTENANCE_SPMS);
                                }
                                else
                                {
                                    // The injection path comes from this same maintenance file, so
                                    // S3 always uses the path for the checked domain.
                                    S3_DomainInjection(strSelectedDomainId, var.domain_injection_file_path_name); // 进入 S3
                                }
                            }});
                        }
                        catch (JsonParseException ex)
                        {
                            throw new ParseMalformationException(ex);
                        }
                    }
                }
                , reqOption);
    }

    // 重试次数达到阈值时, 显示网络重试提示
    private void TryToastRetryWarning(int currentTryCount)
    {
        // Called from request retries in S1–S3, the device message, the hot update and the hot
        // package resolver, possibly off the UI thread, so the view change is posted below.
        if (currentTryCount < RETRY_WARNING_COUNT)
            return;

        // Read once into a local so the null check and runOnUiThread use the same instance.
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() { @Override public void run()
        {
            tvTips.setVisibility(View.VISIBLE);
            tvTips.setText(com.telvetro.acesdk.R.string.strap_loader_network_retry_warning);
        }});
    }

    // S3 载入 DomainInjection 参数, 按需显示游客客服按钮和设备识别码
    private void S3_DomainInjection(final String domainId, final String injectionFilePathName)
    {
        L.d(TAG, "S3_DomainInjection() begin.");

        // URL layout is <web root>/<domain id>/<injection file path from S2>.
        String injectionFileUrl = strWebDataRootUrl + "/" + domainId + "/" + injectionFilePathName;

        // Runs on the UI thread, because S3 is only entered from S2's UI Runnable.
        tvMaintenanceMessage.setVisibility(View.INVISIBLE);

        HttpClientHelper.Get_Utf8(injectionFileUrl
                , new Do.V1<String>() { @Override public void Do(String json)
                    {
                        try
                        {
                            // Fills LowSdkEnvir.Domain. S5, S6, SendReqDeviceMsg and the guest
                            // button all read their server URLs from it afterwards.
                            LowSdkEnvir.Domain.SetUp(json);

                            if (getActivity() == null)
                                return;
                            getActivity().runOnUiThread(new Runnable() { @Override public void run()
                            {
                                // The button only appears when the channel's DisableGuestCs is 0;
                                // any other value leaves it invisible.
                                if (LowSdkEnvir.Channel.getRec().DisableGuestCs == 0)
                                {
                                    btnGuestCs.setVisibility(View.VISIBLE);
                                    btnGuestCs.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v)
                                    {
                                        // Built at click time, for example <bbs
                                        // server>/forum.php?forumlist=1.
                                        String bbsUrl = LowSdkEnvir.Domain.getRec().GetInjectionUrl().BbsServerUrl + "/" + GUEST_CS_SUB_URL;
                                        BrowserHelper.OpenUrl(getActivity(), bbsUrl);
                                    }});
                                }
                                tvLowSdkDeviceId.setVisibility(View.VISIBLE);
                                tvLowSdkDeviceId.setText(DeviceHelper.GetDeviceId()); // 显示识别码

                                // Started from the UI thread after the views are updated.
                                S5_HotUpdate();
                            }});
                        }
                        catch (JsonParseException ex)
                        {
                            // Parse failures leave this callback as ParseMalformationException,
                            // and S5 is not started.
                            throw new ParseMalformationException(ex);
                        }
                    }
                }
                , reqOption);
    }

    // 向逻辑服发送设备信息
    private void SendReqDeviceMsg()
    {
        // Called on the S6 worker thread after HotSoResolver.SyncSetUp, which the runtime version
        // below depends on. The post is asynchronous; its callback reports completion through
        // bSendReqDeviceMsgFinished.
        HttpCmd.ReqDeviceMsg req = new HttpCmd.ReqDeviceMsg();
        req.os = ApplicationHelper.getOsLabel();
        req.model = ApplicationHelper.getModelLabel();
        // The version the app was packaged with; its app and dll codes are sent separately.
        VerInfo buildTimeVerInfo = LowSdkEnvir.Product.getRec().GetBuildTimeVerInfo(); // 打包版本
        req.buildTimeVersionAppCode = buildTimeVerInfo.getApp();
        req.buildTimeVersionDllCode = buildTimeVerInfo.getDll();
        // The version currently offered by the hot package repo, parsed into app and dll codes the
        // same way.
        VerInfo runtimeVerInfo = VerInfo.Parse(HotSoResolver.Self().GetRepoCheckVarItem_FromWeb().buildtime_version);
        req.runtimeVersionAppCode = runtimeVerInfo.getApp();
        req.runtimeVersionDllCode = runtimeVerInfo.getDll();

        req.jointChannelExpress = LowSdkEnvir.Joint.getRec().GetJointChannelExpress();
        req.deviceId = DeviceHelper.GetDeviceId();
        req.tempActiveId = TempActiveHelper.GetTempActiveId();
        // The endpoint is the logic server URL from the domain injection data plus the
        // HTTP_CMD_ReqDeviceMsg path.
        HttpCmd.Post(LowSdkEnvir.Domain.getRec().GetInjectionUrl().LogicServerPureHttpUrl + "/" + HttpCmd.HTTP_CMD_ReqDeviceMsg
                , req
                , HttpCmd.AckDeviceMsg.class
                , new Do.V1<HttpCmd.AckDeviceMsg>() { @Override public void Do(HttpCmd.AckDeviceMsg ack)
                    {
                        // A null ack marks the request as done without updating the temp active id
                        // or the review spy flag.
                        if (ack == null)
                        {
                            // A failed request also lets S6 finish.
                            bSendReqDeviceMsgFinished = true;
                            return;
                        }

                        L.i(TAG, HttpCmd.AckDeviceMsg.class.getSimpleName() + ".ret: " + ack.ret + ", ack.formerTempActiveId: " + ack.formerTempActiveId);

                        // Only ret 0 updates local state. A non-empty formerTempActiveId replaces
                        // the stored temp active id.
                        if (ack.ret == 0)
                        {
                            if (!StringHelper.IsNullOrEmpty(ack.formerTempActiveId))
                            {
                                TempActiveHelper.SetTempActiveId(ack.formerTempActiveId);
                            }

                            // Stored before the finished flag is set, so S9 runs with the flag
                            // already in place.
                            LowSdkStrapSlnHelper.SetReviewSpyFlag(ack.reviewSpyFlag);
                        }

                        // Set for any reply, including a non-zero ret, so a failed ret still
                        // lets S6 finish.
                        bSendReqDeviceMsgFinished = true;
                    }
                }
                , reqOption);
    }

    // 开始热更新(异步过程, 结束后回到 UI线程, 再调用到 S6_ResolveHotSo())
    private void S5_HotUpdate()
    {
        // 开启热更新
        HotUpdateHelper.New(getActivity()
                , "aceFileProvider"
                , LocaleHelper.IsSimplifiedChineseRegion() ? LowSdkEnvir.Channel.getRec().BwChannelShowNameChs : LowSdkEnvir.Channel.getRec().BwChannelShowNameEn // 根据语言环境决定 BwChannelShowName
                , DeviceHelper.GetDeviceId()
                , LowSdkEnvir.Domain.getRec().GetInjectionUrl().LogicServerPureHttpUrl
                , new HotUpdateHelper.IListener()
                {
                    // Updates the label and bar on the UI thread. For example, 512 of 2048 bytes
                    // gives 0.25, and the bar is set to 25.
                    @Override public void ReportProgress(final long lTotalSize, final long lDownloadByte)
                    {
                        if (getActivity() == null)
                            return;
                        getActivity().runOnUiThread(new Runnable() { @Override public void run()
                        {
                            String strNumberVal = ResourcesHelper.GetString_ById(com.telvetro.hotupdate.R.string.hotupdate_checking)
                                    + ": "
                                    + DiskTool.MakeCompressNumber(lDownloadByte) + "/" + DiskTool.MakeCompressNumber(lTotalSize);
                            tvLoadingFileName.setText(strNumberVal);

                            // The cast to float keeps the fraction; dividing two longs would
                            // truncate every partial value to 0.
                            float fValue = ((float)lDownloadByte) / lTotalSize;
                            pgbResolveProgress.setProgress((int)(100 * fValue));
                        }});
                    }

                    @Override public void ReportUrlRetry(int currentTryCount)
                    {
                        TryToastRetryWarning(currentTryCount);
                    }
                    @Override public void Log(String content)
                    {
                        L.d(TAG, content);
                    }
                    @Override public void LogException(Exception ex)
                    {
                        L.xf(TAG, ex);
                    }
                });

        // The callback receives null when the update finished normally and S6 may run. Any
        // non-null reason stops the chain behind a dialog.
        HotUpdateHelper.Self().TryAsyncUpdate(new Do.V1<String>() { @Override public void Do(final String strHaltReason)
        {
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() { @Override public void run()
            {
                if (strHaltReason != null)
                {
                    // Not cancelable, so restarting the app is the only way out of this state.
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(ResourcesHelper.GetString_ById(android.R.string.dialog_alert_title))
                            .setMessage(strHaltReason)
                            .setCancelable(false)
                            .setPositiveButton(com.telvetro.acesdk.R.string.strap_loader_reboot, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
                            {
                                AppLifeCycleHelper.RestartThisApp();
                            }})
                            .create();
                    alertDialog.show();
                    return;
                }

                // Runs on the UI thread, which S6 relies on to touch pgbResolveProgress before it
                // starts its worker thread.
                S6_ResolveHotSo(); // 开启后继步骤
            }});


        }});
    }

    // S6 热包处理(开启了异步处理过程)
    private void S6_ResolveHotSo()
    {
        // Turns on network log reporting to the support server, then moves all blocking resolver
        // work onto the thread "Thread-Resolve_HotSo". Only that thread continues to S9.
        L.d(TAG, "S6_ResolveHotSo() begin.");
        L.EnableNetReport(LowSdkEnvir.Domain.getRec().GetInjectionUrl().SupportServerPureHttpUrl);
        pgbResolveProgress.setVisibility(View.VISIBLE);

        // Set by CatchHotGoException and read by the worker thread after the concurrent check, to
        // decide whether to mount and continue.
        final Box.B1<Boolean> hotSoResolverMeetExcpetionBox = new Box.B1<>(false);
        new Thread(new Runnable() { @Override public void run()
        {
            // The injection getters read LowSdkEnvir.Domain on each call, so they return whatever
            // S3 stored.
            HotSoResolver.New(new IAbRepoInjection()
                    {
                        @Override public String getWebUrl()
                        {
                            return LowSdkEnvir.Domain.getRec().GetInjectionUrl().WebServerUrl;
                        }

                        @Override public String getCdnUrl()
                        {
                            return LowSdkEnvir.Domain.getRec().GetInjectionUrl().AssetBundleServerUrl;
                        }

                        @Override public String getLowSdkDomainId()
                        {
                            return LowSdkEnvir.Domain.getRec().LowSdkDomainId;
                        }
                    }
                    , new HotGoResolverAbstract.IListener()
                    {
                        @Override public void ReportUrlRetry(int currentTryCount)
                        {
                            TryToastRetryWarning(currentTryCount);
                        }

                        // A null item skips the label update but still refreshes the bar from the
                        // resolver's byte counters.
                        @Override public void ReportCurrentCheckHashItem(final CheckHashItem checkHashItem)
                        {
                            if (getActivity() == null)
                                return;
                            getActivity().runOnUiThread(new Runnable() { @Override public void run()
                            {
                                if (checkHashItem != null)
                                {
                                    String strUnziping = ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.strap_loader_unziping_for);
                                    strUnziping += "@";
                                    // The label shows an MD5 of the package path rather than the
                                    // path itself.
                                    strUnziping += Md5Helper.md5(checkHashItem.pathname);
                                    tvLoadingFileName.setText(strUnziping);
                                }

                                // The resolved-over-total ratio is scaled to 0..100 for the bar.
                                float fValue = HotSoResolver.Self().getPrettyShowResolvedByteCount()
                                        / HotSoResolver.Self().getTotalByteCount();
                                pgbResolveProgress.setProgress((int)(100 * fValue));
                            }});
                        }

                        @Override public void ReportCheckOrCreatePayloadResult(HotGoResolverAbstract.CheckOrCreatePayloadResult checkOrCreatePayloadResult) { }

                        // A resolver failure blocks mounting and S9, and instead shows a
                        // non-cancelable restart dialog whose text depends on the exception type.
                        @Override public void CatchHotGoException(Thread idleHotGoWorkThread, final HotGoExceptionAbstract hgea)
                        {
                            // 记录异常, 后续流程据此中止
                            hotSoResolverMeetExcpetionBox.content = true;
                            hgea.printStackTrace();
                            L.xf(TAG, hgea);

                            final String errorTitle, errorContent;
                            // File and network errors get localized text. Other subclasses show
                            // the exception's message under a generic title.
                            if (hgea instanceof HotGoException_File)
                            {
                                errorTitle = ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.strap_loader_file_exception_title);
                                errorContent = ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.strap_loader_file_exception_desc);
                            }
                            else if (hgea instanceof HotGoException_Net)
                            {
                                errorTitle = ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.strap_loader_network_exception_title);
                                errorContent = ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.strap_loader_network_exception_desc);
                            }
                            else
                            {
                                errorTitle = ResourcesHelper.GetString_ById(com.telvetro.acesdk.R.string.strap_loader_unknown_exception_title);
                                errorContent = HotGoExceptionAbstract.class.getSimpleName() + ": " + hgea.getMessage();
                            }

                            // getActivity() may be null after detachment; the resulting exception
                            // is caught here, and no dialog is shown.
                            try
                            {
                                getActivity().runOnUiThread(new Runnable() {@Override public void run()
                                {
                                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                            .setTitle(errorTitle)
                                            .setMessage(errorContent)
                                            .setCancelable(false)
                                            .setPositiveButton(com.telvetro.acesdk.R.string.strap_loader_reboot, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
                                            {
                                                AppLifeCycleHelper.RestartThisApp();
                                            }})
                                            .create();
                                    alertDialog.show();
                                }});
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace(); // 不理这个, 没有UI无法提示
                            }
                        }
                    });

            // 1.同步初始化
            HotSoResolver.Self().SyncSetUp();


            // 2.发送设备信息
            SendReqDeviceMsg();
            // Shows "<build-time version> -> <repo version>" while the check continues.
            if (getActivity() != null)
                getActivity().runOnUiThread(new Runnable() { @Override public void run()
                {
                    tvVersion.setVisibility(View.VISIBLE);
                    tvVersion.setText(LowSdkEnvir.Product.getRec().BuildTimeVersion + " -> " + HotSoResolver.Self().GetRepoCheckVarItem_FromWeb().buildtime_version);
                }});


            // 3.卸载后并发校验或生成数据
            HotSoResolver.Self().UnMountAll();
            HotSoResolver.Self().CheckOrCreateData_ByConcurrent(PAY_LOAD_CONCURRENT_COUNT);


            // 出现异常则不再挂载
            if (hotSoResolverMeetExcpetionBox.content)
                return;
            HotSoResolver.Self().MountAll();
            // Logs the accumulated download, unzip and patch time totals.
            L.i(TAG, "TotalDownloadSpms : " + HotSoResolver.Self().getTotalDownloadSpms());
            L.i(TAG, "TotalUnzipSpms    : " + HotSoResolver.Self().getTotalUnzipSpms());
            L.i(TAG, "TotalPatchSpms    : " + HotSoResolver.Self().getTotalPatchSpms());


            // The resolver thread holds S9 back until SendReqDeviceMsg's callback has handled the
            // reply, or its failure, and stored the review spy flag. It polls every 200 ms.
            while (!bSendReqDeviceMsgFinished)
            {
                ThreadHelper.Sleep_ForSimple(200);
            }

            // Checked only after the wait, so a fragment detached meanwhile ends the chain without
            // touching views.
            if (getActivity() == null)
                return;
            getActivity().runOnUiThread(new Runnable() { @Override public void run()
            {
                // Forced to 100 because the last per-item report may show less.
                pgbResolveProgress.setProgress(100);
                S9_Finished(); // 进入 S9_Finished, 游戏数据加载器工作
            }});

        }}, "Thread-Resolve_HotSo")
        .start();
    }

    /**
     * Written by the SendReqDeviceMsg callback and polled by the resolver thread. volatile makes
     * the write visible to the polling loop. It starts false and is only ever set to true.
     */
    private volatile boolean bSendReqDeviceMsgFinished = false;

    // S9 切换到应用数据加载器
    private void S9_Finished()
    {
        L.d(TAG, "S9_Finished() begin.");

        getAceSplashActivity().S8_WhenStrapLoaderFragmentOver();
    }

}
