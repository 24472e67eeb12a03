/*
 * Two more names for BooleanProperty, which holds a value of any type.
 */
package rs.core.event

typealias ValueProperty<T> = BooleanProperty<T>

typealias PrimitiveEvent<T> = BooleanProperty<T>
