package app.weather.details

/** The phone's inspector view: the moment inspector (SkinFactory's "PhoneInspector" styles it). */
typealias BackgroundSprite = app.weather.cards.MomentInspector
