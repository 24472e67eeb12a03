package galvira

/**
 * A crossing of streets[streetIndex] and avenues[avenueIndex]; the street life links both roads in.
 */
class Connection(@JvmField val streetIndex: Int, @JvmField val avenueIndex: Int) {
    @JvmField
    var street: Street? = null
    @JvmField
    var avenue: Avenue? = null
}
