/*
 * Lets the page draw behind the status and navigation bars, then pads the container by the bars'
 * insets so the page's content stays visible.
 */
package app.course.sync

import android.graphics.Color
import android.view.View
import android.view.Window
import android.view.WindowInsets

/** Lets the page show through the status bar. */
object StatusBarHelper {
    fun setTransparent(window: Window) {
        window.statusBarColor = Color.TRANSPARENT
    }
}

/** Draws the content behind the system bars, under a transparent navigation bar. */
object NavigationBarHelper {
    fun setEdgeToEdge(window: Window) {
        // With false, the window stops insetting its content for the system bars, and
        // WindowInsetsHandler's padding takes over that job.
        window.setDecorFitsSystemWindows(false)
        window.navigationBarColor = Color.TRANSPARENT
    }
}

/** Pads the container by the system bars' insets, so the page stays clear of them. */
class WindowInsetsHandler : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        val bars = insets.getInsets(WindowInsets.Type.systemBars())
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        // Returning CONSUMED keeps these insets from reaching the container's children, so they
        // are not padded a second time.
        return WindowInsets.CONSUMED
    }
}
