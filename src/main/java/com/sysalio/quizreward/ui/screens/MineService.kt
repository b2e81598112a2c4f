/*
 * One service entry: label, Int icon, optional tint, click action.
 */
package com.sysalio.quizreward.ui.screens

internal data class MineService(
    val label: String,
    val icon: Int,
    val tint: Boolean = false,
    val action: () -> Unit,
)
