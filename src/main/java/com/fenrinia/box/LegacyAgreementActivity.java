/*
 * Holds the user agreement, privacy policy and permissions texts and shows one of them on a plain
 * page. text() maps a Chinese title to its text for DetailActivity. open() starts this screen with
 * a kind extra, and onCreate turns that kind back into a title before looking the text up.
 */
package com.fenrinia.box;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** 用户协议 on a plain start; 隐私政策 or 权限管理 through open(). The three texts serve DetailActivity too. */
public class LegacyAgreementActivity extends Activity {
    static final String AGREEMENT = "欢迎使用黑猫盒子。使用本应用即表示你已阅读并同意本协议。\n\n"
            + "一、服务内容\n黑猫盒子提供文字识别、图片与文档处理、计算换算、记录整理等实用工具，以及游戏盒子中的游戏浏览、下载、任务与赏金功能。\n\n"
            + "二、使用规范\n请合法使用各项功能，不得利用本应用处理侵犯他人合法权益的内容或从事违法活动。你对自己选择处理的图片、文档、视频和输入的文字负责。\n\n"
            + "三、在线功能与第三方服务\n翻译、油价、IP查询、新闻、网络测速等结果来自相应服务方，仅供参考；游戏与第三方服务由相应提供方运营，具体规则以其说明为准。\n\n"
            + "四、广告\n应用内展示由 Taku 及其广告合作方提供的广告，广告内容由广告主负责，请谨慎甄别。\n\n"
            + "五、免责说明\n房贷、BMI、换算等工具的计算结果仅供参考，不构成专业建议。因网络、设备或第三方服务原因造成的中断或数据异常，我们将尽力修复。\n\n"
            + "六、其他\n个人信息的处理方式见《隐私政策》，权限的用途见《权限管理》。如有疑问，请通过意见反馈联系我们。";
    static final String PRIVACY = "我们重视你的隐私。本政策说明黑猫盒子处理哪些信息、为何处理以及你的选择。\n\n"
            + "一、保存在本机的信息\n笔记、待办、使用历史、收藏及记账记录主要保存在本机。图片、文档和视频由你通过系统选择器主动选择，识别、压缩、转换等处理在本机完成。你可以在设置中清空使用记录，卸载应用会删除这些数据。\n\n"
            + "二、在线功能\n翻译、油价、IP查询、新闻及网络测速等在线功能会在使用时向对应服务发送必要请求，服务方可能接收 IP 地址等网络信息。翻译会发送你输入的文字，请勿输入敏感资料。\n\n"
            + "三、设备信息与广告服务\n为展示横幅和信息流广告、进行效果统计与反作弊，同意后 Taku 及其广告合作方可能通过 SDK 接口自动处理 OAID、Android ID、设备型号、系统版本、IP、网络状态及广告展示、点击记录，并通过网络传输给服务提供方。本应用在 Taku 初始化前限制 MAC、IMEI、IMSI 和 Wi-Fi SSID 的上报，未向广告 SDK 主动提供这些信息；限制上报不等同于所有第三方 SDK 均不会读取。不同意时不会启动广告或设备标识相关功能。\n\n"
            + "四、游戏盒子\n查询应用安装状态用于显示下载、更新、安装和打开按钮；OAID 或随机安装标识用于账号与任务归属。\n\n"
            + "五、你的权利\n你可以随时清空使用记录、拒绝或关闭可选权限、卸载应用删除本机数据，也可以通过意见反馈联系我们。";
    static final String PERMISSIONS = "黑猫盒子只在需要时申请权限。可选权限拒绝后，不影响不依赖该权限的工具。\n\n"
            + "相机\n用于拍照识别文字和打开闪光灯，仅在你使用这些功能时申请。\n\n"
            + "文件\n图片、文档和视频通过系统选择器按需访问，不会扫描你的相册或存储。\n\n"
            + "传感器\n指南针和水平仪仅在页面可见时读取所需传感器，离开页面即停止。\n\n"
            + "网络\n用于在线工具、广告展示和游戏盒子内容加载。\n\n"
            + "安装应用\n用于安装你在游戏盒子中下载的游戏。\n\n"
            + "你可以随时在系统设置中关闭已授予的权限。";

    /** The text of 用户协议, 隐私政策 or 权限管理; null for any other title. */
    static String text(String title) {
        // Titles are compared exactly; any other string, null included, gives null, which
        // DetailActivity takes as a sign to try its other pages.
        return "用户协议".equals(title) ? AGREEMENT : "隐私政策".equals(title) ? PRIVACY : "权限管理".equals(title) ? PERMISSIONS : null;
    }

    /**
     * Callers pass a kind such as privacy or permissions, not a Chinese title; onCreate does the
     * mapping.
     */
    static void open(Activity a, String kind) { a.startActivity(new Intent(a, LegacyAgreementActivity.class).putExtra("kind", kind)); }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); Ui.window(this);
        String kind = getIntent().getStringExtra("kind");
        // A missing or unknown kind, as from a plain start, falls through to 用户协议, so text(title)
        // never returns null here.
        String title = "privacy".equals(kind) ? "隐私政策" : "permissions".equals(kind) ? "权限管理" : "用户协议";
        GameUi.page(this, title, this::finish).addView(Ui.text(this, text(title), 14, GameUi.MUTED, false));
    }
}
