/*
 * Sends a restore outcome to exactly one callback method. A null status, a failed status, or a
 * success without a response all go to onError, which receives null only when the status itself
 * was null.
 */
package credentialresult

import blockstore.RestoreCredentialResponse
import com.google.android.gms.common.api.Status
import credentialcallback.RestoreCredentialResultCallback

object CredentialsHandler {
    /** A successful status with a response goes to the callback's result, anything else to its error. */
    fun handleResult(status: Status?, response: RestoreCredentialResponse?, callback: RestoreCredentialResultCallback) {
        if (status != null && status.isSuccess && response != null) callback.onResult(response)
        else callback.onError(status)
    }
}
