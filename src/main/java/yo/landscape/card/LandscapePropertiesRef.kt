/*
 * Wraps a fragment as a one-argument function that passes a LandscapeViewItem, which may be null,
 * on to that fragment.
 */
package yo.landscape.card

import kotlin.jvm.internal.FunctionReferenceImpl
import app.settings.LandscapeViewItem

// Bound reference to LandscapeCardFragment.updateLandscapePropertiesSection.
class LandscapePropertiesRef(
  fragment: Any?,
) : FunctionReferenceImpl(
  1,
  fragment,
  LandscapeCardFragment::class.java,
  "updateLandscapePropertiesSection",
  "updateLandscapePropertiesSection(Lyo/landcape/ui/mp/organizer/viewmodel/LandscapeViewItem;)V",
  0,
), (LandscapeViewItem?) -> Any? {
  /**
   * The stored receiver must be a LandscapeCardFragment; any other receiver makes this cast throw.
   */
  override fun invoke(it: LandscapeViewItem?) {
    LandscapeCardFragment.bindSwitchesOf(receiver as LandscapeCardFragment, it)
  }
}
