package categories

import androidx.fragment.app.Fragment

/**
 * A category's "more" screen inside the landscape organizer. The organizer's controller only
 * creates it with its arguments (CategoryBundleFactory) and reads its view model; what the screen
 * shows is shown nowhere in the code (README), so it is an empty page.
 */
class CategoryItemsFragment : Fragment()
