/*
 * Reuses PgExpDataTool's export unchanged. The insertVm and ExpEnum constructors also reload
 * column names and types from an existing meta file after the superclass constructor, then log
 * that initialization is complete.
 */
package com.hh.frame.dbmg.exp.data;

import java.io.File;
import java.io.IOException;

/**
 * 基于pgsql的数据库导出工具
 *
 */
public class MaxComputeExpDataTool extends PgExpDataTool{


    /**
     * 初始化导出数据工具
     * @param select 查询语句
     * @param dirFile 数据目录
     * @param linePerFile 每个文件数据行数
     * @throws IOException
     */
    public MaxComputeExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
        super(select,dirFile,linePerFile);
    }

    public MaxComputeExpDataTool(String select, File dirFile, int linePerFile,String insertVm) throws IOException {
        super(select,dirFile,linePerFile,insertVm);
        if(metaFile.exists()){
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    public MaxComputeExpDataTool(String select, File dirFile, int linePerFile,ExpEnum expEnum) throws IOException {
        super(select,dirFile,linePerFile,expEnum);

        if(metaFile.exists()){
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }
}
