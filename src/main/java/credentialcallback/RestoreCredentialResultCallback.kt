/*
 * CredentialsHandler.handleResult calls exactly one of these two methods for each outcome it is
 * given.
 */
package credentialcallback

import blockstore.RestoreCredentialResponse
import com.google.android.gms.common.api.Status

/** Receives the outcome of a restore-credential request. */
interface RestoreCredentialResultCallback {
    fun onResult(response: RestoreCredentialResponse)

    /** [status] is the failed status, or a successful one that came without a response. */
    fun onError(status: Status?)
}
