/*
 * Takes all its behaviour from KingbaseExpDataTool; the constructors pass through the plain,
 * insert-template and explicit-format forms.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;

/**
 * PostgreSQL导出工具, the pgsql-based tool itself.
 */
public class PgExpDataTool extends KingbaseExpDataTool
{
    public PgExpDataTool(String select, File dirFile, int linePerFile) throws IOException
    {
        super(select, dirFile, linePerFile);
    }
    /**
     * insertVm is a Velocity template of the kind TemplateUtil renders.
     */
    public PgExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException
    {
        super(select, dirFile, linePerFile, insertVm);
    }
    public PgExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException
    {
        super(select, dirFile, linePerFile, expEnum);
    }
}
