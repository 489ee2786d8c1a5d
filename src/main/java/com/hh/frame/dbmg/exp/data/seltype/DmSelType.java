/*
 * Column type kinds of a DM export; only OTHER exists.
 */
package com.hh.frame.dbmg.exp.data.seltype;

public enum DmSelType
{
    OTHER
}
