package com.hh.frame.parser;

/**
 * One SQL statement; toString gives its text with the closing ';'.
 */
public abstract class AbsStmt
{
    private String text;

    protected AbsStmt(String text)
    {
        this.text = text;
    }
    @Override
    public String toString()
    {
        return text;
    }
}
