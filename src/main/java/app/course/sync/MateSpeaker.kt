/*
 * Speaks text through a TextToSpeech engine and calls onDone when the current utterance ends or
 * fails to start. Each speech gets a fresh id in currentUtterance, and onUtteranceDone ignores ids
 * that no longer match. An utterance flushed by a later one therefore does not end the newer
 * request.
 */
package app.course.sync

import android.speech.tts.TextToSpeech
import android.util.Log
import core.SpeechParams
import com.galdevex.teachingmate.MainActivity
import java.util.Locale

class MateSpeaker(activity: MainActivity, val onDone: () -> Unit) {
    /** A failed engine init ends each request at once, as if it had been spoken. */
    val onInitFailed = onDone
    var initFailed = false

    val context = activity.applicationContext
    var tts: TextToSpeech? = null
    var ready: Boolean = false
    var pending: SpeechParams? = null
    var voice: Triple<String, String, Float>? = null
    var utteranceCount = 0
    @Volatile
    var currentUtterance: String? = null

    fun onUtteranceDone(utteranceId: String?) {
        if (utteranceId != null && utteranceId == currentUtterance) {
            currentUtterance = null
            onDone()
        }
    }

    /** A BCP-47 language tag ("pl-PL", "en-AU" ...). '_' also accepted. */
    fun speakNow(speech: TextToSpeech, text: String, lang: String, rate: Float) {
        val tag = lang.trim().replace('_', '-')
        // An empty tag and a bare "en" become British English, and a bare "es" becomes Spain. For
        // example, "en_AU" turns into "en-AU" and goes to forLanguageTag.
        val locale = when (tag.lowercase()) {
            "" -> Locale.UK
            "es" -> Locale("es", "ES")
            "en" -> Locale.UK
            else -> Locale.forLanguageTag(tag)
        }
        val result = speech.setLanguage(locale)
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
            Log.w("MateSpeaker", "No TTS voice for $locale ($result)")
            // Falls back to the bare language, for example from en-AU to en, and this second
            // result is not checked.
            speech.setLanguage(Locale(locale.language))
        }
        // A rate of zero or below means normal speed.
        speech.setSpeechRate(if (rate > 0f ) rate else 1.0f)
        // A failed start ends the utterance at once.
        currentUtterance = "mate-" + (++utteranceCount)
        if (speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, currentUtterance) != TextToSpeech.SUCCESS) {
            currentUtterance = null
            onDone()
        }
    }
}
