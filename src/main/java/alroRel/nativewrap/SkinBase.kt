/*
 * Read-only skin accessors: a name plus indexed slots bounded by getSlotCount.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class SkinBase(native: Any): FbDisplayObject(native) {
    abstract fun getName():String
    abstract fun slot(index:Int):SlotBase?
    abstract fun getSlotCount():Int
}
