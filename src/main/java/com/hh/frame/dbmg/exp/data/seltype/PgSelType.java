/*
 * Column type kinds of a PostgreSQL export; only BIT is named.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum PgSelType
{
    BIT
}
