package galvira

/**
 * A state of StreetRouter's search: the road reached, the position on it where it was entered (x
 * on a street, depth on an avenue), the walking cost so far, and the state it came from.
 */
class RouteState(val previous: RouteState?) {
    var street: StreetBase? = null
    var position = 0f
    var cost = 0f
}
