package com.sysalio.quizreward.ui.screens

import androidx.compose.runtime.MutableState
import com.sysalio.idiomguide.ApiClient

// Stores the loaded wallet, or the error message when loading fails.
private class WalletResultCallback(
    private val walletState: MutableState<ApiClient.WalletResult>,
    private val messageState: MutableState<String>
) : ApiClient.Callback<ApiClient.WalletResult> {
    override fun onSuccess(data: ApiClient.WalletResult) {
        walletState.value = data
    }

    /**
     * Leaves walletState unchanged, so a failed reload keeps the last loaded wallet and only sets
     * the message.
     */
    override fun onError(error: String) {
        messageState.value = error
    }
}
