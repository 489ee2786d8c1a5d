/*
 * Base for database import/export jobs. It holds the working directory given at construction and
 * the null marker string (default MgVar.NULL_FLAG), which subclasses can replace.
 */
package com.hh.frame.dbmg.base;

import com.hh.frame.common.base.BaseJob;

import java.io.File;

/**
 * 数据库的导入导出管理
 */
public abstract class AbsMg extends BaseJob
{
    protected File dirFile;

    public AbsMg(File dirFile)
    {
    	this.dirFile = dirFile;
    }
    protected String null_flag = MgVar.NULL_FLAG;
    public String getNullFlag()
    {
        return null_flag;
    }
    public void setNullFlag(String nullFlag)
    {
        this.null_flag = nullFlag;
    }
}
