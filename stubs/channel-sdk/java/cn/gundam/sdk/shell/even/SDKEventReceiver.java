// Stand-in for the channel SDK's event receiver base class; UCGameSdk calls its @Subscribe methods.
package cn.gundam.sdk.shell.even;

public abstract class SDKEventReceiver {
}
