/*
 * Column type kinds of a MySQL export; OTHER covers the rest.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum MysqlSelType
{
    BLOB, GEOMETRY, YEAR, BIT, TINYINT, OTHER
}
