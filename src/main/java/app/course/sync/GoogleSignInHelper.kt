/*
 * Allows one sign-in at a time, identified by its CancellationSignal. An answer is reported only
 * if its signal is still the current one, and the signal is cleared first, so later answers are
 * dropped.
 */
package app.course.sync

import android.os.CancellationSignal
import com.galdevex.teachingmate.MainActivity
import org.json.JSONObject

/** Holds the running sign-in and reports its result to the page. */
class GoogleSignInHelper(val activity: MainActivity, val onResult: (String) -> Unit) {
    /** Non-null while a sign-in runs. */
    var cancellationSignal: CancellationSignal? = null

    /** Reports [json] for the sign-in of [signal] if it is still the current one. */
    fun finish(signal: CancellationSignal, json: String) {
        // Compared by identity. A signal that was cleared or replaced marks the answer as stale.
        if (cancellationSignal !== signal) return
        cancellationSignal = null
        onResult(json)
    }

    companion object {
        /**
         * Builds {"ok":true,"idToken":text} on success and {"ok":false,"error":text} otherwise.
         */
        fun resultJson(text: String, ok: Boolean): String =
            JSONObject().put("ok", ok).put(if (ok) "idToken" else "error", text).toString()
    }
}
