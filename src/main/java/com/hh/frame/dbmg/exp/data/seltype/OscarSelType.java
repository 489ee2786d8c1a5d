/*
 * Column type kinds of an Oscar export; only BIT is named.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum OscarSelType
{
    BIT
}
