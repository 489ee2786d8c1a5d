/*
 * Prepares object names for SQL: it quotes them for the target database, and it turns a user-given
 * name into the name the database stores.
 */
package com.hh.frame.common.util.db;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;

public class SqlStrUtil
{
    /** The name quoted for the database: backticks for mysql, double quotes elsewhere. */
    public static String dealDoubleQuote(DBTypeEnum dbType, String name)
    {
        String q = dbType == DBTypeEnum.mysql ? "`" : "\"";
        // A quote inside the name is doubled: a"b becomes "a""b", and a`b on mysql becomes `a``b`.
        return q + name.replace(q, q + q) + q;
    }
    /**
     * A name in double quotes loses them and keeps its case; any other name takes the database's
     * default case.
     */
    public static String toProperDbObjName(String name, DBTypeEnum dbType)
    {
        // The length check keeps a lone " from being taken as a quoted empty name.
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\""))
        {
            return name.substring(1, name.length() - 1);
        }
        DefaultCase defaultCase = DefaultCase.getDefaultCase(dbType);
        if (defaultCase == DefaultCase.UPPER)
        {
            return name.toUpperCase();
        }
        if (defaultCase == DefaultCase.LOWER)
        {
            return name.toLowerCase();
        }
        return name;
    }
}
