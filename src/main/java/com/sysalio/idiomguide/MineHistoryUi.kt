package com.sysalio.idiomguide

import androidx.activity.ComponentActivity

// Placeholder so that MineRecordsActivity (opened from the wallet) compiles; the history pages
// replace it.
object MineHistoryUi {
    @JvmStatic
    fun open(activity: ComponentActivity, friends: Boolean) {
    }
}
