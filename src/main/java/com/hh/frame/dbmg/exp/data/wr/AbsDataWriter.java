/*
 * Common contract for writers that export query results: initWriterFile comes first, appendField
 * and endLine build each row, and close finishes the output.
 */
package com.hh.frame.dbmg.exp.data.wr;

import com.hh.frame.dbmg.base.MgVar;

import java.io.File;
import java.io.IOException;

public abstract class AbsDataWriter {

    protected String null_flag = MgVar.NULL_FLAG;

    public abstract void appendField(String fieldName, Enum<?> fieldType, String fieldVal) throws Exception;

    public abstract void endLine() throws Exception;

    public abstract void close() throws Exception;

    public abstract void initWriterFile(File file) throws IOException;

    public abstract void appendLines(File part, long lineIndex) throws Exception;


    /**
     * A null argument keeps the current marker, which defaults to MgVar.NULL_FLAG.
     */
    public void setNullFlag(String null_flag) {
        if (null_flag != null) {
            this.null_flag = null_flag;
        }
    }

}
