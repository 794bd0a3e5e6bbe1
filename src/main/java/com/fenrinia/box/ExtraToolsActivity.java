/*
 * Hosts a set of small everyday tools on one screen, chosen by the integer "tool" extra and built
 * into cards by the method that value selects. Each builder wires its own inputs and buttons to
 * lambdas that validate the input, compute, and write the result into a view. The fields are
 * shared across builders, but only one builder runs per instance. The ledger keeps its entries in
 * private preferences across launches; the timer and scoreboard keep their state in fields, which
 * are lost when the activity goes away. The news tool fetches on a worker thread and posts back to
 * the UI thread.
 */
package com.fenrinia.box;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExtraToolsActivity extends ScreenActivity {
    /**
     * Posts the repeating timer tick; onDestroy clears every pending post on it.
     */
    final Handler clock = new Handler();
    /**
     * One generator serves both the dice/coin tool and the random number tool.
     */
    final SecureRandom random = new SecureRandom();

    /**
     * Selector read from the intent; 15 means countdown and 16 stopwatch inside timer(), so later
     * lambdas keep checking it.
     */
    int tool;

    /**
     * Ledger entries, each an object with amount (plain decimal string), income flag, note and
     * time in epoch milliseconds.
     */
    JSONArray entries;
    LinearLayout ledger;

    /**
     * Shared by timer() and scoreboard(); only the one tool built for this instance sets it.
     */
    TextView display;
    Runnable tick;
    /**
     * Timer state: elapsed is milliseconds still left for a countdown, or milliseconds already
     * counted for a stopwatch, as of anchor, the elapsedRealtime value when the run last started.
     */
    boolean running;
    long anchor;
    long elapsed;

    /**
     * Scoreboard scores; the minus buttons keep them at or above zero.
     */
    int left;
    int right;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // Falls back to 13, the ledger, when the extra is missing; a value with no case below gets
        // only the header from setup.
        tool = getIntent().getIntExtra("tool", 13);
        setup(Data.NAMES[tool], "黑猫盒子 · 实用工具");

        switch (tool) {
            case 13: accounting(); break;
            case 14: news(); break;
            case 15:
            case 16: timer(); break;
            case 17: scoreboard(); break;
            case 18: chance(true); break;
            case 19: chance(false); break;
            case 20:
            case 21:
                // Tools 20 and 21 share one launcher; the gif extra is true only for 21.
                action(body, "选择视频", true,
                        () -> startActivity(new Intent(this, VideoToolsActivity.class)
                                .putExtra("gif", tool == 21)));
                break;
            case 22: relatives(); break;
            case 23: numbers(); break;
            case 24: mortgage(); break;
        }
    }

    /**
     * The numeric keyboard allows decimals and a minus sign, so each caller still checks range and
     * sign itself.
     */
    EditText input(LinearLayout parent, String hint, boolean number) {
        return field(parent, hint, "", number
                ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED
                : InputType.TYPE_CLASS_TEXT);
    }

    /**
     * Adds an empty result view to the parent and returns it so callers can fill it in later.
     */
    TextView output(LinearLayout parent) {
        TextView view = Ui.text(this, "", 21, Ui.INK, true);
        Ui.pad(view, 0, 18, 0, 12);
        parent.addView(view);
        return view;
    }

    void accounting() {
        LinearLayout panel = card("收支记账");
        try {
            // Unreadable or corrupt saved JSON starts an empty ledger instead of failing the
            // screen.
            entries = new JSONArray(getSharedPreferences("extra_tools", MODE_PRIVATE).getString("ledger", "[]"));
        } catch (Exception e) {
            entries = new JSONArray();
        }
        EditText amount = input(panel, "金额（元）", true);
        EditText note = input(panel, "备注 / 分类", false);
        Spinner type = new Spinner(this);
        type.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"支出", "收入"}));
        panel.addView(type);
        action(panel, "记录一笔", true, () -> {
            try {
                // Rounds to cents before the range check, so 12.345 is stored as 12.35 and 0.004
                // becomes 0.00 and is rejected.
                BigDecimal value = new BigDecimal(amount.getText().toString())
                        .setScale(2, RoundingMode.HALF_UP);
                // Accepts only amounts above zero and up to one billion; the thrown exception,
                // like a parse failure on empty or non-numeric text, ends in the toast below.
                if (value.signum() <= 0 || value.compareTo(new BigDecimal("1000000000")) > 0)
                    throw new Exception();
                entries.put(LegacyApi.args("amount", value.toPlainString(), "income",
                        type.getSelectedItemPosition() == 1, "note", note.getText().toString(),
                        "time", System.currentTimeMillis()));
                // Saves before clearing the fields and redrawing, so the stored list already holds
                // the new entry when the view shows it.
                saveLedger();
                amount.setText("");
                note.setText("");
                renderLedger();
            } catch (Exception e) {
                toast("请输入有效的正数金额");
            }
        });
        ledger = card("收支明细");
        renderLedger();
    }

    /**
     * Writes the whole array as one JSON string; apply() stores it asynchronously.
     */
    void saveLedger() {
        getSharedPreferences("extra_tools", MODE_PRIVATE).edit()
                .putString("ledger", entries.toString()).apply();
    }

    /**
     * Rebuilds the card from scratch: a balance summary first, then one row per entry, newest
     * first.
     */
    void renderLedger() {
        ledger.removeAllViews();
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject item = entries.optJSONObject(i);
            if (item == null) continue;
            // Amounts were stored as plain strings, so the sum is exact; income adds and expense
            // subtracts, e.g. +100.00 and −30.50 leave 69.50.
            BigDecimal value = new BigDecimal(item.optString("amount", "0"));
            total = total.add(item.optBoolean("income") ? value : value.negate());
        }
        paragraph(ledger, "结余：¥ " + total.toPlainString() + "\n共 " + entries.length()
                + " 笔，本机保存");
        // Walks backwards so the most recently appended entry appears at the top.
        for (int i = entries.length() - 1; i >= 0; i--) {
            JSONObject item = entries.optJSONObject(i);
            TextView row = Ui.text(this, (item.optBoolean("income") ? "收入 +" : "支出 −")
                    + item.optString("amount") + " 元  " + item.optString("note") + "\n"
                    + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
                    .format(new Date(item.optLong("time"))), 14, Ui.INK, false);
            Ui.pad(row, 0, 12, 0, 12);
            ledger.addView(row);
            // Copies the loop index because the lambda can only capture an effectively final
            // value.
            int index = i;
            row.setOnLongClickListener(view -> {
                new AlertDialog.Builder(this)
                        .setMessage("删除这笔记录？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("删除", (d, which) -> {
                            // Removing shifts later indexes, so the list is saved and redrawn at
                            // once to give every row a fresh index.
                            entries.remove(index);
                            saveLedger();
                            renderLedger();
                        }).show();
                return true;
            });
        }
    }

    void timer() {
        LinearLayout panel = card(tool == 15 ? "倒计时" : "计时器 / 秒表");
        EditText duration = tool == 15 ? input(panel, "倒计时秒数（1～86400）", true) : null;
        display = output(panel);
        display.setText("00:00:00.0");
        // Runs every 50 ms while running; it computes from the anchor each time, so late or
        // skipped ticks do not drift the display.
        tick = () -> {
            if (!running) return;
            long current = tool == 15
                    ? Math.max(0, elapsed - (SystemClock.elapsedRealtime() - anchor))
                    : elapsed + SystemClock.elapsedRealtime() - anchor;
            display.setText(time(current));
            // On reaching zero, elapsed is reset so the next start reads a fresh duration, and no
            // further tick is posted.
            if (tool == 15 && current == 0) {
                running = false;
                elapsed = 0;
                new AlertDialog.Builder(this).setTitle("时间到")
                        .setMessage("倒计时已结束").setPositiveButton("确定", null).show();
            } else clock.postDelayed(tick, 50);
        };
        action(panel, "开始 / 暂停", true, () -> {
            if (running) {
                long now = SystemClock.elapsedRealtime();
                // Pausing folds the running span into elapsed, so a later resume with a new anchor
                // continues from the same value.
                elapsed = tool == 15
                        ? Math.max(0, elapsed - (now - anchor))
                        : elapsed + now - anchor;
                running = false;
                // Drops the pending tick so the loop stops at once rather than at its next run
                // check.
                clock.removeCallbacks(tick);
            } else {
                // A new duration is read only when nothing remains (after 时间到 or 重置).
                // Resuming a paused countdown keeps the time it had left.
                if (tool == 15 && elapsed == 0) {
                    try {
                        double seconds = Double.parseDouble(duration.getText().toString());
                        if (seconds < 1 || seconds > 86_400) throw new Exception();
                        // Converts seconds to milliseconds, e.g. 1.5 becomes 1500.
                        elapsed = (long) (seconds * 1000L);
                    } catch (Exception e) {
                        toast("请输入1～86400秒");
                        return;
                    }
                }
                running = true;
                anchor = SystemClock.elapsedRealtime();
                // Runs the first tick directly to update the display at once; it then reposts
                // itself.
                tick.run();
            }
        });
        // Clears the shared state so a countdown's next start reads the duration field again.
        action(panel, "重置", false, () -> {
            running = false;
            elapsed = 0;
            clock.removeCallbacks(tick);
            display.setText("00:00:00.0");
        });
        paragraph(panel, "在本页面计时；切换到后台不保证提醒。");
    }

    /**
     * Formats hours, minutes, seconds and tenths; for example 3,723,400 ms gives 01:02:03.4, and
     * hours are not wrapped past 99.
     */
    static String time(long millis) {
        return String.format(Locale.US, "%02d:%02d:%02d.%d",
                millis / 3_600_000, millis / 60_000 % 60,
                millis / 1000 % 60, millis % 1000 / 100);
    }

    void scoreboard() {
        LinearLayout panel = card("记分牌");
        EditText leftName = input(panel, "队伍A名称", false);
        EditText rightName = input(panel, "队伍B名称", false);
        display = output(panel);
        // Empty team names fall back to A and B; the text is rebuilt after every score change.
        Runnable refresh = () -> display.setText((leftName.length() == 0 ? "A" : leftName.getText())
                + "  " + left + " : " + right + "  "
                + (rightName.length() == 0 ? "B" : rightName.getText()));
        refresh.run();
        for (int i = 0; i < 4; i++) {
            int index = i;
            // Buttons 0 and 2 add a point and pass true for their style flag; 1 and 3 subtract.
            action(panel, new String[]{"A队 +1", "A队 −1", "B队 +1", "B队 −1"}[i], i % 2 == 0, () -> {
                if (index == 0) left++;
                if (index == 1) left = Math.max(0, left - 1);
                if (index == 2) right++;
                if (index == 3) right = Math.max(0, right - 1);
                refresh.run();
            });
        }
        action(panel, "比分归零", false, () -> {
            left = right = 0;
            refresh.run();
        });
    }

    void chance(boolean dice) {
        LinearLayout panel = card(dice ? "投骰子" : "抛硬币");
        TextView result = output(panel);
        result.setTextSize(40);
        result.setGravity(Gravity.CENTER);
        result.setText(dice ? "⚄" : "正 / 反");
        action(panel, dice ? "投一次" : "抛一次", true,
                () -> result.setText(dice ? String.valueOf(random.nextInt(6) + 1)
                        : random.nextBoolean() ? "正面" : "反面"));
        paragraph(panel, "每次独立随机，仅供娱乐与日常选择参考。");
    }

    void numbers() {
        LinearLayout panel = card("随机数生成器");
        EditText low = input(panel, "最小整数", true);
        EditText high = input(panel, "最大整数", true);
        EditText count = input(panel, "生成数量（1～100）", true);
        CheckBox unique = new CheckBox(this);
        unique.setText("不重复");
        panel.addView(unique);
        TextView result = output(panel);
        action(panel, "生成随机数", true, () -> {
            try {
                long min = Long.parseLong(low.getText().toString());
                long max = Long.parseLong(high.getText().toString());
                int amount = Integer.parseInt(count.getText().toString());
                // Limiting both ends to the int range keeps max - min + 1 at most 2^32, so neither
                // span nor range can overflow a long.
                if (min > max || min < Integer.MIN_VALUE || max > Integer.MAX_VALUE
                        || amount < 1 || amount > 100
                        || unique.isChecked() && max - min + 1 < amount) throw new Exception();
                Set<Long> used = new HashSet<>();
                StringBuilder out = new StringBuilder();
                long span = max - min;
                long range = span + 1;
                int i = 0;
                while (i < amount) {
                    // Shifting out the sign bit gives a uniform value from 0 to 2^63 - 1 to
                    // reduce.
                    long unsigned = random.nextLong() >>> 1;
                    long bounded = unsigned % range;
                    // reject draws from the incomplete last block so every value is equally likely
                    if (unsigned - bounded + span < 0) continue;
                    long picked = bounded + min;
                    // A repeated value under the unique option is drawn again rather than counted.
                    if (unique.isChecked() && !used.add(picked)) continue;
                    if (i > 0) out.append("、");
                    out.append(picked);
                    i++;
                }
                result.setText(out);
            } catch (Exception e) {
                toast("请检查整数范围与数量，不重复时数量不能超过范围");
            }
        });
    }

    void mortgage() {
        LinearLayout panel = card("房贷计算器");
        EditText loan = input(panel, "贷款本金（万元）", true);
        EditText years = input(panel, "贷款年限", true);
        EditText rate = input(panel, "年利率（%，自行填写）", true);
        Spinner method = new Spinner(this);
        method.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"等额本息", "等额本金"}));
        panel.addView(method);
        TextView result = output(panel);
        action(panel, "计算还款计划", true, () -> {
            try {
                // The loan is entered in units of ten thousand yuan, so 100 becomes 1,000,000.
                double principal = Double.parseDouble(loan.getText().toString()) * 10_000;
                double yearCount = Double.parseDouble(years.getText().toString());
                double annualRate = Double.parseDouble(rate.getText().toString());
                if (!Double.isFinite(annualRate) || !Double.isFinite(yearCount)
                        || !Double.isFinite(principal) || principal <= 0 || principal > 10_000_000_000d
                        || yearCount < 1 || yearCount > 50 || yearCount != (int) yearCount
                        || annualRate < 0 || annualRate > 30) {
                    throw new Exception();
                }
                int months = (int) yearCount * 12;
                // A percentage per year becomes a fraction per month, e.g. 4.2 gives 0.0035.
                double monthlyRate = annualRate / 1200;
                double monthlyPayment;
                if (monthlyRate == 0) {
                    // A zero rate would make the annuity formula divide by zero, so the loan is
                    // simply split evenly.
                    monthlyPayment = principal / months;
                } else monthlyPayment = principal * monthlyRate
                        / (1 - Math.pow(1 + monthlyRate, -months));
                String text;
                if (method.getSelectedItemPosition() == 0) {
                    text = String.format(Locale.CHINA,
                            "每月还款：¥%.2f\n总利息：¥%.2f\n还款总额：¥%.2f",
                            monthlyPayment, months * monthlyPayment - principal, months * monthlyPayment);
                } else {
                    // Equal principal: each month repays principal / months plus interest on what
                    // is still owed, so the payment falls by the same step each month.
                    double principalPart = principal / months;
                    double firstInterest = principal * monthlyRate;
                    double lastInterest = principalPart * monthlyRate;
                    text = String.format(Locale.CHINA,
                            "首月：¥%.2f\n末月：¥%.2f\n每月递减：¥%.2f\n总利息：¥%.2f",
                            principalPart + firstInterest, principalPart + lastInterest,
                            principalPart * monthlyRate, firstInterest * (months + 1) / 2);
                }
                result.setText(text);
            } catch (Exception e) {
                toast("请填写有效本金、1～50年整数年限和0～30%的年利率");
            }
        });
        paragraph(panel, "按用户输入的固定利率估算，不含税费、提前还款和利率调整，实际以贷款合同与银行账单为准。");
    }

    void relatives() {
        LinearLayout panel = card("亲戚称呼查询");
        paragraph(panel, "选择相对自己的关系，支持常见直系、祖辈和父母兄弟姐妹。");
        Spinner choice = new Spinner(this);
        // keys and values are parallel arrays of equal length; the spinner position indexes both.
        String[] keys = {"爸爸", "妈妈", "爸爸的爸爸", "爸爸的妈妈", "妈妈的爸爸", "妈妈的妈妈",
                "爸爸的哥哥", "爸爸的弟弟", "爸爸的姐妹", "妈妈的兄弟", "妈妈的姐妹",
                "哥哥的儿子", "哥哥的女儿", "姐妹的儿子", "姐妹的女儿", "儿子的儿子", "女儿的儿子"};
        String[] values = {"爸爸 / 父亲", "妈妈 / 母亲", "爷爷", "奶奶", "外公 / 姥爷",
                "外婆 / 姥姥", "伯父 / 伯伯", "叔叔", "姑姑", "舅舅", "姨妈 / 姨姨",
                "侄子", "侄女", "外甥", "外甥女", "孙子", "外孙"};
        choice.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, keys));
        panel.addView(choice);
        TextView result = output(panel);
        action(panel, "计算称呼", true,
                () -> result.setText(values[choice.getSelectedItemPosition()]));
        paragraph(panel, "称呼可能因地区习惯不同而变化。");
    }

    void news() {
        LinearLayout panel = card("每日60秒读懂世界");
        paragraph(panel, "联网获取每日新闻摘要，展示来源日期；如未更新或网络失败，不展示虚构新闻。");
        TextView content = Ui.text(this, "点击下方加载资讯", 14, Ui.INK, false);
        panel.addView(content);
        action(panel, "刷新今日资讯", true, () -> {
            content.setText("加载中…");
            // The request runs off the UI thread, and every result is posted back with
            // runOnUiThread.
            new Thread(() -> {
                StringBuilder json = new StringBuilder();
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection)
                            new URL("https://60s.viki.moe/v2/60s").openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(20000);
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            connection.getInputStream(), "UTF-8"))) {
                        String line;
                        while ((line = reader.readLine()) != null) json.append(line);
                    }
                    // A missing data object or news array throws and shows the failure text
                    // instead of partial content.
                    JSONObject data = new JSONObject(json.toString()).getJSONObject("data");
                    JSONArray news = data.getJSONArray("news");
                    StringBuilder text = new StringBuilder(
                            "来源：60s API\n内容日期：" + data.optString("date") + "\n\n");
                    for (int i = 0; i < news.length(); i++) {
                        text.append(i + 1).append(". ").append(news.getString(i)).append("\n\n");
                    }
                    runOnUiThread(() -> {
                        // Skips the update if the activity is already finishing when the response
                        // arrives.
                        if (!isFinishing()) content.setText(text);
                    });
                } catch (Exception e) {
                    runOnUiThread(() -> {
                        if (!isFinishing()) content.setText("资讯暂时加载失败，请检查网络后重试。");
                    });
                } finally {
                    // Runs after success or failure so the connection is always released.
                    if (connection != null) connection.disconnect();
                }
            }, "daily-news").start();
        });
    }

    @Override
    protected void onDestroy() {
        running = false;
        // Passing null removes every pending tick, so no callback touches views after the activity
        // is gone.
        clock.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
