package i18n

/** The app's texts and writing direction, under the name the inspector tutorial uses. */
typealias I18n = Localizer
