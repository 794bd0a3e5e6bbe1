/*
 * Gives the game pages a shared look: colour and title-size constants, builders for header bars,
 * gradient fills, hero banners and empty-state cards, and a pass that restyles an activity's
 * existing views. page ties these together. It replaces the activity's content with a white
 * header, holding a back arrow and a title, over a scroll view that fills the rest, and runs style
 * on that tree. It then sets the status bar white, overriding the background colour style applied.
 * The arrow is hidden for activities hosted in GameShellActivity, except LegacyWalletActivity.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class GameUi {
    static final int BG=0xFFF6F7FB, INK=0xFF211D32, MUTED=0xFF6B657C, ACCENT=0xFF6044CE;
    static final int HEADER_TITLE_SP=22,SUBPAGE_TITLE_SP=18;

    static TextView headerSubtitle(Activity a,String text){return Ui.text(a,text,12,MUTED,false);}    
    /**
     * Only sets gravity, minimum height and background, so callers add their own padding and
     * children.
     */
    static void headerBar(Activity a,LinearLayout row){row.setGravity(Gravity.CENTER_VERTICAL);row.setMinimumHeight(Ui.d(a,52));row.setBackgroundColor(0xFFFFFFFF);}

    /**
     * Colours blend from top-left to bottom-right, and dp is the corner radius converted through
     * Ui.d.
     */
    static GradientDrawable gradient(int from,int to,int dp,Activity a){GradientDrawable g=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{from,to});g.setCornerRadius(Ui.d(a,dp));return g;}

    static void hero(Activity a,LinearLayout parent,String kicker,String title,String hint){
        LinearLayout box=Ui.col(a);Ui.pad(box,20,20,20,20);box.setBackground(gradient(ACCENT,0xFF34236B,22,a));
        // The 18 dp bottom margin separates the banner from whatever the caller adds next.
        LinearLayout.LayoutParams p=Ui.lp(a,-1,-2);p.bottomMargin=Ui.d(a,18);parent.addView(box,p);box.addView(Ui.text(a,kicker,11,0xFFDED6FF,true));Ui.gap(box,10);box.addView(Ui.text(a,title,25,0xFFFFFFFF,true));Ui.gap(box,8);box.addView(Ui.text(a,hint,12,0xFFE9E2FF,false));}

    static void empty(Activity a,LinearLayout parent,String title,String hint){LinearLayout box=Ui.col(a);box.setGravity(Gravity.CENTER);Ui.pad(box,24,28,24,28);Ui.round(box,0xFFFFFFFF,20);parent.addView(box,Ui.lp(a,-1,-2));box.addView(Ui.text(a,title,17,INK,true));Ui.gap(box,8);TextView t=Ui.text(a,hint,13,MUTED,false);t.setGravity(Gravity.CENTER);box.addView(t);}    

    /**
     * The light status bar flag is ORed in so existing system UI flags are kept. Styling starts at
     * the content root, so only views attached at call time are changed.
     */
    static void style(Activity a){Ui.statusBar(a,BG);a.getWindow().setNavigationBarColor(0xFFFFFFFF);View root=a.getWindow().getDecorView();root.setSystemUiVisibility(root.getSystemUiVisibility()|View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);styleNode(a,a.findViewById(android.R.id.content));}
    /**
     * Check boxes, switches and other CompoundButton subclasses extend Button but are excluded, so
     * they keep their own look.
     */
    static void styleNode(Activity a,View v){if(v instanceof EditText){EditText e=(EditText)v;e.setTextSize(16);e.setTextColor(INK);e.setHintTextColor(MUTED);Ui.pad(e,16,14,16,14);Ui.round(e,0xFFF0EEF8,13);}else if(v instanceof Button&&!(v instanceof CompoundButton)){Button b=(Button)v;b.setAllCaps(false);b.setTextSize(14);b.setTextColor(ACCENT);b.setTypeface(Typeface.DEFAULT,Typeface.BOLD);b.setMinHeight(Ui.d(a,46));Ui.round(b,0xFFFFFFFF,14);b.setElevation(Ui.d(a,1));}
        // Recurses depth-first into every child group, so nested fields and buttons are styled as
        // well.
        if(v instanceof ViewGroup){ViewGroup g=(ViewGroup)v;for(int i=0;i<g.getChildCount();i++)styleNode(a,g.getChildAt(i));}}

    /** Builds a subpage with a back header and returns its scrolling body. */
    static LinearLayout page(Activity a,String title,Runnable back){LinearLayout root=Ui.col(a);root.setBackgroundColor(BG);a.setContentView(root);LinearLayout header=Ui.row(a);headerBar(a,header);Ui.pad(header,12,0,12,0);root.addView(header,Ui.lp(a,-1,-2));ImageView arrow=new ImageView(a);arrow.setImageResource(R.drawable.game_line_back);arrow.setScaleType(ImageView.ScaleType.CENTER);arrow.setContentDescription("返回");arrow.setOnClickListener(v->back.run());header.addView(arrow,Ui.lp(a,36,44));if(a.getParent() instanceof GameShellActivity&&!(a instanceof LegacyWalletActivity))arrow.setVisibility(View.GONE);TextView heading=Ui.text(a,title,SUBPAGE_TITLE_SP,INK,true);heading.setMaxLines(2);header.addView(heading,new LinearLayout.LayoutParams(0,-2,1));ScrollView scroll=new ScrollView(a);scroll.setVerticalScrollBarEnabled(false);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));LinearLayout body=Ui.col(a);Ui.pad(body,18,12,18,24);scroll.addView(body);style(a);Ui.statusBar(a,0xFFFFFFFF);return body;}
}
