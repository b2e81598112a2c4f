package com.sysalio.quizreward.ui.screens

/**
 * Equality includes the action lambda, so entries with identical fields but different callbacks
 * are unequal.
 */
private data class MineService(
    val icon: Int,
    val label: String,
    val action: () -> Unit,
    val tint: Boolean = false,
)
