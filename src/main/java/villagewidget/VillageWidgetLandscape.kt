// The "com.yowindow.village" landscape (SceneRegistrar's widget landscape): the village of
// app.village.VillageLandscape, whose parts it shows from its own art folder (landscape/village).
package villagewidget

typealias VillageWidgetLandscape = app.village.VillageLandscape
