/*
 * Sends each progress step to the page as {courseId, done, total}.
 */
package courselistener

import com.galdevex.teachingmate.MainActivity
import org.json.JSONObject

/** Hands course download progress to the page. */
class CourseSyncListener(val activity: MainActivity) {
    fun onDownloadProgress(done: Int, total: Int, courseId: String) {
        val json = JSONObject().put("courseId", courseId).put("done", done).put("total", total)
        // JSONObject's text is a valid script literal, for example
        // onCourseProgress({"courseId":"c1","done":1,"total":3}).
        activity.evaluateJs("window.Mate && window.Mate.onCourseProgress && window.Mate.onCourseProgress($json)")
    }
}
