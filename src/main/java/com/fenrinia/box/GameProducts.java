/*
 * Builds the shop screen in one of two layouts from a single activity. The constructor that takes
 * a body builds the exchange page: an avatar is added to the root's existing top row, followed by
 * a balance card, a horizontally scrolling category bar and a search row that moves into the top
 * row as the page scrolls. The constructor that takes a query builds a simpler result page. Both
 * layouts fill a two-column grid through renderCatalog, which regenerates every tile from its
 * index. The small helpers at the end all scale sizes by the activity's display density.
 */
package com.fenrinia.box;

import android.app.AlertDialog;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * 商城页面，包含钻石兑换和自营商品两个入口。
 */
final class GameProducts {
    /**
     * Filter labels, with the first one checked by default; renderCatalog compares the checked
     * label's text against these strings. "全部" matches every item, "限购" matches every third index,
     * and the other labels match items carrying the same tag.
     */
    private static final String[] CATEGORIES = {"全部", "自营", "心愿", "主推", "限购", "新品"};
    /**
     * An item's tag is PRODUCT_TAGS[i % 4], and the same index picks the colour pair in
     * addCatalogTile, so the colour arrays there must stay the same length as this array.
     */
    private static final String[] PRODUCT_TAGS = {"自营", "心愿", "主推", "新品"};

    /**
     * The only state that is kept; it is used to create views, resolve colours and drawables, read
     * display density and open the search screen.
     */
    private final LegacyCatalogActivity activity;

    /**
     * The exchange layout casts root's first child to a LinearLayout and body's parent to a
     * ScrollView, so callers must supply that view structure.
     */
    GameProducts(LegacyCatalogActivity activity, LinearLayout root, LinearLayout body) {
        this.activity = activity;
        showDiamondExchange(root, body);
    }

    private void showNotice(String title, String message) {
        new AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("关闭", null)
            .show();
    }

