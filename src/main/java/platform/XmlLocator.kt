package platform

/**
 * A platform resource handed through the shared model code.
 */
interface Actor

/**
 * Names an XML resource (such as the remote config defaults) by its resource id.
 */
class XmlLocator(private val resource: Int) : Actor {
    fun getResource(): Int = resource
}
