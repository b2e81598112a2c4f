/*
 * Connects ApiClient results to Compose state: a loaded PromotionCenter is written to centerState
 * and an error message to errorState, so composables reading either state recompose.
 */
package com.sysalio.quizreward.ui.screens

import androidx.compose.runtime.MutableState
import com.sysalio.idiomguide.ApiClient

internal class PromotionCenterCallback(
    private val centerState: MutableState<ApiClient.PromotionCenter?>,
    private val errorState: MutableState<String?>
) : ApiClient.Callback<ApiClient.PromotionCenter> {
    override fun onSuccess(data: ApiClient.PromotionCenter) {
        centerState.value = data
    }

    override fun onError(message: String) {
        errorState.value = message
    }
}
