/*
 * Extends the export log with progress values: the current row and bytes written, plus the select
 * and rows per file. Each setter stores its value unchecked.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.base.LogBean;

/**
 * 导出日志 with the export's progress.
 */
public class ExpDataInfo extends LogBean
{
    private long currentRow;
    private String select;
    private int linePerFile;
    private long expBytes;

    public long getCurrentRow()
    {
        return currentRow;
    }
    public void setCurrentRow(long currentRow)
    {
        this.currentRow = currentRow;
    }
    public void setSelect(String select)
    {
        this.select = select;
    }
    public void setLinePerFile(int linePerFile)
    {
        this.linePerFile = linePerFile;
    }
    public long getExpBytes()
    {
        return expBytes;
    }
    public void setExpBytes(long expBytes)
    {
        this.expBytes = expBytes;
    }
}
