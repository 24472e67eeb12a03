/*
 * Holds home-out and home-in animation names; the constructor takes homeOut first.
 */
package village

class HomeAnimNames {
    val homeIn: String
    val homeOut: String
    constructor(homeOut: String, homeIn: String) {
        this.homeOut = homeOut
        this.homeIn = homeIn
    }
}
