package app.course.sync

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import com.galdevex.teachingmate.MainActivity

/**
 * Streams every page console message into logcat and hands page permission
 * requests over to the activity.
 */
class ConsoleChromeClient(private val activity: MainActivity) : WebChromeClient() {

    override fun onConsoleMessage(msg: ConsoleMessage): Boolean {
        // Only ERROR is logged as an error; warnings and debug messages go out at INFO.
        val prio = if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) Log.ERROR else Log.INFO
        Log.println(prio, "MateWeb", "${msg.message()} (${msg.sourceId()}:${msg.lineNumber()})")
        // True suppresses the WebView's own console logging.
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
        // The request is neither granted nor denied here; it is posted to the activity's handler
        // to run later.
        activity.handler.post(BridgeTask.GrantPermission(request, activity))
    }
}
