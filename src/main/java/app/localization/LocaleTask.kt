package app.localization

import i18n.Localizer
import rs.core.task.Task2

/** Loads the texts of a locale into the Localizer. */
class LocaleTask(private val localeId: String) : Task2() {
    init {
        name = "LocaleTask, $localeId"
    }

    override fun doStart() {
        Localizer.loadResources(localeId)
        done()
    }
}
