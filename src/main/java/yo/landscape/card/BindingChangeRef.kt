package yo.landscape.card

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to LandscapeCardFragment.onBindingChange; equal to any other reference to the same method.
class BindingChangeRef(fragment: Any?) : FunctionReferenceImpl(
  1,
  fragment,
  LandscapeCardFragment::class.java,
  "onBindingChange",
  "onBindingChange(Ljava/lang/String;)V",
  0,
), (String?) -> Any? {
  override fun invoke(it: String?) {
    // The bound receiver must be a LandscapeCardFragment or the cast throws; a null value is
    // passed on unchanged.
    LandscapeCardFragment.updateSelectedItem(receiver as LandscapeCardFragment, it)
  }
}
