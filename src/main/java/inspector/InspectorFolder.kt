package inspector

/** The HUD's inspector folder: the folded inspector by the temperature, which a tap opens. */
typealias InspectorFolder = moment.AppDisplay
