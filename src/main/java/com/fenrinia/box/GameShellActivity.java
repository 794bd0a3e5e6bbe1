/*
 * Hosts five tabs as activities embedded in one window, each started under the id "game-tab-N" and
 * shown by swapping its decor view into the content frame above a bottom navigation bar. Every tab
 * switch goes through select, whether it comes from navigate, onCreate, onNewIntent, the bar or
 * back presses. A catalog search page can cover tab 1 under the id "game-search", and while it is
 * open any selection closes it first. The selected field holds the visible tab, or -1 for none,
 * and is saved across recreation.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class GameShellActivity extends ActivityGroup {
    int selected = -1; private boolean gameSearchOpen; LinearLayout root; FrameLayout content; LinearLayout navigation;

    static void navigate(Activity from, int tab) {
        // Inside the shell this switches in place. From any other activity it brings the shell
        // forward with the tab as an extra and finishes the caller.
        if (from.getParent() instanceof GameShellActivity) ((GameShellActivity) from.getParent()).select(tab);
        else { Intent i = new Intent(from, GameShellActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra("tab", tab); from.startActivity(i); from.finish(); }
    }
    /**
     * The content frame takes the leftover height through weight 1, so the navigation row stays at
     * the bottom. A saved state wins over the launch extra, and the video preparation and update
     * check run only on a fresh start.
     */
    @Override public void onCreate(Bundle b){ super.onCreate(b); Ui.window(this); root=Ui.col(this); setContentView(root); content=new FrameLayout(this); root.addView(content,new LinearLayout.LayoutParams(-1,0,1)); navigation=Ui.col(this); root.addView(navigation); select(b==null?getIntent().getIntExtra("tab",0):b.getInt("selected",0)); if(b==null){GamePreviewVideo.prepare(this,null);BoxUpdate.check(this,false,()->true);} }

    void select(int tab){
        if(tab<0 || tab>4) return;
        if(gameSearchOpen){closeGameSearch(true,tab);return;}
        // A whitespace-only token counts as signed out, so the account screen opens instead. If no
        // tab was shown yet, tab 0 is selected first so the shell is not left empty.
        if(tab==4 && getSharedPreferences("legacy_session",MODE_PRIVATE).getString("token","").trim().isEmpty()){
            if(selected==-1) select(0);
            startActivity(new Intent(this,LegacyAccountActivity.class)); return;
        }
        if(selected==tab)return;
        Class<?> c=tab==2?LegacyBountyActivity.class:tab==4?LegacyWalletActivity.class:LegacyCatalogActivity.class;
        Intent intent=new Intent(this,c).putExtra("tab",tab).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // When no window comes back, selected keeps its old value and the bar is left as it was.
        Window w=getLocalActivityManager().startActivity("game-tab-"+tab,intent); if(w==null)return; attach(w); selected=tab;
        // The bar is built once on the first successful selection, and later calls only move its
        // highlight.
        if(navigation.getChildCount()==0) OldBoxUi.tabs(this,navigation,tab,()->select(0),()->select(1),()->select(2),()->select(3),()->select(4));
        else OldBoxUi.selectTab(this,(LinearLayout)navigation.getChildAt(0),tab);
    }
    /**
     * A view can have only one parent, so it is detached from its old one before being added. The
     * other tabs stay attached but invisible, which keeps their state.
     */
    private void attach(Window w){View v=w.getDecorView(); if(v.getParent()!=content){if(v.getParent() instanceof ViewGroup)((ViewGroup)v.getParent()).removeView(v);content.addView(v,new FrameLayout.LayoutParams(-1,-1));} for(int i=0;i<content.getChildCount();i++){View child=content.getChildAt(i);child.setVisibility(child==v?View.VISIBLE:View.INVISIBLE);} }

    /** Shows the catalog search in place of the game tab. */
    void openGameSearch(){
        if(gameSearchOpen || selected!=1)return;
        Intent intent=new Intent(this,LegacyCatalogActivity.class).putExtra("catalog_search",true);
        Window window=getLocalActivityManager().startActivity("game-search",intent);
        if(window==null)return;
        gameSearchOpen=true;
        attach(window);
    }

    void closeGameSearch(boolean resetCatalog){closeGameSearch(resetCatalog,1);}

    private void closeGameSearch(boolean resetCatalog,int returnTab){
        if(!gameSearchOpen)return;
        gameSearchOpen=false;
        View focus=content.findFocus();
        if(focus!=null)getSystemService(InputMethodManager.class).hideSoftInputFromWindow(focus.getWindowToken(),0);
        Activity searchActivity=getLocalActivityManager().getActivity("game-search");
        if(searchActivity!=null)content.removeView(searchActivity.getWindow().getDecorView());
        getLocalActivityManager().destroyActivity("game-search",true);
        Activity catalog=getLocalActivityManager().getActivity("game-tab-1");
        if(resetCatalog && catalog instanceof LegacyCatalogActivity)((LegacyCatalogActivity)catalog).resetGameLibrary();
        // Resetting selected makes select re-attach the tab window even when returnTab equals the
        // tab that was showing.
        selected=-1;
        select(returnTab);
    }
    @Override protected void onSaveInstanceState(Bundle state){state.putInt("selected",selected);super.onSaveInstanceState(state);} @Override protected void onNewIntent(Intent i){super.onNewIntent(i);select(i.getIntExtra("tab",selected));}
    /**
     * Back is consumed in this order: the search page closes without a catalog reset, then the
     * catalog's inner back, then the wallet's return to home, then a switch to tab 0. Only on tab
     * 0 does back finish the shell.
     */
    @Override public void onBackPressed(){
        if(gameSearchOpen){closeGameSearch(false);return;}
        Activity active=getLocalActivityManager().getCurrentActivity();
        if(active instanceof LegacyCatalogActivity && ((LegacyCatalogActivity)active).handleInnerBack())return;
        if(active instanceof LegacyWalletActivity && !((LegacyWalletActivity)active).atHome){((LegacyWalletActivity)active).home();return;}
        if(selected!=0)select(0); else super.onBackPressed();
    }
}
