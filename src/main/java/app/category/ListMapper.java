/*
 * Declares a single operation that maps a list to another list of the same element type.
 */
package app.category;

import java.util.List;

public interface ListMapper<T> {
    List<T> map(List<T> list);
}
