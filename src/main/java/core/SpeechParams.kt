package core

import java.io.Serializable

/**
 * Holds an optional voice name, a text and a rate.
 */
data class SpeechParams(val voice: String?, val text: String, val rate: Float) : Serializable {
    /**
     * Prints as "(voice, text, rate)"; a null voice prints as "null".
     */
    override fun toString(): String = "($voice, $text, $rate)"
}
