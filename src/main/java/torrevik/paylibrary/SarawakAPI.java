/*
 * Hands a payment order to the external app with package my.gov.sarawak.paybills and relays its
 * result back to a SarawakPayCallback. The constructor binds to that app's payment service; once
 * connected, the AIDL interface is asked which activity should be opened. sendReq stores the
 * callback, starts the chosen activity with the order info, then registers a broadcast receiver
 * for the result. onDestroy must be called to unregister the receiver and unbind the service.
 * Results reach the caller as BaseCallbackBean objects carrying a flag and an integer status.
 */
package torrevik.paylibrary;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import my.gov.sarawak.paybills.IPayAidlInterface;

public class SarawakAPI {

    private static final String TAG = SarawakAPI.class.getSimpleName();

    private Context mContext;
    private SarawakPayCallback mSarawakPayCallback;
    /**
     * True when bindService accepted the request; the connection itself arrives later through
     * onServiceConnected.
     */
    private final boolean mIsBind;

    private BroadcastReceiver mBroadcastReceiver;

    public SarawakAPI(Context context) {
        this.mContext = context;
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("my.gov.sarawak.paybills",
                "my.gov.sarawak.paybills.pay.SarawakPayPayService"));
        // Binding is asynchronous, so mIPayAidlInterface stays null until onServiceConnected runs,
        // and a sendReq made before then takes the InitActivity fallback.
        mIsBind = context.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);


    }

    public void sendReq(String orderInfo, SarawakPayCallback sarawakPayCallback) {
        // Must be set before openSarawakPay, which may call it immediately when the payment app is
        // missing.
        this.mSarawakPayCallback = sarawakPayCallback;
        openSarawakPay(orderInfo);
        receiverBroadcast();
    }

    // 拉起SarawakPay登录页接口
    private void openSarawakPay(String orderInfo) {
        // check sarawak pay install
        boolean isInstall = APPUtils.checkApkExist(mContext, "my.gov.sarawak.paybills");
        // A missing app is reported as flag "fail" with status 1; no activity is started, but
        // sendReq still registers the receiver afterwards.
        if (!isInstall) {
            BaseCallbackBean sBuilder = new BaseCallbackBean.Builder().setFlag("fail").setStatus(1).builder();
            mSarawakPayCallback.payResult(sBuilder);
            return;
        }
        try {
            // ask the SarawakPay service which activity to open
            if (mIPayAidlInterface != null && mIsBind) {
                // This remote call may throw RemoteException, which is handled below by the same
                // InitActivity launch used when the service is not bound.
                String targetPackName = mIPayAidlInterface.getTargetPackName();
                if (!TextUtils.isEmpty(targetPackName)) {
                    // The returned string is used as an intent action, not as a class name.
                    Intent intent = new Intent(targetPackName);
                    // InitActivity gets no extra flags. AuthActivity gets NEW_TASK and CLEAR_TOP,
                    // MainActivity gets NEW_TASK and CLEAR_TASK plus a url extra, and any other
                    // name gets neither.
                    if (!TextUtils.equals(targetPackName,
                            "my.gov.sarawak.paybills.login.InitActivity")) {
                        if (TextUtils.equals(targetPackName,
                                "my.gov.sarawak.paybills.pay.AuthActivity")) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        } else if (TextUtils.equals(targetPackName,
                                "my.gov.sarawak.paybills.activity.MainActivity")) {
                            intent.putExtra("url", "000000001/000000001.html");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                    }
                    // The same three extras go with every launch path: the order, the fixed
                    // payFlag marker and this app's package name.
                    intent.putExtra("orderInfo", orderInfo);
                    intent.putExtra("payFlag", "torreVik");
                    intent.putExtra("pkgName", mContext.getPackageName());
                    mContext.startActivity(intent);

                } else {
                    Intent intent = new Intent("my.gov.sarawak.paybills.login.InitActivity");
                    intent.putExtra("orderInfo", orderInfo);
                    intent.putExtra("payFlag", "torreVik");
                    intent.putExtra("pkgName", mContext.getPackageName());
                    mContext.startActivity(intent);

                }

            } else {

                Intent intent = new Intent("my.gov.sarawak.paybills.login.InitActivity");
                intent.putExtra("orderInfo", orderInfo);
                intent.putExtra("payFlag", "torreVik");
                intent.putExtra("pkgName", mContext.getPackageName());
                mContext.startActivity(intent);

            }

        } catch (RemoteException e) {
            e.printStackTrace();
            Intent intent = new Intent("my.gov.sarawak.paybills.login.InitActivity");
            intent.putExtra("orderInfo", orderInfo);
            intent.putExtra("payFlag", "torreVik");
            intent.putExtra("pkgName", mContext.getPackageName());
            mContext.startActivity(intent);

        }
    }

    private IPayAidlInterface mIPayAidlInterface;
    /**
     * onServiceDisconnected leaves mIPayAidlInterface unchanged, so the last connected interface
     * stays in place.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIPayAidlInterface = IPayAidlInterface.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    // 接收支付结果
    private void receiverBroadcast() {
        // Only one receiver is registered per instance, however often sendReq is called. It reads
        // mSarawakPayCallback at delivery time, so the most recently passed callback gets the
        // result.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A null intent is reported as flag "fail" with status 2.
                    if (intent != null) {
                        String flag = intent.getStringExtra("flag");
                        // The default of -1 marks a broadcast with no state extra, and such
                        // broadcasts are ignored.
                        int status = intent.getIntExtra("state", -1);
                        if (status != -1) {
                            mSarawakPayCallback.payResult(new BaseCallbackBean.Builder()
                                    .setFlag(flag)
                                    .setStatus(status)
                                    .builder());
                        }

                    } else {
                        // break protection
                        mSarawakPayCallback.payResult(new BaseCallbackBean.Builder()
                                .setFlag("fail")
                                .setStatus(2)
                                .builder());
                    }

                }
            };

            IntentFilter intentFilter = new IntentFilter();
            // Only broadcasts with the action "torrevik.paylibrary" reach the receiver.
            intentFilter.addAction("torrevik.paylibrary");
            mContext.registerReceiver(mBroadcastReceiver, intentFilter);
        }
    }


    /**
     * 注销广播,解绑服务连接
     */
    public void onDestroy() {
        // A receiver exists only if sendReq was called, so without it there is nothing to
        // unregister.
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        // mServiceConnection is set at its declaration and never reassigned, so unbinding is
        // always attempted here.
        if (mServiceConnection != null) {
            mContext.unbindService(mServiceConnection);
        }
    }
}
