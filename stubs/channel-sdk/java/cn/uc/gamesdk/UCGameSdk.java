// Stand-in for the channel's login and billing SDK (cn.uc.gamesdk.UCGameSdk; a service, not rebuilt here).
// Events are posted to the main looper and go to every registered receiver's @Subscribe(event = N) methods.
// initSdk -> 1; login -> 4 with a new sid; logout -> 13; exit -> 15; pay -> 8 (billing answers unpaid).
package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static final UCGameSdk _Self = new UCGameSdk();

    private final List<SDKEventReceiver> receiverList = new CopyOnWriteArrayList<>();
    private boolean bInited = false;

    public static UCGameSdk defaultSdk() {
        return _Self;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        Log.i(TAG, "registerSDKEventReceiver(): " + receiver);
        receiverList.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        Log.i(TAG, "unregisterSDKEventReceiver(): " + receiver);
        receiverList.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        Log.i(TAG, "initSdk(): " + params);
        if (null == activity) throw new AliLackActivityException();
        bInited = true;
        PostEvent(1);
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        CheckState(activity);
        // The sid is a random UUID made here with no sign-in; the channel's SDK gets it from its
        // account service once the player signs in.
        String sid = UUID.randomUUID().toString();
        Log.i(TAG, "login(): sid " + sid);
        PostEvent(4, sid);
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        CheckState(activity);
        Log.i(TAG, "logout()");
        PostEvent(13);
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        CheckState(activity);
        Log.i(TAG, "exit(): the player confirmed");
        PostEvent(15, "exit");
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        CheckState(activity);
        Log.i(TAG, "pay(): " + params + " -> unpaid (the player left the pay page)");
        OrderInfo orderInfo = new OrderInfo(UUID.randomUUID().toString(),
                Float.parseFloat(String.valueOf(params.get("amount"))), 0, "none");
        PostEvent(8, orderInfo);
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliNotInitException, AliLackActivityException {
        CheckState(activity);
        Log.i(TAG, "submitRoleData(): " + params);
    }

    private void CheckState(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (!bInited) throw new AliNotInitException();
        if (null == activity) throw new AliLackActivityException();
    }

    /** Calls each receiver's @Subscribe(event) methods on the main looper with as many args as they declare. */
    private void PostEvent(final int event, final Object... args) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                for (SDKEventReceiver receiver : receiverList) {
                    for (Method m : receiver.getClass().getDeclaredMethods()) {
                        Subscribe sub = m.getAnnotation(Subscribe.class);
                        if (null == sub || sub.event() != event) continue;
                        Log.i(TAG, "event " + event + " -> " + m.getName() + Arrays.toString(args));
                        try {
                            m.setAccessible(true);
                            m.invoke(receiver, Arrays.copyOf(args, m.getParameterCount()));
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }
}
