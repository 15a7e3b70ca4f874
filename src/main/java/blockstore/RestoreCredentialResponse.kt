/*
 * Wraps a single Bundle as a Parcelable. writeToParcel and CREATOR mirror each other, so a
 * response read back from a parcel holds the same keys.
 */
package blockstore

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/** The restored credential, as the data that the credential service answers. */
class RestoreCredentialResponse(val responseBundle: Bundle) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(responseBundle)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RestoreCredentialResponse> {
            override fun createFromParcel(source: Parcel) =
                RestoreCredentialResponse(source.readBundle(RestoreCredentialResponse::class.java.classLoader) ?: Bundle())

            override fun newArray(size: Int) = arrayOfNulls<RestoreCredentialResponse>(size)
        }
    }
}
