/*
 * Builds a plain-text diagnostic report from the user data and every queued log line, and throws
 * an unchecked exception when asked.
 */
package com.welnonex.utils;

import com.welnonex.WelnonexApplication;
import com.welnonex.logic.infrastructure.Logger;

public class Crasher
{

    public static String collectLog()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Welnonex Information:\n");
        sb.append("===================\n");
        sb.append(WelnonexApplication.getUserDataAsString() + "\n");
        sb.append("\nDevice Logs:\n");
        sb.append("===================\n");
        // Log lines are appended in the queue's iteration order, one per line.
        for (String line : Logger.getLogQueue())
        {
            sb.append(line + "\n");
        }
        return sb.toString();
    }

    public static void doCrash()
    {
        throw new RuntimeException("I was asked to fly!");
    }

}
