/*
 * Builds the task-points withdrawal page into the wallet activity's body: a balance card, a grid
 * of withdrawal amounts with fee, arrival and submit rows, fixed notes, and a recent earnings
 * list. The page starts not ready. When live, the options request passes the point balance to
 * bind, which stores it on the page and re-renders. render alone derives the tile highlights, the
 * submit state and the hint from amount, ready, the page balance and its busy flag, so any change
 * to those needs a render call afterwards.
 */
package com.fenrinia.box;

import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class GameTaskWallet {
    final LegacyWalletActivity page; final TextView amountText, pointsText, arrival, submit, hint;
    /**
     * amount is in yuan and starts at the smallest tier. ready stays false until bind receives a
     * balance, and until then no tile is dimmed and submit stays disabled.
     */
    final LinearLayout tiers; int amount=5; boolean ready;
    GameTaskWallet(LegacyWalletActivity activity, boolean live){
        page=activity;LinearLayout hero=GameRefUi.card(activity,page.body,null);
        hero.setBackground(GameUi.gradient(0xFF393653,0xFF65598C,18,activity));
        GameRefUi.text(activity,hero,"任务收益 · 专属钱包",13,0xFFD4CEE5,false);
        Ui.gap(hero,16);amountText=Ui.text(activity,"— 元",32,0xFFFFFFFF,true);hero.addView(amountText);
        Ui.gap(hero,10);pointsText=Ui.text(activity,"可提现 — 积分",12,0xFFD4CEE5,false);hero.addView(pointsText);Ui.gap(hero,20);
        View line=new View(activity);line.setBackgroundColor(0x33FFFFFF);hero.addView(line,Ui.lp(activity,-1,1));Ui.gap(hero,14);
        LinearLayout ratio=Ui.row(activity);hero.addView(ratio);
        ratio.addView(Ui.text(activity,"10,000 积分 = 1 元",12,0xFFE2CDF0,false),new LinearLayout.LayoutParams(0,-2,1));
        TextView records=Ui.text(activity,"提现记录 ›",12,0xFFE2CDF0,false);ratio.addView(records);
        records.setOnClickListener(v->activity.rows("任务提现记录","Task/GetWithdrawList",true));
        LinearLayout withdraw=GameRefUi.card(activity,page.body,"选择提现金额");GameRefUi.text(activity,withdraw,"最低 5 元起提",11,0xFF6B657C,false);
        Ui.gap(withdraw,14);tiers=Ui.col(activity);withdraw.addView(tiers);
        receipt(withdraw,"提现手续费","¥0.00");arrival=receipt(withdraw,"预计到账","¥5.00");
        // The click repeats render's enable check, converting yuan at 10,000 points each as a long
        // before comparing with the balance.
        submit=Ui.button(activity,"确认提现 ¥5.00",true,()->{if(ready&&page.balance>=amount*10000L&&!page.busy)page.apply(amount);});
        LinearLayout.LayoutParams submitParams=Ui.lp(activity,-1,46);submitParams.topMargin=Ui.d(activity,14);withdraw.addView(submit,submitParams);
        hint=Ui.text(activity,"正在获取任务积分…",11,0xFF6B657C,false);hint.setGravity(Gravity.CENTER);Ui.pad(hint,0,12,0,0);withdraw.addView(hint,Ui.lp(activity,-1,-2));
        LinearLayout notes=GameRefUi.card(activity,page.body,"提现说明");GameRefUi.text(activity,notes,"01  仅扣除任务积分，不影响广告积分。\n\n02  单笔最低5元，当前任务提现免手续费。\n\n03  款项转至账号绑定的支付宝，请先在后台完善收款信息。\n\n04  提交后可在提现记录中查看审核与打款进度。",12,0xFF6B657C,false);
        LinearLayout recent=GameRefUi.card(activity,page.body,"近期任务收益");TextView recentText=Ui.text(activity,"暂无任务收益",12,0xFF6B657C,false);recent.addView(recentText);
        // render runs once here so the placeholders and disabled button show before any response
        // arrives.
        render(); if(live){
            page.load("Task/GetWithdrawOptions",LegacyApi.args(),body->{JSONObject data=body.optJSONObject("data");if(data!=null)bind(data.optLong("balanceCoin"));});
            // Shows at most the first 10 orders and skips entries that are not objects. A missing
            // coin prints as empty text, and the final trim drops the trailing blank lines.
            page.load("Task/GetOrderList",LegacyApi.args(),body->{JSONArray rows=body.optJSONArray("data");StringBuilder out=new StringBuilder();if(rows==null||rows.length()==0)out.append("暂无任务收益，完成任务后会显示在这里");else for(int i=0;i<Math.min(10,rows.length());i++){JSONObject order=rows.optJSONObject(i);if(order!=null)out.append(order.optString("note","任务奖励")).append("   +").append(order.optString("coin")).append(" 积分\n").append(order.optString("businessDate")).append("\n\n");}recentText.setText(out.toString().trim());});
        }
    }
    /**
     * Returns the value view so the caller can update it later. Only the row labelled as the
     * expected arrival gets the accent colour.
     */
    TextView receipt(LinearLayout parent,String labelText,String valueText){Ui.gap(parent,14);LinearLayout row=Ui.row(page);parent.addView(row);row.addView(Ui.text(page,labelText,12,0xFF6B657C,false),new LinearLayout.LayoutParams(0,-2,1));TextView value=Ui.text(page,valueText,13,labelText.equals("预计到账")?Ui.PURPLE:0xFF211D32,true);row.addView(value);return value;}
    /**
     * For example, 123456 points becomes "12.35 元". The span shrinks only the last character, the
     * unit, to 45 percent.
     */
    void bind(long coin){page.balance=coin;ready=true;String money=String.format(Locale.CHINA,"%.2f 元",coin/10000.0);SpannableString styled=new SpannableString(money);styled.setSpan(new RelativeSizeSpan(.45f),money.length()-1,money.length(),0);amountText.setText(styled);pointsText.setText("可提现 "+coin+" 积分");render();}
    /**
     * Rebuilds the whole grid on every call: six tiers in two rows of three, each tile taken from
     * index r*3+c. Once ready, tiers costing more than the balance are dimmed; with 150000 points,
     * the tiers from 20 yuan up fade. Dimmed tiles can still be tapped, and the submit check then
     * blocks them. Taps are ignored while the page is busy.
     */
    void render(){tiers.removeAllViews();int[] values={5,10,20,50,100,200};for(int r=0;r<2;r++){LinearLayout row=Ui.row(page);tiers.addView(row);for(int c=0;c<3;c++){int value=values[r*3+c];LinearLayout tile=Ui.col(page);tile.setGravity(Gravity.CENTER);Ui.pad(tile,5,12,5,12);tile.setMinimumHeight(Ui.d(page,92));GradientDrawable shape=Ui.shape(value==amount?0xFFF2ECFF:0xFFFAF9FD,10,page);shape.setStroke(Ui.d(page,1),value==amount?0xFFB09BEA:0xFFF0EDF7);tile.setBackground(shape);if(ready&&page.balance<value*10000L)tile.setAlpha(.5f);LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,-2,1);params.setMargins(Ui.d(page,3),Ui.d(page,4),Ui.d(page,3),Ui.d(page,4));row.addView(tile,params);TextView amountValue=Ui.text(page,"¥ "+value,23,value==amount?Ui.PURPLE:0xFF211D32,true);amountValue.setGravity(Gravity.CENTER);amountValue.setMaxLines(1);amountValue.setMinHeight(Ui.d(page,38));amountValue.setAutoSizeTextTypeUniformWithConfiguration(12,23,1,TypedValue.COMPLEX_UNIT_SP);tile.addView(amountValue,Ui.lp(page,-1,-2));Ui.gap(tile,6);TextView points=Ui.text(page,(value*10000)+"\n积分",10,0xFF6B657C,false);points.setGravity(Gravity.CENTER);points.setMinLines(2);points.setIncludeFontPadding(true);tile.addView(points,Ui.lp(page,-1,-2));tile.setOnClickListener(v->{if(!page.busy){amount=value;render();}});}}
        // Arrival and button text always equal the chosen amount, because the fee is fixed at
        // zero.
        arrival.setText(String.format(Locale.CHINA,"¥%.2f",(double)amount));submit.setText(String.format(Locale.CHINA,"确认提现 ¥%.2f",(double)amount));boolean active=ready&&page.balance>=amount*10000L&&!page.busy;submit.setEnabled(active);submit.setAlpha(1);submit.setTextColor(active?0xFFFFFFFF:0xFFAAA0BD);submit.setBackground(active?Ui.gradient(page,0xFFAB8AFF,0xFF6845FF,12):Ui.shape(0xFFE8E2F2,12,page));
        // Until ready the hint asks the user to wait or retry. After that it shows the payout note
        // when submit is active, otherwise the insufficient-points note.
        hint.setText(!ready?"等待积分加载，请检查网络或点击页面的重试提示":active?"款项转至已绑定的支付宝":"当前任务积分不足，完成更多任务后再来提现吧");}
}
