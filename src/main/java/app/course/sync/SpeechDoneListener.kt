/*
 * Calls the page's onSpeechDone handler. The guards make the script do nothing while window.Mate
 * or its handler is undefined.
 */
package app.course.sync

import com.galdevex.teachingmate.MainActivity

/** Tells the page that speech has ended. */
class SpeechDoneListener(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.evaluateJs("window.Mate && window.Mate.onSpeechDone && window.Mate.onSpeechDone()")
    }
}
