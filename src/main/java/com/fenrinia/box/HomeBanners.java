package com.fenrinia.box;

import android.net.Uri;

import org.json.JSONArray;

final class HomeBanners {
    private static final String DIRECTORY="https://static.example/assets/GameBanner/";
    private static final String[] FILES={"01-共享游戏平台.png","02-精选游戏.png",
            "03-赏金任务.png","04-游戏好物.png","05-好友一起玩.png"};
    /**
     * File names are URI-encoded because they contain non-ASCII characters; the order of FILES
     * sets the banner order.
     */
    static JSONArray online(){JSONArray array=new JSONArray();for(String file:FILES)array.put(LegacyApi.args("icon",DIRECTORY+Uri.encode(file)));return array;}
}
