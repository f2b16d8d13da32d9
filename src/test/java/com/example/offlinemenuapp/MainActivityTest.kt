/*
 * Robolectric tests drive MainActivity against a loopback HTTP server that serves an offline menu
 * zip, and they check the results: the overlay and its texts, toasts, files under filesDir/offline
 * and the URL the WebView loads. The server handler reads the shared fields menu, requests and
 * gate. A test therefore sets menu, where null means 404, and can close the gate before it calls
 * launch. The menu.url property is pointed at the server while the field initialiser runs, so it
 * is already set when any test opens the activity. The result of a download is checked only after
 * awaitToast has pumped the main looper until a toast appears.
 */
package com.example.offlinemenuapp

import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * When this is null, the handler answers 404 with a length of -1, which means no body.
     * Otherwise it sends exactly these bytes.
     */
    private var menu: ByteArray? = null
    /**
     * The server thread increments this on every hit. Tests assert 0 to prove that no download was
     * attempted.
     */
    private var requests = 0
    /**
     * A latch with count 0 lets await return at once. A test swaps in a latch with count 1 to hold
     * every response until countDown, which freezes the activity in its loading state.
     */
    private var gate = CountDownLatch(0)
    /**
     * Port 0 lets the system pick a free port. Each test gets its own server, and stopServer shuts
     * it down.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/offline_menu.zip") { exchange ->
            requests++
            gate.await()
            exchange.sendResponseHeaders(if (menu == null) 404 else 200, menu?.size?.toLong() ?: -1)
            menu?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
        System.setProperty("menu.url", "http://127.0.0.1:${address.port}/offline_menu.zip")
    }
    /**
     * These are getters, so every access resolves against the current test's application.
     */
    private val offline get() = File(RuntimeEnvironment.getApplication().filesDir, "offline")
    private val index get() = File(offline, "index.html")

    @After
    fun stopServer() = server.stop(0)

    /**
     * Each entry is filled with name.length × 9999 random bytes, so file sizes are predictable.
     * For example, "img/dish.jpg" has 12 characters, giving 119,988 bytes. Directory names such as
     * "img/" also receive bytes.
     */
    private fun zip(vararg entries: String): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip -> entries.forEach { zip.putNextEntry(ZipEntry(it)); zip.write(Random.nextBytes(it.length * 9999)) } }
        return bytes.toByteArray()
    }

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * This polls for up to 10 s, idling the main looper every 10 ms. It returns the latest toast
     * text, or null if none was shown.
     */
    private fun awaitToast(): String? {
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowToast.shownToastCount() == 0 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return ShadowToast.getTextOfLatestToast()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.overlay() = findViewById<View>(R.id.loadingOverlay).visibility
    private val MainActivity.webView get() = findViewById<WebView>(R.id.webView)

    @Test
    fun laterLaunchShowsTheInstalledMenu() {
        offline.mkdirs()
        index.writeText("menu")
        val activity = launch()
        // An installed index.html is loaded straight away, without touching the server.
        assertEquals("file://" + index.absolutePath, shadowOf(activity.webView).lastLoadedUrl)
        assertEquals(View.GONE, activity.overlay())
        assertEquals(0, requests)
    }

    @Test
    fun firstLaunchDownloadsAndInstallsTheMenu() {
        menu = zip("index.html", "img/", "img/dish.jpg")
        // The closed gate holds the download so that the initial 0% state can be observed.
        gate = CountDownLatch(1)
        val activity = launch()
        assertEquals(View.VISIBLE, activity.overlay())
        assertEquals("Меню обновляется... 0%", activity.text(R.id.loadingText) + " " + activity.text(R.id.loadingPercent))
        val percents = mutableListOf<Int>()
        // From here on, every numeric percent that is written to loadingPercent is recorded.
        activity.findViewById<TextView>(R.id.loadingPercent).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) { s.removeSuffix("%").toString().toIntOrNull()?.let { percents += it } }
        })
        // Opening the gate lets the response through, and the progress updates start.
        gate.countDown()

        assertEquals("Обновление завершено!", awaitToast())
        // The test needs at least three readings, in non-decreasing order, ending at 100.
        assertTrue(percents.size > 2 && percents.sorted() == percents && percents.last() == 100)
        assertEquals("Устанавливается...", activity.text(R.id.loadingText))
        assertTrue(shadowOf(activity.window).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON))
        assertEquals(View.GONE, activity.overlay())
        assertEquals(12L * 9999, File(offline, "img/dish.jpg").length())
        // The downloaded archive must be removed from cacheDir after it is unpacked.
        assertFalse(File(activity.cacheDir, "offline_menu.zip").exists())
        assertEquals("file://" + index.absolutePath, shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun updateLinkAsksThePasswordBeforeDownloadingAgain() {
        offline.mkdirs()
        index.writeText("old")
        File(offline, "old.txt").writeText("old")
        val activity = launch()
        val client = shadowOf(activity.webView).webViewClient
        fun answer(button: Int, password: String) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            (dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(password)
            dialog.getButton(button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }

        // An ordinary https link is left to the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, "https://example.com/"))
        // Every method call on this proxy returns the update URI. This exercises the
        // WebResourceRequest overload.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> Uri.parse("update://menu") }
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request as WebResourceRequest))
        // Cancelling starts no download, even when the right password was entered.
        answer(AlertDialog.BUTTON_NEGATIVE, "UPDATE_PASSWORD_PLACEHOLDER")
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "update://menu"))
        answer(AlertDialog.BUTTON_POSITIVE, "wrong")
        assertEquals("Неправильный пароль!", ShadowToast.getTextOfLatestToast())
        // Neither the cancel nor the wrong password reached the server.
        assertEquals(0, requests)

        fun update(): String? {
            ShadowToast.reset()
            client.shouldOverrideUrlLoading(activity.webView, "update://menu")
            answer(AlertDialog.BUTTON_POSITIVE, "UPDATE_PASSWORD_PLACEHOLDER")
            return awaitToast()
        }
        // menu is still null, so the server answers 404, and the old install must survive
        // untouched.
        update()
        assertEquals("old", index.readText())
        menu = zip("index.html")
        assertEquals("Обновление завершено!", update())
        // The name "index.html" has 10 characters, giving 99,990 bytes. old.txt is gone, so a new
        // install replaces the whole directory.
        assertEquals(10L * 9999, index.length())
        assertFalse(File(offline, "old.txt").exists())
    }

    @Test
    fun failedDownloadHidesTheOverlayAndSaysSo() {
        val activity = launch()
        // No menu was set, so the server's 404 must produce the error toast.
        assertEquals("Ошибка обновления! Проверьте подключение к интернету.", awaitToast())
        assertEquals(View.GONE, activity.overlay())
        ShadowToast.reset()
        // With the server stopped, the connection itself fails. The activity must still stay open
        // and show the same toast.
        server.stop(0)
        assertFalse(launch().isFinishing)
        assertEquals("Ошибка обновления! Проверьте подключение к интернету.", awaitToast())
    }

    @Test
    fun unpackingSkipsEntriesLeavingOfflineAndWantsAnIndex() {
        // "../outside.txt" would land in filesDir, outside offline, so it must be skipped. The
        // archive also has no index.html.
        menu = zip("../outside.txt", "menu.html")
        launch()
        awaitToast()
        assertFalse(File(offline.parentFile, "outside.txt").exists())
        assertTrue(File(offline, "menu.html").exists())
        assertTrue(ShadowToast.showedToast("index.html не найден!"))
    }
}
