/*
 * Shows an About page from a bundled HTML asset in a WebView, with a progress dialog until loading
 * finishes. JavaScript is enabled, and a JsBridge is exposed to the page as "javaApi". Through it
 * the page reads texts from AboutText and can toggle debug mode, which also closes the screen.
 * ProgressChromeClient feeds load progress into the shared progressDialog. onHostDestroying
 * dismisses the dialog and destroys the WebView.
 */
package yo.ui.settings

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import app.resources.LayoutResourceIds
import app.resources.ResourceIds
import report.ErrorReporter
import i18n.Localizer.localize
import debug.Assert
import app.menu.AboutText
import app.menu2.YoActivity
import app.res.BoolResources
import app.store.CoreModel
import app.util.Clock
import insets.EdgeInsetsHelper
import rs.core.severe
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.DebugOptions
import java.io.IOException

@SuppressLint("SetJavaScriptEnabled")
class AboutActivity(

) : YoActivity(YoModel.buildAsyncAccess()) {
    private lateinit var progressDialog: ProgressDialog
    private var destroyed2: Boolean = false

    private val aboutStrings = AboutText()

    override fun initHost(savedInstanceState: Bundle?) {
        // If inflation throws, the activity finishes before progressDialog is created, which is
        // why onHostDestroying checks isInitialized.
        try {
            setContentView(LayoutResourceIds.about)
        } catch (_: UnsatisfiedLinkError) {
            finish()
            return
        } catch (e: Exception) {
            severe(e)
            finish()
            return
        }

        EdgeInsetsHelper.applyInsets(findViewById(ResourceIds.root))
        checkNotNull(supportActionBar).setDisplayHomeAsUpEnabled(true)
        setTitle(localize("About"))

        val webView = findViewById<View>(ResourceIds.webView) as WebView

        // CoreModel.useShortRussianAbout picks between the two asset pages.
        val fileName = "about/" + if (CoreModel.useShortRussianAbout) "about_ru_short.html" else "about.html"
        val stream = try {
            assets.open(fileName)
        } catch (e: IOException) {
            ErrorReporter.report(e)
            null
        }
        val html = Assert.readText(stream!!)

        webView.webChromeClient = ProgressChromeClient()
        val jsBridge = JsBridge(applicationContext)
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(jsBridge, "javaApi")
        // isForceDarkAllowed exists only from API 29 (Q), and it is also gated on the forceDark
        // boolean resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && resources.getBoolean(BoolResources.forceDark)) {
            webView.isForceDarkAllowed = true
        }
        // The dialog is created and shown before loading starts, so ProgressChromeClient always
        // finds it initialized.
        progressDialog = ProgressDialog(this)
        progressDialog.setMessage(localize("Please wait..."))
        progressDialog.progress = 0
        progressDialog.show()
        // The base URL sits in assets/about/, so relative references in either page resolve
        // against that folder.
        webView.loadDataWithBaseURL("file:///android_asset/about/about.html", html, "text/html", "utf-8", null)

        val topInset = EdgeInsetsHelper.getTopInset(this)
        val contentView = findViewById<View>(android.R.id.content)
        // Only the top padding is replaced by the inset; left, right and bottom keep their values.
        contentView.setPadding(contentView.paddingLeft, topInset, contentView.paddingRight, contentView.paddingBottom)
    }

    override fun onHostDestroying() {
        destroyed2 = true
        if (::progressDialog.isInitialized && progressDialog.isShowing) {
            progressDialog.dismiss()
        }
        val webView = findViewById<View>(ResourceIds.webView) as WebView
        webView.destroy()
    }

    private inner class ProgressChromeClient : WebChromeClient() {
        /**
         * WebView reports progress from 0 to 100, which maps straight onto the dialog; at 100 it
         * is dismissed.
         */
        override fun onProgressChanged(view: WebView, progress: Int) {
            progressDialog.progress = progress
            if (progress == 100) {
                progressDialog.dismiss()
            }
            super.onProgressChanged(view, progress)
        }
    }

    private inner class JsBridge(context: Context) {
        private fun  toggleDebugMode() {
            DebugOptions.isDebugMode = !DebugOptions.isDebugMode
        }

        @JavascriptInterface
        fun getFacebookString(): String {
            return aboutStrings.getFacebookLink()
        }

        @JavascriptInterface
        fun getForPdaString(): String {
            return aboutStrings.getForumLink()
        }

        @JavascriptInterface
        fun getBuildVersion(): String {
            return aboutStrings.getVersionInfo()
        }

        @JavascriptInterface
        fun getMadeInRussia(): String {
            return aboutStrings.getMadeInText()
        }

        @JavascriptInterface
        fun enableDebug() {
            // The flag flip is posted to Clock's thread controller rather than run on the bridge's
            // calling thread; the activity then closes.
            Clock.threadController().post {
                toggleDebugMode()
            }
            finish()
        }
    }

    companion object
}
