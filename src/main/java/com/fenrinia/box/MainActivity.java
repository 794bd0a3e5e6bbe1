/*
 * Builds the app's main screen: a consent gate, four tabs (home, tools, discover, mine) and a
 * bottom navigation bar, all rebuilt from scratch by render() whenever state changes. Until
 * privacy consent is stored, onCreate shows only the consent dialog, and accepting it calls
 * startApp, which picks the daily article, restores saved tab state and renders. The fields tab,
 * category, feed, scrollPositions and articleOrder are shared state that click handlers change
 * before calling render() again. The game shell opens at launch when a stored preference asks for
 * it, or on a double tap of the profile card.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MainActivity extends Activity {
    /**
     * View references that render() replaces on every call; handlers read scroll and body from the
     * latest render, so they must not be cached elsewhere.
     */
    LinearLayout body, column, nav; ScrollView scroll; FrameLayout root;
    /**
     * tab selects the page (0 home, 1 tools, 2 discover, 3 mine), category the tools filter, and
     * feed the discover sub-tab; onSaveInstanceState saves all three.
     */
    int tab = 0, category = 0, feed = 0;
    /**
     * One saved vertical scroll offset per tab, indexed by tab, restored after each render.
     */
    int[] scrollPositions = new int[4];
    /**
     * True until the first onResume, so the resume that directly follows startApp's render does
     * not render a second time.
     */
    boolean first = true;
    /**
     * Index into Data.ARTICLES chosen by newLaunch; -1 until then, and home() falls back to
     * article 0 in that case.
     */
    int dailyArticle = -1;
    List<Integer> articleOrder = new ArrayList<>();
    final SecureRandom random = new SecureRandom();
    static final String START_IN_GAME_BOX = "start_in_game_box";

    /**
     * Picks a random daily article that differs from the one stored last time. On a repeat it
     * shifts by 1 + nextInt(len-1), an offset from 1 to len-1, so the result cannot wrap back to
     * the same index. Example with 10 articles, last 3: random 3 repeats, nextInt(9) gives 4, so
     * (3+1+4)%10 = 8. This needs at least two articles, because nextInt(0) throws. The pick is
     * stored and the discover order is reshuffled.
     */
    void newLaunch(){int last=getSharedPreferences("box",MODE_PRIVATE).getInt("last_daily_article",-1);dailyArticle=random.nextInt(Data.ARTICLES.length);if(dailyArticle==last)dailyArticle=(dailyArticle+1+random.nextInt(Data.ARTICLES.length-1))%Data.ARTICLES.length;getSharedPreferences("box",MODE_PRIVATE).edit().putInt("last_daily_article",dailyArticle).apply();shuffleArticles();}

    /**
     * Rebuilds articleOrder as a shuffled permutation of every article index. It then makes one
     * greedy pass that swaps a later article into any slot whose artwork matches the previous
     * slot. When no later article has different art, the repeat is left in place.
     */
    void shuffleArticles(){
        // Copy of the previous order, taken before clearing, so the new shuffle can be compared
        // with it.
        List<Integer>old=new ArrayList<>(articleOrder);
        articleOrder.clear();
        for(int i=0;i<Data.ARTICLES.length;i++)articleOrder.add(i);
        Collections.shuffle(articleOrder,random);
        // If the shuffle happens to match the previous order, rotating by one makes sure the user
        // sees a different order (with two or more articles).
        if(articleOrder.equals(old))Collections.rotate(articleOrder,1);
        // avoid two neighbouring articles sharing the same artwork
        for(int i=1;i<articleOrder.size();i++)if(DiscoverArt.articleResource(articleOrder.get(i))==DiscoverArt.articleResource(articleOrder.get(i-1)))
            for(int j=i+1;j<articleOrder.size();j++)if(DiscoverArt.articleResource(articleOrder.get(j))!=DiscoverArt.articleResource(articleOrder.get(i-1))){
                Collections.swap(articleOrder,i,j);break;
            }
    }

    /**
     * Ui.window runs before the consent check, so the consent screen gets the same window setup as
     * the app.
     */
    @Override public void onCreate(Bundle s){
        super.onCreate(s); Ui.window(this);
        if(!hasConsent()){showConsent();return;}
        startApp(s);
    }

    void startApp(Bundle s){
        // The box_mode preferences are wiped on every start, so nothing kept there outlives one
        // launch of this screen.
        newLaunch();getSharedPreferences("box_mode",MODE_PRIVATE).edit().clear().apply();
        // Saved tab state is restored only when there is a saved bundle and the intent is not a
        // fresh launcher MAIN intent; a launcher start always opens on home.
        if(s!=null&&!Intent.ACTION_MAIN.equals(getIntent().getAction())){
            tab=s.getInt("tab");category=s.getInt("category");feed=s.getInt("feed");
        }
        render();
        // Only a fresh start (no saved state) may jump to the game shell, so a recreation after
        // rotation does not reopen it.
        if(s==null)openDefaultBox();
    }

    private void openDefaultBox(){
        // The flag defaults to false, so without the stored preference the app stays on this
        // screen.
        if(getSharedPreferences("box",MODE_PRIVATE).getBoolean(START_IN_GAME_BOX,false))
            startActivity(new Intent(this,GameShellActivity.class));
    }

    @Override protected void onNewIntent(Intent i){
        // setIntent keeps getIntent() current, so later checks of the action see this intent
        // rather than the one that first started the activity.
        super.onNewIntent(i); setIntent(i);
        if(!hasConsent())return;
        // A new intent resets every tab, filter, feed and scroll position and picks a new daily
        // article, as if the app had been relaunched.
        newLaunch();tab=0;category=0;feed=0;scrollPositions=new int[4];render();
        if(Intent.ACTION_MAIN.equals(i.getAction()))openDefaultBox();
    }

    @Override protected void onSaveInstanceState(Bundle s){super.onSaveInstanceState(s);s.putInt("tab",tab);s.putInt("category",category);s.putInt("feed",feed);}
    /**
     * Skips the first resume because startApp has just rendered. Later resumes rebuild only home
     * and mine, whose content (such as recent history) can change while another screen is open.
     * Before consent it returns without clearing first; the consent handler clears it instead.
     */
    @Override protected void onResume(){super.onResume();if(!hasConsent())return;if(!first&&(tab==0||tab==3))render();first=false;}

    void render(){
        // The whole view tree is replaced; the previous root and all its listeners are dropped.
        root=new FrameLayout(this);root.setBackground(Ui.gradient(this,0xfff4f1ff,0xfff8f9fc,0));setContentView(root);Ui.statusBar(this,0xfff4f1ff);
        column=Ui.col(this);int max=Ui.d(this,520),width=getResources().getDisplayMetrics().widthPixels;
        // The content column is capped at 520dp and centred, so on wide screens it keeps phone
        // width.
        FrameLayout.LayoutParams col=new FrameLayout.LayoutParams(Math.min(width,max),-1,Gravity.CENTER_HORIZONTAL);root.addView(column,col);
        // The scroll view gets weight 1 with zero height, so it takes the space left after the
        // fixed-height bottom nav that bottom() adds below it.
        scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);scroll.setVerticalScrollBarEnabled(false);body=Ui.col(this);Ui.pad(body,10,10,10,12);scroll.addView(body);column.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        if(tab==0)home();else if(tab==1)tools();else if(tab==2)discover();else mine();bottom();
        // Posted so the scroll runs after layout, when the content height is known; scrolling
        // earlier would clamp to zero.
        scroll.post(()->scroll.scrollTo(0,scrollPositions[tab]));
    }

    boolean hasConsent(){return PrivacyConsent.accepted(this);}

    /**
     * Shows a blank background with a dialog that cannot be cancelled. Declining finishes the
     * task; accepting saves the consent flag and starts the app behind the dialog.
     */
    void showConsent(){
        LinearLayout body=Ui.col(this);body.setGravity(Gravity.CENTER);body.setBackgroundColor(0xfff4f1ff);setContentView(body);Ui.statusBar(this,0xfff4f1ff);
        LinearLayout dialogBody=Ui.col(this);Ui.pad(dialogBody,24,12,24,8);ScrollView scroll=new ScrollView(this);LinearLayout content=Ui.col(this);
        content.addView(Ui.text(this,"欢迎使用实用工具。请在使用前阅读并理解以下说明：\n\n1. 笔记、待办、历史、收藏及记账记录主要保存在本机；图片、文档和视频由你主动选择，相关处理在本机完成。\n\n2. 翻译、油价、IP查询、新闻及网络测速等在线功能会在使用时向对应服务发送必要请求，服务方可能接收IP地址等网络信息。翻译会发送输入文字，请勿输入敏感资料。\n\n3. 相机用于拍照识别和闪光灯；文件通过系统选择器按需访问；指南针和水平仪仅在页面可见时读取所需传感器。可选权限拒绝后，不影响不依赖该权限的工具。\n\n请点击下方阅读完整说明。只有点击“同意并进入”后才会进入应用。",14,Ui.MUTED,false));
        TextView sdk=Ui.text(this,"设备信息与广告服务说明\n\n为展示横幅和信息流广告、进行效果统计与反作弊，同意后 Taku 及其广告合作方可能通过 SDK 接口自动处理 OAID、Android ID、设备型号、系统版本、IP、网络状态及广告展示、点击记录，并通过网络传输给服务提供方。设备 MAC 地址是网络接口标识符，广告 SDK 的默认能力可能涉及读取，用于设备识别、广告归因和反作弊；本版本已在 Taku 初始化前限制 MAC、IMEI、IMSI 和 Wi-Fi SSID 的上报，未向广告 SDK 主动提供这些信息。限制上报不等同于所有第三方 SDK 均不会读取，具体范围见《隐私政策》。\n\n查询应用安装状态用于显示下载、更新、安装和打开按钮；OAID 或随机安装标识用于账号与任务归属。不同意时不会启动广告或设备标识相关功能。",14,Ui.MUTED,false);
        sdk.setTypeface(Typeface.DEFAULT,Typeface.BOLD);content.addView(sdk);
        String[] policies={"隐私政策","权限管理","用户协议"};
        for(String name:policies){TextView row=Ui.text(this,"《"+name+"》  ›",15,Ui.PURPLE,true);Ui.pad(row,0,12,0,8);content.addView(row);row.setOnClickListener(v->showToolPolicy(name));}
        // The text scroll area is at most 400dp tall and at most half the screen height, so the
        // dialog buttons stay visible.
        scroll.addView(content);dialogBody.addView(scroll,new LinearLayout.LayoutParams(-1,Math.min(Ui.d(this,400),getResources().getDisplayMetrics().heightPixels/2)));
        // The positive button's listener is null here and is set in the show listener instead, so
        // that tapping it does not dismiss the dialog automatically.
        AlertDialog dialog=new AlertDialog.Builder(this).setTitle("欢迎使用 · 隐私保护声明").setView(dialogBody).setCancelable(false).setNegativeButton("不同意并退出",(d,w)->finishAndRemoveTask()).setPositiveButton("同意并进入",null).create();
        dialog.setCanceledOnTouchOutside(false);dialog.setOnShowListener(d->dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            // commit() is synchronous and returns whether the write succeeded; if it fails, the
            // dialog stays open so that consent is never assumed without being saved.
            if(!getSharedPreferences("tool_privacy",MODE_PRIVATE).edit().putBoolean("accepted_device_policy_20261121",true).commit()){
                Toast.makeText(this,"无法保存确认状态，请重试",Toast.LENGTH_SHORT).show();return;
            }
            // Both buttons are disabled before the app starts, so a second tap cannot run startApp
            // twice or quit after accepting.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
            // A null bundle makes startApp treat this as a fresh start: no saved tab restore, and
            // the game shell may open.
            startApp(null);
            // The render has already happened, so the next onResume may refresh home or mine
            // normally.
            first=false;
            // keep the dialog until the app content is about to be drawn
            root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
                // The listener removes itself on the first pass, so it runs once; the dialog is
                // dismissed only if the activity is still alive.
                @Override public boolean onPreDraw(){root.getViewTreeObserver().removeOnPreDrawListener(this);
                    if(!isFinishing()&&!isDestroyed())dialog.dismiss();return true;}
            });
        }));
        dialog.show();
    }

    void showToolPolicy(String name){Intent intent=new Intent(this,DetailActivity.class);intent.putExtra("title",name);startActivity(intent);}

    /**
     * Square icon whose size in dp is passed to Ui.lp for both width and height.
     */
    IconView icon(String name,int color,boolean fill,int size){IconView v=new IconView(this,name,color,fill);v.setLayoutParams(Ui.lp(this,size,size));return v;}

    /**
     * Picks a random number from 1 to 155; numbers from 130 up get a .gif suffix and lower ones
     * .jpeg.
     */
    String toolboxAvatar(){int number=new Random().nextInt(155)+1;return "https://cdn.example/avatars/img%20("+number+")"+(number>=130?".gif":".jpeg");}

    /**
     * Header row for each tab. compact picks a 36dp avatar instead of 40dp and a 22-size title
     * instead of 20. Only the home tab shows the avatar, the subtitle and the feedback link.
     */
    void brand(boolean compact,boolean tools){
        // The bundled logo is shown as a placeholder while LegacyImages loads the remote avatar
        // into the same view.
        LinearLayout h=Ui.row(this);Ui.pad(h,5,7,5,10);ImageView cat=Ui.image(this,R.drawable.cat_logo,compact?36:40,compact?36:40);Ui.round(cat,0,11);LegacyImages.load(cat,toolboxAvatar());
        if(tab==0)h.addView(cat);LinearLayout title=Ui.col(this);Ui.pad(title,9,0,0,0);
        title.addView(Ui.text(this,tab==3?"我的":tab==2?"发现":tab==1?"工具箱":"黑猫盒子",compact?22:20,Ui.INK,true));
        if(!compact&&tab==0){Ui.gap(title,3);title.addView(Ui.text(this,"实用工具 · 轻内容",12,Ui.MUTED,false));}
        h.addView(title,new LinearLayout.LayoutParams(0,-2,1));
        if(tab==0){TextView feedback=Ui.text(this,"反馈",14,Ui.PURPLE,true);Ui.pad(feedback,12,12,12,12);h.addView(feedback);feedback.setOnClickListener(v->Data.detail(this,"意见反馈"));}
        if(tools){IconView g=icon("gear",0xff777386,false,40);Ui.pad(g,11,11,11,11);Ui.round(g,0x80ffffff,13);g.setContentDescription(tools?"设置":"搜索");Ui.clickable(g,()->{if(tools)Data.detail(this,"设置");else search();});h.addView(g);}LinearLayout.LayoutParams p=Ui.lp(this,-1,-2);
        h.setMinimumHeight(Ui.d(this,64));body.addView(h,p);
    }

    /**
     * Fake search field: it is a clickable row, and tapping anywhere on it opens the search
     * dialog.
     */
    void searchBar(){LinearLayout s=Ui.row(this);Ui.round(s,0xeeffffff,25);Ui.pad(s,15,8,15,8);s.addView(icon("search",0xff646978,false,20));TextView hint=Ui.text(this,"搜索工具、功能或使用技巧",14,Ui.MUTED,false);Ui.pad(hint,10,0,0,0);s.addView(hint,new LinearLayout.LayoutParams(0,-2,1));Ui.clickable(s,()->search());s.setMinimumHeight(Ui.d(this,38));LinearLayout.LayoutParams p=Ui.lp(this,-1,-2);p.setMargins(Ui.d(this,4),Ui.d(this,4),Ui.d(this,4),Ui.d(this,12));body.addView(s,p);}

    /**
     * Four equal-weight nav items. Tapping a different tab saves the current tab's scroll offset
     * and then renders the new one.
     */
    void bottom(){
        nav=Ui.row(this);Ui.pad(nav,0,4,0,3);Ui.round(nav,0xf9ffffff,19);
        String[] names={"首页","工具","发现","我的"};String[] kinds={"home","grid","discover","user"};
        // Because the handler runs only when tab differs from current, switching to discover
        // always resets feed to the recommended sub-tab and reshuffles the articles.
        for(int i=0;i<4;i++){int current=i;LinearLayout item=Ui.col(this);item.setGravity(Gravity.CENTER);int color=i==tab?Ui.PURPLE:0xff626877;item.addView(icon(kinds[i],color,false,23));Ui.gap(item,3);TextView label=Ui.text(this,names[i],11,color,i==tab);label.setGravity(Gravity.CENTER);item.addView(label);item.setContentDescription(names[i]+"，底部导航");Ui.clickable(item,()->{if(tab!=current){scrollPositions[tab]=scroll.getScrollY();if(current==2&&(tab!=2||feed==0)){feed=0;shuffleArticles();}tab=current;render();}});nav.addView(item,new LinearLayout.LayoutParams(0,Ui.d(this,44),1));}
        column.addView(nav,Ui.lp(this,-1,54));
    }

    void home(){
        brand(false,false);searchBar();
        if(tab==1)Ui.section(body,adSlot(false));
        // The banner and the card's "all tools" link both switch to the tools tab by setting tab
        // and rendering again.
        Ui.section(body,banner("高效工具，一盒搞定","50款实用工具\n让工作生活更轻松","即点即用，轻松上手",R.drawable.art_toolbox_cutout,108,()->{tab=1;render();}));
        LinearLayout card=Ui.card(this);Ui.pad(card,12,9,12,8);Ui.title(card,"常用工具","全部工具  ›",()->{tab=1;render();});Ui.gap(card,6);
        // ids are indexes into the Data tool arrays; desc gives the short label for the same
        // position, so both arrays must stay in step.
        int[] ids={0,1,2,3,4,5,8,10};String[] desc={"提取图片文字","减小图片体积","转换/合并/拆分","生成与识别","日常计算","常用单位转换","清理缓存","一键照明"};
        // Two rows of four cells; cell r*4+c reads ids and desc at the same position, e.g. r=1,
        // c=2 gives tool 8.
        for(int r=0;r<2;r++){LinearLayout row=Ui.row(this);for(int c=0;c<4;c++){int n=ids[r*4+c];LinearLayout cell=Ui.col(this);cell.setGravity(Gravity.CENTER);cell.addView(icon(Data.ICONS[n],Data.COLORS[n],true,42));Ui.gap(cell,6);TextView name=Ui.text(this,Data.NAMES[n],13,Ui.INK,true);name.setGravity(Gravity.CENTER);name.setMaxLines(1);name.setEllipsize(TextUtils.TruncateAt.END);name.setMinHeight(Ui.d(this,20));cell.addView(name,Ui.lp(this,-1,-2));Ui.gap(cell,4);TextView d=Ui.text(this,desc[r*4+c],10,Ui.MUTED,false);d.setMaxLines(1);d.setTextSize(10);d.setGravity(Gravity.CENTER);d.setEllipsize(TextUtils.TruncateAt.END);d.setMinHeight(Ui.d(this,16));cell.addView(d,Ui.lp(this,-1,-2));
                Ui.clickable(cell,()->Data.tool(this,n));row.addView(cell,new LinearLayout.LayoutParams(0,Ui.d(this,104),1));}card.addView(row);}
        Ui.section(body,card);Ui.section(body,adSlot(false));recent();
        LinearLayout recommend=Ui.card(this);sectionTitle(recommend,"每日推荐");Ui.gap(recommend,8);
        // Uses the daily pick from newLaunch, or article 0 if none was made yet.
        LinearLayout article=Ui.row(this);int featured=dailyArticle<0?0:dailyArticle;article.addView(DiscoverArt.article(this,featured),Ui.lp(this,88,88));
        LinearLayout text=Ui.col(this);Ui.pad(text,12,0,0,0);text.addView(Ui.text(this,Data.ARTICLES[featured],14,Ui.INK,true));Ui.gap(text,6);TextView summary=Ui.text(this,Data.SUMMARIES[featured],11,Ui.MUTED,false);summary.setMaxLines(2);summary.setEllipsize(TextUtils.TruncateAt.END);text.addView(summary);Ui.gap(text,8);text.addView(Ui.text(this,"阅读文章  →",11,Ui.PURPLE,true));
        article.addView(text,new LinearLayout.LayoutParams(0,-2,1));recommend.addView(article);Ui.clickable(article,()->Data.article(this,featured));Ui.section(body,recommend);
    }

    void sectionTitle(LinearLayout parent,String title){LinearLayout row=Ui.row(this);View bar=new View(this);Ui.round(bar,Ui.PURPLE,3);row.addView(bar,Ui.lp(this,4,15));TextView text=Ui.text(this,title,15,Ui.INK,true);Ui.pad(text,7,0,0,0);row.addView(text);row.setMinimumHeight(Ui.d(this,23));parent.addView(row,Ui.lp(this,-1,-2));}

    /**
     * Text column takes the remaining width with weight 1 beside a fixed 104×108dp image; the
     * title is capped at two lines and the body at three. The card is clickable only when action
     * is not null.
     */
    FrameLayout banner(String title,String body,String cta,int imageRes,int height,Runnable action){FrameLayout card=new FrameLayout(this);Ui.round(card,0xffeae4ff,20);LinearLayout row=Ui.row(this);Ui.pad(row,18,18,12,18);card.addView(row,new FrameLayout.LayoutParams(-1,-2));LinearLayout text=Ui.col(this);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));TextView t=Ui.text(this,title,21,Ui.INK,true);t.setMaxLines(2);t.setEllipsize(TextUtils.TruncateAt.END);text.addView(t);Ui.gap(text,8);TextView b=Ui.text(this,body,12,0xff77728d,false);b.setMaxLines(3);b.setEllipsize(TextUtils.TruncateAt.END);text.addView(b);Ui.gap(text,12);TextView button=Ui.text(this,cta+"  ›",11,Ui.PURPLE,true);Ui.pad(button,10,6,10,6);Ui.round(button,0xeeffffff,20);text.addView(button,Ui.lp(this,-2,-2));ImageView image=Ui.image(this,imageRes,104,108);image.setScaleType(ImageView.ScaleType.FIT_CENTER);row.addView(image,Ui.lp(this,104,108));
        if(action!=null)Ui.clickable(card,action);return card;}

    /**
     * Shows at most the first three ids from Data.history as equal-width tiles, or a hint when
     * there are none. Each id is parsed as an int tool index. Clearing removes the stored history
     * key and renders again.
     */
    void recent(){LinearLayout card=Ui.card(this);Ui.title(card,"最近使用","清空记录",()->{getSharedPreferences("box",MODE_PRIVATE).edit().remove("history").apply();render();});Ui.gap(card,9);String[] ids=Data.history(this);if(ids.length==0){TextView empty=Ui.text(this,"还没有使用记录，试试上面的工具吧",12,Ui.MUTED,false);Ui.pad(empty,0,8,0,9);card.addView(empty);}else{LinearLayout row=Ui.row(this);for(int i=0;i<Math.min(3,ids.length);i++){int n=Integer.parseInt(ids[i]);LinearLayout item=Ui.row(this);Ui.pad(item,7,7,7,7);Ui.round(item,0x80f7f6ff,9);item.addView(icon(Data.ICONS[n],Data.COLORS[n],true,30));LinearLayout copy=Ui.col(this);Ui.pad(copy,7,0,0,0);TextView name=Ui.text(this,Data.NAMES[n],11,Ui.INK,true);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);copy.addView(name,Ui.lp(this,-1,-2));Ui.gap(copy,3);TextView latest=Ui.text(this,"最近使用",9,Ui.MUTED,false);latest.setSingleLine(true);copy.addView(latest,Ui.lp(this,-1,-2));item.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
                // Every tile after the first gets a 7dp left margin, so the gaps fall only between
                // tiles.
                Ui.clickable(item,()->Data.tool(this,n));LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);if(i>0)lp.leftMargin=Ui.d(this,7);row.addView(item,lp);}card.addView(row);}Ui.section(body,card);}

    void tools(){
        brand(false,false);LinearLayout head=Ui.row(this);Ui.pad(head,16,18,12,18);Ui.round(head,0xdfffffff,20);LinearLayout text=Ui.col(this);head.addView(text,new LinearLayout.LayoutParams(0,-2,1));text.addView(Ui.text(this,"小工具，大效率",23,Ui.INK,true));Ui.gap(text,8);TextView description=Ui.text(this,"办公、图片与日常所需\n让琐事简单一点",12,Ui.MUTED,false);description.setLineSpacing(Ui.d(this,3),1);text.addView(description);ImageView image=Ui.image(this,R.drawable.art_toolbox_cutout,100,96);image.setScaleType(ImageView.ScaleType.FIT_CENTER);head.addView(image,Ui.lp(this,100,96));Ui.section(body,head);Ui.gap(body,8);
        searchBar();if(tab==1)Ui.section(body,adSlot(false));LinearLayout filters=Ui.row(this);String[] labels={"全部","效率办公","图片处理","系统工具"};
        for(int i=0;i<4;i++){TextView filter=Ui.pill(this,labels[i],category==i);filter.setTextSize(12);if(category!=i)filter.setTextColor(Ui.MUTED);Ui.pad(filter,4,9,4,9);filter.setMinimumHeight(Ui.d(this,34));int current=i;Ui.clickable(filter,()->{category=current;scrollPositions[1]=scroll.getScrollY();render();});LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,i==0?0.7f:1.1f);if(i>0)lp.leftMargin=Ui.d(this,8);filters.addView(filter,lp);}Ui.section(body,filters);Ui.gap(body,8);
        // Decides which tools the current category shows. The three checks run in order and each
        // later one overwrites show for its range: indexes below 13 use the first rule, 13–24 the
        // second, and 25 upward the third. In that last range category 1 gets every tool except 26
        // and 32–37. Category 0 shows all.
        ArrayList<Integer> visible=new ArrayList<>();for(int i=0;i<Data.NAMES.length;i++){boolean show=category==0||(category==1&&(i==0||i==2||i==4||i==5||i==6||i==7||i==12))||(category==2&&(i==1||i==3||i==11))||(category==3&&(i==8||i==9||i==10));if(i>=13)show=category==0||(category==1&&(i==13||i==14||i==15||i==16||i==17||i==22||i==23||i==24))||(category==2&&(i==20||i==21))||(category==3&&(i==18||i==19));if(i>=25)show=category==0||(category==2&&i==26)||(category==3&&i>=32&&i<=37)||(category==1&&i!=26&&(i<32||i>37));if(show)visible.add(i);}
        // Lays tools out two per row. An odd last row gets an empty weighted spacer so the single
        // card keeps half width. The feed ad goes after the row starting at index 4, the third
        // row; with 5 tools that row holds tool 4 plus a spacer.
        for(int row=0;row<visible.size();row+=2){LinearLayout l=Ui.row(this);l.setBaselineAligned(false);for(int col=0;col<2;col++){int index=row+col;if(index<visible.size()){LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,Ui.d(this,68),1);if(col==1)lp.leftMargin=Ui.d(this,8);l.addView(toolCard(visible.get(index)),lp);}else l.addView(new View(this),new LinearLayout.LayoutParams(0,1,1));}Ui.section(body,l);if(row==4)Ui.section(body,adSlot(true));}
    }

    View toolCard(int n){
        // Descriptions for tools below 13 come from the inline array, indexed by n; higher tools
        // use Data.DESC.
        LinearLayout card=Ui.row(this);Ui.round(card,0xeeffffff,13);Ui.pad(card,11,9,8,9);card.addView(icon(Data.ICONS[n],Data.COLORS[n],true,34));LinearLayout col=Ui.col(this);Ui.pad(col,8,0,0,0);TextView name=Ui.text(this,Data.NAMES[n],13,Ui.INK,true);name.setSingleLine(true);name.setEllipsize(TextUtils.TruncateAt.END);col.addView(name);Ui.gap(col,4);TextView desc=Ui.text(this,(n>=13?Data.DESC[n]:new String[]{"图片文字提取","轻松压缩图片","合并拆分文档","生成识别二维码","日常便捷计算","常用单位转换","随手记录灵感","管理每日待办","清理应用缓存","测量网络速度","一键开启照明","为图片加水印","日期间隔计算"}[n]),10,Ui.MUTED,false);desc.setSingleLine(true);desc.setEllipsize(TextUtils.TruncateAt.END);col.addView(desc);card.addView(col,new LinearLayout.LayoutParams(0,-2,1));Ui.clickable(card,()->Data.tool(this,n));return card;
    }

    void discover(){
        brand(true,false);Ui.section(body,adSlot(false));LinearLayout tabs=Ui.row(this);Ui.round(tabs,0xeeffffff,26);Ui.pad(tabs,4,4,4,4);String[] names={"✦ 推荐","玩机技巧","效率教程","使用攻略"};
        // Tapping a sub-tab resets the discover scroll offset, and reshuffles when the tab is the
        // recommended one. The order is filled in lazily if it is still empty when discover first
        // renders.
        for(int i=0;i<4;i++){TextView item=Ui.text(this,names[i],12,feed==i?Color.WHITE:Ui.MUTED,feed==i);item.setGravity(Gravity.CENTER);item.setPadding(0,0,0,0);item.setIncludeFontPadding(true);item.setMaxLines(1);item.setEllipsize(TextUtils.TruncateAt.END);int n=i;Ui.round(item,feed==i?Ui.PURPLE:0x00ffffff,24);tabs.addView(item,new LinearLayout.LayoutParams(0,Ui.d(this,36),1));item.setOnClickListener(v->{feed=n;if(n==0)shuffleArticles();scrollPositions[2]=0;render();});}Ui.section(body,tabs);Ui.gap(body,6);if(articleOrder.isEmpty())shuffleArticles();
        // The recommended feed walks the shuffled order, while the other feeds walk natural order
        // and skip articles whose tag does not match. The feed ad goes in only when the article at
        // loop position 1 is shown, right after it.
        for(int i=0;i<Data.ARTICLES.length;i++){int n=feed==0?articleOrder.get(i):i;if(feed!=0&&!(feed==1&&"玩机技巧".equals(Data.TAGS[n]))&&!(feed==2&&"效率教程".equals(Data.TAGS[n]))&&!(feed==3&&"实用攻略".equals(Data.TAGS[n])))continue;Ui.section(body,articleCard(n));if(i==1)Ui.section(body,adSlot(true));}
    }

    /**
     * Article card: fixed 104dp artwork, then tag, a two-line title and a two-line summary;
     * tapping opens the article.
     */
    View articleCard(int n){LinearLayout card=Ui.row(this);Ui.round(card,0xeeffffff,14);Ui.pad(card,10,12,12,12);View image=DiscoverArt.article(this,n);image.setLayoutParams(Ui.lp(this,104,104));Ui.round(image,0xffe4deff,12);card.addView(image);LinearLayout text=Ui.col(this);Ui.pad(text,12,0,0,0);TextView tag=Ui.text(this,Data.TAGS[n],10,0xff5836ed,true);Ui.pad(tag,5,2,5,2);Ui.round(tag,0xffeae4ff,9);text.addView(tag,Ui.lp(this,-2,-2));Ui.gap(text,5);TextView title=Ui.text(this,Data.ARTICLES[n],14,Ui.INK,true);title.setMaxLines(2);title.setEllipsize(TextUtils.TruncateAt.END);text.addView(title);Ui.gap(text,4);TextView summary=Ui.text(this,Data.SUMMARIES[n],11,Ui.MUTED,false);summary.setMaxLines(2);summary.setEllipsize(TextUtils.TruncateAt.END);text.addView(summary);Ui.gap(text,7);text.addView(Ui.text(this,"黑猫盒子 · 功能使用指南",9,Ui.MUTED,false));card.addView(text,new LinearLayout.LayoutParams(0,-2,1));Ui.clickable(card,()->Data.article(this,n));return card;}

    /**
     * The tag combines the current tab and slot kind, e.g. discover's feed slot is
     * tool_tab_2_feed.
     */
    View adSlot(boolean feed){TakuAdSlot slot=new TakuAdSlot(this,feed);slot.setTag("tool_tab_"+tab+(feed?"_feed":"_banner"));return slot;}

    /**
     * Promotional row: with cloud set it shows a 118dp image and feature line, otherwise a small
     * grid icon; the tap target and text depend on the same flag.
     */
    View ad(boolean cloud){LinearLayout a=Ui.row(this);a.setBackground(Ui.gradient(this,0xffe6dfff,0xffd7d0fa,13));Ui.pad(a,9,8,9,8);LinearLayout badge=Ui.col(this);TextView ad=Ui.text(this,"广告",9,Color.WHITE,false);Ui.pad(ad,5,2,5,2);Ui.round(ad,0x889398a8,5);badge.addView(ad,Ui.lp(this,-2,-2));if(cloud){ImageView image=Ui.image(this,R.drawable.art_cloud,118,61);badge.addView(image);}else{Ui.gap(badge,3);badge.addView(icon("grid",Ui.PURPLE,true,27));}a.addView(badge,Ui.lp(this,cloud?118:36,-2));
        LinearLayout text=Ui.col(this);Ui.pad(text,9,0,0,0);text.addView(Ui.text(this,cloud?"黑猫云存储：安全、简洁的文件备份":"精选好物推荐",cloud?13:12,Ui.INK,true));Ui.gap(text,4);text.addView(Ui.text(this,cloud?"自动备份照片与重要文件，多端同步":"品质生活好物，实用又省心",10.5f,Ui.MUTED,false));if(cloud){Ui.gap(text,7);text.addView(Ui.text(this,"✓ 安全加密   ⟳ 多端同步   ▣ 大容量",10,Ui.PURPLE,false));}a.addView(text,new LinearLayout.LayoutParams(0,-2,1));TextView go=Ui.pill(this,cloud?"立即体验 ›":"立即查看 ›",false);go.setTextSize(11);Ui.pad(go,9,6,9,6);a.addView(go);Ui.clickable(a,()->Data.detail(this,cloud?"云存储":"精选推荐"));return a;}
    /**
     * Builds the profile card and a four-item menu. lastTap is a one-element array so the click
     * lambda can update it. A second tap within 400ms opens the game shell and resets the timer,
     * so a third tap starts a new pair instead of opening it again.
     */
    void mine(){
        // a double tap on the profile card opens the game box
        brand(false,false);LinearLayout profile=Ui.row(this);profile.setBackground(Ui.gradient(this,0xfffdfbff,0xffe7dfff,14));Ui.pad(profile,16,12,16,12);ImageView avatar=Ui.image(this,R.drawable.cat_avatar,58,58);Ui.round(avatar,0xffddd2ff,19);LegacyImages.load(avatar,toolboxAvatar());profile.addView(avatar);LinearLayout text=Ui.col(this);Ui.pad(text,13,0,0,0);text.addView(Ui.text(this,"黑猫用户",20,Ui.INK,true));Ui.gap(text,7);TextView slogan=Ui.text(this,"你的随身效率助手",12,Ui.MUTED,false);Ui.pad(slogan,8,4,8,4);Ui.round(slogan,0xaae8e2fb,12);text.addView(slogan,Ui.lp(this,-2,-2));profile.addView(text,new LinearLayout.LayoutParams(0,-2,1));long[] lastTap={0};profile.setOnClickListener(v->{long now=SystemClock.elapsedRealtime();if(lastTap[0]>0&&now-lastTap[0]<=400){lastTap[0]=0;startActivity(new Intent(this,GameShellActivity.class));}else lastTap[0]=now;});Ui.section(body,profile);Ui.gap(body,12);LinearLayout menu=Ui.card(this);Ui.pad(menu,16,4,16,4);String[] names={"历史记录","我的收藏","意见反馈","设置"};String[] kinds={"clock","star","chat","gear"};int[] colors={Ui.PURPLE,0xffffad2e,0xff3a8bff,0xff45ae58,Ui.PURPLE,0xff4f8cff,0xffee6a7c,Ui.PURPLE};
        // Each icon circle keeps its colour's RGB and sets alpha to 0x14, a faint tint: & binds
        // before |. Dividers go only between rows (i<3), indented 47dp so they start past the
        // icon.
        for(int i=0;i<4;i++){String title=names[i];LinearLayout row=Ui.row(this);LinearLayout circle=Ui.row(this);Ui.round(circle,colors[i]&0xffffff|0x14000000,12);circle.setGravity(Gravity.CENTER);circle.addView(icon(kinds[i],colors[i],false,21));row.addView(circle,Ui.lp(this,28,28));TextView label=Ui.text(this,title,14,Ui.INK,false);Ui.pad(label,12,0,0,0);row.addView(label,new LinearLayout.LayoutParams(0,Ui.d(this,44),1));row.addView(icon("chevron",0xff8b8d9a,false,16));Ui.clickable(row,()->Data.detail(this,title));menu.addView(row);if(i<3){View line=new View(this);line.setBackgroundColor(Ui.LINE);LinearLayout.LayoutParams lp=Ui.lp(this,-1,1);lp.leftMargin=Ui.d(this,47);menu.addView(line,lp);}}
        Ui.section(body,menu);Ui.section(body,adSlot(false));
    }

    /**
     * Search dialog whose list is rebuilt on every text change. An empty query lists every tool;
     * otherwise a tool matches when its name or Data.DESC entry contains the trimmed text.
     */
    void search(){
        LinearLayout l=Ui.col(this);Ui.pad(l,18,7,18,12);EditText e=new EditText(this);e.setSingleLine(true);e.setHint("搜索工具名称");e.setTextSize(15);l.addView(e);LinearLayout menu=Ui.col(this);ScrollView s=new ScrollView(this);s.addView(menu);l.addView(s,Ui.lp(this,-1,310));AlertDialog d=new AlertDialog.Builder(this).setTitle("搜索工具").setView(l).setNegativeButton("关闭",null).create();
        // Data.DESC is indexed for every i in Data.NAMES, so the two arrays must be the same
        // length. Picking a result dismisses the dialog before opening the tool.
        Runnable refresh=()->{menu.removeAllViews();String q=e.getText().toString().trim();int hits=0;for(int i=0;i<Data.NAMES.length;i++)if(q.isEmpty()||Data.NAMES[i].contains(q)||Data.DESC[i].contains(q)){TextView item=Ui.text(this,Data.NAMES[i]+"   ›",15,Ui.INK,false);Ui.pad(item,7,13,7,13);int n=i;Ui.clickable(item,()->{d.dismiss();Data.tool(this,n);});menu.addView(item);hits++;}if(hits==0)menu.addView(Ui.text(this,"没有找到相关工具",14,Ui.MUTED,false));};
        // refresh runs once before showing, so the full list is visible before any typing.
        e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int start,int count,int after){}public void onTextChanged(CharSequence s,int start,int before,int count){refresh.run();}public void afterTextChanged(Editable s){}});refresh.run();d.show();}

    /**
     * Back on any other tab saves its scroll offset and returns home; only on home does back leave
     * the activity.
     */
    @Override public void onBackPressed(){if(tab!=0){scrollPositions[tab]=scroll.getScrollY();tab=0;render();}else super.onBackPressed();}
}
