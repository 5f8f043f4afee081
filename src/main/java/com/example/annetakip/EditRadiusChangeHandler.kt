/*
 * Callback that copies each new radius value into the shared radius-editing state.
 */
package com.example.annetakip

import androidx.compose.runtime.MutableState

class EditRadiusChangeHandler(
    private val editRadiusState: MutableState<Float>
) : (Float) -> Unit {
    override fun invoke(it: Float) {
        editRadiusState.value = it
    }
}
