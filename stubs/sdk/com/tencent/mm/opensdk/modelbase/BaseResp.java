// Stand-in for the WeChat OpenSDK (not available here): the WeChat app's answer.
package com.tencent.mm.opensdk.modelbase;

public abstract class BaseResp {
    /**
     * Only ERR_OK here; the SDK also defines failure codes.
     */
    public interface ErrCode {
        int ERR_OK = 0;
    }

    public int errCode;
}
