package com.hh.frame.dbobj2;

public class DataUtil
{
    /** Every ${__N} (spaces allowed inside the braces) replaced by n. */
    public static String setVmNumValue(String vm, Integer n)
    {
        return vm.replaceAll("\\$\\{(\\s)*__N(\\s)*}", String.valueOf(n));
    }
}
