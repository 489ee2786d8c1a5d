/*
 * Sleeps without a checked exception; an interrupt ends the sleep early and sets the thread's
 * interrupt flag again for the caller to see.
 */
package com.hh.frame.common.util;

public class SleepUtil
{
    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
    public static void sleep100()
    {
        sleep(100);
    }
    public static void sleep1000()
    {
        sleep(1000);
    }
}
