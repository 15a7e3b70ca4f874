/*
 * Base class for a Binder interface. Calls with codes up to LAST_CALL_TRANSACTION have their
 * interface token checked and go to the subclass's two-argument onTransact. Higher codes go to
 * Binder's own handling.
 */
package binder

import android.os.Binder
import android.os.Parcel

/** A Binder for the interface [descriptor] that hands each call's data to [onTransact]. */
abstract class BinderStub(val descriptor: String, val version: Int) : Binder() {
    init {
        attachInterface(null, descriptor)
    }

    /** Handles the call [code]; false when the code is not one of the interface's. */
    abstract fun onTransact(parcel: Parcel, code: Int): Boolean

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code > LAST_CALL_TRANSACTION) return super.onTransact(code, data, reply, flags)
        // Throws SecurityException when the caller wrote a different interface token, before the
        // subclass sees any data.
        data.enforceInterface(descriptor)
        return onTransact(data, code)
    }
}
