/*
 * Export formats; ExpFileUtil matches files named N.<name>, such as 3.csv.
 */
package com.hh.frame.dbmg.exp.data;

/**
 * 导出格式; the name is the file extension.
 */
public enum ExpEnum
{
    csv, xlsx, sql
}
