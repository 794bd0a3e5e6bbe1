/*
 * Builds the coin withdrawal screen for one company inside the given page and keeps the selected
 * amount. The constructor adds the company balance card, an amount card with a tier grid, receipt
 * rows, a submit button and a hint line, then a notes card, and finally calls render. render
 * rebuilds the grid from amount and balance and refreshes the receipt values, button and hint.
 * Tapping a tier stores its value in amount and calls render again, and the submit button passes
 * company, balance and amount to the page's applyCompany.
 */
package com.fenrinia.box;

import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class GameCoinWithdrawal {
    final LegacyWalletActivity page;
    final JSONObject company;
    final long balance;
    /**
     * Selected withdrawal in whole yuan. It starts at the lowest tier, 20, and later changes only
     * to a tier value picked in render.
     */
    int amount = 20;
    final LinearLayout tiers;
    final TextView selected;
    final TextView required;
    final TextView hint;
    final TextView submit;
    GameCoinWithdrawal(LegacyWalletActivity page, JSONObject company, JSONObject wallet) {
        // optLong yields 0 when balanceCoin is missing, so every tier then shows as unaffordable.
        this.page = page; this.company = company; balance = wallet.optLong("balanceCoin");
        GameCompanyWallet.balanceCard(page, company, wallet);
        LinearLayout amountCard = GameRefUi.card(page, page.body, "选择提现金额");
        GameRefUi.text(page, amountCard, "10,000 金币 = 1 元\n最低 20 元起提", 11, 0xFF6B657C, false);
        Ui.gap(amountCard, 14);
        tiers = Ui.col(page); amountCard.addView(tiers, Ui.lp(page, -1, -2));
        selected = receipt(amountCard, "提现金额"); required = receipt(amountCard, "所需金币");
        receipt(amountCard, "手续费").setText("平台核算");
        // Balance and busy are checked again at tap time, because the enabled state set in render
        // reflects busy only as it was when render last ran.
        submit = Ui.button(page, "", true, () -> { if (balance >= amount * 10000L && !page.busy) page.applyCompany(company, balance, amount); });
        Ui.pad(submit, 10, 13, 10, 13); submit.setMinimumHeight(Ui.d(page, 46)); LinearLayout.LayoutParams submitParams = Ui.lp(page, -1, -2); submitParams.topMargin = Ui.d(page, 18);
        amountCard.addView(submit, submitParams);
        hint = Ui.text(page, "", 11, 0xFF6B657C, false); hint.setGravity(Gravity.CENTER); Ui.pad(hint, 0, 12, 0, 0);
        amountCard.addView(hint, Ui.lp(page, -1, -2));
        LinearLayout noteCard = GameRefUi.card(page, page.body, "提现说明");
        String note = "01  各公司金币账户分别结算，仅扣除所选公司的金币。\n\n";
        note += "02  单笔金额为20至5000元，金额及手续费以平台审核结果为准。\n\n";
        note += "03  预计1至3个工作日审核到账，请先在后台完善收款信息。\n\n";
        note += "04  提交结果不明确时，请先核对后台账单，避免重复申请。";
        GameRefUi.text(page, noteCard, note, 12, 0xFF6B657C, false);
        render();
    }
    /**
     * Adds a label and value row with equal halves, and returns the right-aligned value view for
     * render to fill.
     */
    TextView receipt(LinearLayout parent, String label) {
        Ui.gap(parent, 13); LinearLayout row = Ui.row(page); parent.addView(row);
        row.addView(Ui.text(page, label, 12, 0xFF6B657C, false), new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = Ui.text(page, "", 12, 0xFF211D32, true); row.addView(value, new LinearLayout.LayoutParams(0, -2, 1));
        value.setGravity(Gravity.RIGHT); return value;
    }
    void render() {
        // Each call rebuilds all nine cells. The values fill three rows of three in order, so row
        // * 3 + col runs from 0 to 8.
        tiers.removeAllViews(); int[] values = {20, 30, 50, 200, 300, 500, 1000, 3000, 5000};
        for (int row = 0; row < 3; row++) {
            LinearLayout line = Ui.row(page); line.setGravity(Gravity.TOP); tiers.addView(line);
            for (int col = 0; col < 3; col++) {
                // A tier costs value times 10,000 coins, computed in long to match balance. For
                // ¥50 that is 500000, so a balance of 499999 greys that price.
                int value = values[row * 3 + col]; boolean enough = balance >= value * 10000L;
                LinearLayout cell = Ui.col(page); cell.setGravity(Gravity.CENTER); Ui.pad(cell, 4, 11, 4, 11); cell.setMinimumHeight(Ui.d(page, 92));
                GradientDrawable box = Ui.shape(value == amount ? 0xFFF1EBFF : 0xFFFAF9FD, 12, page);
                box.setStroke(Ui.d(page, 1), value == amount ? 0xFFAD94F1 : 0xFFEEEBF5); cell.setBackground(box);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
                lp.setMargins(Ui.d(page, 3), Ui.d(page, 4), Ui.d(page, 3), Ui.d(page, 4)); line.addView(cell, lp);
                TextView price = Ui.text(page, "¥" + value, 22, enough ? Ui.PURPLE : 0xFFAAA4B8, true); price.setGravity(Gravity.CENTER);
                price.setMaxLines(1); price.setMinHeight(Ui.d(page, 36)); price.setAutoSizeTextTypeUniformWithConfiguration(11, 22, 1, TypedValue.COMPLEX_UNIT_SP);
                cell.addView(price, Ui.lp(page, -1, -2)); Ui.gap(cell, 5);
                TextView coin = Ui.text(page, value * 10000L + "\n金币", 10, 0xFF6B657C, false); coin.setGravity(Gravity.CENTER);
                coin.setIncludeFontPadding(true); cell.addView(coin, Ui.lp(page, -1, -2));
                // Any tier can be chosen, even one the balance can't cover, and only the submit
                // state shows the shortfall.
                cell.setOnClickListener(click -> { if (!page.busy) { amount = value; render(); } });
            }
        }
        // With amount 30 and balance 250000, the rows read ¥30.00 and 300000 金币, enough is false,
        // the button is disabled and the shortfall hint shows.
        selected.setText("¥" + amount + ".00"); required.setText((amount * 10000L) + " 金币"); boolean enough = balance >= amount * 10000L && !page.busy;
        submit.setText("确认提现 ¥" + amount + ".00"); submit.setEnabled(enough); submit.setTextColor(enough ? 0xFFFFFFFF : 0xFFA79EB9);
        submit.setBackground(enough ? Ui.gradient(page, 0xFFA784F7, 0xFF7049F0, 14) : Ui.shape(0xFFE9E3F2, 14, page));
        hint.setText(enough ? "请核对公司账户与提现金额后提交" : "当前公司金币不足，达到所需金币后可提现");
    }
}
