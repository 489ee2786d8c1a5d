/*
 * Filters a string list by whether each entry occurs in a second list, compared with equals or
 * equalsIgnoreCase. The result is a new list that keeps the first list's order and duplicates;
 * retainAll and removeAll share one loop.
 */
package com.hh.frame.common.util;

import java.util.ArrayList;
import java.util.List;

public class ListUtil
{
    /** A new list with the entries of list that keep holds. */
    public static List<String> retainAll(List<String> list, List<String> keep, boolean ignoreCase)
    {
        return filter(list, keep, ignoreCase, true);
    }
    /** A new list with the entries of list that drop does not hold. */
    public static List<String> removeAll(List<String> list, List<String> drop, boolean ignoreCase)
    {
        return filter(list, drop, ignoreCase, false);
    }
    private static List<String> filter(List<String> list, List<String> other, boolean ignoreCase, boolean keepFound)
    {
        List<String> result = new ArrayList<String>();
        for (String s : list)
        {
            boolean found = false;
            for (String o : other)
            {
                if (ignoreCase ? s.equalsIgnoreCase(o) : s.equals(o))
                {
                    found = true;
                    break;
                }
            }
            // keepFound picks the side: list [A, b], other [B] and ignoreCase true give [b] for
            // retain and [A] for remove.
            if (found == keepFound)
            {
                result.add(s);
            }
        }
        return result;
    }
}
