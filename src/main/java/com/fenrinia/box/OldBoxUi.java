package com.fenrinia.box;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The game box's bottom tab bar and section headings. */
final class OldBoxUi {
    private static final String[] TABS = {"精选", "游戏库", "赏金", "好物", "我的"};

    /**
     * Appends one bar of the five tabs to parent. A page hosted by GameShellActivity gets none,
     * because the shell draws its own bar.
     */
    static void tabs(Activity a, LinearLayout parent, int selected, Runnable t0, Runnable t1, Runnable t2, Runnable t3, Runnable t4) {
        if (a.getParent() instanceof GameShellActivity) return;
        Runnable[] actions = {t0, t1, t2, t3, t4};
        LinearLayout bar = Ui.row(a); bar.setBackgroundColor(0xFFFFFFFF); bar.setElevation(Ui.d(a, 8));
        for (int i = 0; i < TABS.length; i++) {
            Runnable action = actions[i]; TextView tab = Ui.text(a, TABS[i], 13, GameUi.MUTED, false);
            tab.setGravity(Gravity.CENTER); tab.setOnClickListener(v -> action.run());
            bar.addView(tab, new LinearLayout.LayoutParams(0, Ui.d(a, 56), 1));
        }
        parent.addView(bar, Ui.lp(a, -1, -2));
        selectTab(a, bar, selected);
    }

    /** Colours the selected tab and sets it in bold; the others go back to the muted look. */
    static void selectTab(Activity a, LinearLayout bar, int tab) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            TextView t = (TextView) bar.getChildAt(i); t.setSelected(i == tab);
            t.setTextColor(i == tab ? GameUi.ACCENT : GameUi.MUTED); t.setTypeface(Typeface.DEFAULT, i == tab ? Typeface.BOLD : Typeface.NORMAL);
        }
    }

    static void title(Activity a, LinearLayout page, String text) {
        TextView t = Ui.text(a, text, 17, GameUi.INK, true); Ui.pad(t, 2, 14, 2, 10); page.addView(t, Ui.lp(a, -1, -2));
    }
}
