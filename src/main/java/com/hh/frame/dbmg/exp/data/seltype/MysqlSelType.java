package com.hh.frame.dbmg.exp.data.seltype;

public enum MysqlSelType
{
    BLOB, GEOMETRY, YEAR, BIT, TINYINT, OTHER;

    /** Bit length of a BIT column. */
    private int bitLen;

    public void setLen(int bitLen)
    {
        this.bitLen = bitLen;
    }
    public int getBitLen()
    {
        return bitLen;
    }
}
