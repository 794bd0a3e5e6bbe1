/*
 * Builds a shared layout for secondary screens and offers helpers that append styled pieces to it.
 * setup must run first, because it fills the column, header, title, scroll and body fields that
 * headerAction, card and the other helpers use, and those fields are null until then. The header
 * holds a back icon, the heading and any actions added later. The body sits in a scroll view below
 * the header and receives cards, while paragraph, action and field add to whatever layout the
 * caller passes, usually a card.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Common frame for secondary screens: header with back button and a scrolling body. */
abstract class ScreenActivity extends Activity {
    /**
     * These fields are assigned only by setup, and subclasses may add further views to header or
     * body directly.
     */
    LinearLayout column, header, body;
    ScrollView scroll;
    TextView title;

    protected void setup(String heading, String subtitle) {
        Ui.window(this);
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new Ui.Waves(false));
        setContentView(root);

        column = Ui.col(this);
        // The column width is the smaller of the display width and Ui.d(this, 520), centered
        // horizontally, so on wide screens the content stays a narrow middle strip.
        root.addView(column, new FrameLayout.LayoutParams(
                Math.min(getResources().getDisplayMetrics().widthPixels, Ui.d(this, 520)),
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL));

        header = Ui.row(this);
        Ui.pad(header, 13, 9, 13, 9);
        IconView back = new IconView(this, "back", Ui.INK, false);
        header.addView(back, Ui.lp(this, 22, 27));
        // The back icon closes this activity through finish.
        Ui.clickable(back, this::finish);
        LinearLayout headingLayout = Ui.col(this);
        Ui.pad(headingLayout, 15, 0, 0, 0);
        title = Ui.text(this, heading, 20, Ui.INK, true);
        headingLayout.addView(title);
        // A null subtitle skips both the gap and the second text line.
        if (subtitle != null) {
            Ui.gap(headingLayout, 4);
            headingLayout.addView(Ui.text(this, subtitle, 11, Ui.MUTED, false));
        }
        // Zero width with weight 1 lets the heading take all spare space, which pushes icons added
        // later by headerAction to the right edge.
        header.addView(headingLayout, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.setMinimumHeight(Ui.d(this, 64));
        column.addView(header, Ui.lp(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        // fillViewport stretches body to the full scroll height even when its content is short.
        scroll.setFillViewport(true);
        body = Ui.col(this);
        Ui.pad(body, 11, 6, 11, 16);
        scroll.addView(body);
        // Height 0 with weight 1 gives the scroll view all the height left under the header.
        column.addView(scroll, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    IconView icon(String name, int color, int size) {
        IconView view = new IconView(this, name, color, false);
        view.setLayoutParams(Ui.lp(this, size, size));
        return view;
    }

    /**
     * Each action is appended after the heading with an 18 left margin, so several calls line up
     * left to right in call order.
     */
    void headerAction(String name, Runnable action) {
        IconView view = icon(name, Ui.INK, 23);
        LinearLayout.LayoutParams params = Ui.lp(this, 24, 26);
        params.leftMargin = Ui.d(this, 18);
        header.addView(view, params);
        Ui.clickable(view, action);
    }

    /**
     * The single button has no listener, so pressing it only dismisses the dialog.
     */
    void info(String heading, String message) {
        new AlertDialog.Builder(this).setTitle(heading).setMessage(message).setPositiveButton("", null).show();
    }

    void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    /**
     * The card is already placed in body through Ui.section before it is returned, so callers only
     * fill it. A null heading gives a card with no accent bar or title row.
     */
    LinearLayout card(String heading) {
        LinearLayout layout = Ui.card(this);
        if (heading != null) {
            LinearLayout row = Ui.row(this);
            View accent = new View(this);
            Ui.round(accent, Ui.PURPLE, 3);
            row.addView(accent, Ui.lp(this, 4, 14));
            TextView text = Ui.text(this, heading, 15, Ui.INK, true);
            Ui.pad(text, 7, 0, 0, 0);
            row.addView(text);
            layout.addView(row);
            Ui.gap(layout, 10);
        }
        Ui.section(body, layout);
        return layout;
    }

    void paragraph(LinearLayout layout, String value) {
        TextView text = Ui.text(this, value, 13, Ui.MUTED, false);
        text.setLineSpacing(Ui.d(this, 5), 1);
        layout.addView(text);
    }

    void action(LinearLayout layout, String caption, boolean primary, Runnable click) {
        TextView button = Ui.button(this, caption, primary, click);
        // -1 is MATCH_PARENT, so the button spans the full width of the layout.
        LinearLayout.LayoutParams params = Ui.lp(this, -1, 42);
        params.topMargin = Ui.d(this, 9);
        layout.addView(button, params);
    }

    /**
     * type goes straight to setInputType, so callers pass InputType flags. The returned field is
     * how they read the entered text later.
     */
    EditText field(LinearLayout layout, String hint, String value, int type) {
        EditText field = new EditText(this);
        field.setTextSize(15);
        field.setTextColor(Ui.INK);
        field.setHintTextColor(Ui.MUTED);
        field.setHint(hint);
        field.setText(value);
        field.setInputType(type);
        Ui.pad(field, 12, 10, 12, 10);
        Ui.round(field, 0xfff2efff, 10);
        LinearLayout.LayoutParams p = Ui.lp(this, -1, -2);
        p.topMargin = Ui.d(this, 9);
        layout.addView(field, p);
        return field;
    }

    void share(String url) {
        // The URL is sent as plain text through the system chooser rather than to one fixed app.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url);
        startActivity(Intent.createChooser(send, ""));
    }

    /** Hero card with heading, description, chip and artwork. */
    FrameLayout hero(String heading, String text, String chip, int art) {
        // Unlike card, the hero frame is not added anywhere, so the caller must place the returned
        // view.
        FrameLayout card = new FrameLayout(this);
        Ui.round(card, 0xffece6ff, 18);
        LinearLayout row = Ui.row(this);
        Ui.pad(row, 18, 20, 12, 20);
        card.addView(row, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout copy = Ui.col(this);
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        copy.addView(Ui.text(this, heading, 21, Ui.INK, true));
        Ui.gap(copy, 10);
        TextView detail = Ui.text(this, text, 12, Ui.MUTED, false);
        detail.setLineSpacing(Ui.d(this, 3), 1);
        copy.addView(detail);
        Ui.gap(copy, 12);
        TextView tag = Ui.text(this, chip, 10, Ui.PURPLE, true);
        Ui.pad(tag, 9, 6, 9, 6);
        Ui.round(tag, 0xeeffffff, 20);
        copy.addView(tag, Ui.lp(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // art is handed to Ui.image with the same 100 by 110 size used for its layout params.
        ImageView image = Ui.image(this, art, 100, 110);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        row.addView(image, Ui.lp(this, 100, 110));
        return card;
    }
}
