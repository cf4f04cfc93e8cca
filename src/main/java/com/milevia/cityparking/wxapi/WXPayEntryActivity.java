package com.milevia.cityparking.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.milevia.cityparking.configs.AppConfig;
import com.milevia.cityparking.fragment.BaseWebFragment;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;

/**
 * WeChat's pay answer: WeChat starts this page with the PayResp; the web fragment whose page
 * asked (payByWx) hears whether it was paid.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    /** The web fragment whose page last asked WeChat to pay */
    public static WeakReference<BaseWebFragment> payer = new WeakReference<>(null);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WXAPIFactory.createWXAPI(this, AppConfig.WX_APP_ID, true).handleIntent(getIntent(), this);
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        BaseWebFragment fragment = payer.get();
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX && fragment != null) {
            fragment.onPayResult(resp.errCode == 0);
        }
    }
}
