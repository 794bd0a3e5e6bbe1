/*
 * Builds, entirely in code, a points page: a fixed header above a scrolling column that holds an
 * account card, a balance card, two shortcut buttons, an ad slot and three task cards. The
 * constructor creates every view and wires each click to a method on the owning activity. The
 * package-visible text fields start empty; the constructor never sets their text. A scroll
 * listener swaps the header subtitle for a compact avatar-and-balance strip once the account card
 * has scrolled past. Small helpers keep sizing, text, buttons and section spacing consistent.
 */
package com.fenrinia.box;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Random;

final class BountyPointsView {
    /**
     * Owning activity, used both as the Context for every created view and as the target of every
     * click handler.
     */
    private final LegacyBountyActivity context;
    /**
     * Outer column with the header on top and the scroll view filling the rest; it is assigned as
     * the constructor's last step.
     */
    final View root;
    final TextView name;
    final TextView account;
    final Button accountAction;
    final TextView balance;
    final TextView summary;
    /**
     * Header-strip copies of the account and balance; they only show while the compact strip is
     * visible.
     */
    final TextView compactAccount;
    final TextView compactBalance;

    BountyPointsView(LegacyBountyActivity context) {
        this.context = context;
        ScrollView scroll = new ScrollView(context);
        scroll.setBackgroundColor(0xFFF6F7FB);
        scroll.setVerticalScrollBarEnabled(false);
        // Letting the scroll view take focus before its children keeps first focus off the inner
        // buttons, so the page is not scrolled to a focused child on layout.
        scroll.setFocusableInTouchMode(true);
        scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
        LinearLayout page = column();
        page.setPadding(dp(16), dp(16), dp(16), dp(16));
        scroll.addView(page);
        LinearLayout accountCard = new LinearLayout(context);
        accountCard.setGravity(Gravity.CENTER_VERTICAL);
        accountCard.setBackgroundResource(R.drawable.points_port_bg_card);
        accountCard.setPadding(dp(16), dp(14), dp(16), dp(14));
        addSection(page, accountCard);
        // Both the whole card and its button open the account screen, so a tap anywhere on the
        // card works.
        accountCard.setOnClickListener(view -> context.openAccount());
        ImageView avatar = new ImageView(context);
        avatar.setBackgroundResource(R.drawable.points_port_bg_points_avatar);
        avatar.setClipToOutline(true);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatar.setContentDescription("用户头像");
        accountCard.addView(avatar, new LinearLayout.LayoutParams(dp(52), dp(52)));
        // The bundled image is set first so the avatar is not blank before LegacyImages.load acts
        // on it.
        avatar.setImageResource(R.drawable.cat_avatar);
        // Picked once and reused for the header mini avatar, so both avatars show the same
        // picture.
        String pointsAvatarUrl = toolboxAvatar();
        LegacyImages.load(avatar, pointsAvatarUrl);
        LinearLayout infoLayout = column();
        // Zero width with weight 1 gives the text column all space left after the avatar and
        // button, and together with the single-line ellipsized name a long name truncates instead
        // of pushing the button off the card.
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
        );
        infoParams.setMarginStart(dp(12));
        accountCard.addView(infoLayout, infoParams);
        name = text("", 19, R.color.points_port_text_primary, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        infoLayout.addView(name);
        account = text("", 13, R.color.points_port_text_secondary, false);
        infoLayout.addView(account);
        accountAction = action("登录 / 注册", 0);
        LinearLayout.LayoutParams accountActionParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        accountActionParams.setMarginStart(dp(8));
        accountCard.addView(accountAction, accountActionParams);
        accountAction.setOnClickListener(view -> context.openAccount());
        LinearLayout balanceCard = new LinearLayout(context);
        balanceCard.setGravity(Gravity.CENTER_VERTICAL);
        // Baseline alignment is off because the text column and the button have different text
        // sizes, and aligning their baselines would shift them vertically.
        balanceCard.setBaselineAligned(false);
        Ui.round(balanceCard, 0xFFEEEBFB, 18);
        balanceCard.setPadding(dp(16), dp(16), dp(16), dp(16));
        addSection(page, balanceCard);
        LinearLayout balanceText = column();
        balanceCard.addView(
                balanceText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        );
        balanceText.addView(text("我的积分", 15, R.color.points_port_text_primary, true));
        balance = Ui.text(context, "", 36, 0xFF211D32, true);
        balanceText.addView(balance);
        summary = Ui.text(context, "", 13, 0xFF6044CE, true);
        // A 48dp minimum height gives the history link a usable tap target despite its small text.
        summary.setMinHeight(dp(48));
        summary.setGravity(Gravity.CENTER_VERTICAL);
        summary.setOnClickListener(view -> context.openPointsHistory());
        balanceText.addView(summary);
        // Created here but only added to the page further down, because the earn button's click
        // handler needs a reference to it as its scroll target.
        TextView taskCenter = text(
                "任务中心",
                17,
                R.color.points_port_text_primary,
                true
        );
        Button earn = action("去赚积分", 0);
        earn.setTextColor(Color.WHITE);
        // A null mask bounds the ripple by the gradient content, so the press effect stays inside
        // the rounded shape.
        earn.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x30FFFFFF),
                GameUi.gradient(0xFF6044CE, 0xFF6044CE, 14, context),
                null
        ));
        LinearLayout.LayoutParams earnParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        earnParams.setMarginStart(dp(8));
        balanceCard.addView(earn, earnParams);
        // getTop is read at click time, after layout, and is relative to the page, which is the
        // scroll view's only child, so it matches the scroll coordinate directly.
        earn.setOnClickListener(view -> scroll.smoothScrollTo(0, taskCenter.getTop()));
        LinearLayout actions = new LinearLayout(context);
        Button guide = action("玩法说明", R.drawable.points_port_ic_guide);
        Button wallet = action("积分提现", R.drawable.game_line_coin);
        // Equal weights over zero widths split the row evenly, with a 10dp gap from the guide's
        // end margin.
        LinearLayout.LayoutParams guideParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        guideParams.setMarginEnd(dp(10));
        actions.addView(guide, guideParams);
        actions.addView(
                wallet,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1)
        );
        addSection(page, actions);
        guide.setOnClickListener(view -> context.openPointsGuide());
        wallet.setOnClickListener(view -> context.openPointsWallet("task_points_wallet"));
        // Called after the shortcut row and before the task header, so anything it adds sits
        // between them.
        GameAdSlots.add(context, page, "game_bounty_banner", false);
        addSection(page, taskCenter);
        addTask(
                page,
                R.drawable.points_port_points_task_gold,
                "淘金任务",
                "利用碎片时间，探索适合自己的任务",
                "查看任务",
                view -> context.openTask(view, false)
        );
        addTask(
                page,
                R.drawable.points_port_points_task_bounty,
                "悬赏任务",
                "发现多样任务，参与前请阅读要求",
                "查看任务",
                view -> context.openTask(view, true)
        );
        // A null listener makes this card display-only, with a grey, unpadded badge and no press
        // feedback.
        addTask(
                page,
                R.drawable.points_port_points_task_shopping,
                "商品体验任务",
                "体验商品，提交评价后领取佣金",
                "即将开放",
                null
        );
        LinearLayout rootLayout = column();
        rootLayout.setBackgroundColor(0xFFF6F7FB);
        LinearLayout header = new LinearLayout(context);
        GameUi.headerBar(context, header);
        header.setPaddingRelative(dp(12), 0, dp(12), 0);
        LinearLayout headerText = column();
        headerText.addView(Ui.text(context, "赏金专区", GameUi.HEADER_TITLE_SP, 0xFF211D32, true));
        TextView headerSubtitle = GameUi.headerSubtitle(context, "发现游戏与悬赏任务");
        headerText.addView(headerSubtitle);
        header.addView(
                headerText,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)
        );
        LinearLayout compact = Ui.row(context);
        compact.setGravity(Gravity.CENTER_VERTICAL);
        ImageView miniAvatar = new ImageView(context);
        miniAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Ui.round(miniAvatar, 0xFFEEEBFB, 11);
        miniAvatar.setClipToOutline(true);
        miniAvatar.setImageResource(R.drawable.cat_avatar);
        LegacyImages.load(miniAvatar, pointsAvatarUrl);
        compact.addView(miniAvatar, Ui.lp(context, 34, 34));
        LinearLayout miniText = column();
        Ui.pad(miniText, 8, 0, 0, 0);
        compactAccount = Ui.text(context, "", 11, 0xFF6B657C, false);
        compactBalance = Ui.text(context, "", 12, 0xFF6044CE, true);
        miniText.addView(compactAccount);
        miniText.addView(compactBalance);
        compact.addView(miniText);
        header.addView(compact);
        // Hidden at start, since the account card is fully on screen before any scroll.
        compact.setVisibility(View.GONE);
        compact.setOnClickListener(view -> context.openAccount());
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // Compared against the card's bottom in page coordinates: with a bottom of 300px,
            // scrolling to y=300 shows the strip and y=299 hides it.
            boolean compactVisible = y >= accountCard.getBottom();
            int nextVisibility = compactVisible ? View.VISIBLE : View.GONE;
            // Skips the work when nothing changes, since this listener fires on every scroll step.
            if (compact.getVisibility() == nextVisibility) {
                return;
            }
            compact.setVisibility(nextVisibility);
            // INVISIBLE rather than GONE keeps the subtitle's space, so the header height does not
            // jump when the strip appears.
            headerSubtitle.setVisibility(compactVisible ? View.INVISIBLE : View.VISIBLE);
        });
        rootLayout.addView(
                header,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        // Zero height with weight 1 makes the scroll view fill exactly the height left below the
        // header.
        rootLayout.addView(
                scroll,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        0,
                        1
                )
        );
        root = rootLayout;
    }

    /**
     * Builds one task card, a full-width banner above a row of title, description and badge, and
     * appends it as a section; with a null listener the card gets no click handling at all.
     */
    private void addTask(
            LinearLayout page,
            int iconRes,
            String titleText,
            String descText,
            String actionText,
            View.OnClickListener listener
    ) {
        LinearLayout card = column();
        card.setBackgroundResource(R.drawable.points_port_bg_card);
        card.setClipToOutline(true);
        ImageView banner = new ImageView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // Forces a 3:8 height-to-width ratio whatever the image size: a 320px-wide banner
                // measures 120px tall.
                int height = Math.round(MeasureSpec.getSize(widthMeasureSpec) * 3f / 8f);
                super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            }
        };
        banner.setScaleType(ImageView.ScaleType.CENTER_CROP);
        banner.setImageResource(iconRes);
        banner.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        card.addView(
                banner,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBaselineAligned(false);
        row.setPadding(dp(16), dp(13), dp(16), dp(15));
        card.addView(
                row,
                new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                )
        );
        LinearLayout copy = column();
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        copy.addView(text(titleText, 16, R.color.points_port_text_primary, true));
        TextView description = text(descText, 13, R.color.points_port_text_secondary, false);
        description.setPadding(0, dp(4), 0, 0);
        copy.addView(description);
        // Active tasks get blue badge text, display-only tasks grey.
        TextView badge = Ui.text(
                context,
                actionText,
                12,
                listener == null ? 0xFF6B657C : 0xFF1766BF,
                true
        );
        // Only clickable tasks get the padded pill background, so a disabled label reads as plain
        // text.
        if (listener != null) {
            Ui.pad(badge, 10, 7, 10, 7);
            Ui.round(badge, 0xFFEAF1FA, 16);
        }
        LinearLayout.LayoutParams badgeParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        badgeParams.setMarginStart(dp(12));
        row.addView(badge, badgeParams);
        // The card, not the badge, is the click target; hiding the badge from accessibility and
        // labeling the card with its title makes a screen reader announce one item.
        if (listener != null) {
            card.setForeground(context.getDrawable(R.drawable.points_port_bg_card_press));
            card.setFocusable(true);
            card.setContentDescription(titleText);
            badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            card.setOnClickListener(listener);
        }
        addSection(page, card);
    }

    /**
     * Every section spans the page width with a 12dp gap below it.
     */
    private void addSection(LinearLayout page, View view) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.bottomMargin = dp(12);
        page.addView(view, params);
    }

    /**
     * A drawableRes of 0 means no icon, since a zero resource id clears that compound drawable.
     */
    private Button action(String actionText, int drawableRes) {
        Button button = new Button(context);
        button.setText(actionText);
        button.setTextSize(14);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setMinHeight(dp(50));
        // Both minimums are cleared, since TextView and View each keep their own minimum width and
        // the default button styles set them, which would stretch short labels.
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        // Removing the state list animator drops the default press elevation, leaving the flat
        // rounded background.
        button.setStateListAnimator(null);
        button.setGravity(Gravity.CENTER);
        button.setPaddingRelative(dp(12), dp(8), dp(12), dp(8));
        button.setCompoundDrawablePadding(dp(8));
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0);
        button.setTextColor(0xFF6044CE);
        // The icon is tinted with the same purple as the text so icon and label match.
        button.setCompoundDrawableTintList(ColorStateList.valueOf(0xFF6044CE));
        Ui.round(button, Color.WHITE, 16);
        return button;
    }

    /**
     * Unlike the Ui.text calls, color here is a resource id resolved through the context, and size
     * is in sp, the default unit of setTextSize.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(context);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(context.getColor(color));
        if (bold) {
            view.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return view;
    }

    private static final String AVATAR_BASE =
            "https://cdn.avatars.example/BlackCatBox/Avatar/img%20(";

    /**
     * nextInt(155) gives 0 to 154, so the index runs 1 to 155; indexes 130 and up get a .gif
     * suffix and the rest .jpeg, e.g. 129 gives .jpeg and 130 gives .gif.
     */
    private static String toolboxAvatar() {
        int avatar = new Random().nextInt(155) + 1;
        return AVATAR_BASE + avatar + ")" + (avatar >= 130 ? ".gif" : ".jpeg");
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Scales by screen density and rounds: at density 2.75, dp(16) gives 44 pixels.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
