/*
 * Callback that copies each new text value into the shared name-editing state.
 */
package com.example.annetakip

import androidx.compose.runtime.MutableState

class EditNameChangeHandler(
    private val editNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        editNameState.value = it
    }
}
