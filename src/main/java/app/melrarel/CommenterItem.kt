/*
 * Mutable row holding a display name, login and blocked flag.
 */
package app.melrarel

class CommenterItem {
    var name: String = ""
    var login: String = ""
    var blocked: Boolean = false
}
