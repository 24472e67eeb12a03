/*
 * Holds a replaceable callback that is a no-op by default.
 */
package app.landscape4

class LandscapeProviderHolder {
    var provider: () -> Unit = {}

}
