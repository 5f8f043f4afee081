/*
 * Callable that ends editing mode by clearing the shared editing flag.
 */
package com.example.annetakip

import androidx.compose.runtime.MutableState

class CancelEditAction(
    private val isEditingState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isEditingState.value = false
    }
}
