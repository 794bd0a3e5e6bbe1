/*
 * Shows the detail page for one catalog app, passed in as a JSON string extra. onResume builds the
 * whole page: a header with an open/download/update button, a row of stats, a video and
 * guide-image preview strip, an introduction, a list of the same company's apps and a list of
 * random suggestions. Two background threads fill in the company name, the APK size and both app
 * lists. Each result is posted back to the UI thread and dropped if the page has been rebuilt
 * since. The page is rebuilt only when the installed or needs-update state changes, and the active
 * flag and previewVideo tie video playback to the pause/resume cycle.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameAppDetailActivity extends Activity {
    /**
     * Used together with CAPTIONS and indexed by the same counter, so the two arrays must keep the
     * same length.
     */
    private static final int[] GUIDE = {
            R.drawable.game_detail_guide_1, R.drawable.game_detail_guide_2,
            R.drawable.game_detail_guide_3};
    private static final String[] CAPTIONS = {
            "进入看视频领现金", "等待广告冷却", "冷却结束后观看广告"};
    /**
     * Stays null when the intent extra fails to parse; onResume then returns before building
     * anything.
     */
    private JSONObject game;
    /**
     * Bumped on each rebuild. Background callbacks capture the value they started with and do
     * nothing once it differs, so results from an older layout never touch the current views.
     */
    private int generation;
    private boolean renderedUpdate;
    /**
     * Null means nothing has been rendered yet, so the first onResume always builds the page.
     */
    private Boolean renderedInstalled;
    /**
     * Points at the VideoView of the latest build; the prepare callback compares against it to
     * ignore files arriving for an older build.
     */
    private VideoView previewVideo;
    /**
     * True only between onResume and onPause; the video is started only while it is true.
     */
    private boolean active;

    /**
     * The game goes through the intent as a JSON string and is parsed back in onCreate.
     */
    static void open(Activity activity, JSONObject game) {
        activity.startActivity(new Intent(activity, GameAppDetailActivity.class)
                .putExtra("game", game.toString()));
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Ui.window(this);
        try {
            // Any parse failure, including a missing extra, ends the activity instead of crashing.
            game = new JSONObject(getIntent().getStringExtra("game"));
        } catch (Exception ignored) { finish(); }
    }

    @Override protected void onResume() {
        super.onResume();
        active = true;
        // Resumes the preview left playing by the previous build; this runs even when the page is
        // not rebuilt.
        if (previewVideo != null) previewVideo.start();
        if (game == null) return;
        String pkg = game.optString("packageName");
        boolean installed = !pkg.isEmpty()
                && getPackageManager().getLaunchIntentForPackage(pkg) != null;
        boolean update = LegacyCatalogActivity.needsUpdate(this, game);
        // Skipping the rebuild when nothing changed keeps the scroll position and avoids starting
        // new network threads on every resume.
        if (renderedInstalled != null && renderedInstalled == installed
                && renderedUpdate == update) return;
        renderedUpdate = update;
        renderedInstalled = installed;
        int gen = ++generation;
        LinearLayout content = GameUi.page(this, "应用详情", this::finish);
        content.setFocusableInTouchMode(true); content.requestFocus();
        // Relies on GameUi.page placing the content directly inside a ScrollView; any other parent
        // would throw ClassCastException.
        ScrollView scroll = (ScrollView) content.getParent();
        // Posted so the reset runs after layout, returning a rebuilt page to the top.
        scroll.post(() -> scroll.scrollTo(0, 0));

        LinearLayout header = GameRefUi.card(this, content, null);
        LinearLayout main = Ui.row(this); main.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(main);
        ImageView icon = new ImageView(this);
        PolishUi.surface(this, icon, 18, 0); icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setImageResource(R.mipmap.icon); main.addView(icon, Ui.lp(this, 88, 88));
        LegacyImages.load(icon, game.optString("icon"));
        LinearLayout body = Ui.col(this); Ui.pad(body, 14, 0, 0, 0);
        body.setGravity(Gravity.CENTER_VERTICAL);
        main.addView(body, new LinearLayout.LayoutParams(0,
                Ui.d(this, 88), 1));
        String name = game.optString("name", "应用");
        TextView title = Ui.text(this, name, 17, Color.rgb(33, 29, 50), true);
        title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(title);
        TextView tag = Ui.text(this, subtitle(name), 12,
                Color.rgb(107, 101, 124), false);
        tag.setSingleLine(true); tag.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(tag);
        String version = LegacyCatalogActivity.gameVersion(game);
        String apkUrl = game.optString("downloadUrl");
        // The header button uses the large, highlighted style. It is left out when the app is
        // neither installed nor has a download URL.
        Ui.gap(body, 4); TextView action = appAction(game, true);
        if (action != null) body.addView(action, Ui.lp(this, 74, 30));

        LinearLayout statsCard = GameRefUi.card(this, content, null);
        LinearLayout stats = horizontal(statsCard);
        // Starts as a placeholder; the catalog thread replaces it with the company abbreviation.
        TextView companyStat = stat(stats, "开发公司", "—", 78);
        long companyId = game.optLong("companyId");
        // The click goes on the stat's box, the value view's parent, so the label is clickable
        // too.
        if (companyId > 0) ((View) companyStat.getParent())
                .setOnClickListener(v -> startActivity(
                new Intent(this, LegacyCatalogActivity.class)
                .putExtra("catalog_company_id", companyId)));
        stat(stats, "版本", version.isEmpty() ? "—" : version, 70);
        View downloadCountView = (View) stat(stats, "下载次数",
                game.optString("downloadNum", "—"), 70).getParent();
        downloadCountView.setOnClickListener(v -> startActivity(
                new Intent(this, LegacyCatalogActivity.class)
                .putExtra("download_rank", true)));
        // Kept so the apk-size thread can replace the placeholder.
        TextView sizeValue = stat(stats, "软件大小", "—", 76);
        stat(stats, "年龄分级", "18+", 70);

        LinearLayout previewCard = GameRefUi.card(this, content, "预览");
        LinearLayout previewRow = horizontal(previewCard);
        // Each preview column is at most 244dp and at most three fifths of the screen width. On a
        // 1080 px wide screen the cap is 648 px, used whenever 244dp converts to more than that.
        int columnWidth = Math.min(Ui.d(this, 244),
                getResources().getDisplayMetrics().widthPixels * 3 / 5);
        addVideoPreview(previewRow, columnWidth);
        for (int i = 0; i < GUIDE.length; i++) {
            int resource = GUIDE[i];
            String caption = CAPTIONS[i];
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setAdjustViewBounds(true); image.setImageResource(resource);
            image.setContentDescription(caption); PolishUi.surface(this, image, 16, 0);
            LinearLayout.LayoutParams shotP = new LinearLayout.LayoutParams(columnWidth, -2);
            // Every image except the last gets an end margin, so there is no gap after the final
            // one.
            if (i + 1 < GUIDE.length) shotP.setMarginEnd(Ui.d(this, 10));
            previewRow.addView(image, shotP);
        }

        LinearLayout intro = GameRefUi.card(this, content, "应用介绍");
        TextView introText = Ui.text(this, introduction(name, ""), 14,
                Color.rgb(107, 101, 124), false);
        introText.setLineSpacing(Ui.d(this, 4), 1); intro.addView(introText);
        LinearLayout company = GameRefUi.card(this, content, "本公司其他应用");
        // A game with no positive companyId has no company list to load.
        if (companyId <= 0) GameRefUi.text(this, company, "暂无可展示的应用", 13,
                Color.rgb(107, 101, 124), false);
        LinearLayout related = GameRefUi.card(this, content, "你可能还喜欢");
        // Runs off the UI thread because it makes network calls. It resolves the company name and
        // then loads both app lists in turn on this same thread.
        new Thread(() -> {
            String companyName = game.optString("companyName");
            String abbreviation = game.optString("abbreviation");
            try {
                JSONObject info = LegacyApi.publicCall(this, "Public/GetCompanyDetail",
                        LegacyApi.args("id", companyId)).optJSONObject("data");
                if (info != null) {
                    // Prefers the server's full name, then its abbreviation, then the name already
                    // on the game.
                    companyName = info.optString("name", info.optString("abbreviation", companyName));
                    abbreviation = info.optString("abbreviation", abbreviation);
                }
            } catch (Exception ignored) {}
            String finalCompanyName = companyName;
            // With no abbreviation, the full company name is shortened for the stat instead.
            String finalCompanyAbbreviation = abbreviation.isEmpty()
                    ? companyName : abbreviation;
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || generation != gen) return;
                if (!finalCompanyName.isEmpty()) {
                    // Counting and cutting by code points keeps surrogate pairs intact. A
                    // six-character abbreviation keeps its first four, and one of four or fewer is
                    // shown whole.
                    String brief = finalCompanyAbbreviation.codePointCount(
                            0, finalCompanyAbbreviation.length()) > 4
                            ? finalCompanyAbbreviation.substring(0,
                            finalCompanyAbbreviation.offsetByCodePoints(0, 4))
                            : finalCompanyAbbreviation;
                    companyStat.setText(brief);
                    introText.setText(introduction(name, finalCompanyName));
                }
            });
            // The company list is fetched only for a real company id; the suggestion list is
            // always fetched.
            if (companyId > 0) loadRelated(company, companyId, gen);
            loadRelated(related, 0, gen);
        }, "detail-catalog").start();
        new Thread(() -> {
            // Called on the background thread because apkSize blocks on an HTTP request.
            String size = apkSize(apkUrl);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || generation != gen) return;
                sizeValue.setText(size);
            });
        }, "detail-apk-size").start();
    }

    @Override protected void onPause() {
        // Cleared before pausing so a video that finishes preparing after this point does not
        // start playing in the background.
        active = false;
        if (previewVideo != null) previewVideo.pause();
        super.onPause();
    }

    @Override protected void onDestroy() {
        if (previewVideo != null) previewVideo.stopPlayback();
        super.onDestroy();
    }

    /**
     * Builds a holder with a status text underneath and an invisible VideoView on top. The video
     * becomes visible once a file arrives and is hidden again on a playback error.
     */
    private void addVideoPreview(LinearLayout row, int width) {
        // A rebuild replaces the previous player, so the old one is stopped first.
        if (previewVideo != null) previewVideo.stopPlayback();
        FrameLayout holder = new FrameLayout(this);
        PolishUi.surface(this, holder, 16, 0);
        Ui.round(holder, Color.rgb(255, 234, 220), 16);
        // Sized as a 9:16 portrait frame: a width of 540 px gives a height of 960 px.
        LinearLayout.LayoutParams videoP = new LinearLayout.LayoutParams(width, width * 16 / 9);
        videoP.setMarginEnd(Ui.d(this, 10)); row.addView(holder, videoP);
        TextView status = Ui.text(this, "视频暂未上线", 14, Color.rgb(107, 101, 124), true);
        status.setGravity(Gravity.CENTER); holder.addView(status, new FrameLayout.LayoutParams(-1, -1));
        VideoView video = new VideoView(this); previewVideo = video;
        video.setVisibility(View.INVISIBLE);
        holder.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        ImageView mute = new ImageView(this);
        mute.setImageResource(R.drawable.game_video_muted);
        mute.setScaleType(ImageView.ScaleType.CENTER);
        mute.setContentDescription("取消静音"); Ui.round(mute, 0xaa242139, 12);
        FrameLayout.LayoutParams muteSize = new FrameLayout.LayoutParams(
                Ui.d(this, 48), Ui.d(this, 36), Gravity.END | Gravity.BOTTOM);
        muteSize.setMargins(0, 0, Ui.d(this, 8), Ui.d(this, 8));
        holder.addView(mute, muteSize);
        mute.setVisibility(View.GONE);
        // Playback starts looping and muted. The mute button's selected state records whether
        // sound is on, and the button appears only once the player is ready.
        video.setOnPreparedListener(player -> {
            player.setLooping(true); player.setVolume(0f, 0f);
            mute.setOnClickListener(v -> {
                boolean soundOn = !mute.isSelected();
                player.setVolume(soundOn ? 1 : 0, soundOn ? 1 : 0); mute.setSelected(soundOn);
                mute.setImageResource(soundOn ? R.drawable.game_line_announcement
                        : R.drawable.game_video_muted);
                mute.setContentDescription(soundOn ? "静音" : "取消静音");
            });
            status.setVisibility(View.GONE);
            mute.setVisibility(View.VISIBLE);
            if (active) video.start();
        });
        video.setOnErrorListener((player, what, extra) -> {
            video.setVisibility(View.INVISIBLE);
            mute.setVisibility(View.GONE);
            status.setText("视频暂时无法播放");
            status.setVisibility(View.VISIBLE);
            // Returning true marks the error as handled, so VideoView shows no dialog of its own
            // and the status text explains the failure instead.
            return true;
        });
        GamePreviewVideo.prepare(this, file -> {
            // Ignores the file if the page is closing, or if a rebuild has made another VideoView
            // current.
            if (file == null || isFinishing() || isDestroyed() || previewVideo != video) return;
            video.setVisibility(View.VISIBLE);
            video.setVideoPath(file.getAbsolutePath());
            if (active) video.start();
        });
    }

    /**
     * Open actions use the blue scheme and download or update actions the purple one. Highlighted
     * buttons get white text on a solid fill; the others get coloured text on a light fill.
     */
    static void styleAppAction(TextView button, boolean open, boolean highlighted) {
        button.setTextColor(highlighted ? Color.WHITE
                : open ? Color.rgb(8, 105, 209) : Color.rgb(96, 68, 206));
        Ui.round(button, highlighted ? (open ? Color.rgb(8, 105, 209) : Color.rgb(96, 68, 206))
                : open ? 0xffeaf1fb : 0xffeee9ff, 18);
    }

    /**
     * Returns null when the app is neither installed nor downloadable. The label is chosen in
     * order: update if needsUpdate, else download if there is no launch intent, else open.
     */
    private TextView appAction(JSONObject item, boolean large) {
        String pkg = item.optString("packageName");
        String download = item.optString("downloadUrl");
        Intent intent = pkg.isEmpty() ? null : getPackageManager().getLaunchIntentForPackage(pkg);
        if (intent == null && download.isEmpty()) return null;
        // The install and update state is checked again at click time, because it may have changed
        // since the button was built. An installed, up-to-date app is launched; in every other
        // case a download is queued.
        View.OnClickListener listener = v -> {
            if (getPackageManager().getLaunchIntentForPackage(pkg) != null
                    && !LegacyCatalogActivity.needsUpdate(this, item)) {
                try { startActivity(getPackageManager().getLaunchIntentForPackage(pkg)); }
                catch (ActivityNotFoundException ignored) {
                    Toast.makeText(this, "应用暂时无法打开", Toast.LENGTH_SHORT).show();
                }
            } else if (LegacyDownloadsActivity.enqueue(this, download, item.optString("name"), pkg,
                    item.optString("icon"), LegacyCatalogActivity.gameVersion(item))) {
                // The download is reported to the server only when enqueue accepted it. The report
                // runs on its own thread and any failure is ignored.
                new Thread(() -> {
                    try {
                        LegacyApi.publicCall(this, "Public/DownloadGame", LegacyApi.args(
                                "id", item.optLong("id"), "companyId", item.optLong("companyId")));
                    } catch (Exception ignored) {}
                }, "detail-download-count").start();
            }
        };
        TextView button = Ui.button(this,
                LegacyCatalogActivity.needsUpdate(this, item) ? "更新"
                        : intent == null ? "下载" : "打开",
                large, () -> listener.onClick(null));
        DownloadButton.bind(this, button, button, item, listener);
        // The colour follows the launch intent found at build time, not the label, so an installed
        // app that needs an update keeps the blue scheme.
        button.setTextSize(13); styleAppAction(button, intent != null, large);
        return button;
    }

    /**
     * Puts a one-pixel divider before every box except the first one in the row. It returns the
     * value view so that callers can update it later, or reach the box through its parent.
     */
    private TextView stat(LinearLayout row, String label, String value, int width) {
        if (row.getChildCount() > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(Color.rgb(238, 239, 243));
            LinearLayout.LayoutParams dividerP = Ui.lp(this, 1, 32);
            dividerP.gravity = Gravity.CENTER_VERTICAL;
            row.addView(divider, dividerP);
        }
        LinearLayout box = Ui.col(this); box.setGravity(Gravity.CENTER_HORIZONTAL);
        Ui.pad(box, 4, 0, 4, 0); row.addView(box, Ui.lp(this, width, -2));
        TextView labelView = Ui.text(this, label, 11, Color.rgb(107, 101, 124), false);
        labelView.setGravity(Gravity.CENTER); box.addView(labelView, Ui.lp(this, -1, -2));
        Ui.gap(box, 4);
        TextView valueView = Ui.text(this, value, 14, Color.rgb(33, 29, 50), true);
        valueView.setGravity(Gravity.CENTER); box.addView(valueView, Ui.lp(this, -1, -2));
        return valueView;
    }

    /**
     * Keywords are checked in order and the first match wins. Otherwise the game's own subtitle is
     * used, with a generic line as the last fallback.
     */
    private String subtitle(String name) {
        if (name.contains("记事") || name.contains("便签")) return "随手记录日常与灵感";
        if (name.contains("计算")) return "日常算式快速计算";
        if (name.contains("天气")) return "查询天气与出行预报";
        if (name.contains("识别")) return "便捷识别常用内容";
        if (name.contains("手电")) return "随身照明工具";
        if (name.contains("淘金")) return "浏览任务与奖励";
        return game.optString("subtitle", "日常实用工具");
    }

    /**
     * An empty developer, as on the first render before the company lookup finishes, is replaced
     * with a generic partner phrase.
     */
    private String introduction(String name, String developer) {
        return name + "由" + (developer.isEmpty() ? "合作开发方" : developer) + "开发，合作上架至游戏盒子。"
                + usage(name)
                + "下载安装后，可在应用内选择账号登录、授权登录或微信登录，具体入口以应用内显示为准。\n\n"
                + "广告任务开放期间，按要求完成观看后，可按活动规则领取金币奖励。广告任务设有冷却时间，需等待冷却结束后再参与。\n\n"
                + "操作路径：用户 → 看视频领现金 → 等待冷却结束 → 观看广告\n"
                + "详情可见预览。";
    }

    /**
     * The keyword checks run in order, the same way as in subtitle, before the function falls back
     * to the game's desc field and then its description field. A non-empty description gets a
     * trailing newline so the text that follows starts on its own line.
     */
    private String usage(String name) {
        if (name.contains("手电")) return "它是一款随身照明工具，可在夜间找物或光线较暗时开启手机闪光灯辅助照明。";
        if (name.contains("计算器")) return "它是一款日常计算工具，适合快速完成基础数学运算和生活中的算式计算。";
        if (name.contains("房贷")) return "它用于估算房贷相关金额，帮助了解不同贷款条件下的还款情况。";
        if (name.contains("记事") || name.contains("便签")) return "它用于随手记录事项、备忘和灵感，方便日后查看。";
        if (name.contains("天气")) return "它用于查询天气和出行预报，帮助安排日常活动。";
        if (name.contains("识别") || name.contains("识物")) return "它提供识别工具，可通过应用内的识别入口查询相关内容。";
        if (name.contains("日历") || name.contains("倒数")) return "它用于查看日期或记录重要日子，方便规划安排。";
        if (name.contains("记账") || name.contains("账本")) return "它用于记录日常收支，方便回顾消费和账目。";
        if (name.contains("淘金") || name.contains("任务")) return "它用于浏览应用内任务及相关活动信息。";
        if (name.contains("壁纸") || name.contains("头像"))
            return "它提供头像或壁纸浏览入口，方便选择喜欢的图片。";
        String description = game.optString("desc", game.optString("description")).trim();
        return description.isEmpty() ? "具体功能可在应用内查看。" : description + "\n";
    }

    /**
     * Blocking: only call it off the UI thread. Every failure, non-https URL, non-200 reply or
     * unknown length gives the placeholder dash.
     */
    private String apkSize(String source) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(source);
            if (!"https".equalsIgnoreCase(url.getProtocol())) return "—";
            connection = (HttpURLConnection) url.openConnection();
            // A HEAD request reads the Content-Length header without downloading the file.
            connection.setRequestMethod("HEAD"); connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "—";
            long bytes = connection.getContentLengthLong();
            // Uses binary megabytes, and Locale.ROOT keeps a dot as the decimal point: 15,728,640
            // bytes gives "15.0 MB".
            return bytes > 0 ? String.format(Locale.ROOT, "%.1f MB",
                    bytes / 1_048_576D) : "—";
        } catch (Exception ignored) {
            return "—";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Wraps a new horizontal row in a scroll view without a scroll bar, adds it to parent and
     * returns the row for children.
     */
    private LinearLayout horizontal(LinearLayout parent) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false); parent.addView(scroll, Ui.lp(this, -1, -2));
        LinearLayout row = Ui.row(this); scroll.addView(row); return row;
    }

    /**
     * Must run off the UI thread because it makes a network call. A companyId of 0 fetches up to
     * 100 games for random suggestion cards; a positive id fetches up to 12 of that company's
     * games as a list.
     */
    private void loadRelated(LinearLayout parent, long companyId, int gen) {
        JSONArray items = null;
        try {
            JSONObject request = LegacyApi.args("page", 1,
                    "size", companyId == 0 ? 100 : 12, "status", 1, "name", "");
            if (companyId > 0) request.put("companyId", companyId);
            JSONObject data = LegacyApi.publicCall(this, "Public/GetAllGame", request)
                    .optJSONObject("data");
            items = data == null ? null : data.optJSONArray("List");
        } catch (Exception ignored) {}
        // A fetch failure leaves items null, which both branches below treat as an empty list.
        final JSONArray finalItems = items;
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed() || generation != gen) return;
            LinearLayout row = horizontal(parent);
            if (companyId == 0) {
                // Before the first layout the parent's width is zero, so the screen width minus
                // 72dp is used as an estimate.
                int width = parent.getWidth() - parent.getPaddingLeft()
                        - parent.getPaddingRight();
                if (width <= 0) width = getResources().getDisplayMetrics().widthPixels
                        - Ui.d(this, 72);
                showRandomCards(row, finalItems, width);
                if (row.getChildCount() == 0) GameRefUi.text(this, parent, "暂无可展示的应用", 13,
                        Color.rgb(107, 101, 124), false);
                return;
            }
            LinearLayout column = null; int added = 0;
            // The current game is skipped. Items fill columns of three: items 0, 3 and 6 each
            // start a new column, and the others get an inset divider above them.
            for (int i = 0; finalItems != null && i < finalItems.length(); i++) {
                JSONObject item = finalItems.optJSONObject(i);
                if (item == null || item.optLong("id") == game.optLong("id")) continue;
                if (added % 3 == 0) {
                    column = Ui.col(this);
                    int cardWidth = getResources().getDisplayMetrics().widthPixels
                            - Ui.d(this, 92);
                    LinearLayout.LayoutParams columnP = new LinearLayout.LayoutParams(
                            Math.max(Ui.d(this, 220), cardWidth), -2);
                    columnP.setMarginEnd(Ui.d(this, 10));
                    row.addView(column, columnP);
                } else {
                    View divider = new View(this);
                    divider.setBackgroundColor(Color.rgb(238, 239, 243));
                    LinearLayout.LayoutParams dividerP = Ui.lp(this, -1, 1);
                    dividerP.setMarginStart(Ui.d(this, 54)); column.addView(divider, dividerP);
                }
                LinearLayout itemRow = Ui.row(this);
                itemRow.setGravity(Gravity.CENTER_VERTICAL); Ui.pad(itemRow, 0, 8, 4, 8);
                column.addView(itemRow, Ui.lp(this, -1, -2));
                ImageView image = new ImageView(this);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                PolishUi.surface(this, image, 12, 0);
                itemRow.addView(image, Ui.lp(this, 44, 44));
                LegacyImages.load(image, item.optString("icon"));
                LinearLayout textColumn = Ui.col(this); Ui.pad(textColumn, 10, 0, 8, 0);
                itemRow.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1));
                TextView name = Ui.text(this, item.optString("name"), 13,
                        Color.rgb(33, 29, 50), true);
                name.setMaxLines(2); name.setEllipsize(TextUtils.TruncateAt.END);
                textColumn.addView(name);
                textColumn.addView(Ui.text(this, LegacyCatalogActivity.gameMetadata(item),
                        11, Color.rgb(107, 101, 124), false));
                TextView action = appAction(item, false);
                if (action != null) itemRow.addView(action, Ui.lp(this, 54, 32));
                itemRow.setOnClickListener(v -> open(this, item)); added++;
            }
            // Shows the empty-state text when every item was skipped or the fetch returned
            // nothing.
            if (row.getChildCount() == 0) GameRefUi.text(this, parent, "暂无可展示的应用", 13,
                    Color.rgb(107, 101, 124), false);
        });
    }

    /**
     * Drops null items and the current game, shuffles the rest and shows at most 12 cards, each
     * about a third of parentWidth wide.
     */
    private void showRandomCards(LinearLayout row, JSONArray items, int parentWidth) {
        List<JSONObject> choices = new ArrayList<>();
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.optLong("id") != game.optLong("id")) choices.add(item);
        }
        Collections.shuffle(choices);
        int columns = 3;
        // More than three cards get the wider gap allowance, since the row then overflows and
        // scrolls.
        int gaps = Ui.d(this, choices.size() > 3 ? 44 : 16);
        // The card width is never below 72dp. For example, with parentWidth 900 px and a gap
        // allowance that converts to 132 px, each card is (900 - 132) / 3 = 256 px wide.
        int width = Math.max(Ui.d(this, 72), (parentWidth - gaps) / columns);
        for (int i = 0; i < Math.min(12, choices.size()); i++) {
            JSONObject item = choices.get(i);
            LinearLayout card = Ui.col(this); Ui.round(card, Color.rgb(245, 243, 250), 14);
            Ui.pad(card, 8, 10, 8, 10);
            ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            PolishUi.surface(this, image, 12, 0);
            card.addView(image, Ui.lp(this, 48, 48));
            LegacyImages.load(image, item.optString("icon")); Ui.gap(card, 8);
            TextView name = Ui.text(this, item.optString("name"), 12, Color.rgb(33, 29, 50), true);
            name.setLines(2); name.setEllipsize(TextUtils.TruncateAt.END); card.addView(name);
            String version = LegacyCatalogActivity.gameVersion(item);
            if (version.isEmpty()) version = "版本 —";
            card.addView(Ui.text(this, version, 10, Color.rgb(107, 101, 124), false));
            card.addView(Ui.text(this, item.optString("downloadNum", "0") + " 次下载", 10, Color.rgb(107, 101, 124), false));
            TextView action = appAction(item, false); if (action != null) { Ui.gap(card, 6); card.addView(action, Ui.lp(this, -1, 30)); }
            card.setOnClickListener(v -> open(this, item));
            LinearLayout.LayoutParams cardP = new LinearLayout.LayoutParams(width, -2); cardP.setMarginEnd(Ui.d(this, 8));
            row.addView(card, cardP);
        }
    }
}
