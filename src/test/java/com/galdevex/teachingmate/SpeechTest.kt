/*
 * Robolectric tests of speech through the bridge on ShadowTextToSpeech. A request made before the
 * engine starts is queued and spoken once init succeeds, and later requests are spoken at once on
 * the same engine. The tests also check the chosen locale and rate, stopping on stop and pause,
 * shutdown on destroy, and init failure still ending each request.
 */
package com.galdevex.teachingmate

import android.speech.tts.TextToSpeech
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SpeechTest {
    private val app = startApp()
    private val bridge = app.get().bridge()

    @Before
    fun reset() = RecordingWebView.scripts.clear()

    /** Speaks through the page's call and returns the engine. */
    private fun speak(text: String, voice: String, rate: Float): TextToSpeech {
        bridge.speak(text, voice, rate)
        idleMain()
        return app.get().speaker.tts!!
    }

    /**
     * Reads the engine's private parameter bundle; 100 is returned when no rate was set.
     */
    private fun rate(tts: TextToSpeech) =
        ReflectionHelpers.getField<android.os.Bundle>(tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE, 100)

    @Test
    fun speaksQueuedThenAtOnceAndReportsTheEnd() {
        // Only these three locales are available to the engine.
        listOf(Locale("pl", "PL"), Locale("es", "ES"), Locale.UK).forEach { ShadowTextToSpeech.addLanguageAvailability(it) }
        val tts = speak("Dzień dobry", "pl-PL", 0.5f)
        val engine = shadowOf(tts)
        assertNull(engine.lastSpokenText)
        // Init is fired by hand, so the queued request is spoken only now.
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        idleMain()
        assertEquals("Dzień dobry", engine.lastSpokenText)
        assertEquals(Locale("pl", "PL"), engine.currentLanguage)
        // A rate of 0.5 is stored as 50.
        assertEquals(50, rate(tts))
        // The same engine is reused, "es" resolves to the available es-ES, and a rate of 0 leaves
        // 100.
        assertSame(tts, speak("Hola", "es", 0f))
        assertEquals("Hola", engine.lastSpokenText)
        assertEquals(Locale("es", "ES"), engine.currentLanguage)
        assertEquals(100, rate(tts))
        speak("Hello", "en", 1f)
        // "en" resolves to the available UK locale.
        assertEquals(Locale.UK, engine.currentLanguage)
        // The engine ends each utterance on the main looper; a stale end is not reported again.
        assertEquals(3, calls("onSpeechDone").size)
        engine.utteranceProgressListener.onDone("mate-2")
        idleMain()
        assertEquals(3, calls("onSpeechDone").size)
    }

    @Test
    fun stopAndLifecycleEndSpeech() {
        val engine = shadowOf(speak("one", "en", 1f))
        bridge.speak("two", "en", 1f)
        // Stopping before init drops the queued request, so init success speaks nothing.
        bridge.stopSpeaking()
        idleMain()
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        assertNull(engine.lastSpokenText)
        assertTrue(engine.isStopped)
        speak("three", "en", 1f)
        assertFalse(engine.isStopped)
        // Pausing the activity stops speech, and destroying it shuts the engine down and clears
        // it.
        app.pause()
        assertTrue(engine.isStopped)
        app.stop().destroy()
        assertTrue(engine.isShutdown)
        assertNull(app.get().speaker.tts)
    }

    @Test
    fun initFailureEndsEachRequest() {
        val first = speak("one", "en", 1f)
        // A failed init ends the first request with one onSpeechDone.
        shadowOf(first).onInitListener.onInit(TextToSpeech.ERROR)
        idleMain()
        assertEquals(1, calls("onSpeechDone").size)
        // After the failure no new engine is made, yet the request still gets its end, which makes
        // two.
        bridge.speak("two", "en", 1f)
        idleMain()
        assertNull(app.get().speaker.tts)
        assertSame(first, ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals(2, calls("onSpeechDone").size)
    }
}
