package app.course.sync

import android.os.CancellationSignal
import android.os.OutcomeReceiver

/** Takes the credential service's answer: an ID token, or an error. */
class SignInResultCallback(private val helper: GoogleSignInHelper, private val signal: CancellationSignal) :
    OutcomeReceiver<String, Exception> {
    override fun onResult(idToken: String) = helper.finish(signal, GoogleSignInHelper.resultJson(idToken, true))

    override fun onError(error: Exception) =
        helper.finish(signal, GoogleSignInHelper.resultJson(error.message ?: error.javaClass.simpleName, false))
}
