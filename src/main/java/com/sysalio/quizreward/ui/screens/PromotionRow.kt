/*
 * One promotion row: icon, title, detail, accent, open action.
 */
package com.sysalio.quizreward.ui.screens

internal data class PromotionRow(
    val icon: Int,
    val title: String,
    val detail: String,
    val accent: Boolean,
    val open: () -> Unit,
)
