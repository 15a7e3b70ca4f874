/*
 * Reads one optional parcelable from the parcel's current position and moves past both the marker
 * and the object.
 */
package parcelutil

import android.os.Parcel
import android.os.Parcelable

object ParcelUtils {
    /** Reads a parcelable written after its null marker (0 for null, else 1), as the platform writes them. */
    fun <T> readParcelable(parcel: Parcel, creator: Parcelable.Creator<T>): T? =
        if (parcel.readInt() == 0) null else creator.createFromParcel(parcel)
}
