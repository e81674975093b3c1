// Stand-in for Anko's sdk25 coroutine listeners (View.onClick): Anko is not served by the package
// registry, and kotlinx-coroutines is not on the class path, so the handler is a plain suspend
// function (real Anko: suspend CoroutineScope.(View?) -> Unit). Each click starts it with
// kotlin.coroutines.startCoroutine on the clicking thread; a failure is rethrown.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

fun View.onClick(handler: suspend (v: View?) -> Unit) {
    setOnClickListener { v ->
        handler.startCoroutine(v, Continuation(EmptyCoroutineContext) { result -> result.getOrThrow() })
    }
}
