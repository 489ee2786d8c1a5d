/*
 * Column type kinds of a Kingbase export; OTHER covers the rest.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum KingbaseSelType
{
    BYTEA, OID, BIT, MONEY, XML, TIME, REFCURSOR, BLOB, CLOB, TIMESTAMP, DATE, JSON, INET, UUID, ARRAY, OTHER
}
