/*
 * Turns the credential service's answer into sign-in JSON and passes it to the helper together
 * with the signal it was created with. An answer belonging to a sign-in that is no longer current
 * is therefore dropped.
 */
package app.course.sync

import android.os.CancellationSignal
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

/** Takes the credential service's answer: a Google ID token, or an error. */
class SignInResultCallback(private val helper: GoogleSignInHelper, private val signal: CancellationSignal) :
    CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
    override fun onResult(result: GetCredentialResponse) = helper.finish(signal,
        GoogleSignInHelper.resultJson(GoogleIdTokenCredential.createFrom(result.credential.data).idToken, true))

    /**
     * The error text is the exception's message, or its class's simple name when the message is
     * null.
     */
    override fun onError(e: GetCredentialException) =
        helper.finish(signal, GoogleSignInHelper.resultJson(e.message ?: e.javaClass.simpleName, false))
}
