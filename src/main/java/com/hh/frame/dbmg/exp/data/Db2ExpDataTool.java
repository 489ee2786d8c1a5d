/*
 * Abstract Db2 export base: it forwards its arguments to AbsExpData and stores a schema and table
 * name for subclasses, which nothing here reads.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;

/**
 * Db2导出工具的基类; this project has no Db2 export of its own.
 */
public abstract class Db2ExpDataTool extends AbsExpData
{
    protected String schemName;
    protected String tableName;

    public Db2ExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum)
    {
        super(select, dirFile, linePerFile, expEnum);
    }
    public void setSchemNameAndTableName(String schemName, String tableName)
    {
        this.schemName = schemName;
        this.tableName = tableName;
    }
}
