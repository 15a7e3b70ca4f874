// Stand-in for Google's credential service, which is not rebuilt here; the manifest names it as the
// app's credential provider. It answers each sign-in once, through the given executor: an error when
// the signal is cancelled, "No credentials available" while no account is set (as on a device
// without one), else a Google ID credential whose unsigned ID token names the account and the
// request's server client ID. Only a test sets the account.
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import android.util.Base64
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import signin.CredentialsHandler

class CredentialProviderPlayServicesImpl(context: Context) : CredentialProvider {
    /**
     * Always true here, while the library's provider reports availability from the device's Google
     * Play services.
     */
    override fun isAvailableOnDevice() = true

    override fun onGetCredential(context: Context, request: GetCredentialRequest, cancellationSignal: CancellationSignal?,
                                 executor: Executor, callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>) {
        executor.execute {
            val user = account
            val clientId = request.credentialOptions.firstNotNullOfOrNull { it.requestData.getString(CredentialsHandler.SERVER_CLIENT_ID) }
            when {
                cancellationSignal?.isCanceled == true -> callback.onError(GetCredentialCancellationException("The sign-in was cancelled."))
                user == null -> callback.onError(NoCredentialException("No credentials available"))
                else -> callback.onResult(GetCredentialResponse(GoogleIdTokenCredential.Builder().setId(user).setIdToken(
                    part(JSONObject().put("alg", "none")) + "." + part(JSONObject().put("aud", clientId).put("email", user)) + ".").build()))
            }
        }
    }

    /**
     * Always fails here, whereas the library's provider can create password and passkey
     * credentials.
     */
    override fun onCreateCredential(context: Context, request: CreateCredentialRequest, cancellationSignal: CancellationSignal?,
                                    executor: Executor, callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>) =
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Not offered by this stand-in.")) }

    /**
     * Succeeds at once without touching any stored state, while the library's provider signs out
     * through Play services.
     */
    override fun onClearCredential(request: ClearCredentialStateRequest, cancellationSignal: CancellationSignal?,
                                   executor: Executor, callback: CredentialManagerCallback<Void?, ClearCredentialException>) =
        executor.execute { callback.onResult(null) }

    private fun part(json: JSONObject): String =
        Base64.encodeToString(json.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    companion object {
        /** The signed-in account; null, as on a device with none, unless a test sets it. */
        @Volatile
        var account: String? = null
    }
}
