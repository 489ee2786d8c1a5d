/*
 * Abstract SQL Server export base: it forwards its arguments to AbsExpData and stores a schema and
 * table name for subclasses, which nothing here reads.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;

/**
 * SqlServer导出工具的基类; this project has no SqlServer export of its own.
 */
public abstract class SqlServerExpDataTool extends AbsExpData
{
    protected String schemName;
    protected String tableName;

    public SqlServerExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum)
    {
        super(select, dirFile, linePerFile, expEnum);
    }
    public void setSchemNameAndTableName(String schemName, String tableName)
    {
        this.schemName = schemName;
        this.tableName = tableName;
    }
}
