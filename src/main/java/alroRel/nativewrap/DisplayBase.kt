/*
 * Read-only display accessors: a name, a type string and a nullable transform.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class DisplayBase(native: Any): FbDisplayObject(native) {
    abstract fun getName():String
    abstract fun getTransform():TransformBase?
    abstract fun getType():String
}
