// Stand-in for the WeChat OpenSDK (not available here): the sign-in request and its answer.
package com.tencent.mm.opensdk.modelmsg;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public final class SendAuth {
    private SendAuth() {}

    public static class Req extends BaseReq {
        public String scope, state;
    }

    /**
     * The SDK's answer also carries url, lang and country.
     */
    public static class Resp extends BaseResp {
        public String code, state;
    }
}
