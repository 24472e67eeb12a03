package clock

/** The authority of the desk clock's content provider, which the host sets at start. */
object ClockProvider {
    private var authority: String? = null

    @JvmStatic
    fun getAuthority(): String? = authority

    @JvmStatic
    fun setAuthority(value: String) {
        authority = value
    }
}
