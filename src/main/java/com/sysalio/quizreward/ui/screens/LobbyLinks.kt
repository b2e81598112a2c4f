package com.sysalio.quizreward.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

internal fun openLobbyLink(
    context: Context,
    address: String,
    emptyMessage: String
) {
    val cleanAddress = address.trim()
    val uri = Uri.parse(cleanAddress)
    // Only http or https links with a non-blank host are opened. A blank, unparseable or
    // other-scheme address shows emptyMessage instead, so an unset group link never reaches
    // startActivity.
    if (uri.scheme !in listOf("http", "https") || uri.host.isNullOrBlank()) {
        Toast.makeText(context, emptyMessage, Toast.LENGTH_SHORT).show()
        return
    }
    // startActivity throws when no app can handle the link. runCatching turns that into a toast
    // instead of a crash.
    val opened = runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    }
    if (opened.isFailure) {
        Toast.makeText(context, "无法打开链接", Toast.LENGTH_SHORT).show()
    }
}
