/*
 * Supplies an untyped list of items on request.
 */
package app.search;

import java.util.List;

public interface ItemsProvider {

    List getItems();
}
