// Stand-in for Anko's Intents (startActivity<T>): Anko is not served by the package registry.
// Starts activity T from this Context with the pairs as Intent extras.
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import org.jetbrains.anko.internals.AnkoInternals

inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)
