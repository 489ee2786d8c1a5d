/*
 * Lists a directory's export files named digits, a dot and the format name, and orders them by
 * number rather than by text, so 10.csv comes after 9.csv. getLastFile takes the end of that
 * order.
 */
package com.hh.frame.dbmg;

import com.hh.frame.dbmg.exp.data.ExpEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Finds the numbered export files N.<ext> of a directory.
 */
public class ExpFileUtil
{
    /** The numbered files in number order. */
    public static List<File> getFiles(File dir, ExpEnum expEnum)
    {
        List<File> files = new ArrayList<File>();
        File[] all = dir.listFiles();
        // listFiles gives null for a missing directory or a plain file; the result is then empty.
        if (all != null)
        {
            for (File f : all)
            {
                // The match is case-sensitive and covers the whole name: 1.CSV and 1.csv.bak are
                // left out.
                if (f.isFile() && f.getName().matches("[0-9]+\\." + expEnum.name()))
                {
                    files.add(f);
                }
            }
        }
        files.sort(Comparator.comparingLong(ExpFileUtil::getNum));
        return files;
    }
    /** The file with the highest number, null when there is none. */
    public static File getLastFile(File dir, ExpEnum expEnum)
    {
        List<File> files = getFiles(dir, expEnum);
        return files.isEmpty() ? null : files.get(files.size() - 1);
    }
    private static long getNum(File f)
    {
        String name = f.getName();
        return Long.parseLong(name.substring(0, name.indexOf('.')));
    }
}
