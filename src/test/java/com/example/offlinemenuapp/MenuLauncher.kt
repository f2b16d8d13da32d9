/*
 * Runs as a JUnit test but works as a command-line driver for MainActivity. It opens the app,
 * pumps the main thread, and prints the new toasts, the overlay texts and the loaded page. If the
 * link property is set, it passes that link to the WebView client, then answers any dialog with
 * the password property or cancels it when none is given. If restart is set, it opens a fresh
 * activity to show what a later launch loads.
 */
package com.example.offlinemenuapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The start: Robolectric as the Android host opens MainActivity and prints what its screen shows; see README.md. */
@RunWith(RobolectricTestRunner::class)
class MenuLauncher {
    /**
     * This counts the toasts already printed, so each show call prints only the newer ones.
     */
    private var toasts = 0

    @Test
    fun start() {
        val activity = open()
        System.getProperty("link")?.let { link ->
            val webView = activity.findViewById<WebView>(R.id.webView)
            // true means the app's client intercepted the link.
            val handled = shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, link)
            println("tap $link: " + if (handled) "the app handles it" else "left to the WebView")
            (ShadowDialog.getLatestDialog() as AlertDialog?)?.let { dialog ->
                println("dialog: " + dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
                val password = System.getProperty("password")
                (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(password)
                println(if (password == null) "Cancel" else "Update")
                // With no password the dialog is cancelled; otherwise Update is pressed.
                dialog.getButton(if (password == null) AlertDialog.BUTTON_NEGATIVE else AlertDialog.BUTTON_POSITIVE).performClick()
            }
            show(activity)
        }
        if (System.getProperty("restart") != null) {
            println("the app is opened again")
            // A fresh activity shows whether the menu that was just installed is now loaded.
            open()
        }
    }

    private fun open() = show(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    /** Runs the app's main thread until its overlay is hidden, then prints the new toasts and the screen. */
    private fun show(activity: MainActivity): MainActivity {
        val overlay = activity.findViewById<View>(R.id.loadingOverlay)
        // The wait is capped at 60 s. The do-while idles the looper at least once, even when the
        // overlay is already hidden.
        val deadline = System.currentTimeMillis() + 60_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (overlay.visibility == View.VISIBLE && System.currentTimeMillis() < deadline)
        val shown = shadowOf(RuntimeEnvironment.getApplication()).shownToasts
        // Each toast's text is read through its shadow's "text" field. The toasts already printed
        // are skipped.
        shown.drop(toasts).forEach { println("toast: " + ReflectionHelpers.getField<String>(shadowOf(it), "text")) }
        toasts = shown.size
        println("overlay: " + (if (overlay.visibility == View.VISIBLE) "showing " else "hidden ") +
            listOf(R.id.loadingText, R.id.loadingSubText, R.id.loadingPercent).joinToString(" | ") { activity.findViewById<TextView>(it).text })
        println("page: " + shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        return activity
    }
}
