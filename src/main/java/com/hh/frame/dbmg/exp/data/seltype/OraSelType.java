/*
 * Column type kinds of an Oracle export, all for date and time columns.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum OraSelType
{
    DATE, TIME, TIME_ZONE, TIME_ZONE_LOCAL
}
