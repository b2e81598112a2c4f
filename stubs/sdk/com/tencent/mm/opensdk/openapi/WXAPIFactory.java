// Stand-in for WeChat's OpenSDK (a sign-in and payment service, not rebuilt here): only the
// members the app calls. It plays an installed, recent WeChat app whose user agrees at once: a
// request starts <application id>.wxapi.WXEntryActivity with the answer, as WeChat does.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.security.SecureRandom;

public final class WXAPIFactory {
    /** The WeChat account signed in to the WeChat app; sign-in codes are issued for it. */
    public static String wechatUser = "demo";
    /** When set, the WeChat user cancels every request instead of agreeing. */
    public static boolean userCancels;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String EXTRA_TYPE = "wxstandin_type";
    private static final String EXTRA_ERR_CODE = "wxstandin_err_code";
    private static final String EXTRA_CODE = "wxstandin_code";
    private static final String EXTRA_STATE = "wxstandin_state";
    private static final String EXTRA_EXT_MSG = "wxstandin_ext_msg";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return 0x28003000;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (req.getType() != 1 && req.getType() != 26) return false;
                Intent answer = new Intent().setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXEntryActivity");
                answer.putExtra(EXTRA_TYPE, req.getType());
                answer.putExtra(EXTRA_ERR_CODE, userCancels ? BaseResp.ErrCode.ERR_USER_CANCEL : BaseResp.ErrCode.ERR_OK);
                if (req instanceof SendAuth.Req) {
                    answer.putExtra(EXTRA_STATE, ((SendAuth.Req) req).state);
                    if (!userCancels) answer.putExtra(EXTRA_CODE, newCode());
                }
                if (!(context instanceof Activity)) answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TYPE)) return false;
                BaseResp resp;
                if (intent.getIntExtra(EXTRA_TYPE, 0) == 1) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(EXTRA_CODE);
                    auth.state = intent.getStringExtra(EXTRA_STATE);
                    resp = auth;
                } else {
                    WXOpenBusinessView.Resp view = new WXOpenBusinessView.Resp();
                    view.extMsg = intent.getStringExtra(EXTRA_EXT_MSG);
                    resp = view;
                }
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** A one-time sign-in code: "WXC_<WeChat user>_<16 hex digits>". */
    private static String newCode() {
        StringBuilder code = new StringBuilder("WXC_" + wechatUser + "_");
        for (int i = 0; i < 8; i++) code.append(String.format("%02x", RANDOM.nextInt(256)));
        return code.toString();
    }
}
