/*
 * Receives the single binder call that carries a restore-credential result. It reads a Status and
 * then a RestoreCredentialResponse from the parcel, rejects the parcel if any bytes are left over,
 * and passes both values with the wrapped callback to CredentialsHandler. onTransact returns true
 * only after the handler has been called.
 */
package app.restore

import android.os.BadParcelableException
import android.os.IBinder
import android.os.Parcel

import com.google.android.gms.common.api.Status

import credentialcallback.RestoreCredentialResultCallback
import blockstore.RestoreCredentialResponse
import credentialresult.CredentialsHandler
import binder.BinderStub
import parcelutil.ParcelUtils

class GetRestoreCredentialCallbackStub(
    val callback: RestoreCredentialResultCallback
) : BinderStub("com.google.android.gms.auth.blockstore.restorecredential.internal.IGetRestoreCredentialCallback", 1) {
    override fun onTransact(parcel: Parcel, code: Int): Boolean {
        // Only the first call's code is handled. Any other code returns false.
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return false
        }
        // The reads must follow the order in which the sender wrote the values, because a Parcel
        // is read sequentially from its current position.
        val status = ParcelUtils.readParcelable(parcel, Status.CREATOR)
        val response = ParcelUtils.readParcelable(parcel, RestoreCredentialResponse.CREATOR)
        // Leftover bytes mean the layout differs from what was read, so the call throws before the
        // callback ever sees the values.
        val dataAvail = parcel.dataAvail()
        if (dataAvail > 0) {
            throw BadParcelableException("Parcel data not fully consumed, unread size: $dataAvail")
        }
        CredentialsHandler.handleResult(
            status = status,
            response = response,
            callback = callback
        )
        return true
    }
}
