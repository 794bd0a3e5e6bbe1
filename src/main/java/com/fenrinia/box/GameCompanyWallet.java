/*
 * Static builders for the company parts of the wallet screens. identity adds a logo and name
 * header to a parent. companyCard and balanceCard each create a card in page.body, call identity,
 * and then add balance rows, with balanceCard using metric for the today and total columns. name
 * and balance turn JSON fields into display text, and displayable decides whether companyCard
 * draws anything at all.
 */
package com.fenrinia.box;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class GameCompanyWallet {
    static LinearLayout identity(LegacyWalletActivity page, LinearLayout parent, JSONObject company) {
        LinearLayout header = Ui.row(page); parent.addView(header);
        ImageView image = new ImageView(page); image.setContentDescription("公司Logo");
        image.setImageResource(R.drawable.legacy_mark_company);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Ui.round(image, 0xFFF6F3FC, 12); header.addView(image, Ui.lp(page, 48, 48));
        // "logo" is tried first and "companyLogo" second, when "logo" is empty or null. When both
        // are empty, the bundled placeholder image set above stays in place.
        String logo = company.isNull("logo") || company.optString("logo").isEmpty() ? company.optString("companyLogo", "") : company.optString("logo");
        if (!logo.isEmpty()) LegacyImages.load(image, logo);
        LinearLayout copy = Ui.col(page); Ui.pad(copy, 12, 0, 0, 0);
        header.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        // name falls back to a placeholder title when companyName is missing or blank.
        TextView title = Ui.text(page, name(company), 15, 0xFF211D32, true); title.setIncludeFontPadding(true);
        copy.addView(title, Ui.lp(page, -1, -2)); Ui.gap(copy, 5);
        copy.addView(Ui.text(page, "分公司金币账户", 11, 0xFF6B657C, false));
        return header;
    }
    static void companyCard(LegacyWalletActivity page, JSONObject company) {
        // A card appears only for a positive companyId or a nonzero balanceCoin. A null object, or
        // an entry with no id and a zero balance, adds nothing.
        if (!displayable(company)) return;
        LinearLayout card = GameRefUi.card(page, page.body, null);
        identity(page, card, company); Ui.gap(card, 16);
        LinearLayout row = Ui.row(page); Ui.pad(row, 12, 12, 12, 12); Ui.round(row, 0xFFFFF8EB, 12);
        card.addView(row, Ui.lp(page, -1, -2));
        LinearLayout info = Ui.col(page); row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        info.addView(Ui.text(page, "可用金币", 11, 0xFF9B7949, false)); Ui.gap(info, 5);
        // The balance comes from the company object itself and is selectable so it can be copied.
        TextView value = Ui.text(page, balance(company, "balanceCoin"), 23, 0xFFB87823, true);
        value.setIncludeFontPadding(true); value.setTextIsSelectable(true); info.addView(value, Ui.lp(page, -1, -2));
        TextView button = Ui.text(page, "去提现  ›", 12, Ui.PURPLE, true); button.setGravity(Gravity.CENTER);
        Ui.pad(button, 12, 12, 12, 12); Ui.round(button, 0xFFFFFFFF, 12);
        LinearLayout.LayoutParams lp = Ui.lp(page, -2, -2); lp.leftMargin = Ui.d(page, 10); row.addView(button, lp);
        // The company page is the default target. The branch below replaces this listener when
        // companyId is not positive.
        button.setOnClickListener(click -> page.company(company));
        // Such a company passed displayable only through a nonzero balance, so both the button and
        // the whole card open customer contact instead of the company page.
        if (company.optLong("companyId") <= 0) {
            button.setText("联系客服"); button.setOnClickListener(click -> page.contact());
            card.setOnClickListener(click -> page.contact());
        } else card.setOnClickListener(click -> page.company(company));
    }
    static void balanceCard(LegacyWalletActivity page, JSONObject company, JSONObject wallet) {
        // Unlike companyCard, this reads all figures from the separate wallet object and draws
        // without checking displayable.
        LinearLayout card = GameRefUi.card(page, page.body, null); identity(page, card, company);
        Ui.gap(card, 20); GameRefUi.text(page, card, "可用金币", 12, 0xFF6B657C, false);
        Ui.gap(card, 6); GameRefUi.text(page, card, balance(wallet, "balanceCoin"), 32, Ui.PURPLE, true);
        Ui.gap(card, 18); View line = new View(page); line.setBackgroundColor(Ui.LINE); card.addView(line, Ui.lp(page, -1, 1));
        Ui.gap(card, 14); LinearLayout stats = Ui.row(page); card.addView(stats);
        metric(page, stats, "今日金币", balance(wallet, "todayCoin")); metric(page, stats, "累计金币", balance(wallet, "totalCoin"));
    }
    /**
     * Each column takes an equal share of the row width, with 8dp of right padding separating
     * neighbours.
     */
    static void metric(LegacyWalletActivity page, LinearLayout parent, String label, String value) {
        LinearLayout column = Ui.col(page); Ui.pad(column, 0, 0, 8, 0);
        parent.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        column.addView(Ui.text(page, label, 11, 0xFF6B657C, false)); Ui.gap(column, 6);
        column.addView(Ui.text(page, value, 16, 0xFF211D32, true));
    }
    static boolean displayable(JSONObject company) { return company != null && (company.optLong("companyId") > 0 || company.optDouble("balanceCoin", 0) != 0); }
    static String name(JSONObject company) { String value = company.optString("companyName", "").trim(); return value.isEmpty() ? "待核对公司账户" : value; }
    /**
     * A null or missing key gives a dash. Otherwise optString returns the stored value as text, so
     * a number such as 1200 shows as 1200.
     */
    static String balance(JSONObject source, String key) { return source.isNull(key) ? "—" : source.optString(key, "—"); }
}
