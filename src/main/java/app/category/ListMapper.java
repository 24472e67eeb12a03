package app.category;

import java.util.List;

/**
 * Maps one list to another.
 */
public interface ListMapper {
    List map(List list);
}
