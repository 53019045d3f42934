package com.welnonex.utils;

import java.util.ArrayList;

public class StringUtils
{

    /**
     * Is string match a string in the array
     *
     * @param searchFor - the string we are looking for
     * @param in        - the array in which we are looking for the
     *                  searched string
     * @return - true if the string was found
     */
    public static boolean inStringArray(String searchFor, String[] in)
    {
        boolean found = false;
        for (String str : in)
        {
            if (str.equals(searchFor))
            {
                found = true;
                break;
            }
        }
        return found;
    }

    /***
     * Joins list of strings using the delimiter, null if the list is empty
     */
    public static String join(ArrayList<String> strings, String delimiter)
    {
        if (strings.size() == 0)
        {
            return null;
        }
        StringBuilder out = new StringBuilder();
        out.append(strings.get(0));
        for (int x = 1; x < strings.size(); ++x)
        {
            out.append(delimiter).append(strings.get(x));
        }
        return out.toString();
    }
}
