package yo.core.location

/** What changed in a landscape's location ([LandscapeLocation.onChange]): whether it is found by geolocation, and its country. */
class LocationDelta(val enabledChanged: Boolean, val countryChanged: Boolean)
