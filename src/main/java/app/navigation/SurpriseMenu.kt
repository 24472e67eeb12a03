/*
 * Shows the surprise list for the overflow menu and routes the chosen item id. showSurpriseMenu
 * builds the dialog and adapter once and reuses them, only refreshing the adapter on later opens.
 * A row tap maps its position to an item id, and onSurpriseChosen first logs an analytics action.
 * It then opens an external page, starts the football game or asks the main screen to start the
 * surprise by id.
 */
package app.navigation

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import analytics.Analytics
import app.menu2.LandscapeSurpriseMenu
import app.menu2.MenuItem2
import i18n.Localizer
import logging.Logger

class SurpriseMenu(private val host: OverflowMenuController) {

    private var dialog: AlertDialog? = null
    /**
     * Assigned together with dialog, so the refresh branch in showSurpriseMenu only runs after it
     * is set.
     */
    private lateinit var surpriseMenuAdapter: MenuAdapter
    private var extras: Map<Any, Any> = LinkedHashMap()


    val screen: MainScreenController
        get() = this.host.fragment.win

    val surpriseSource: LandscapeSurpriseMenu
        get() = this.host.menuViewModel.reporter


    private fun openRedirectLink() {
        var activity: Activity = this.screen.activity

        val intent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://redirect.appmetrica.yandex.com/serve/TRACKING_LINK_ID")
            )
        // A missing handler app shows an error toast. Any other exception is logged, and the
        // method goes on.
        try {
            activity.startActivity(intent)
        } catch (fnf: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                Localizer.translate("Error"),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Logger.logException(e)
        }

        // The analytics event is sent whether or not the page opened.
        val params: MutableMap<String, String> = HashMap()
        params["name"] = "fillwords_menu_item_tap"
        Analytics.logEvent("action", params)
    }

    /**
     * Uses the same error handling as openRedirectLink but sends no analytics event.
     */
    private fun openStorePage() {
        var activity = this.screen.activity
        val intent =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=com.snowglobus.android")
            )
        try {
            activity.startActivity(intent)
        } catch (fnf: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                Localizer.translate("Error"),
                Toast.LENGTH_SHORT
            ).show()
        } catch (e: Exception) {
            Logger.logException(e)
        }

    }

    fun onSurpriseChosen(surpriseId: String) {
        val params: MutableMap<String, String> = HashMap()
        params["name"] = "menu_surprise"
        // Sent for every id before routing.
        Analytics.logEvent("action", params)

        // Ids not handled by a branch here reach startSurprise(surpriseId) in the else branch.
        when (surpriseId) {
            "snow_globus" -> {
                openStorePage()
            }
            "fillwords" -> {
                openRedirectLink()
            }
            "fiesta" -> {
                screen.startSurprise("fiesta")
            }
            "amelie" -> {
                screen.startSurprise("amelie")
            }
            "football" -> {
                screen.startFootballGame()
            }
            else -> {
                screen.startSurprise(surpriseId)
            }
        }
    }

    fun showSurpriseMenu() {
        // Read on each open, but the adapter and the row callback keep the list from the first
        // build, so positions resolve against that list.
        val items = this.surpriseSource.items
        if (this.dialog == null) {
            this.surpriseMenuAdapter = MenuAdapter(this.host.hostActivity, items)
            this.dialog = SurpriseListDialog.createSurpriseDialog(this.host.hostActivity, this.surpriseMenuAdapter) { position ->
                onSurpriseSelected(items, this, position)
            }
        } else {
            this.surpriseMenuAdapter.notifyDataSetChanged()
        }
        // Non-null here, set either just above or by an earlier call.
        dialog!!.show()
    }

    private fun onSurpriseSelected(list: List<MenuItem2>, menu: SurpriseMenu, position: Int) {
        // position comes from a tapped row and must lie within list.
        menu.onSurpriseChosen(list[position].itemId)
    }
}
