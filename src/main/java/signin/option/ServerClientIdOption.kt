package signin.option

import androidx.credentials.CredentialOption
import androidx.credentials.GetCustomCredentialOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import signin.CredentialsHandler

/**
 * A sign-in option for the server with the given server client ID.
 *
 * @property serverClientId the server client ID.
 * @throws IllegalArgumentException If `serverClientId` is empty.
 *
 */
class ServerClientIdOption(val serverClientId: String) : GetCustomCredentialOption(
    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
    CredentialsHandler.createRequestData(serverClientId),
    CredentialsHandler.createRequestData(serverClientId),
    true,
    false,
    emptySet(),
    CredentialOption.PRIORITY_DEFAULT
) {
    /**
     * Runs after the superclass is built, so the request data is created from the ID even when it
     * is empty.
     */
    init {
        require(!serverClientId.isEmpty()) { "serverClientId should not be empty" }
    }
}
