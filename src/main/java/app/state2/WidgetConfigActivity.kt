/*
 * Provides a base activity for configuring one home-screen widget of the provider kind the
 * subclass passes in. initHost reads the widget id from the launching intent and finishes at once
 * if it is missing. Otherwise it builds a WidgetConfigScreen and gives it the reconfiguration
 * flag, the id, the state flags and the provider kind before calling initViews. Later callbacks
 * (colour selection, activity results, permission results, stop and destroy) are forwarded to that
 * screen, and most of them only when isAsyncReady is true.
 */
package app.state2

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.AttributeSet
import android.view.Menu
import android.view.View
import app.background.AppHost
import app.menu2.YoActivity
import insets.EdgeInsetsHelper
import picker.SelectionListener
import logging.Logger
import report.ErrorReporter
import rs.core.p
import yo.app.R
import yo.widget.WidgetConfigScreen

abstract class WidgetConfigActivity constructor(
    private val providerId: Int,
) : YoActivity(AppHost.readinessChecker), SelectionListener {
    private lateinit var configController: WidgetConfigScreen
    /**
     * This value is handed to the screen during initHost. A later setConfigurationState only
     * replaces this field and does not reach a screen that is already built.
     */
    private var configurationState = StateFlags()

    private fun handleIntent(intent: Intent) {
        // Makes the new intent the activity's current one, so later getIntent calls see it.
        setIntent(intent)
        p("WidgetConfigurationActivity.onNewIntent()")
    }

    override fun initHost(savedInstanceState: Bundle?) {
        if (Logger.enabled) {
            p("WidgetConfigurationActivity.onCreate()")
        }

        val appWidgetId = intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        )
        // Without a widget id there is nothing to configure, so the activity closes before any
        // view or screen is created, and configController then stays uninitialised.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        setContentView(R.layout.widget_configuration_layout)
        handleIntent(intent)

        configController = WidgetConfigScreen(this)
        // The extra defaults to true when absent, so a launch without it is treated as a
        // reconfiguration.
        val isReconfiguration = intent.getBooleanExtra(
            "extra_new_widget",
            true
        )
        configController.setReconfiguration(isReconfiguration)
        configController.setWidgetId(appWidgetId)
        configController.setConfigurationState(configurationState)
        configController.setWidgetType(providerId)
        // initViews is called only after every setter above, so the screen builds its views with
        // the id, kind and state already set.
        configController.initViews()
        EdgeInsetsHelper.applyInsets(findViewById<View>(android.R.id.content))
    }

    override fun onHostDestroying() {
        if (Logger.enabled) {
            p("WidgetConfigurationActivity.onDestroy()")
        }
        // This guard is needed because initHost can return early without creating the screen.
        if (this::configController.isInitialized) {
            configController.onDestroy()
        }
    }

    fun setConfigurationState(value: StateFlags) {
        configurationState = value
    }

    override fun onProviderChanged(providerId: Int) {
        // do nothing
    }

    override fun onSelectionChanged(backgroundSelection: Int, textSelection: Int) {
        configController.onColorChanged(
            backgroundSelection,
            textSelection
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        p("onActivityResult, requestCode=$requestCode")
        // A result that arrives before the host is ready is dropped, and the base class is not
        // told about it either.
        if (!isAsyncReady()) return
        configController.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (!super.onCreateOptionsMenu(menu)) return false
        return true
    }

    public override fun onCreateView(
        parent: View?,
        name: String,
        context: Context,
        attrs: AttributeSet,
    ): View? {
        return super.onCreateView(
            parent,
            name,
            context,
            attrs
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        p(
            "WidgetConfigurationActivity.onRequestPermissionsResult():rc=$requestCode, permissions=${
                permissions.joinToString(
                    ","
                )
            }, results=${grantResults.joinToString(",")}"
        )
        if (isAsyncReady()) {
            configController.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
            super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        } else {
            // In this branch the base class is not called, and the result is only reported.
            ErrorReporter.report(RuntimeException("Receiving permission result but the Host is NOT initialized yet"))
        }
    }

    override fun onStop() {
        // If the host is not ready, the screen is not told and the condition is reported.
        if (isAsyncReady()) {
            if (this::configController.isInitialized) {
                configController.onResume()
            }
            super.onStop()
        } else {
            ErrorReporter.report(RuntimeException("Stopping the activity while the Host is NOT initialized yet"))
            super.onStop()
        }
    }

    companion object
}
