/*
 * Opens the friends screen by handing this activity to `MineHistoryUi.open` with the flag `true`.
 */
package com.sysalio.idiomguide;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public final class MineFriendsActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MineHistoryUi.open(this, true);
    }
}
