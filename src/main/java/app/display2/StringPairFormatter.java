/*
 * Joins alternating items into pairs, so ("a", "1", "b", "2") gives "a1, b2".
 */
package app.display2;

public abstract class StringPairFormatter {
    public static String joinPairs(String... items) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < items.length; i += 2) {
            sb.append(items[i]);
            sb.append(items[i + 1]);
            // The separator goes only between pairs, never after the last one.
            if (i + 2 < items.length) sb.append(", ");
        }
        return sb.toString();
    }
}