    private void showDiamondExchange(LinearLayout root, LinearLayout body) {
        root.setBackgroundColor(0xFFFFFFFF);
        // The avatar is added after the row's existing children; child 0 keeps its place and later
        // has its width weight toggled by the scroll listener.
        LinearLayout topRow = (LinearLayout)root.getChildAt(0);
        ImageView avatar = new ImageView(activity);
        PolishUi.surface(activity, avatar, 18, 0);
        GameAvatars.bind(avatar);
        topRow.addView(avatar, Ui.lp(activity, 36, 36));
        LinearLayout balance = balanceCard();
        LinearLayout searchRow = Ui.row(activity);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        Ui.round(searchRow, 0xFFEDEDF0, 22);
        TextView searchField = Ui.text(activity, "搜索心仪好物", 14, 0xFF6B657C, false);
        searchField.setGravity(Gravity.CENTER_VERTICAL);
        searchField.setSingleLine(true);
        searchField.setEllipsize(TextUtils.TruncateAt.END);
        Ui.pad(searchField, 14, 0, 0, 0);
        // mutate() gives this drawable its own state, so the tint does not carry over to other
        // uses of the same resource; explicit bounds are required because
        // setCompoundDrawablesRelative does not size the drawable itself.
        Drawable searchIcon = activity.getDrawable(R.drawable.game_line_search).mutate();
        searchIcon.setTint(0xFF191919);
        searchIcon.setBounds(0, 0, dp(18), dp(18));
        searchField.setCompoundDrawablesRelative(searchIcon, null, null, null);
        searchField.setCompoundDrawablePadding(dp(8));
        searchRow.addView(searchField, new LinearLayout.LayoutParams(0, -1, 1));
        // The field only acts as a tap target that opens the search screen; the voice button below
        // opens the same screen with true.
        searchField.setOnClickListener(v -> activity.openProductSearch(false));
        ImageButton voiceButton = new ImageButton(activity);
        voiceButton.setImageResource(R.drawable.game_line_microphone);
        voiceButton.setScaleType(ImageView.ScaleType.CENTER);
        voiceButton.setBackgroundResource(R.drawable.points_port_bg_card_press);
        voiceButton.setContentDescription("语音搜索好物");
        voiceButton.setOnClickListener(v -> activity.openProductSearch(true));
        searchRow.addView(voiceButton, Ui.lp(activity, 44, -1));
        root.addView(balance, spaced(-1, -2, 8));

        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout filterColumn = column();
        scroller.addView(filterColumn);
        RadioGroup filterGroup = filterBar(filterColumn, CATEGORIES);
        // Replaces filterBar's equal-weight params with wrap-content width, so the six chips size
        // to their text and the bar scrolls instead of squeezing them.
        for (int i = 0; i < filterGroup.getChildCount(); i++) {
            RadioButton filterButton = (RadioButton)filterGroup.getChildAt(i);
            filterButton.setLayoutParams(new RadioGroup.LayoutParams(-2, dp(44)));
            filterButton.setPadding(dp(11), 0, dp(11), 0);
            filterButton.setTextColor(activity.getColor(R.color.diamond_port_catalog_ink));
            filterButton.setBackgroundResource(R.drawable.diamond_port_bg_catalog_filter);
        }
        root.addView(scroller, spaced(-1, -2, 4));
        root.setPadding(dp(12), 0, dp(12), dp(6));
        LinearLayout stickyHolder = column();
        Ui.pad(stickyHolder, 4, 6, 4, 2);
        // The holder keeps a fixed 52dp height, so when the search row leaves it the space remains
        // and the content below does not jump.
        body.addView(stickyHolder, Ui.lp(activity, -1, 52));
        stickyHolder.addView(searchRow, Ui.lp(activity, -1, -1));
        ((ScrollView)body.getParent()).setOnScrollChangeListener((v, scrollX, scrollY, oldX, oldY) -> {
            int holderBottom = stickyHolder.getBottom() - stickyHolder.getPaddingBottom();
            boolean pinned = scrollY >= holderBottom;
            // Parent checks make each move happen once, because adding a view that already has a
            // parent throws IllegalStateException.
            if (pinned && searchRow.getParent() == stickyHolder) {
                stickyHolder.removeView(searchRow);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(36), 1);
                params.setMarginStart(dp(8));
                params.setMarginEnd(dp(8));
                // Child 0 switches to wrap-content here, so the inserted search row (weight 1)
                // takes the free width; the else branch restores weight 1 when the row returns.
                topRow.getChildAt(0).setLayoutParams(Ui.lp(activity, -2, -2));
                // Index 1 places the row directly after the top row's first child.
                topRow.addView(searchRow, 1, params);
            } else if (!pinned && searchRow.getParent() == topRow) {
                topRow.removeView(searchRow);
                topRow.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
                stickyHolder.addView(searchRow, Ui.lp(activity, -1, -1));
            }
            // Alpha is (holderBottom - scrollY) / 24dp, clamped to 0..1. At density 2, dp(24) is
            // 48px, so the row is half transparent 24px before the threshold and reaches 0 when it
            // moves. Once it sits in the top row it is forced back to fully opaque.
            if (searchRow.getParent() == stickyHolder) {
                searchRow.setAlpha(Math.min(1, Math.max(0, (float)(holderBottom - scrollY) / dp(24))));
            } else searchRow.setAlpha(1);
        });
        // A horizontal row holding renderCatalog's two columns; baseline alignment is off so the
        // columns align at their tops.
        LinearLayout resultRow = new LinearLayout(activity);
        resultRow.setBaselineAligned(false);
        resultRow.setGravity(Gravity.TOP);
        body.addView(resultRow, new LinearLayout.LayoutParams(-1, -2));
        TextView hintView = text("精选示例好物 · 兑换暂未开放\n钻石与分类仅作展示", 11, R.color.diamond_port_text_secondary, false);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(dp(8), dp(18), dp(8), dp(18));
        body.addView(hintView, new LinearLayout.LayoutParams(-1, -2));
        // Reads the checked button's label as the category, with an empty query. This works
        // because filterBar always checks the first button.
        Runnable refresh = () -> {
            String category = ((RadioButton)filterGroup.findViewById(filterGroup.getCheckedRadioButtonId())).getText().toString();
            renderCatalog(resultRow, category, "");
        };
        filterGroup.setOnCheckedChangeListener((group, id) -> refresh.run());
        // The initial render has to be run explicitly: filterBar's check() ran before the listener
        // above existed, so it triggered nothing.
        refresh.run();
    }

    /**
     * Search-result page. An empty query shows only items tagged "自营"; otherwise every item whose
     * name contains the query is shown.
     */
    GameProducts(LegacyCatalogActivity activity, LinearLayout root, String query) {
        this.activity = activity;
        LinearLayout balanceRow = Ui.row(activity);
        balanceRow.setGravity(Gravity.CENTER_VERTICAL);
        Ui.round(balanceRow, 0xFFE7DFFB, 12);
        Ui.pad(balanceRow, 12, 0, 12, 0);
        balanceRow.addView(Ui.text(activity, "可用钻石", 13, 0xFF211D32, true), new LinearLayout.LayoutParams(0, -2, 1));
        balanceRow.addView(Ui.text(activity, "暂不可用", 12, 0xFF6B657C, false));
        root.addView(balanceRow, Ui.lp(activity, -1, 40));

        root.addView(Ui.text(activity, query.isEmpty() ? "自营商品" : "搜索结果", 18, 0xFF211D32, true), spaced(-1, -2, 14));
        LinearLayout resultRow = Ui.row(activity);
        resultRow.setBaselineAligned(false);
        resultRow.setGravity(Gravity.TOP);
        root.addView(resultRow, Ui.lp(activity, -1, -2));
        renderCatalog(resultRow, query.isEmpty() ? "自营" : "全部", query);

        TextView hint = Ui.text(activity, "示例商品，兑换暂未开放", 11, 0xFF6B657C, false);
        hint.setGravity(Gravity.CENTER);
        Ui.pad(hint, 0, 12, 0, 12);
        root.addView(hint, Ui.lp(activity, -1, -2));
    }

    /**
     * Card with a diamond icon, a two-line text column (weight 1) that fills the middle, and a
     * records button that only shows a notice.
     */
    private LinearLayout balanceCard() {
        LinearLayout card = new LinearLayout(activity);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBaselineAligned(false);
        card.setPadding(dp(12), dp(12), dp(12), dp(12));
        Ui.round(card, 0xFFF5F3FB, 16);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(R.drawable.diamond_port_ic_diamond);
        icon.setColorFilter(activity.getColor(R.color.diamond_port_catalog_ink));
        icon.setBackgroundResource(R.drawable.diamond_port_bg_catalog_lavender);
        icon.setPadding(dp(8), dp(8), dp(8), dp(8));
        card.addView(icon, new LinearLayout.LayoutParams(dp(40), dp(40)));
        LinearLayout textColumn = column();
        textColumn.addView(text("可用钻石", 12, R.color.diamond_port_text_secondary, false));
        textColumn.addView(text("暂不可用", 19, R.color.diamond_port_catalog_ink, true));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.setMarginStart(dp(10));
        card.addView(textColumn, textParams);
        Button exchangeButton = button("兑换记录");
        exchangeButton.setTextColor(activity.getColor(R.color.diamond_port_catalog_ink));
        exchangeButton.setBackgroundResource(R.drawable.diamond_port_bg_catalog_filter);
        exchangeButton.setSelected(true);
        exchangeButton.setTextSize(13);
        exchangeButton.setMinHeight(dp(44));
        exchangeButton.setPadding(dp(12), 0, dp(12), 0);
        exchangeButton.setOnClickListener(v -> showNotice("兑换记录", "暂无兑换记录，好物兑换尚未开放。"));
        card.addView(exchangeButton);
        return card;
    }

    /** 生成示例商品，按分类和关键词过滤后交替放入两列。 */
    private void renderCatalog(LinearLayout target, String category, String query) {
        // Each call rebuilds the grid from scratch, so repeated filter changes never stack tiles.
        target.removeAllViews();
        LinearLayout[] columns = {column(), column()};
        for (int i = 0; i < columns.length; i++) {
            LinearLayout column = columns[i];
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
            params.setMargins(dp(4), dp(10), dp(4), 0);
            target.addView(column, params);
        }
        int shown = 0;
        // A fixed set of 36 items. Names combine the tag, a letter cycling A–Z and the index; for
        // example, i=26 gives "臻选主推好物 A26 轻奢系列".
        for (int i = 0; i < 36; i++) {
            String tag = PRODUCT_TAGS[i % PRODUCT_TAGS.length];
            String name = "臻选" + tag + "好物 " + (char)('A' + i % 26) + i + " 轻奢系列";
            boolean matches = "全部".equals(category) || category.equals(tag) || ("限购".equals(category) && i % 3 == 0);
            // An empty query is contained in every name, so it disables the text filter. Matching
            // is a case-sensitive substring test: "A2" matches only i=26, because i=2 is named
            // "C2".
            if (!matches || !name.contains(query)) continue;
            // Columns alternate by the count of tiles shown rather than by index, so filtered
            // results still fill left, right, left. For "自营", indices 0, 4 and 8 go left, right
            // and left.
            addCatalogTile(columns[shown % 2], i, tag, name);
            shown++;
        }
        // When nothing matches, the message is placed in the left column.
        if (shown == 0) columns[0].addView(text("没有找到相关好物", 13, R.color.diamond_port_text_secondary, false));
    }

    private void addCatalogTile(LinearLayout target, int index, String tag, String name) {
        LinearLayout tile = column();
        Ui.round(tile, 0xFFFFFFFF, 16);
        tile.setForeground(activity.getDrawable(R.drawable.points_port_bg_card_press));
        tile.setClipToOutline(true);
        tile.setFocusable(true);
        // Evaluates as 180 + (index * 53) % 170, giving a range of 180..349; index 5 gives 180 +
        // 95 = 275. The value only varies the requested image (doubled to 550); the photo view
        // itself is fixed at 132dp.
        int height = 180 + index * 53 % 170;
        ImageView photo = new ImageView(activity);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        photo.setBackgroundResource(R.drawable.diamond_port_bg_catalog_photo);
        photo.setClipToOutline(true);
        tile.addView(photo, new LinearLayout.LayoutParams(-1, dp(132)));
        LegacyImages.load(photo, "https://picsum.photos/400/" + height * 2 + "?random=" + (1000 + index));
        LinearLayout info = column();
        info.setPadding(dp(12), dp(12), dp(12), dp(14));
        tile.addView(info, new LinearLayout.LayoutParams(-1, -2));
        int[] bgColors = {R.color.diamond_port_catalog_lavender, R.color.diamond_port_catalog_blue,
            R.color.diamond_port_catalog_gold, R.color.diamond_port_catalog_rose};
        int[] textColors = {R.color.diamond_port_catalog_ink, R.color.diamond_port_catalog_blue_ink,
            R.color.diamond_port_catalog_price, R.color.diamond_port_catalog_rose_ink};
        // This equals the tag's position in PRODUCT_TAGS, because renderCatalog derived the tag
        // with the same modulus, so every tag keeps one colour pair.
        int tagIndex = index % PRODUCT_TAGS.length;
        TextView tagView = text(tag, 10, textColors[tagIndex], true);
        GradientDrawable tagBackground = new GradientDrawable();
        tagBackground.setCornerRadius(dp(12));
        tagBackground.setColor(activity.getColor(bgColors[tagIndex]));
        tagView.setBackground(tagBackground);
        tagView.setPadding(dp(8), dp(4), dp(8), dp(4));
        info.addView(tagView, new LinearLayout.LayoutParams(-2, -2));
        // Breaks the name at its first space, e.g. "臻选自营好物" on one line and "A0 轻奢系列" on the next.
        info.addView(text(name.replaceFirst(" ", "\n"), 13, R.color.diamond_port_text_primary, true), spaced(-1, -2, 7));
        // The addition runs before the string concatenation: 500 + (index * 137) % 2500, giving
        // 500..2999. Index 3 gives 411 + 500 = "911 钻石".
        info.addView(text(500 + index * 137 % 2500 + " 钻石", 21, R.color.diamond_port_catalog_price, true), spaced(-1, -2, 10));
        tile.setOnClickListener(v -> showNotice(name, "当前为示例商品展示，尚未开放兑换。"));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(14);
        target.addView(tile, params);
    }

    /**
     * Every button gets a generated id, because RadioGroup exclusivity and check() rely on ids.
     * Hiding the button drawable leaves only the background, and every button after the first gets
     * an 8dp start margin.
     */
    private RadioGroup filterBar(LinearLayout target, String... values) {
        RadioGroup group = new RadioGroup(activity);
        group.setOrientation(LinearLayout.HORIZONTAL);
        group.setBaselineAligned(false);
        for (String value : values) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setButtonDrawable(null);
            button.setBackgroundResource(R.drawable.diamond_port_bg_catalog_filter);
            button.setText(value);
            button.setTextColor(activity.getColor(R.color.points_port_primary_strong));
            button.setGravity(Gravity.CENTER);
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(0, dp(42), 1);
            if (group.getChildCount() > 0) params.setMarginStart(dp(8));
            group.addView(button, params);
        }
        // values must not be empty, since getChildAt(0) would return null.
        group.check(group.getChildAt(0).getId());
        target.addView(group, spaced(-1, -2, 10));
        return group;
    }

    private LinearLayout column() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(activity.getColor(color));
        if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    private Button button(String value) {
        Button button = new Button(activity);
        button.setText(value);
        button.setTextColor(activity.getColor(R.color.diamond_port_catalog_ink));
        button.setMinHeight(dp(48));
        button.setStateListAnimator(null);
        return button;
    }

    private LinearLayout.LayoutParams spaced(int width, int height, int top) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = dp(top);
        return params;
    }

    /**
     * Rounds to the nearest pixel; at density 2.75, dp(18) = 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
