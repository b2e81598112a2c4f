/*
 * Receives WeChat SDK callbacks, turns each response into an Intent for LoginActivity or
 * WalletActivity, and finishes itself. Transfer-authorization responses go to LoginActivity or
 * WalletActivity depending on the pending source stored by WechatTransferManager. Login responses
 * forward the auth code only after WechatLoginManager accepts the returned state. Any other
 * response type opens LoginActivity with no extras.
 */
package com.sysalio.idiomguide.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.sysalio.idiomguide.LoginActivity;
import com.sysalio.idiomguide.PrivacyManager;
import com.sysalio.idiomguide.WalletActivity;
import com.sysalio.idiomguide.WechatLoginManager;
import com.sysalio.idiomguide.WechatTransferManager;

/**
 * 微信 SDK 事件回调入口。
 * 未同意隐私协议时关闭自身，不处理任何回调。
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 未同意隐私协议时，不处理任何微信回调
        if (!PrivacyManager.hasAcceptedPrivacy(this)) {
            finish();
            return;
        }
        // handleIntent parses the launching intent and calls back onReq or onResp on this
        // activity.
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest callback.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // 忽略来自微信的请求
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // 2：分享消息的回调
        if (resp.getType() == 2) {
            finish();
            return;
        }
        // 26：打开业务视图（商家转账授权）的回调
        if (resp.getType() == 26 && resp instanceof WXOpenBusinessView.Resp) {
            WXOpenBusinessView.Resp transferResp = (WXOpenBusinessView.Resp) resp;
            // When WeChat returns no extMsg, a small JSON result is built: cancel gives
            // {"result":"cancel"}, another error such as -1 gives {"result":"error","errCode":-1},
            // and success stays "".
            String extMsg = transferResp.extMsg == null ? "" : transferResp.extMsg;
            if (extMsg.trim().isEmpty()) {
                if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                    extMsg = "{\"result\":\"cancel\"}";
                } else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
                    extMsg = "{\"result\":\"error\",\"errCode\":" + resp.errCode + "}";
                }
            }
            // Every case that is not a pending login authorization, including no pending flag at
            // all, is sent to the wallet screen.
            if (WechatTransferManager.isPendingLoginAuthorization(this)) {
                Intent intent = new Intent(this, LoginActivity.class);
                // With CLEAR_TOP and SINGLE_TOP an existing target instance is brought forward
                // with the screens above it removed, instead of a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("wechat_auto_auth_result", extMsg);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, WalletActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("wechat_transfer_result", extMsg);
                startActivity(intent);
            }
            finish();
            return;
        }
        // Shared target for login responses and for any other response type.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);

        // 1：微信登录授权的回调
        if (resp.getType() == 1 && resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // A success code with a null auth code falls to the last branch and reports error code
            // 0.
            if (resp.errCode == BaseResp.ErrCode.ERR_OK && authResp.code != null) {
                // 校验 OAuth state
                if (WechatLoginManager.validateAndClearState(this, authResp.state)) {
                    intent.putExtra("wechat_code", authResp.code);
                } else {
                    intent.putExtra("wechat_error", "微信授权校验失败，请重新登录");
                }
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // The stored state is cleared on every failure path as well as through
                // validateAndClearState on success.
                WechatLoginManager.clearState(this);
                intent.putExtra("wechat_error", "已取消微信授权");
            } else {
                WechatLoginManager.clearState(this);
                intent.putExtra("wechat_error", "微信授权失败，错误码：" + resp.errCode);
            }
        }
        startActivity(intent);
        finish();
    }
}
