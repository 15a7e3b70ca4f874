/*
 * Robolectric tests of the restore-callback Binder stub, the DOM exception types, and the
 * collection and lazy helpers. Each test builds its input by hand and checks the exact strings,
 * arrays or counts that come back.
 */
package app.restore

import android.os.BadParcelableException
import android.os.Bundle
import android.os.Parcel
import blockstore.RestoreCredentialResponse
import collections.copyIntRange
import collections.copyObjectRange
import collections.copyToList
import collections.initialCapacity
import collections.joinTo
import collections.joinToString
import collections.pairsToMap
import collections.putAllPairs
import com.google.android.gms.common.api.Status
import core.KeyValuePair
import core.SafeLazy
import core.SpeechParams
import credential.dom.CreatePublicKeyDomException
import credential.dom.GetPublicKeyDomException
import credential.domerror.DomType
import credentialcallback.RestoreCredentialResultCallback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Records callbacks in order, as "result <key>" or "error <status code>".
     */
    private val answers = ArrayList<String>()
    private val stub = GetRestoreCredentialCallbackStub(object : RestoreCredentialResultCallback {
        override fun onResult(response: RestoreCredentialResponse) {
            answers.add("result " + response.responseBundle.getString("key"))
        }

        override fun onError(status: Status?) {
            answers.add("error " + status?.statusCode)
        }
    })

    /** Calls the stub through its Binder with a status, a response and [extra] bytes. */
    private fun call(code: Int, status: Status, extra: Int? = null): Boolean {
        // The data is laid out as an interface token, then a 1 marker with the status, then a 1
        // marker with the response, which is the null-marker form that ParcelUtils reads.
        val data = Parcel.obtain()
        data.writeInterfaceToken(stub.descriptor)
        data.writeInt(1)
        status.writeToParcel(data, 0)
        data.writeInt(1)
        RestoreCredentialResponse(Bundle().apply { putString("key", "k1") }).writeToParcel(data, 0)
        if (extra != null) data.writeInt(extra)
        // Rewinds so that the stub reads from the start.
        data.setDataPosition(0)
        val reply = Parcel.obtain()
        val handled = stub.transact(code, data, reply, 0)
        // The Binder hands an exception back in the reply, as it does across processes.
        if (reply.dataSize() > 0) reply.readException()
        return handled
    }

    @Test
    fun restoreCallbackDeliversResultsAndErrors() {
        // A successful status with a response adds "result k1".
        call(1, Status.RESULT_SUCCESS)
        // A failed status is reported as "error 13" even though a response is present.
        call(1, Status(13))
        // One int left over after the response makes the call throw BadParcelableException, and no
        // callback entry is added.
        assertThrows(BadParcelableException::class.java) { call(1, Status.RESULT_SUCCESS, 7) }
        // Code 2 is not one of the stub's calls, so transact returns false.
        assertFalse(call(2, Status.RESULT_SUCCESS))
        assertEquals(listOf("result k1", "error 13"), answers)
    }

    @Test
    fun domExceptionsJoinTheirType() {
        val get = GetPublicKeyDomException(DomType("NotAllowedError"), "no")
        // The type is the get-credential prefix, then "/", then the DomType suffix.
        assertEquals("androidx.credentials.TYPE_GET_PUBLIC_KEY_CREDENTIAL_DOM_EXCEPTION/NotAllowedError", get.type)
        assertEquals("no", get.message)
        assertEquals("late", CreatePublicKeyDomException(DomType("AbortError"), "late").message)
    }

    @Test
    fun helpersKeepTheirRules() {
        val letters = listOf("a", "b", "c")
        val out = StringBuilder()
        // The limit of 2 keeps a and b and puts the truncation text in place of c.
        letters.joinTo(out, ", ", "[", "]", 2, "...", null)
        assertEquals("[a, b, ...]", out.toString())
        assertEquals("<A|B|C>", letters.joinToString("|", "<", ">") { it.uppercase() })
        assertEquals(listOf('x', 'y'), listOf('x', 'y').copyToList())
        val ints = IntArray(4)
        // Copies source indices 2 to 4 into the destination from index 1 on, which leaves the
        // destination's first slot at 0.
        copyIntRange(1, 2, 5, intArrayOf(0, 1, 2, 3, 4), ints)
        assertArrayEquals(intArrayOf(0, 2, 3, 4), ints)
        val names = arrayOfNulls<String>(2)
        copyObjectRange(0, 1, 3, arrayOf("a", "b", "c"), names)
        assertArrayEquals(arrayOf("b", "c"), names)
        assertEquals(14, initialCapacity(10))
        val pairs = arrayListOf(KeyValuePair("k", 1), KeyValuePair("j", 2), KeyValuePair("k", 3))
        // For a repeated key the later value wins, and the key keeps its first position.
        assertEquals("{k=3, j=2}", pairs.pairsToMap().toString())
        val map = LinkedHashMap<String, Int>()
        putAllPairs(arrayOf(KeyValuePair("a", 1), KeyValuePair("a", 2)), map)
        assertEquals(mapOf("a" to 2), map)
        var runs = 0
        // A null result is cached too, so two reads run the initializer only once.
        val nothing = SafeLazy { runs++; null }
        assertNull(nothing.value)
        assertNull(nothing.value)
        assertEquals(1, runs)
        // runs is now 1, so the first read makes it 2 and throws. The failure is not cached, so
        // the next read runs again and returns "ok".
        val flaky = SafeLazy { if (++runs == 2) throw IllegalStateException() else "ok" }
        assertEquals("Lazy value not initialized yet.", flaky.toString())
        assertThrows(IllegalStateException::class.java) { flaky.value }
        assertEquals("ok", flaky.value)
        assertEquals("(a, null) (null, hi, 1.5)", "${KeyValuePair("a", null)} ${SpeechParams(null, "hi", 1.5f)}")
    }
}
