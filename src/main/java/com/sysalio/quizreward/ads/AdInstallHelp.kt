/*
 * Explains in a dialog why installing an app downloaded from an ad may fail. If this app may not
 * yet request installs, a button opens the system's unknown-app-sources page for this package.
 */
package com.sysalio.quizreward.ads

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import com.sysalio.idiomguide.CommercialDialog

fun showAdInstallHelp(activity: Activity) {
    // Below Android O there is no per-app install permission to query, so installing counts as
    // allowed there.
    val canInstall = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()
    val message = if (canInstall) {
        "系统已允许本应用请求安装。若仍失败，请查看安装器的具体提示，并确认广告中的文件已完整下载、手机空间充足且安装包兼容。\n\n" +
            "请勿关闭系统安全检测。下载或安装广告应用不会额外增加积分，也不是领取激励奖励的条件。"
    } else {
        "系统尚未允许本应用安装未知应用。只有你确实需要安装并信任这个广告应用时，才在系统页面中自行决定是否允许；不需要安装可以直接取消。\n\n" +
            "返回广告后，可能需要再次点击已下载文件的安装按钮。请勿关闭系统安全检测。下载或安装不影响奖励规则。"
    }
    CommercialDialog.show(
        activity,
        "广告下载与安装说明",
        message,
        if (canInstall) "知道了" else "查看系统设置",
        if (canInstall) "" else "暂不设置",
        true,
        if (canInstall) null else {
            // Opening the settings page can throw if no activity handles the intent, and the toast
            // then tells the user where to find the option by hand.
            fun() {
                try {
                    activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
                } catch (_: Exception) {
                    Toast.makeText(activity, "请在手机设置中查找本应用的“安装未知应用”选项", Toast.LENGTH_LONG).show()
                }
            }
        },
        null,
    )
}
