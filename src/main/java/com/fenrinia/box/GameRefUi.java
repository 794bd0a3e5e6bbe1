/*
 * Static helpers for a reference page and a backend-address dialog. card appends a padded surface
 * to a page and returns it, so callers can fill it with text and action. copy places a plain-text
 * clip on the clipboard and confirms with a toast. backend builds, shows and returns a dialog
 * whose buttons copy the fixed address or open it with ACTION_VIEW.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

final class GameRefUi {
    /**
     * A null title skips both the heading and its gap. Clipping is turned off on the page so
     * anything drawn beyond the card's bounds is not cut off.
     */
    static LinearLayout card(Activity activity, LinearLayout page, String title) {
        LinearLayout card = Ui.col(activity);
        Ui.pad(card, 16, 16, 16, 16);
        PolishUi.surface(activity, card, 18, 1);
        LinearLayout.LayoutParams params = Ui.lp(activity, -1, -2);
        params.setMargins(Ui.d(activity, 2), Ui.d(activity, 4), Ui.d(activity, 2), Ui.d(activity, 16));
        page.setClipChildren(false);
        page.setClipToPadding(false);
        page.addView(card, params);
        if (title != null) {
            card.addView(Ui.text(activity, title, 17, 0xFF211D32, true));
            Ui.gap(card, 14);
        }
        return card;
    }

    static void text(Activity activity, LinearLayout card, String value, int sp, int color, boolean bold) {
        TextView text = Ui.text(activity, value, sp, color, bold);
        text.setLineSpacing(Ui.d(activity, 4), 1);
        card.addView(text);
    }

    /**
     * Adds a full-width button, 44dp tall, placed 12dp below the previous content.
     */
    static void action(Activity activity, LinearLayout card, String text, Runnable action) {
        TextView button = Ui.button(activity, text, true, action);
        button.setTextSize(14);
        LinearLayout.LayoutParams params = Ui.lp(activity, -1, 44);
        params.topMargin = Ui.d(activity, 12);
        card.addView(button, params);
    }

    /**
     * The label is attached to the clip alongside the copied value; the toast confirms the copy
     * whatever the label is.
     */
    static void copy(Activity activity, String label, String value) {
        ClipboardManager manager = (ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText(label, value));
        Toast.makeText(activity, "已复制", Toast.LENGTH_SHORT).show();
    }

    /** 显示后台地址弹窗，可复制地址或用浏览器打开。 */
    static Dialog backend(Activity activity) {
        // The dialog is created first because both button lambdas dismiss it.
        Dialog dialog = new Dialog(activity);
        LinearLayout panel = Ui.col(activity);
        Ui.round(panel, 0xFFFFFFFF, 22);
        Ui.pad(panel, 20, 20, 20, 16);
        panel.addView(Ui.text(activity, "后台地址", 20, 0xFF211D32, true));
        Ui.gap(panel, 8);
        panel.addView(Ui.text(activity, "建议在电脑浏览器打开后台", 13, 0xFF6B657C, false));
        Ui.gap(panel, 14);
        TextView address = Ui.text(activity, "https://admin.backend.example", 13, 0xFF6044CE, true);
        Ui.round(address, 0xFFF0ECFB, 12);
        Ui.pad(address, 12, 12, 12, 12);
        panel.addView(address, Ui.lp(activity, -1, -2));
        Ui.gap(panel, 16);
        LinearLayout actions = Ui.row(activity);
        panel.addView(actions);
        actions.addView(Ui.button(activity, "复制地址", false, () -> {
            copy(activity, "后台地址", "https://admin.backend.example");
            dialog.dismiss();
        }), new LinearLayout.LayoutParams(0, Ui.d(activity, 44), 1));
        // The dialog is dismissed only after startActivity succeeds. If no app handles the link, a
        // toast appears and the dialog stays open.
        TextView open = Ui.button(activity, "打开后台", true, () -> {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://admin.backend.example")));
                dialog.dismiss();
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(activity, "未找到可打开链接的浏览器", Toast.LENGTH_SHORT).show();
            }
        });
        LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(0, Ui.d(activity, 44), 1);
        openParams.setMarginStart(Ui.d(activity, 8));
        actions.addView(open, openParams);
        dialog.setContentView(panel);
        // The transparent window background lets the panel's rounded shape show through.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.show();
        // Width is the smaller of (screen width − 40dp) and 360dp; height wraps the content. For
        // example, at 1080px wide and density 3, min(960, 1080) gives 960px.
        dialog.getWindow().setLayout(Math.min(activity.getResources().getDisplayMetrics().widthPixels - Ui.d(activity, 40), Ui.d(activity, 360)), -2);
        return dialog;
    }
}
