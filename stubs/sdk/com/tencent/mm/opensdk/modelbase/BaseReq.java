// Stand-in for WeChat's OpenSDK (a sign-in and payment service, not rebuilt here): only the
// members the app calls.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseReq {
    public abstract int getType();
}
