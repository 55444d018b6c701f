/*
 * Joins the items in iteration order, for example [1, null, 3] gives "1,null,3" and an empty
 * iterable gives an empty string.
 */
package com.telvetro.jean;

public class CollectionHelper {
    /**
     * The items' String.valueOf joined by ",", without brackets.
     */
    public static String ToCsv(Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        boolean bFirst = true;
        for (Object item : items) {
            if (false == bFirst) {
                sb.append(",");
            }
            sb.append(String.valueOf(item));
            bFirst = false;
        }
        return sb.toString();
    }
}
