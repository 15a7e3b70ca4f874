/*
 * Builds a new Bundle on each call that holds only the server client ID, under SERVER_CLIENT_ID's
 * key.
 */
package signin

import android.os.Bundle

/** Builds the data of a sign-in request. */
object CredentialsHandler {
    const val SERVER_CLIENT_ID = "serverClientId"

    fun createRequestData(serverClientId: String): Bundle =
        Bundle().apply { putString(SERVER_CLIENT_ID, serverClientId) }
}
