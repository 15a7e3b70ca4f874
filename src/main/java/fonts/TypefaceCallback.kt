/*
 * A fun interface, so a Kotlin lambda can be passed as the callback.
 */
package fonts

import android.graphics.Typeface

/** Receives a typeface once it is loaded. */
fun interface TypefaceCallback {
    fun onTypefaceLoaded(typeface: Typeface)
}
