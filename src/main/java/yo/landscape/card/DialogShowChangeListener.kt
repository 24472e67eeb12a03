package yo.landscape.card

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LandscapeCardFragment.onBindingDialogShowChange; equal to any other reference to the same method.
class DialogShowChangeListener(fragment: Any?) : FunctionReferenceImpl(
  1,
  fragment,
  LandscapeCardFragment::class.java,
  "onBindingDialogShowChange",
  "onBindingDialogShowChange(Ljava/lang/Boolean;)V",
  0,
), (Boolean?) -> Any? {
  /**
   * The bound receiver must be a LandscapeCardFragment; any other receiver makes the cast throw
   * ClassCastException.
   */
  override fun invoke(it: Boolean?) {
    LandscapeCardFragment.applyGeoDialogOf(receiver as LandscapeCardFragment, it)
  }
}
