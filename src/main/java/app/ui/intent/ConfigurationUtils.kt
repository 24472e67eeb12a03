/*
 * Reports whether a Configuration's uiMode selects night mode.
 */
package app.ui.intent

import android.content.res.Configuration

fun Configuration.isNightMode() = (uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
