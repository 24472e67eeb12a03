/*
 * Hosts the widget configuration screen as a settings page and hands off to a widget pinner to
 * place the widget. initHost builds the configuration controller and the pinner. Later colour,
 * permission and stop callbacks are forwarded to the controller until onHostDestroying disposes
 * both.
 */
package yo.host.ui.options

import app.menu2.YoActivity
import android.appwidget.AppWidgetManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.background.AppHost
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener as ColorPickerListener
import i18n.Localizer
import insets.EdgeInsetsHelper
import widget.pinning.WidgetPinner
import app.state2.StateFlags
import util.ListUtil
import yo.app.R
import yo.widget.WidgetConfigScreen

class WidgetSettingsActivity : YoActivity(AppHost.readinessChecker), ColorPickerListener {
    private var widgetController: WidgetConfigScreen? = null
    private lateinit var widgetSelectController: WidgetPinner

    override fun initHost(bundle: Bundle?) {
        title = Localizer.translate("Widgets")
        setContentView(R.layout.widget_settings_layout)
        val configurationParent = findViewById<ViewGroup>(R.id.config_section)
        // The layout is inflated and attached into config_section before the controller is
        // created.
        LayoutInflater.from(this).inflate(R.layout.widget_configuration_layout, configurationParent, true)
        val controller = WidgetConfigScreen(this)
        controller.setLocked(true)
        val manager = AppWidgetManager.getInstance(this)
        // Reconfiguration is turned on only where the launcher supports pin requests, which needs
        // API 26 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.isRequestPinAppWidgetSupported) {
            controller.setReconfiguration(true)
        }
        controller.setWidgetType(6)
        controller.setWidgetId(-100)
        // widgetSelectController is assigned below. The lambda reads it only when the finish
        // action runs, after initHost has finished.
        controller.setFinishAction { widgetSelectController.showWidgetPicker() }
        val state = StateFlags()
        // Enabled when at least one weather panel controller's model has a state code other than
        // 3, as WidgetStateCheck tests.
        state.isEnabled = ListUtil.find(AppHost.weatherPanel.getControllers(), WidgetStateCheck()) != null
        controller.setConfigurationState(state)
        controller.initViews()
        widgetController = controller
        widgetSelectController = WidgetPinner(this)
        EdgeInsetsHelper.applyInsets(findViewById(android.R.id.content))
    }

    override fun onHostDestroying() {
        // The pinner is disposed first. The controller is then destroyed and dropped, so later
        // colour or permission callbacks do nothing.
        widgetSelectController.dispose()
        widgetController?.onDestroy()
        widgetController = null
        super.onHostDestroying()
    }

    override fun onDialogDismissed(dialogId: Int) {}

    override fun onColorSelected(colorType: Int, color: Int) {
        widgetController?.onColorChanged(colorType, color)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        widgetController?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onStop() {
        widgetController?.onResume()
        AppHost.weatherPanel.onStop()
        super.onStop()
    }
}
