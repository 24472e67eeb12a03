/*
 * Read-only slot accessors: a name, a String parent and a nullable display.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class SlotBase(native: Any): FbDisplayObject(native) {
    abstract fun getDisplay():DisplayBase?
    abstract fun getName():String
    abstract fun getParent():String
}
