/*
 * Tells how each database folds unquoted names: to upper case, to lower case, or not at all;
 * SqlStrUtil.toProperDbObjName applies it.
 */
package com.hh.frame.dbmg.exp.obj.base;

import com.hh.frame.common.base.DBTypeEnum;

/**
 * The case a database gives to an unquoted object name.
 */
public enum DefaultCase
{
    NONE, UPPER, LOWER;

    public static DefaultCase getDefaultCase(DBTypeEnum dbType)
    {
        if (dbType == null)
        {
            return NONE;
        }
        switch (dbType)
        {
            case oracle:
            case db2:
            case dm:
            case oscar:
                return UPPER;
            case pgsql:
            case hhdb:
            case kingbase:
            case informix:
                return LOWER;
            // mysql, sqlserver and mongodb keep names as written.
            default:
                return NONE;
        }
    }
}
