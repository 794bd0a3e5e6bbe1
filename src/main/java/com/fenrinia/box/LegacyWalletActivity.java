/*
 * Renders the account area as one activity whose content is rebuilt in place. home() draws the
 * profile header, the commission card and the service menus, and page() swaps in a sub-page whose
 * back action returns home or finishes the activity. Boolean intent extras can open the activity
 * straight on announcements, the points guide, points history or the task wallet instead of home.
 * Every network call runs on one background executor and posts back to the UI thread, where a
 * generation counter raised on each content change drops results meant for pages no longer shown.
 * The two withdrawal flows share a busy flag, and task withdrawals persist a request id so that a
 * retried submission resends the same id.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class LegacyWalletActivity extends Activity {
    /**
     * Boolean extras that onResume checks in a fixed order: announcements, guide, history, then
     * wallet. The first one set chooses the page, and page() finishes the activity on back
     * whenever any of them is set.
     */
    static final String EXTRA_ANNOUNCEMENTS = "announcements";
    static final String EXTRA_TASK_POINTS_WALLET = "task_points_wallet";
    static final String EXTRA_TASK_POINTS_HISTORY = "task_points_history";
    static final String EXTRA_TASK_POINTS_GUIDE = "task_points_guide";
    /**
     * Notices whose id is in this set are folded by showAnnouncements into one numbered card;
     * notices with any other id each get their own card.
     */
    private static final Set<Integer> MERGED_NOTICE_IDS =
            new HashSet<>(Arrays.asList(9, 10, 7, 5, 2, 8));

    /**
     * Callback handed a parsed response on the UI thread, and only while the page that started the
     * request is still the current one.
     */
    interface Result {
        void accept(JSONObject response);
    }

    /**
     * A single thread, so background calls run one at a time in the order they were submitted;
     * onDestroy shuts it down.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Container that text(), button(), menu(), the cards and the load helpers append to. Each
     * home() or page() call replaces it.
     */
    LinearLayout body;
    /**
     * Raised whenever the content is replaced or the activity is destroyed. Async work captures
     * the value when it starts and acts only if it is unchanged. For example, a load started at 3
     * is ignored once home() raises the counter to 4.
     */
    int generation;
    /**
     * Set to true by home() and to false by page().
     */
    boolean atHome = true;
    TextView profileName;
    TextView userMeta;
    TextView accountType;
    TextView walletText;
    TextView totalCommission;
    TextView taskValue;
    TextView settlementValue;
    /**
     * Session token that the current content was built for. onResume rebuilds only when the stored
     * token differs or nothing has been built yet.
     */
    private String shownSession;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        Ui.window(this);
        // Restores the id and amount of a pending task withdrawal so they survive activity
        // recreation; onSaveInstanceState writes them.
        if (saved != null) {
            requestId = saved.getString("requestId", "");
            requestAmount = saved.getInt("requestAmount");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The token is read on every resume, so a login or logout done in another activity causes
        // a rebuild when the user comes back.
        String token = getSharedPreferences("legacy_session", MODE_PRIVATE)
                .getString("token", "");
        // Same session and content already built: the current page, including any sub-page, is
        // kept instead of being reset to home.
        if (token.equals(shownSession) && body != null) {
            return;
        }
        shownSession = token;
        // Intent extras are checked before the login state, so these pages open even without a
        // token; only the home fallback requires one.
        if (getIntent().getBooleanExtra(EXTRA_ANNOUNCEMENTS, false)) {
            announcements();
        } else if (getIntent().getBooleanExtra(EXTRA_TASK_POINTS_GUIDE, false)) {
            pointsGuide();
        } else if (isTaskPointsHistory()) {
            rows("积分明细", "Task/GetOrderList", false);
        } else if (getIntent().getBooleanExtra(EXTRA_TASK_POINTS_WALLET, false)) {
            tasks();
        } else if (logged()) {
            home();
        } else if (getParent() instanceof GameShellActivity) {
            ((GameShellActivity) getParent()).select(0);
        } else {
            startActivity(new Intent(this, LegacyAccountActivity.class));
            finish();
        }
    }

    private boolean isTaskPointsHistory() {
        return getIntent().getBooleanExtra(EXTRA_TASK_POINTS_HISTORY, false);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Saved so that a recreated activity still knows the request id of a withdrawal whose
        // result has not been confirmed.
        state.putString("requestId", requestId);
        state.putInt("requestAmount", requestAmount);
    }

    void page(String title) {
        atHome = false;
        // Raising the counter here invalidates every request started by the previous content.
        generation++;
        body = GameUi.page(this, title, () -> {
            // Back finishes the activity when it was opened directly on a sub-page through an
            // extra, or when the page has the earnings-services title. Otherwise back rebuilds the
            // home screen.
            if (getIntent().getBooleanExtra(EXTRA_ANNOUNCEMENTS, false)
                    || getIntent().getBooleanExtra(EXTRA_TASK_POINTS_WALLET, false)
                    || isTaskPointsHistory()
                    || getIntent().getBooleanExtra(EXTRA_TASK_POINTS_GUIDE, false)
                    || title.equals("我的 · 收益服务")) {
                finish();
            } else {
                home();
            }
        });
    }

    void text(String value) {
        body.addView(Ui.text(this, value, 17, Ui.INK, false));
        Ui.gap(body, 12);
    }

    /**
     * Appends a full-width 50dp button with a 10dp bottom gap; a tap runs the action on the UI
     * thread.
     */
    void button(String label, Runnable action) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(15);
        button.setTextColor(Ui.PURPLE);
        Ui.round(button, Color.WHITE, 14);
        LinearLayout.LayoutParams params = Ui.lp(this, -1, 50);
        params.bottomMargin = Ui.d(this, 10);
        body.addView(button, params);
        button.setOnClickListener(view -> action.run());
    }

    /**
     * Login is judged only by a non-empty stored token; this method does not check the token with
     * the server.
     */
    boolean logged() {
        return !getSharedPreferences("legacy_session", MODE_PRIVATE)
                .getString("token", "").isEmpty();
    }

    void catalog(int index) {
        GameShellActivity.navigate(this, index);
    }

    void home() {
        // Home rebuilds everything from scratch and raises generation just as page() does, so late
        // results from a sub-page never write into the new views.
        atHome = true;
        generation++;
        LinearLayout page = Ui.col(this);
        page.setBackgroundColor(0xFFF6F7FB);
        setContentView(page);
        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        body = Ui.col(this);
        Ui.pad(body, 14, 14, 14, 24);
        scroll.addView(body);
        // Tab 4 is this screen, so its action is empty; the other four tabs go through the shell
        // navigation.
        OldBoxUi.tabs(this, page, 4, () -> catalog(0), () -> catalog(1), () -> catalog(2),
                () -> catalog(3), () -> { });
        LinearLayout toolbar = Ui.row(this);
        GameUi.headerBar(this, toolbar);
        Ui.pad(toolbar, 12, 0, 12, 0);
        // Inserted at position 0 so the header comes before the scroll view, which was added to
        // the page first.
        page.addView(toolbar, 0, Ui.lp(this, -1, -2));
        LinearLayout titleColumn = Ui.col(this);
        titleColumn.addView(Ui.text(this, "我的", 22, 0xFF211D32, true));
        titleColumn.addView(GameUi.headerSubtitle(this, "管理账号、收益和下载"));
        toolbar.addView(titleColumn, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout actions = Ui.row(this);
        Ui.round(actions, 0xFFF0EDF8, 20);
        toolbar.addView(actions);
        ImageView announcement = new ImageView(this);
        announcement.setImageResource(R.drawable.game_line_announcement);
        announcement.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Ui.pad(announcement, 5, 5, 5, 5);
        announcement.setColorFilter(0xFF6044CE);
        announcement.setContentDescription("公告");
        actions.addView(announcement, Ui.lp(this, 36, 36));
        announcement.setOnClickListener(view -> announcements());
        ImageView settingsIcon = new ImageView(this);
        settingsIcon.setImageResource(R.drawable.game_line_gear);
        settingsIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        settingsIcon.setColorFilter(0xFF6044CE);
        Ui.pad(settingsIcon, 7, 7, 7, 7);
        settingsIcon.setContentDescription("设置");
        actions.addView(settingsIcon, Ui.lp(this, 40, 40));
        settingsIcon.setOnClickListener(view -> settings());
        LinearLayout profile = Ui.row(this);
        profile.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(profile, 14, 14, 14, 14);
        PolishUi.surface(this, profile, 18, 1);
        body.addView(profile, Ui.lp(this, -1, -2));
        ImageView avatar = new ImageView(this);
        avatar.setImageResource(R.drawable.cat_avatar);
        // nextInt(129) returns 0 to 128, so the avatar number runs from 1 to 129. A new number is
        // picked on every home() rebuild.
        int avatarNo = new Random().nextInt(129) + 1;
        LegacyImages.load(avatar,
                "https://cdn.example/box/Avatar/img%20("
                        + avatarNo + ").jpeg");
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.round(avatar, Color.WHITE, 18);
        profile.addView(avatar, Ui.lp(this, 54, 54));
        LinearLayout identity = Ui.col(this);
        Ui.pad(identity, 12, 0, 0, 0);
        profile.addView(identity, new LinearLayout.LayoutParams(0, -2, 1));
        // The label and every visibility below depend on logged() at build time. A later login is
        // picked up by onResume through the token comparison.
        profileName = Ui.text(this, logged() ? "我的账号" : "登录 / 注册", 18, 0xFF29263E, true);
        profileName.setMaxLines(1);
        profileName.setEllipsize(TextUtils.TruncateAt.END);
        identity.addView(profileName);
        Ui.gap(identity, 7);
        LinearLayout level = Ui.row(this);
        level.addView(new IconView(this, "vip", 0xFF3996E8, false), Ui.lp(this, 17, 17));
        TextView levelText = Ui.text(this, " 尊享会员", 12, 0xFF7771BD, false);
        levelText.setGravity(Gravity.CENTER_VERTICAL);
        levelText.setIncludeFontPadding(true);
        levelText.setMinHeight(Ui.d(this, 22));
        level.addView(levelText, Ui.lp(this, -2, -2));
        identity.addView(level);
        level.setVisibility(logged() ? View.VISIBLE : View.GONE);
        if (logged()) {
            Ui.gap(identity, 7);
        }
        userMeta = Ui.text(this, "", 9.5f, 0xFF8D87A0, false);
        identity.addView(userMeta);
        userMeta.setVisibility(logged() ? View.VISIBLE : View.GONE);
        accountType = Ui.text(this, "", 11, 0xFF8D87A0, false);
        accountType.setGravity(Gravity.RIGHT);
        accountType.setVisibility(logged() ? View.VISIBLE : View.GONE);
        profile.addView(accountType, Ui.lp(this, 75, -2));
        // The profile cached from the last fetch is bound first, so the header fills in before the
        // network answers. A malformed cache is ignored and the placeholders stay.
        if (logged()) {
            try {
                bindProfile(new JSONObject(getSharedPreferences("legacy_session", MODE_PRIVATE)
                        .getString("userInfo", "{}")));
            } catch (Exception ignored) { }
        }
        // Only the logged-out header is clickable, and a tap opens the account activity.
        if (!logged()) {
            profile.setOnClickListener(view ->
                    startActivity(new Intent(this, LegacyAccountActivity.class)));
        }
        Ui.gap(body, 20);
        commissionCard();
        serviceHeading("收益服务", "");
        LinearLayout services = Ui.row(this);
        Ui.pad(services, 4, 14, 4, 14);
        PolishUi.surface(this, services, 18, 2);
        body.addView(services, Ui.lp(this, -1, -2));
        // Each service tile is wrapped in authenticated(), so a tap without a token opens the
        // account activity instead.
        tile(services, R.drawable.game_line_coin, "金币提现", "收益提现",
                () -> authenticated(this::companies));
        tile(services, R.drawable.game_line_tasks, "任务提现", "任务积分专属入口",
                () -> authenticated(this::tasks));
        tile(services, R.drawable.game_line_send, "邀请好友", "分享赚取佣金",
                () -> authenticated(this::invite));
        GameAdSlots.add(this, body, "game_mine_feed", true);
        serviceHeading("常用服务", "");
        menu("用户指南", () -> open("https://portal.example/company/box/help.html"));
        menu("联系我们", this::contact);
        menu("下载管理", () ->
                startActivity(new Intent(this, LegacyDownloadsActivity.class)));
        menu("关于我们", this::about);
        menu("后台地址", () -> GameRefUi.backend(this));
        menu("设置", this::settings);
        GameUi.style(this);
        Ui.statusBar(this, Color.WHITE);
        GameAdSlots.add(this, body, "game_mine_banner", false);
        // Logged-out users get only the static layout, and no requests are sent.
        if (!logged()) {
            return;
        }
        // The fresh profile is bound as received and replaces the cache. What is stored is
        // GameProfile.safe(data), not the raw response.
        loadHome("base/GetUserInfo", LegacyApi.args(), response -> {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                bindProfile(data);
                getSharedPreferences("legacy_session", MODE_PRIVATE).edit()
                        .putString("userInfo", GameProfile.safe(data).toString()).apply();
            }
        });
        // taskCoin feeds the task metric and, through updateCommission, the total. An empty value
        // shows "/" and also keeps the total at "/".
        loadHome("Task/GetSummary", LegacyApi.args(), response -> {
            JSONObject data = response.optJSONObject("data");
            if (data != null) {
                taskCommission = data.optString("taskCoin", "");
                taskValue.setText(taskCommission.isEmpty() ? "/" : taskCommission);
                updateCommission();
            }
        });
    }

    /**
     * Creates the total view and the per-source value views that bindProfile and the summary
     * callback update later. All of them start as "/" until data arrives.
     */
    private void commissionCard() {
        LinearLayout card = Ui.col(this);
        Ui.pad(card, 16, 16, 16, 16);
        Ui.round(card, 0xFFEEEBFB, 18);
        body.addView(card, Ui.lp(this, -1, -2));
        card.addView(Ui.text(this, "我的所有佣金", 16, 0xFF211D32, true));
        Ui.gap(card, 4);
        card.addView(Ui.text(this, "金币、积分和钻石", 12, 0xFF6B657C, false));
        Ui.gap(card, 10);
        totalCommission = Ui.text(this, "/", 34, 0xFF211D32, true);
        card.addView(totalCommission);
        Ui.gap(card, 14);
        LinearLayout metrics = Ui.row(this);
        metrics.setBaselineAligned(false);
        card.addView(metrics, Ui.lp(this, -1, -2));
        walletText = metric(metrics, "广告金币", 0xFF855009);
        taskValue = metric(metrics, "任务积分", 0xFF6044CE);
        TextView diamond = metric(metrics, "兑换钻石", 0xFF1766BF);
        diamond.setContentDescription("兑换钻石余额暂未接入");
    }

    private TextView metric(LinearLayout row, String label, int color) {
        LinearLayout item = Ui.col(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        // Only items after the first get a start margin, so three metrics produce two 6dp gaps and
        // no gap before the first.
        if (row.getChildCount() > 0) params.setMarginStart(Ui.d(this, 6));
        row.addView(item, params);
        Ui.pad(item, 8, 9, 8, 9);
        Ui.round(item, 0xDFFFFFFF, 12);
        item.addView(Ui.text(this, label, 11, color, true));
        Ui.gap(item, 5);
        TextView value = Ui.text(this, "/", 15, 0xFF211D32, true);
        item.addView(value);
        return value;
    }

    private void pointsGuide() {
        // Static guide page with no network call. Its back action finishes the activity when it
        // was opened through the guide extra.
        page("玩法说明");
        guideCard("积分任务怎么玩", "淘金和悬赏获得的积分会合并，可在「积分明细」查询，并在「我的 → 任务提现」统一申请提现。", 0xFFE5F2EC, 0xFF326D61);
        guideCard("01  淘金任务 · 游戏大厅", "选好游戏任务后，先查看关卡、奖励和安装要求。完成指定关卡并通过核验后可获得积分，更高关卡通常对应更高奖励。\n\n请从黑猫盒子的任务页下载安装。安装后一般先返回盒子，再从原任务页启动游戏；具体以游戏任务页说明为准。", 0xFFFFF2D9, 0xFF9A5512);
        guideCard("02  悬赏任务 · 任务大厅", "商家会发布扫码、下载 App、注册等任务。接单前先看清步骤、完成条件以及需要在哪一步截图。\n\n按要求上传截图，等待审核。审核通过后，对应积分会计入余额。", 0xFFE6F1FC, 0xFF235A83);
        guideCard("03  合并积分 · 统一提现", "淘金和悬赏的积分可以合并提现。10,000 积分折合 1 元，满 5 元（50,000 积分）可申请。具体到账和审核规则以提现页面为准。", 0xFFEEE8FA, 0xFF463675);
        guideCard("遇到问题？", "在「我的 → 联系我们」可咨询客服。", 0xFFEEF0F3, 0xFF2C3440);
    }

    /**
     * Adds a card to body with its own background colour, a coloured title and line-spaced
     * content.
     */
    private void guideCard(String title, String content, int background, int titleColor) {
        LinearLayout card = GameRefUi.card(this, body, null);
        Ui.round(card, background, 16);
        GameRefUi.text(this, card, title, 17, titleColor, true);
        Ui.gap(card, 7);
        TextView text = Ui.text(this, content, 14, 0xFF2C3440, false);
        text.setLineSpacing(Ui.d(this, 4), 1);
        card.addView(text, Ui.lp(this, -1, -2));
    }

    /**
     * Each tile has equal weight and zero width, so the tiles in one row share its width evenly.
     */
    void tile(LinearLayout row, int icon, String title, String detail, Runnable action) {
        LinearLayout item = Ui.col(this);
        item.setGravity(Gravity.CENTER);
        row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView iconView = new ImageView(this);
        iconView.setImageResource(icon);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Ui.pad(iconView, 8, 8, 8, 8);
        Ui.round(iconView, 0xFFF0ECFF, 12);
        item.addView(iconView, Ui.lp(this, 38, 38));
        Ui.gap(item, 8);
        TextView titleView = Ui.text(this, title, 11, 0xFF29263E, false);
        titleView.setGravity(Gravity.CENTER);
        item.addView(titleView, Ui.lp(this, -1, 26));
        TextView detailView = Ui.text(this, detail, 9, 0xFFA49EB5, false);
        detailView.setGravity(Gravity.CENTER);
        item.addView(detailView, Ui.lp(this, -1, -2));
        item.setOnClickListener(view -> action.run());
    }

    void menu(String title, Runnable action) {
        LinearLayout row = Ui.row(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        Ui.pad(row, 14, 9, 14, 9);
        PolishUi.surface(this, row, 12, 1);
        LinearLayout.LayoutParams params = Ui.lp(this, -1, -2);
        params.bottomMargin = Ui.d(this, 10);
        body.addView(row, params);
        ImageView iconView = new ImageView(this);
        // The icon is chosen from the title text, so a given label always gets the same icon.
        iconView.setImageResource(PolishUi.menuIcon(title));
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Ui.round(iconView, 0xFFF0ECFF, 9);
        Ui.pad(iconView, 6, 6, 6, 6);
        row.addView(iconView, Ui.lp(this, 32, 32));
        TextView label = Ui.text(this, title, 13, 0xFF29263E, false);
        Ui.pad(label, 12, 0, 0, 0);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(Ui.text(this, "›", 21, 0xFFAAAAAA, false));
        row.setOnClickListener(view -> action.run());
    }

    /**
     * Runs the action only when a token is stored. Otherwise it opens the account activity, and
     * the action is not run afterwards.
     */
    void authenticated(Runnable action) {
        if (logged()) {
            action.run();
        } else {
            startActivity(new Intent(this, LegacyAccountActivity.class));
        }
    }

    void serviceHeading(String title, String detail) {
        LinearLayout row = Ui.row(this);
        Ui.pad(row, 2, 20, 2, 12);
        body.addView(row);
        row.addView(Ui.text(this, title, 17, 0xFF211D32, true),
                new LinearLayout.LayoutParams(0, -2, 1));
        // An empty detail adds no second label, and the title row then holds only the title.
        if (!detail.isEmpty()) {
            row.addView(Ui.text(this, detail, 11, 0xFF6B657C, false));
        }
    }

    void updateCommission() {
        // Does nothing until the total view has been created by commissionCard.
        if (totalCommission == null) {
            return;
        }
        try {
            // Both parts are required. If either source has not reported yet, the total stays "/".
            if (adCommission.isEmpty() || taskCommission.isEmpty()) {
                totalCommission.setText("/");
                return;
            }
            // BigDecimal keeps exact decimals. "12.50" plus "3" gives 15.50, which is stripped to
            // 15.5. "100" plus "0" strips to 1E+2, and toPlainString prints that as 100.
            totalCommission.setText(new BigDecimal(adCommission)
                    .add(new BigDecimal(taskCommission))
                    .stripTrailingZeros()
                    .toPlainString());
        } catch (Exception ignored) {
            totalCommission.setText("/");
        }
    }

    void bindProfile(JSONObject data) {
        // Accepts either an object that wraps userInfo or a flat user object.
        JSONObject user = data.optJSONObject("userInfo");
        if (user == null) {
            user = data;
        }
        // The name is taken from the first present key among user, username and userName. An empty
        // result keeps the existing label.
        String name = user.optString("user", user.optString("username",
                user.optString("userName", "")));
        if (!name.isEmpty()) {
            profileName.setText(name);
        }
        // An empty registerType shows a pending notice, "person" shows an individual user, and any
        // other value shows a team user. The id falls back to the stored uid, and to a dash when
        // both are empty.
        String registerType = user.optString("registerType");
        String id = user.optString("id", getSharedPreferences("legacy_session",
                MODE_PRIVATE).getString("uid", ""));
        accountType.setText((registerType.isEmpty()
                ? "账户信息待更新"
                : ("person".equals(registerType) ? "个人用户" : "团队用户"))
                + "\nID:" + (id.isEmpty() ? "—" : id));
        // The login time is taken from the first present key among loginTime, lastLoginTime and
        // lastLoginDate. When none is present, a pending notice is shown instead.
        String loginTime = user.optString("loginTime",
                user.optString("lastLoginTime", user.optString("lastLoginDate", "")));
        userMeta.setText("最近登录：" + (loginTime.isEmpty() ? "待同步" : loginTime));
        // Only a payload that contains balanceCoin updates the ad-coin metric and the total, and
        // only once the metric view exists.
        if (walletText != null && user.has("balanceCoin")) {
            adCommission = user.optString("balanceCoin");
            walletText.setText(adCommission.isEmpty() ? "/" : adCommission);
            updateCommission();
        }
    }

    void settings() {
        // Settings sub-page. Back returns home because no extra selects this page.
        page("设置");
        menu("盒子切换", this::chooseDefaultBox);
        menu("用户协议", () -> startActivity(new Intent(
                this, LegacyAgreementActivity.class)));
        menu("隐私政策", () -> LegacyAgreementActivity.open(this, "privacy"));
        menu("权限管理", () -> LegacyAgreementActivity.open(this, "permissions"));
        menu("检查更新", this::update);
        menu("退出登录", this::logout);
    }

    private void returnToToolbox() {
        // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity in the task and
        // closes the activities above it, instead of stacking a new instance.
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    private void chooseDefaultBox() {
        SharedPreferences preferences =
                getSharedPreferences("box", MODE_PRIVATE);
        // When the flag has never been written, the default is false, so the toolbox row is marked
        // as selected.
        boolean inGameBox = preferences.getBoolean("start_in_game_box", false);
        Dialog dialog = new Dialog(this);
        LinearLayout panel = Ui.col(this);
        Ui.pad(panel, 20, 20, 20, 16);
        Ui.round(panel, Color.WHITE, 22);
        panel.addView(Ui.text(this, "盒子切换", 20, 0xFF211D32, true));
        Ui.gap(panel, 6);
        panel.addView(Ui.text(this, "下次启动时进入", 13, 0xFF6B657C, false));
        Ui.gap(panel, 14);
        String[] names = {"工具箱", "游戏盒子"};
        for (int index = 0; index < names.length; index++) {
            // Row 1 is the game box, so a row is selected when its index matches the stored flag.
            // With the flag false, row 0 is marked and row 1 is not.
            boolean selected = (index == 1) == inGameBox;
            String name = names[index];
            // Captured for each row so that the click listener writes the value that row stands
            // for.
            boolean gameBox = index == 1;
            LinearLayout row = Ui.row(this);
            row.setGravity(Gravity.CENTER_VERTICAL);
            Ui.pad(row, 14, 0, 14, 0);
            Ui.round(row, selected ? 0xFFEEE9FF : 0xFFF5F5F9, 12);
            panel.addView(row, Ui.lp(this, -1, 48));
            row.addView(Ui.text(this, name, 15, selected ? 0xFF6044CE : 0xFF211D32, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            if (selected) {
                row.addView(Ui.text(this, "✓", 17, 0xFF6044CE, true));
            }
            row.setSelected(selected);
            row.setOnClickListener(view -> {
                // Only the preference changes. The current screen stays as it is, and the choice
                // takes effect at the next launch.
                preferences.edit().putBoolean("start_in_game_box", gameBox).apply();
                dialog.dismiss();
                Toast.makeText(this, "下次启动将进入" + name, Toast.LENGTH_SHORT).show();
            });
            Ui.gap(panel, 8);
        }
        TextView toolbox = Ui.button(this, "前往工具箱 ›", false, () -> {
            dialog.dismiss();
            returnToToolbox();
        });
        toolbox.setGravity(Gravity.CENTER);
        Ui.round(toolbox, 0xFFF5F2FF, 12);
        panel.addView(toolbox, Ui.lp(this, -1, 44));
        dialog.setContentView(panel);
        Window window = dialog.getWindow();
        // A transparent window background lets the rounded corners of the panel show.
        window.setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // The size is set after show() so that it applies to the shown window: the screen width
        // minus 40dp, capped at 360dp. At density 3 on a 1080px screen this is min(960, 1080),
        // which is 960px.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - Ui.d(this, 40),
                Ui.d(this, 360));
        window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void announcements() {
        page("公告");
        // Captured after page() has raised the counter, so both callbacks below act only on this
        // announcements page.
        int current = generation;
        ProgressBar progressBar = new ProgressBar(this);
        LinearLayout.LayoutParams params = Ui.lp(this, 32, 32);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        body.addView(progressBar, params);
        worker.execute(() -> {
            try {
                JSONObject response = LegacyApi.publicCall(this,
                        "Public/BoxIndex", new JSONObject());
                // getJSONObject throws when data is missing, which sends the call down the failure
                // path. A missing noticeList only yields null, which is shown as no notices.
                JSONArray notices = response.getJSONObject("data").optJSONArray("noticeList");
                runOnUiThread(() -> {
                    // The result is dropped if the activity is finishing or destroyed, or if
                    // another page has replaced this one.
                    if (!isFinishing() && !isDestroyed() && current == generation) {
                        body.removeView(progressBar);
                        showAnnouncements(notices);
                    }
                });
            } catch (Exception ignored) {
                runOnUiThread(() -> {
                    if (!isFinishing() && !isDestroyed() && current == generation) {
                        body.removeView(progressBar);
                        // Retry calls announcements() again, which builds a new page with its own
                        // generation and its own spinner.
                        GameRefUi.action(this, body, "加载失败，点击重试",
                                this::announcements);
                    }
                });
            }
        });
    }

    private void showAnnouncements(JSONArray notices) {
        List<String> mergedMessages = new ArrayList<>();
        List<String> separateMessages = new ArrayList<>();
        // A null array skips the loop and leads to the empty state below.
        for (int index = 0; notices != null && index < notices.length(); index++) {
            JSONObject item = notices.optJSONObject(index);
            if (item == null) {
                continue;
            }
            String message = item.optString("message", "").trim();
            if (!message.isEmpty()) {
                // Notices whose id is in MERGED_NOTICE_IDS are merged into one numbered card,
                // for example "1. a\n\n2. b". Every other non-empty notice gets its own card.
                // Blank messages are skipped.
                if (MERGED_NOTICE_IDS.contains(item.optInt("id"))) {
                    mergedMessages.add(message);
                } else {
                    separateMessages.add(message);
                }
            }
        }
        if (!mergedMessages.isEmpty()) {
            StringBuilder text = new StringBuilder();
            for (int index = 0; index < mergedMessages.size(); index++) {
                if (index > 0) {
                    text.append("\n\n");
                }
                text.append(index + 1).append(". ").append(mergedMessages.get(index));
            }
            // 条目以换行分隔，合并为一张卡片。
            addAnnouncementCard(text.toString());
        }
        // Separate notices follow the merged card, in the order the response lists them.
        for (String message : separateMessages) {
            addAnnouncementCard(message);
        }
        // Shown only when every notice was missing or blank, or when there was no list at all.
        if (mergedMessages.isEmpty() && separateMessages.isEmpty()) {
            GameUi.empty(this, body, "暂无公告", "新的公告会显示在这里");
        }
    }

    private void addAnnouncementCard(String message) {
        LinearLayout card = GameRefUi.card(this, body, null);
        LinearLayout title = Ui.row(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(title);
        ImageView icon = new ImageView(this);
        icon.setImageResource(R.drawable.game_line_announcement);
        icon.setImageTintList(ColorStateList.valueOf(0xFF6044CE));
        Ui.round(icon, 0xFFEEE9FF, 8);
        Ui.pad(icon, 5, 5, 5, 5);
        title.addView(icon, Ui.lp(this, 28, 28));
        TextView heading = Ui.text(this, "系统公告", 13, 0xFF211D32, true);
        Ui.pad(heading, 9, 0, 0, 0);
        title.addView(heading);
        Ui.gap(card, 10);
        GameRefUi.text(this, card, message, 14, 0xFF6B657C, false);
    }

    private void logout() {
        if (!logged()) {
            Toast.makeText(this, "当前未登录", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this).setMessage("确认退出登录？")
                .setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> {
                    // Clears every key in the session store, including the token, the cached
                    // userInfo and the uid, so logged() becomes false.
                    getSharedPreferences("legacy_session", MODE_PRIVATE).edit().clear().apply();
                    // Inside the shell this switches to tab 0; standalone, the activity closes.
                    if (getParent() instanceof GameShellActivity) {
                        ((GameShellActivity) getParent()).select(0);
                    } else {
                        finish();
                    }
                }).show();
    }

    void about() {
        // Static page with no network call. The copy action copies the company name, phone number
        // and WeChat id, but not the website.
        page("关于我们");
        LinearLayout identity = GameRefUi.card(this, body, null);
        identity.setGravity(Gravity.CENTER);
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.cat_logo);
        identity.addView(logo, Ui.lp(this, 72, 72));
        Ui.gap(identity, 16);
        GameRefUi.text(this, identity, "黑猫盒子", 23, 0xFF211D32, true);
        Ui.gap(identity, 8);
        GameRefUi.text(this, identity, "发现游戏的更多可能", 13, 0xFF6B657C, false);
        Ui.gap(identity, 12);
        GameRefUi.text(this, identity, "Version 9.1.8", 12, Ui.PURPLE, true);
        GameRefUi.text(this, GameRefUi.card(this, body, "关于黑猫"),
                "黑猫盒子汇集游戏信息、下载管理和实用工具，陪你发现值得体验的内容。我们持续优化页面和使用体验，让查找、下载和管理更顺手。",
                14, 0xFF6B657C, false);
        LinearLayout contact = GameRefUi.card(this, body, "联系我们");
        GameRefUi.text(this, contact, "示例科技有限公司", 16, 0xFF211D32, true);
        Ui.gap(contact, 12);
        GameRefUi.text(this, contact, "联系电话：13000000000\n客服微信：support-01\n官方网站：https://www.vendor.example", 13, 0xFF6B657C, false);
        GameRefUi.action(this, contact, "复制联系信息", () ->
                GameRefUi.copy(this, "联系信息", "示例科技有限公司\n" + "13000000000\nsupport-01"));
        LinearLayout notice = GameRefUi.card(this, body, "服务与说明");
        GameRefUi.text(this, notice, "游戏与第三方服务由相应提供方运营，具体规则以其说明为准。遇到账号、下载或使用问题，请通过客服渠道联系我们。", 13, 0xFF6B657C, false);
        GameRefUi.action(this, notice, "用户协议", () -> startActivity(new Intent(this, LegacyAgreementActivity.class)));
        GameRefUi.action(this, notice, "隐私政策", () -> LegacyAgreementActivity.open(this, "privacy"));
    }

    void contact() {
        // Static contact page. Each support() card copies its own value, and the WeChat card also
        // gets a QR image loaded from the network.
        page("联系客服");
        GameUi.hero(this, body, "联系客服", "专业客服团队为您服务", "多渠道联系 · 快速响应 · 专业解答");
        serviceHeading("QQ客服", "");
        support("客服专员", "游戏咨询与账号问题", "QQ号码", "10000001", "复制QQ号");
        support("技术支持", "游戏异常与Bug反馈", "QQ号码", "10000002", "复制QQ号");
        support("充值客服", "充值问题与退款申请", "QQ号码", "10000003", "复制QQ号");
        serviceHeading("微信客服", "");
        // The returned card lets the QR image and its hint be added under the WeChat entry.
        LinearLayout official = support("官方微信客服", "一对一专业服务", "微信号", "support-01", "复制微信号");
        ImageView qr = new ImageView(this);
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams params = Ui.lp(this, 180, 180);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = Ui.d(this, 18);
        official.addView(qr, params);
        LegacyImages.load(qr, "https://cdn.example/box/wxqrcode.png");
        Ui.gap(official, 10);
        TextView hint = Ui.text(this, "打开微信扫一扫，添加客服微信", 12, 0xFF6B657C, false);
        hint.setGravity(Gravity.CENTER);
        official.addView(hint, Ui.lp(this, -1, -2));
        GameRefUi.text(this, GameRefUi.card(this, body, "客服提示"), "联系时请描述问题发生的步骤，并准备账号ID、必要截图或订单信息。请勿向任何人提供密码、短信验证码或支付口令。", 13, 0xFF6B657C, false);
        faq("如何快速联系到客服？", "建议先添加微信客服，说明问题并提供必要的截图，便于处理。");
        faq("客服不回复怎么办？", "可能是非工作时间或消息被遗漏，可稍后重试或联系其他客服。");
        faq("处理问题需要提供什么信息？", "账号问题提供用户ID；充值问题提供订单截图；技术问题提供问题描述、设备和截图。");
    }

    /**
     * Builds a titled card that shows the value with a tap target. The tap copies the value and
     * uses the label as the clip label.
     */
    LinearLayout support(String title, String detail, String label, String value, String actionText) {
        LinearLayout card = GameRefUi.card(this, body, title);
        GameRefUi.text(this, card, detail, 12, 0xFF6B657C, false);
        Ui.gap(card, 16);
        LinearLayout row = Ui.row(this);
        card.addView(row);
        LinearLayout info = Ui.col(this);
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        GameRefUi.text(this, info, label, 11, 0xFF6B657C, false);
        Ui.gap(info, 6);
        GameRefUi.text(this, info, value, 19, 0xFF211D32, true);
        TextView action = Ui.text(this, actionText, 12, Ui.PURPLE, true);
        Ui.pad(action, 10, 10, 10, 10);
        Ui.round(action, 0xFFF0EAFF, 12);
        row.addView(action);
        action.setOnClickListener(view -> GameRefUi.copy(this, label, value));
        return card;
    }

    /**
     * Copies directly through the system clipboard and shows its own toast, instead of going
     * through GameRefUi.copy as support() does.
     */
    void contactCard(String title, String label, String value) {
        serviceHeading(title, "");
        LinearLayout card = Ui.col(this);
        Ui.pad(card, 16, 16, 16, 16);
        Ui.round(card, Color.WHITE, 16);
        body.addView(card, Ui.lp(this, -1, -2));
        card.addView(Ui.text(this, label, 14, Ui.INK, true));
        Ui.gap(card, 12);
        card.addView(Ui.text(this, value, 18, Ui.INK, false));
        TextView copy = Ui.text(this, "复制账号", 12, Ui.PURPLE, false);
        Ui.pad(copy, 0, 12, 0, 0);
        card.addView(copy);
        copy.setOnClickListener(view -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(
                    ClipData.newPlainText(label, value));
            Toast.makeText(this, "已复制", Toast.LENGTH_SHORT).show();
        });
    }

    /**
     * The answer starts hidden, and tapping the question toggles it.
     */
    void faq(String question, String answer) {
        LinearLayout card = GameRefUi.card(this, body, null);
        TextView title = Ui.text(this, question + "  +", 14, 0xFF211D32, true);
        card.addView(title);
        TextView answerView = Ui.text(this, answer, 13, 0xFF6B657C, false);
        Ui.pad(answerView, 0, 12, 0, 0);
        answerView.setVisibility(View.GONE);
        card.addView(answerView);
        title.setOnClickListener(view -> {
            // Toggles from the current visibility: a hidden answer becomes visible and the marker
            // changes from + to −, and the next tap reverses both.
            boolean visible = answerView.getVisibility() == View.VISIBLE;
            answerView.setVisibility(visible ? View.GONE : View.VISIBLE);
            title.setText(question + (visible ? "  +" : "  −"));
        });
    }

    void tasks() {
        page("任务收益与提现");
        // Reset to zero so that apply() rejects any positive amount until balance is assigned
        // again.
        balance = 0;
        new GameTaskWallet(this, true);
    }

    /**
     * Task-point balance that apply() compares with amount × 10,000.
     */
    long balance;
    int requestAmount;
    /**
     * Shared by both withdrawal flows so that only one submission runs at a time. It is cleared on
     * the UI thread when the call returns or fails.
     */
    boolean busy;
    /**
     * Id of the task withdrawal being submitted; empty when none is pending.
     */
    String requestId = "";
    /**
     * Raw decimal strings from the server. Empty means not yet known, which keeps the total at
     * "/".
     */
    String adCommission = "";
    String taskCommission = "";

    /**
     * Submits a task withdrawal of amount yuan at 10,000 points per yuan. For example, 5 yuan
     * needs a balance of at least 50,000 points.
     */
    void apply(int amount) {
        if (busy) {
            return;
        }
        if (balance < amount * 10_000L) {
            Toast.makeText(this, "任务积分不足", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("确认任务提现")
                .setMessage("提现 " + amount + " 元，扣除 "
                        + amount * 10_000 + " 任务积分，手续费0元。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认提交", (dialog, which) -> {
                    // Checked again when the user confirms, since another submission may have
                    // started while this dialog was open.
                    if (busy) {
                        return;
                    }
                    busy = true;
                    String userId = getSharedPreferences("legacy_session",
                            MODE_PRIVATE).getString("uid", "");
                    // The pending id is keyed by user and amount. Retrying the same amount after
                    // an unconfirmed result resends the same requestId, while a different amount
                    // gets its own id.
                    String pendingKey = "withdraw-" + userId + "-" + amount;
                    requestId = getSharedPreferences("legacy_pending", MODE_PRIVATE)
                            .getString(pendingKey, "");
                    if (requestId.isEmpty()) {
                        requestId = "task-" + UUID.randomUUID();
                        requestAmount = amount;
                        // commit() writes synchronously and reports failure, so the id is on disk
                        // before the request is sent. If saving fails, nothing is sent and busy is
                        // released.
                        if (!getSharedPreferences("legacy_pending", MODE_PRIVATE).edit()
                                .putString(pendingKey, requestId).commit()) {
                            busy = false;
                            Toast.makeText(this, "无法保存申请，请重试", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    int current = generation;
                    // Copied so that the background call sends the id chosen here, whatever later
                    // happens to the field.
                    String expectedRequestId = requestId;
                    worker.execute(() -> {
                        try {
                            LegacyApi.call(this, "Task/ApplyWithdraw", LegacyApi.args(
                                    "amount", amount,
                                    "requestId", expectedRequestId));
                            runOnUiThread(() -> {
                                busy = false;
                                // Only success removes the pending id. The field is cleared even
                                // when the page has changed since the request started.
                                getSharedPreferences("legacy_pending", MODE_PRIVATE).edit()
                                        .remove(pendingKey).apply();
                                requestId = "";
                                // If the user has left this page or the activity is finishing, no
                                // dialog is shown.
                                if (isFinishing() || current != generation) {
                                    return;
                                }
                                new AlertDialog.Builder(this)
                                        .setMessage("申请已提交，请查看提现记录")
                                        .setPositiveButton("查看记录", (d, w) ->
                                                rows("任务提现记录", "Task/GetWithdrawList", true))
                                        .show();
                            });
                        } catch (Exception e) {
                            // On failure the pending id is kept, so a later confirmation of the
                            // same amount reuses it. This dialog appears even after a page change;
                            // only finishing suppresses it.
                            runOnUiThread(() -> {
                                busy = false;
                                if (isFinishing()) {
                                    return;
                                }
                                new AlertDialog.Builder(this)
                                        .setMessage("提交结果未确认：" + e.getMessage()
                                                + "。请先查看提现记录再重试。")
                                        .setPositiveButton("确定", null)
                                        .show();
                            });
                        }
                    });
                })
                .show();
    }

    /**
     * Generic list page. withdraw selects between withdrawal rows and points rows, and the same
     * loader feeds both.
     */
    void rows(String title, String action, boolean withdraw) {
        page(title);
        load(action, LegacyApi.args(), response -> {
            JSONArray rows = response.optJSONArray("data");
            if (rows == null || rows.length() == 0) {
                GameUi.empty(this, body, "暂无记录", "完成任务后，收益与进度会显示在这里");
                return;
            }
            for (int index = 0; index < rows.length(); index++) {
                JSONObject row = rows.optJSONObject(index);
                if (row == null) {
                    continue;
                }
                // Withdrawal status codes index this table. A code outside 0 to 5, or a missing
                // one (which optInt reads as 0), is shown as the first entry.
                String[] statuses = {"处理中", "待审核", "待支付",
                        "已拒绝", "已打款", "复核中"};
                int status = row.optInt("status");
                if (status < 0 || status >= statuses.length) {
                    status = 0;
                }
                // Withdrawal rows show the amount and the mapped status. Points rows show the note
                // (a default when it is absent), the coin, the business date and the raw status
                // value.
                text(withdraw
                        ? row.optString("amount") + " 元 · " + statuses[status]
                        : row.optString("note", "任务奖励") + "\n+"
                        + row.optString("coin") + " 积分 · "
                        + row.optString("businessDate") + " · " + row.optString("status"));
            }
        });
    }

    void update() {
        // The check passed to BoxUpdate stays true only while no page change has happened since
        // the call, which lets it tell whether the screen it started on is still shown.
        int current = generation;
        BoxUpdate.check(this, true, () -> current == generation);
    }

    void invite() {
        page("邀请好友 赚取佣金");
        GameUi.hero(this, body, "佣金邀请计划", "邀请好友，赚取佣金", "共享价值 · 共创收益");
        // The invitation needs fields from the user profile, so the page fetches it first and
        // builds nothing beyond the hero section until the profile arrives.
        load("base/GetUserInfo", LegacyApi.args(), response -> {
            JSONObject user = response.optJSONObject("data");
            if (user == null) {
                return;
            }
            invitationContent(user, true);
        });
    }

    /**
     * Adds a centred statistic cell to the row and returns its value view, which starts as a dash
     * until the counts load.
     */
    TextView statistic(LinearLayout row, String label) {
        LinearLayout item = Ui.col(this);
        Ui.pad(item, 10, 18, 10, 18);
        item.setGravity(Gravity.CENTER);
        row.addView(item, new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = Ui.text(this, "—", 29, Ui.PURPLE, true);
        value.setGravity(Gravity.CENTER);
        item.addView(value, Ui.lp(this, -1, -2));
        Ui.gap(item, 10);
        TextView name = Ui.text(this, label, 12, 0xFF6B657C, false);
        name.setGravity(Gravity.CENTER);
        item.addView(name, Ui.lp(this, -1, -2));
        return value;
    }


    /**
     * Equal-width rate tile with 3dp side margins. The value is drawn in the tile's colour.
     */
    void inviteMetric(LinearLayout row, String name, String value, String hint,
                      String icon, int color) {
        LinearLayout item = Ui.col(this);
        Ui.pad(item, 12, 14, 12, 14);
        Ui.round(item, 0xFFF5F2FF, 15);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
        params.setMargins(Ui.d(this, 3), 0, Ui.d(this, 3), 0);
        row.addView(item, params);
        item.addView(new IconView(this, icon, color, false), Ui.lp(this, 26, 26));
        Ui.gap(item, 10);
        GameRefUi.text(this, item, name, 14, 0xFF211D32, true);
        Ui.gap(item, 8);
        GameRefUi.text(this, item, value, 27, color, true);
        Ui.gap(item, 4);
        GameRefUi.text(this, item, "佣金比例", 10, 0xFF6B657C, false);
        Ui.gap(item, 10);
        GameRefUi.text(this, item, hint, 11, 0xFF6B657C, false);
    }

    void invitationContent(JSONObject user, boolean counts) {
        String adminUserId = user.optString("adminUserId");
        String signKey = user.optString("companySign");
        // Both values are needed for the link. Without either, only a notice is shown and none of
        // the cards below are built.
        if (adminUserId.isEmpty() || signKey.isEmpty()) {
            text("邀请信息暂未获取，请稍后重试");
            return;
        }
        // appendQueryParameter encodes each value, so characters such as & or spaces in the ids
        // cannot break the query string.
        String link = Uri.parse("https://portal.example/company/box/register.html")
                .buildUpon()
                .appendQueryParameter("userId", adminUserId)
                .appendQueryParameter("companySign", signKey)
                .build().toString();
        LinearLayout linkCard = GameRefUi.card(this, body, "我的邀请链接");
        TextView linkText = Ui.text(this, link, 12, 0xFF6B657C, false);
        linkText.setTextIsSelectable(true);
        linkCard.addView(linkText);
        try {
            // Encodes the link into a 512 by 512 matrix and copies it pixel by pixel, with set
            // cells black and the rest white. Any encoding error shows a text fallback instead of
            // the image.
            BitMatrix matrix = new QRCodeWriter()
                    .encode(link, BarcodeFormat.QR_CODE, 512, 512);
            Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            for (int y = 0; y < 512; y++) {
                for (int x = 0; x < 512; x++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ImageView qr = new ImageView(this);
            qr.setImageBitmap(bitmap);
            LinearLayout.LayoutParams params = Ui.lp(this, 180, 180);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            linkCard.addView(qr, params);
        } catch (Exception e) {
            GameRefUi.text(this, linkCard, "二维码暂不可用，可复制链接", 12, 0xFF6B657C, false);
        }
        GameRefUi.action(this, linkCard, "邀请佣金指南", () ->
                open("https://portal.example/company/box/help.html"));
        GameRefUi.action(this, linkCard, "复制分享链接", () -> GameRefUi.copy(this, "邀请链接", link));
        Ui.gap(linkCard, 12);
        GameRefUi.text(this, linkCard, "复制链接发送给好友，佣金与结算以平台当前规则为准。", 12, 0xFF6B657C, false);

        LinearLayout rateCard = GameRefUi.card(this, body, "佣金比例");
        int roleId = user.optInt("roleId");
        // The rates depend only on roleId. A role not listed here, or a missing roleId (which
        // optInt reads as 0), shows a dash. The team rate lists fewer roles than the personal
        // rate.
        String personRate = roleId == 10 ? "50%" : roleId == 7 ? "30%" : roleId == 8 ? "20%" : "—";
        String teamRate = roleId == 10 ? "50%" : roleId == 7 ? "20%" : "—";
        LinearLayout rates = Ui.row(this);
        rates.setGravity(Gravity.TOP);
        rateCard.addView(rates);
        inviteMetric(rates, "个人用户", personRate, "邀请个人用户加入", "user", 0xFF518EE2);
        inviteMetric(rates, "团队用户", teamRate, "发展团队用户", "family", 0xFF9570D6);
        Ui.gap(rateCard, 12);
        GameRefUi.text(this, rateCard, "佣金比例以平台当前规则、佣金指南与后台结算为准。", 11, 0xFF6B657C, false);

        LinearLayout counting = GameRefUi.card(this, body, "邀请统计");
        LinearLayout stats = Ui.row(this);
        counting.addView(stats);
        TextView personCount = statistic(stats, "个人用户");
        TextView teamCount = statistic(stats, "团队用户");
        // When counts is false, both statistics keep their dash placeholders and no request is
        // made.
        if (counts) {
            load("SubUser/GetSubUserInviteCount", LegacyApi.args(), response -> {
                JSONObject countData = response.optJSONObject("data");
                personCount.setText(countData == null ? "—" : countData.optString("personCount", "—"));
                teamCount.setText(countData == null ? "—" : countData.optString("teamCount", "—"));
            });
        }
        GameRefUi.text(this, GameRefUi.card(this, body, "操作指引"),
                "01  复制邀请链接\n\n02  通过微信、QQ等渠道发送给好友\n\n"
                        + "03  好友通过专属链接完成注册\n\n"
                        + "04  根据平台规则查看佣金与结算",
                14, 0xFF6B657C, false);
    }

    void companies() {
        page("金币提现 · 分公司账户");
        LinearLayout intro = Ui.col(this);
        Ui.pad(intro, 2, 0, 2, 16);
        body.addView(intro);
        GameRefUi.text(this, intro, "选择提现公司", 19, 0xFF211D32, true);
        Ui.gap(intro, 7);
        GameRefUi.text(this, intro, "查看各公司金币余额，选择对应账户继续提现", 12, 0xFF6B657C, false);
        load("SubUser/GetCompanyAllCoin", LegacyApi.args(), response -> {
            JSONObject payload = response.optJSONObject("data");
            JSONArray rows = payload == null ? null : payload.optJSONArray("list");
            int visible = 0;
            for (int index = 0; rows != null && index < rows.length(); index++) {
                JSONObject company = rows.optJSONObject(index);
                // Only entries that GameCompanyWallet.displayable accepts are drawn and counted.
                // If none are drawn, the empty state appears, including when data or list is
                // missing.
                if (GameCompanyWallet.displayable(company)) {
                    GameCompanyWallet.companyCard(this, company);
                    visible++;
                }
            }
            if (visible == 0) {
                GameUi.empty(this, body, "暂无公司金币账户", "登录过的公司账户会显示在这里");
            }
        });
    }

    void company(JSONObject company) {
        // A missing companyId reads as 0 and is refused here, before any page change or request.
        if (company.optLong("companyId") <= 0) {
            Toast.makeText(this, "账户信息待核对，请联系客服", Toast.LENGTH_LONG).show();
            return;
        }
        page(GameCompanyWallet.name(company) + " · 金币提现");
        // The wallet view is created only when the response has a data object. Otherwise the page
        // is left without it.
        load("base/GetCoin", LegacyApi.args("companyId", company.optLong("companyId")),
                data -> {
                    JSONObject wallet = data.optJSONObject("data");
                    if (wallet == null) {
                        return;
                    }
                    new GameCoinWithdrawal(this, company, wallet);
                });
    }

    /**
     * Uses the same floor of 10,000 coins per yuan as apply(), but the balance is passed in and no
     * request id is stored, so an unconfirmed result is not tied to a later retry.
     */
    void applyCompany(JSONObject company, long balance, int amount) {
        if (busy) {
            return;
        }
        if (balance < amount * 10_000L) {
            Toast.makeText(this, "金币不足", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("确认广告金币提现")
                .setMessage("申请提现 " + amount + " 元？实际金额与手续费以服务端结算为准。")
                .setNegativeButton("取消", null)
                .setPositiveButton("提交", (dialog, which) -> {
                    if (busy) {
                        return;
                    }
                    busy = true;
                    int current = generation;
                    worker.execute(() -> {
                        try {
                            JSONObject response = LegacyApi.call(this,
                                    "SubUser/SubUserApplyWithdraw", LegacyApi.args(
                                            "subUserId", company.optLong("subUserId"),
                                            "adminUserId", company.optLong("adminUserId"),
                                            "companyId", company.optLong("companyId"),
                                            "applyCoin", amount));
                            runOnUiThread(() -> {
                                busy = false;
                                if (isFinishing() || current != generation) {
                                    return;
                                }
                                JSONObject data = response.optJSONObject("data");
                                new AlertDialog.Builder(this)
                                        .setMessage(data == null ? "申请已提交"
                                                : "申请已提交\n金额：" + data.optString("amount")
                                                + "\n手续费：" + data.optString("commission"))
                                        .setPositiveButton("确定", (d, w) -> companies())
                                        .show();
                            });
                        } catch (Exception e) {
                            runOnUiThread(() -> {
                                busy = false;
                                if (isFinishing()) {
                                    return;
                                }
                                new AlertDialog.Builder(this)
                                        .setMessage("申请结果未确认：" + e.getMessage()
                                                + "。请先到后台核对账单，避免重复申请。")
                                        .setPositiveButton("确定", null)
                                        .show();
                            });
                        }
                    });
                })
                .show();
    }

    /**
     * Opens the URL in an external handler. When no activity can handle it, the exception is
     * caught and a toast is shown.
     */
    void open(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
            Toast.makeText(this, "未找到可打开链接的浏览器", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Silent variant used by home(). It adds no progress text, and failures are dropped, which
     * leaves the "/" placeholders in place.
     */
    private void loadHome(String action, JSONObject body, Result result) {
        int current = generation;
        worker.execute(() -> {
            try {
                JSONObject response = LegacyApi.call(this, action, body);
                runOnUiThread(() -> {
                    // Checks that the activity is not destroyed as well as the generation, so a
                    // late response cannot touch views after teardown.
                    if (!isFinishing() && !isDestroyed() && current == generation) {
                        result.accept(response);
                    }
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Shows a loading line in the current body and runs the call on the worker. If the page is
     * unchanged, it removes the line and hands over the response.
     */
    void load(String action, JSONObject body, Result result) {
        int current = generation;
        TextView progress = Ui.text(this, "加载中…", 14, Ui.MUTED, false);
        // this.body is the content container, while the parameter named body is the request
        // payload.
        this.body.addView(progress);
        worker.execute(() -> {
            try {
                JSONObject response = LegacyApi.call(this, action, body);
                runOnUiThread(() -> {
                    if (!isFinishing() && current == generation) {
                        this.body.removeView(progress);
                        result.accept(response);
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!isFinishing() && current == generation) {
                        // A failure turns the loading line into a retry target. Tapping it removes
                        // the line and calls load again with the same arguments, which adds a
                        // fresh loading line.
                        progress.setText("加载失败：" + e.getMessage() + "，点击重试");
                        progress.setOnClickListener(view -> {
                            this.body.removeView(progress);
                            load(action, body, result);
                        });
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Raising generation makes callbacks already queued for the UI thread do nothing.
        // shutdownNow drops tasks still waiting and interrupts the running one.
        generation++;
        worker.shutdownNow();
        super.onDestroy();
    }
}
