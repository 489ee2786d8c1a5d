/*
 * Fixed names of the files kept in an export directory, the SQL fragments used to delimit written
 * statements, and the default null marker.
 */
package com.hh.frame.dbmg.base;

public class MgVar
{
    public static final String PERFECT_LOG = "perfect.log";
    public static final String ERR_LOG = "error.log";
    public static final String EXP_TMP_DAT = "tmp.dat";
    public static final String EXP_TMP_CSV = "tmp.csv";
    public static final String EXP_META_FILE = "meta.txt";
    public static final String EXP_LINE_STATUS_FILE = "current_line.txt";
    /**
     * A String.format pattern taking one argument, which is placed between two runs of ten dashes
     * and followed by a newline.
     */
    public static final String SQL_CMT_SPLIT_FMT = "----------%s----------\n";
    public static final String EXP_SQL_CMT = "cmt.sql";
    public static final String EXP_SQL_TAB = "tab.sql";
    public static final String EXP_SQL_PK = "pk.sql";
    public static final String EXP_SQL_CK = "ck.sql";
    public static final String EXP_SQL_FK = "fk.sql";
    public static final String EXP_SQL_BY_REF = "byref.sql";
    public static final String EXP_SQL_UK = "uk.sql";
    public static final String EXP_SQL_INDEX = "index.sql";
    public static final String EXP_SQL_SCHEMA = "schema.sql";
    public static final String EXP_SQL_USER = "user.sql";
    public static final String EXP_SQL_ROLE = "role.sql";
    public static final String EXP_SQL_PRIVILEGE = "privilege.sql";
    public static final String EXP_SQL_OBJ_PRIVILEGE = "obj_privilege.sql";
    /**
     * Ends a statement with a slash on a line of its own.
     */
    public static final String SQL_END_SYMBOL = "\n/\n";
    public static final String NULL_FLAG = "____null"; //默认值
    /**
     * The file in which expPrepare stores the null marker used for an export.
     */
    public static final String NULL_FLAG_FILE = "null.flag";
    
}
