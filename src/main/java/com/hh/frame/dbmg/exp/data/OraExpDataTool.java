/*
 * Abstract Oracle export base that only forwards its arguments to AbsExpData.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;

/**
 * Oracle导出工具的基类; this project has no Oracle export of its own.
 */
public abstract class OraExpDataTool extends AbsExpData
{
    public OraExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum)
    {
        super(select, dirFile, linePerFile, expEnum);
    }
}
