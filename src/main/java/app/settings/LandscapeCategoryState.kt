package app.settings

class LandscapeCategoryState(@JvmField var categoryId: String) {

    @JvmField
    var isExpanded: Boolean = false
    @JvmField
    var isLoaded: Boolean = false
    @JvmField
    var isEmpty: Boolean = false
    /** The whole category is drawn again, not only its changed items. */
    @JvmField
    var isFullRefresh: Boolean = false
    /**
     * -1 means no item is selected.
     */
    @JvmField
    var selectedIndex: Int = -1

    override fun toString(): String {
        return "LandscapeCategoryState: ${categoryId}"
    }
}
