package com.sysalio.quizreward.ui

/**
 * Private to this file, so only code here can create or read tabs.
 */
private data class RootTab(val page: Int, val label: String, val icon: Int)
