/*
 * Callable that enters editing mode by setting the shared editing flag.
 */
package com.example.annetakip

import androidx.compose.runtime.MutableState

class StartEditAction(
    private val isEditingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isEditingState.value = true
    }
}
