/*
 * Opens the records screen through `MineHistoryUi.open` with the flag `false`, mirroring
 * `MineFriendsActivity`.
 */
package com.sysalio.idiomguide;

import android.os.Bundle;

import androidx.activity.ComponentActivity;

public final class MineRecordsActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MineHistoryUi.open(this, false);
    }
}
