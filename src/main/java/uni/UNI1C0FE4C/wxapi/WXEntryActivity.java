/*
 * Passes each WeChat SDK callback to this activity through IWXAPI.handleIntent, both for the
 * launching intent and for any later one. Requests are simply dismissed. A response signs the user
 * in through WechatSession.complete only if it matches the state and expiry time stored in the
 * "wechat_login" preferences. Any other reply shows a toast and closes the screen.
 */
package uni.UNI1C0FE4C.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.fenrinia.box.WechatSession;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/** WeChat's answer to WechatSession.authorize: only an OK reply carrying this attempt's state before it expires signs in. */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    IWXAPI api;

    /**
     * If handleIntent does not dispatch the intent, nothing else will close this screen, so it
     * finishes here.
     */
    @Override protected void onCreate(Bundle b) { super.onCreate(b); api = WXAPIFactory.createWXAPI(this, WechatSession.APP_ID, true); if (!api.handleIntent(getIntent(), this)) finish(); }

    /**
     * setIntent makes getIntent return the newest intent, not the one that first started the
     * screen.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); if (!api.handleIntent(intent, this)) finish(); }

    @Override public void onReq(BaseReq req) { finish(); }

    /** The stored state is cleared either way, so one reply is matched once. */
    @Override public void onResp(BaseResp resp) {
        SharedPreferences login = getSharedPreferences("wechat_login", MODE_PRIVATE);
        // The missing-value defaults make a reply fail when no attempt was stored: an empty state
        // is refused, and an expiry of 0 is always in the past.
        String state = login.getString("state", ""); long expires = login.getLong("expires", 0);
        // Clears the whole preference file after reading it and before checking, so a failed check
        // also spends the stored attempt.
        login.edit().clear().apply();
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK && !state.isEmpty()
                && state.equals(((SendAuth.Resp) resp).state) && System.currentTimeMillis() < expires) {
            WechatSession.complete(this, ((SendAuth.Resp) resp).code);
        } else {
            Toast.makeText(this, "微信授权未完成，请重新登录", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
