package com.example.offlinemenuapp

import android.os.Bundle
import android.view.WindowManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * Root of the extracted menu under filesDir; each successful download wipes it and fills it
     * again from the archive.
     */
    private lateinit var offlineDir: File

    private lateinit var loadingOverlay: LinearLayout
    private lateinit var loadingProgress: ProgressBar
    private lateinit var loadingText: TextView
    private lateinit var loadingSubText: TextView
    private lateinit var loadingPercent: TextView

    /**
     * Read once per activity instance; if the menu.url system property is unset, the default URL
     * is used.
     */
    private val zipUrl = System.getProperty("menu.url", "https://cdn.example/offline_menu.zip")
    /**
     * The text typed into the update dialog must equal this string exactly before a download
     * starts.
     */
    private val updatePassword = "UPDATE_PASSWORD_PLACEHOLDER"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        webView = findViewById(R.id.webView)
        offlineDir = File(filesDir, "offline")

        loadingOverlay = findViewById(R.id.loadingOverlay)
        loadingProgress = findViewById(R.id.loadingProgress)
        loadingText = findViewById(R.id.loadingText)
        loadingSubText = findViewById(R.id.loadingSubText)
        loadingPercent = findViewById(R.id.loadingPercent)

        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = true
            allowUniversalAccessFromFileURLs = true
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (url.startsWith("update://")) {
                    showUpdateDialog()
                    return true
                }
                return false
            }

            @Suppress("DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (url.startsWith("update://")) {
                    showUpdateDialog()
                    return true
                }
                return false
            }
        }

        // A missing index.html, as on first launch, triggers a download; otherwise the previously
        // extracted menu is shown without any network access.
        if (!File(offlineDir, "index.html").exists()) {
            downloadAndExtractZip()
        } else {
            loadOfflineMenu()
        }
    }

    fun loadOfflineMenu() {
        val indexFile = File(offlineDir, "index.html")
        if (indexFile.exists()) {
            webView.loadUrl("file://" + indexFile.absolutePath)
        } else {
            Toast.makeText(this, "index.html не найден!", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Always resets the bar to determinate mode at 0%, because switchToExtractMode leaves it
     * indeterminate and a later update would otherwise start that way.
     */
    private fun showLoading(message: String, subMessage: String = "") {
        runOnUiThread {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            loadingText.text = message
            loadingSubText.text = subMessage
            loadingSubText.visibility = if (subMessage.isEmpty()) android.view.View.GONE else android.view.View.VISIBLE
            // Сразу ставим индикатор определённого типа и 0%
            loadingProgress.isIndeterminate = false
            loadingProgress.progress = 0
            loadingPercent.text = "0%"
            loadingOverlay.visibility = android.view.View.VISIBLE
        }
    }

    private fun updateProgress(percent: Int) {
        runOnUiThread {
            loadingProgress.progress = percent
            loadingPercent.text = "$percent%"
        }
    }

    /**
     * Extraction reports no byte count, so the bar switches to an indeterminate spinner and the
     * percent label is cleared.
     */
    private fun switchToExtractMode() {
        runOnUiThread {
            loadingText.text = "Устанавливается..."
            loadingSubText.text = "Файлы открываются, пожалуйста, подождите."
            loadingProgress.isIndeterminate = true
            loadingPercent.text = ""
        }
    }

    fun hideLoading() {
        runOnUiThread {
            loadingOverlay.visibility = android.view.View.GONE
        }
    }

    private fun showUpdateDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Password for Update")

        val input = EditText(this)
        input.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        builder.setView(input)

        // A wrong password only shows a toast and leaves the current menu in place.
        builder.setPositiveButton("Update") { dialog, _ ->
            if (input.text.toString() == updatePassword) {
                downloadAndExtractZip()
            } else {
                Toast.makeText(this, "Неправильный пароль!", Toast.LENGTH_SHORT).show()
            }
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    private fun downloadAndExtractZip() {
        showLoading("Меню обновляется...", "Загрузка, пожалуйста, подождите.")
        CoroutineScope(Dispatchers.IO).launch {
            // success is the value of whichever branch finishes: true after a full download and
            // extraction, or false if any exception is thrown in either stage.
            val success = try {
                // --- ЭТАП 1: Скачивание в кеш ---
                val zipFile = File(cacheDir, "offline_menu.zip")
                val connection = URL(zipUrl).openConnection() as HttpURLConnection
                connection.connect()

                // contentLength is -1 when the server sends no length, and then the loop below
                // posts no progress, so the bar stays at 0%.
                val fileLength = connection.contentLength.toLong()
                val input = connection.inputStream
                val output = FileOutputStream(zipFile)

                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var totalRead = 0L
                var lastPercent = -1

                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    output.write(buffer, 0, read)
                    totalRead += read

                    if (fileLength > 0) {
                        // For example, 512 KB read out of 2048 KB gives 100 * 524288 / 2097152 =
                        // 25. lastPercent makes sure each value posts only one UI update.
                        val percent = (100 * totalRead / fileLength).toInt()
                        if (percent != lastPercent) {
                            lastPercent = percent
                            updateProgress(percent)
                        }
                    }
                }
                output.close()
                input.close()

                // --- ЭТАП 2: Распаковка — переключаем оверлей в indeterminate ---
                switchToExtractMode()
                // The old menu is deleted only after the download has finished, so a failed
                // download leaves the existing files untouched.
                deleteRecursive(offlineDir)
                offlineDir.mkdirs()

                val zis = ZipInputStream(FileInputStream(zipFile))
                val baseDir = offlineDir.canonicalFile
                var ze: ZipEntry? = zis.nextEntry
                while (ze != null) {
                    val outFile = File(offlineDir, ze.name).canonicalFile
                    // Canonical paths resolve '..' segments, so an entry named ../x resolves to
                    // filesDir/x. That path does not start with the offline directory path plus a
                    // separator, so the entry is skipped.
                    if (outFile != baseDir && !outFile.path.startsWith(baseDir.path + File.separator)) {
                        zis.closeEntry()
                        ze = zis.nextEntry
                        continue
                    }
                    if (ze.isDirectory) {
                        outFile.mkdirs()
                    } else {
                        outFile.parentFile?.mkdirs()
                        val fos = FileOutputStream(outFile)
                        var len: Int
                        // ZipInputStream.read returns -1 at the end of the current entry, which
                        // ends this inner copy loop.
                        while (zis.read(buffer).also { len = it } > 0) {
                            fos.write(buffer, 0, len)
                        }
                        fos.close()
                    }
                    zis.closeEntry()
                    ze = zis.nextEntry
                }
                zis.close()
                // The cached archive is removed only on success; a failure leaves it in the cache
                // until the next download overwrites it.
                zipFile.delete()
                true
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }

            // Toasts and WebView calls need the main thread. hideLoading's runOnUiThread runs
            // immediately here because the coroutine is already on the main thread.
            withContext(Dispatchers.Main) {
                hideLoading()
                if (success) {
                    Toast.makeText(this@MainActivity, "Обновление завершено!", Toast.LENGTH_SHORT).show()
                    loadOfflineMenu()
                } else {
                    Toast.makeText(this@MainActivity, "Ошибка обновления! Проверьте подключение к интернету.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Children are deleted first because File.delete fails on a non-empty directory. A null
     * listFiles result skips straight to deleting the entry itself.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory) {
            fileOrDirectory.listFiles()?.forEach { deleteRecursive(it) }
        }
        fileOrDirectory.delete()
    }
}
