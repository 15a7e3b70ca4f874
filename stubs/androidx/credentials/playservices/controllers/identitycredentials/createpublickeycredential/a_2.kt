// Stand-in for Google's credential service, which is not rebuilt here. It answers each sign-in
// once, through the given executor: an error when the signal is cancelled, "No credentials
// available" while no account is set (as on a device without one), else an unsigned ID token for
// the account and the request's server client ID. Only a test sets the account.
package androidx.credentials.playservices.controllers.identitycredentials.createpublickeycredential

import android.content.Context
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import request.SignInRequest
import signin.CredentialsHandler

class a_2 {
    fun c(context: Context, request: SignInRequest, signal: CancellationSignal, executor: Executor,
          callback: OutcomeReceiver<String, Exception>) {
        executor.execute {
            val user = account
            val clientId = request.options.firstNotNullOfOrNull { it.requestData.getString(CredentialsHandler.SERVER_CLIENT_ID) }
            when {
                signal.isCanceled -> callback.onError(IllegalStateException("The sign-in was cancelled."))
                user == null -> callback.onError(IllegalStateException("No credentials available"))
                else -> callback.onResult(part(JSONObject().put("alg", "none")) + "." +
                    part(JSONObject().put("aud", clientId).put("email", user)) + ".")
            }
        }
    }

    private fun part(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        /** The signed-in account; null, as on a device with none, unless a test sets it. */
        @Volatile
        var account: String? = null
    }
}
