/*
 * Builds the secondary screens on ScreenActivity: an article page when the intent carries a
 * non-negative article index, otherwise a page chosen by its title extra. Policy titles take their
 * text from LegacyAgreementActivity.text. History and favourites both become lists of tool indexes
 * drawn by tools(). Feedback and settings build forms whose actions share text, clear history or
 * open further detail pages.
 */
package com.fenrinia.box;

import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Secondary pages opened by Data.detail (by title) and Data.article (by article index). */
public class DetailActivity extends ScreenActivity {
    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        // -1 marks a title page; index 0 is a real article, so the test is n >= 0.
        int n = getIntent().getIntExtra("article", -1);
        if (n >= 0) { article(n); return; }
        String title = getIntent().getStringExtra("title");
        setup(title, null);
        // A non-null text means the title is one of the three policy pages, and the other branches
        // are skipped.
        String policy = LegacyAgreementActivity.text(title);
        if (policy != null) paragraph(card(null), policy);
        else if ("历史记录".equals(title)) { List<Integer> ids = new ArrayList<>(); for (String id : Data.history(this)) ids.add(Integer.parseInt(id)); tools(ids, "还没有使用记录，去工具页试试吧"); }
        else if ("我的收藏".equals(title)) { List<Integer> ids = new ArrayList<>(); for (int i = 0; i < Data.NAMES.length; i++) if (getSharedPreferences("box", MODE_PRIVATE).getBoolean("favorite_" + i, false)) ids.add(i); tools(ids, "还没有收藏的工具，在工具页点击星标即可收藏"); }
        else if ("意见反馈".equals(title)) feedback();
        else if ("设置".equals(title)) settings();
    }

    /**
     * Each index n must be valid for Data.ICONS, COLORS, NAMES and DESC alike; an empty list shows
     * only the empty message.
     */
    void tools(List<Integer> ids, String empty) {
        LinearLayout c = card(null);
        if (ids.isEmpty()) { paragraph(c, empty); return; }
        for (int n : ids) {
            LinearLayout row = Ui.row(this); row.addView(new IconView(this, Data.ICONS[n], Data.COLORS[n], true), Ui.lp(this, 34, 34));
            LinearLayout text = Ui.col(this); Ui.pad(text, 11, 0, 0, 0); text.addView(Ui.text(this, Data.NAMES[n], 14, Ui.INK, true)); Ui.gap(text, 3); text.addView(Ui.text(this, Data.DESC[n], 11, Ui.MUTED, false));
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1)); row.addView(icon("chevron", 0xff8b8d9a, 16)); row.setMinimumHeight(Ui.d(this, 54));
            Ui.clickable(row, () -> Data.tool(this, n)); c.addView(row);
        }
    }

    void feedback() {
        LinearLayout c = card("告诉我们你的想法"); paragraph(c, "遇到问题或有新工具的建议，写下来后选择发送方式即可。");
        EditText text = field(c, "请描述你遇到的问题或建议", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE); text.setMinLines(4);
        // Input is trimmed first, so whitespace-only text counts as empty and is not sent.
        action(c, "发送反馈", true, () -> { String s = text.getText().toString().trim(); if (s.isEmpty()) { toast("请先填写反馈内容"); return; } share(s); });
    }

    void settings() {
        LinearLayout about = card("关于"); paragraph(about, "黑猫盒子  版本 " + BuildConfig.VERSION_NAME);
        // Only the history key of the box prefs is removed; the favourite flags in the same file
        // stay.
        action(about, "清空使用记录", false, () -> { getSharedPreferences("box", MODE_PRIVATE).edit().remove("history").apply(); toast("使用记录已清空"); });
        LinearLayout policies = card("协议与隐私");
        // Each row passes its name to Data.detail; onCreate then finds the matching body through
        // LegacyAgreementActivity.text.
        for (String name : new String[]{"用户协议", "隐私政策", "权限管理"}) { TextView row = Ui.text(this, name + "  ›", 14, Ui.INK, false); Ui.pad(row, 0, 12, 0, 12); Ui.clickable(row, () -> Data.detail(this, name)); policies.addView(row); }
    }

    void article(int n) {
        setup("阅读文章", "黑猫盒子 · 功能使用指南");
        LinearLayout c = card(null);
        TextView tag = Ui.text(this, Data.TAGS[n], 10, 0xff5836ed, true); Ui.pad(tag, 5, 2, 5, 2); Ui.round(tag, 0xffeae4ff, 9); c.addView(tag, Ui.lp(this, -2, -2)); Ui.gap(c, 8);
        c.addView(Ui.text(this, Data.ARTICLES[n], 19, Ui.INK, true)); Ui.gap(c, 10); paragraph(c, Data.SUMMARIES[n]);
        // Articles from index 4 on are tool guides: article 4 opens tool 0 and article 7 opens
        // tool 3, the same offset DiscoverArt uses for its tiles.
        if (n >= 4) action(c, "打开工具", true, () -> Data.tool(this, n - 4));
    }
}
