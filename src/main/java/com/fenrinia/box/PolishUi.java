package com.fenrinia.box;

import android.content.Context;
import android.view.View;

/** Card surfaces and the wallet's menu icons. */
final class PolishUi {
    /** A white rounded surface clipped to its outline; level is the elevation in dp (0 is flat). */
    static void surface(Context c, View v, int radiusDp, int level) {
        Ui.round(v, 0xFFFFFFFF, radiusDp); v.setElevation(Ui.d(c, level));
    }

    static int menuIcon(String title) {
        switch (title) {
            case "用户指南": case "关于我们": return R.drawable.game_line_announcement;
            case "联系我们": return R.drawable.game_line_send;
            case "下载管理": case "用户协议": case "隐私政策": return R.drawable.game_line_tasks;
            case "后台地址": case "检查更新": return R.drawable.game_line_search;
            case "盒子切换": return R.drawable.game_line_back;
            case "退出登录": return R.drawable.game_line_close;
            default: return R.drawable.game_line_gear;
        }
    }
}
