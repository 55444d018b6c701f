/*
 * Unity player activity base with two entry points. One gathers the device id, the strap settings,
 * the raw environment JSON sources and the text HotSoResolver returns, and hands them back as a
 * single JSON string. The other passes a Unity-layer exception to the logger.
 */
package com.telvetro.lowsdk;

import android.os.Bundle;

import com.telvetro.hotso.HotSoResolver;
import com.telvetro.jean.Do;
import com.telvetro.logger.L;
import com.telvetro.support.DeviceHelper;
import com.google.gson.Gson;
import com.unity3d.player.hotso.UnityPlayerActivity_ForHotSo;

public abstract class LowSdkMainActivityAbstract
	extends UnityPlayerActivity_ForHotSo 
{
	private static final String TAG = LowSdkMainActivityAbstract.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * A holder whose SetUp has not run contributes null, and Gson's default settings leave null
	 * fields out of the output. The strap values come from the helper's caches, so they reflect
	 * the last saved or first read values.
	 */
	public String LowSdk_InitSdk() {
		L.d(TAG, "LowSdk_InitSdk()");
		
		LowSdkEnvir.Param oParam = new LowSdkEnvir.Param();
		oParam.DeviceId = DeviceHelper.GetDeviceId();
		
		oParam.StrapSlnIndex = LowSdkStrapSlnHelper.GetOrReadIndex();
		oParam.GmMode = LowSdkStrapSlnHelper.GetOrReadGmMode();
		oParam.OverwriteTokenMode = LowSdkStrapSlnHelper.GetOrReadOverwriteTokenMode();
		oParam.NeedEnterDebugConsole = LowSdkStrapSlnHelper.IsNeedEnterDebugConsole();
		oParam.ReviewSpyFlag = LowSdkStrapSlnHelper.IsReviewSpyFlag();
		
		oParam.ProductJsonSrc = LowSdkEnvir.Product.getRecJsonSrc();
		oParam.ChannelJsonSrc = LowSdkEnvir.Channel.getRecJsonSrc();
		oParam.JointJsonSrc = LowSdkEnvir.Joint.getRecJsonSrc();
		oParam.ExtJsonSrc = LowSdkEnvir.Ext.getRecJsonSrc();
		
		oParam.DomainEntryVarJsonSrc = LowSdkEnvir.DomainEntryVar.getRecJsonSrc();
		oParam.DomainJsonSrc = LowSdkEnvir.Domain.getRecJsonSrc();
		
		oParam.DllInfoListJsonSrc = HotSoResolver.Self().GetDllInfoJsonSrc_InMnt();
		
		return new Gson().toJson(oParam);
	}
	/**
	 * Builds a log key from the stack trace, then logs the condition and the trace between
	 * separator lines.
	 */
	public void LowSdk_HandleSystemException(String strCondition, String strStackTrace, String strType) {
		// 以第一个非 Rethrow 的堆栈行作为日志容器键
		String strLogCtnrKey_Specialize = L.BuildLogCtnrKey(strStackTrace, new Do.R1<Boolean, String>() {
			@Override
			public Boolean Do(String _strLine) {
				// Accepts only lines without the Rethrow as marker, so wrapper lines of rethrown
				// exceptions are never chosen as the key line.
				if (_strLine.contains("Rethrow as ") == false) return true;
				else return false;
			}
		});
		L.xf(
			"UnityExceptionWrapper", 
			strLogCtnrKey_Specialize,
			strCondition, 
			"_Unity_Layer_Exception_: " + 
			"\n----------------------------------------------" +
			"\nstrCondition: " + strCondition +
			"\nstrStackTrace: \n----------------------------------------------\n" + strStackTrace +
			"\n----------------------------------------------",
			false
		);
	}
}
