/*
 * Finishes starting the speech engine. It holds the speaker's lock while it reads and changes the
 * speaker's fields. On failure it drops the queued request and shuts the engine down. On success
 * it marks the speaker ready, reports each utterance's end, and speaks any queued request.
 */
package app.course.sync

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

/** The engine's init listener: speaks the queued request once the engine is ready. */
class TtsInitListener(private val speaker: MateSpeaker) : TextToSpeech.OnInitListener {
    override fun onInit(status: Int) {
        synchronized(speaker) {
            // MainActivity clears the engine on destroy; nothing is spoken after that.
            val tts = speaker.tts ?: return
            // On failure the speaker keeps no engine and no queued request, and initFailed stays
            // set, so onInitFailed is the only follow-up.
            if (status != TextToSpeech.SUCCESS) {
                speaker.initFailed = true
                speaker.pending = null
                speaker.tts = null
                tts.shutdown()
                speaker.onInitFailed()
                return
            }
            speaker.ready = true
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {}
                override fun onDone(utteranceId: String?) = speaker.onUtteranceDone(utteranceId)
                @Deprecated("Deprecated in Java")
                override fun onError(utteranceId: String?) = speaker.onUtteranceDone(utteranceId)
            })
            // Nothing is spoken when no request is queued.
            val queued = speaker.pending ?: return
            speaker.pending = null
            speaker.speakNow(tts, queued.text, queued.voice ?: "", queued.rate)
        }
    }
}
