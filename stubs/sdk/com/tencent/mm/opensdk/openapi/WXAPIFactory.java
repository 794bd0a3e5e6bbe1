// Stand-in for the WeChat OpenSDK (not available here), playing the WeChat app itself: it is
// always installed, and a SendAuth.Req is answered at once by starting
// <packageName>.wxapi.WXEntryActivity with a fresh one-time code, the request's state and
// errCode 0; handleIntent turns that intent back into a SendAuth.Resp.
package com.tencent.mm.opensdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import java.util.UUID;

public final class WXAPIFactory {
    private static final String CODE = "wxstub.code", STATE = "wxstub.state", ERR = "wxstub.errCode";

    private WXAPIFactory() {}

    /**
     * Ignores appId and checkSignature, and registerApp accepts any id.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override public boolean registerApp(String id) { return true; }

            @Override public boolean isWXAppInstalled() { return true; }

            @Override public boolean sendReq(BaseReq req) {
                // Share and other requests, which the SDK passes to WeChat, fail here.
                if (!(req instanceof SendAuth.Req)) return false;
                String pkg = context.getPackageName();
                try {
                    context.startActivity(new Intent().setComponent(new ComponentName(pkg, pkg + ".wxapi.WXEntryActivity"))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(CODE, UUID.randomUUID().toString().replace("-", ""))
                            .putExtra(STATE, ((SendAuth.Req) req).state)
                            .putExtra(ERR, BaseResp.ErrCode.ERR_OK));
                    return true;
                } catch (RuntimeException e) {
                    return false;
                }
            }

            @Override public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(CODE) || !intent.hasExtra(ERR)) return false;
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra(ERR, BaseResp.ErrCode.ERR_OK);
                resp.code = intent.getStringExtra(CODE);
                resp.state = intent.getStringExtra(STATE);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
