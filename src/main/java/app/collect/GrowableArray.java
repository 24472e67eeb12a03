/*
 * Index-addressed store of objects backed by an AtomicReferenceArray that grows when a write lands
 * past its end. Reads at or past the end return null instead of failing. Growth copies every slot
 * into a new array and then publishes it through the volatile field, so readers see either the old
 * array or the filled new one.
 */
package app.collect;

import java.util.concurrent.atomic.AtomicReferenceArray;

import math.range.NumericRangeBase;

public final class GrowableArray {
   private volatile AtomicReferenceArray array;

   public GrowableArray(int initialSize) {
      this.array = new AtomicReferenceArray(initialSize);
   }

   /**
    * Reports the current capacity, not the number of slots actually filled.
    */
   public final int size() {
      return this.array.length();
   }

   public final Object get(int index) {
      AtomicReferenceArray value = this.array;
      // Reading the array into a local keeps the bounds check and the read on the same array even
      // if a concurrent write replaces it.
      if (index < value.length()) {
         return value.get(index);
      } else {
         return null;
      }
   }

   public final void set(int index, Object value) {
      AtomicReferenceArray array = this.array;
      int oldLength = array.length();
      if (index < oldLength) {
         array.set(index, value);
      } else {
         // Grow to at least double the old length, copy, then publish the new array
         AtomicReferenceArray newArray = new AtomicReferenceArray(NumericRangeBase.max(index + 1, oldLength * 2));

         for(int i = 0; i < oldLength; ++i) {
            newArray.set(i, array.get(i));
         }

         newArray.set(index, value);
         this.array = newArray;
      }
   }
}
