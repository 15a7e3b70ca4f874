/*
 * Robolectric tests of Google sign-in through the bridge. The platform credential service is
 * marked unavailable, so androidx.credentials falls back to the manifest's provider, whose account
 * field decides whether a token comes back. Results are read from the page's onGoogleSignIn calls.
 */
package com.galdevex.teachingmate

import android.content.Context
import android.util.Base64
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowServiceManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SignInTest {
    // Robolectric's system credential service never answers; without it, androidx.credentials
    // falls back to the provider that the manifest names.
    init {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    }

    /**
     * Declared after the init block, so the app starts only once the service is marked
     * unavailable, because property initializers and init blocks run in declaration order.
     */
    private val app = startApp()
    private val bridge = app.get().bridge()

    @Before
    fun reset() = RecordingWebView.scripts.clear()

    @After
    fun signOut() {
        // Clears the account so that the next test starts signed out.
        CredentialProviderPlayServicesImpl.account = null
    }

    private fun results() = calls("onGoogleSignIn").map { JSONObject(it.substringAfter("onGoogleSignIn(").removeSuffix(")")) }

    @Test
    fun signsInWithTheAccountOrReportsNone() {
        bridge.googleSignIn("none")
        idleMain()
        CredentialProviderPlayServicesImpl.account = "ada@example.com"
        // The surrounding spaces are trimmed: the token's audience claim is "id".
        bridge.googleSignIn(" id ")
        idleMain()
        val (none, signedIn) = results()
        assertEquals("""{"ok":false,"error":"No credentials available"}""", none.toString())
        assertTrue(signedIn.getBoolean("ok"))
        // Decodes the middle, claims part of the dot-separated token.
        val claims = String(Base64.decode(signedIn.getString("idToken").split('.')[1], Base64.URL_SAFE))
        assertEquals("""{"aud":"id","email":"ada@example.com"}""", claims)
    }

    @Test
    fun refusesBlankIdsSecondCallsAndLateAnswers() {
        // A blank id fails at once, and no sign-in is left running.
        bridge.googleSignIn("  ")
        idleMain()
        assertEquals("""{"ok":false,"error":"No server client ID"}""", results().single().toString())
        assertNull(app.get().googleSignIn.cancellationSignal)
        // Two overlapping calls report only once: two results in all, counting the blank one.
        bridge.googleSignIn("id")
        bridge.googleSignIn("id")
        idleMain()
        assertEquals(2, results().size)
        bridge.googleSignIn("id")
        // A sign-in still running when the activity is destroyed never reports.
        app.pause().stop().destroy()
        idleMain()
        assertEquals(2, results().size)
    }
}
