/*
 * Waits three seconds, then finishes the activity only if the context is a ComponentActivity.
 */
package com.example.annetakip

import android.content.Context
import androidx.activity.ComponentActivity
import kotlinx.coroutines.delay

suspend fun finishAfterDelay(context: Context) {
    delay(3000)
    (context as? ComponentActivity)?.finish()
}
