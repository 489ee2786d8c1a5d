/*
 * Keeps a job's messages in three parts and renders them in that order as one text: info lines,
 * possibly capped so the oldest fall out, then error lines with an error label, then a runtime
 * info snapshot that each set replaces.
 */
package com.hh.frame.common.base;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 任务日志: info lines, error lines and a runtime info text that the job rebuilds as it runs.
 * Several threads may write to one log, so every method is synchronized.
 */
public class LogBean
{
    /**
     * A linked list makes dropping the oldest line cheap.
     */
    private LinkedList<String> infoLines = new LinkedList<String>();
    private List<String> errLines = new ArrayList<String>();
    /** Info lines kept at most; the oldest are dropped first. 0 or less keeps all. */
    private int infoMaxLineNum = 0;
    private String runtimeInfo = "";

    public synchronized void addInfo(String info)
    {
        infoLines.add(info);
        // With a cap of 3, the fourth add drops the first line.
        trimInfo();
    }
    public synchronized void addErr(Exception e)
    {
        // String.valueOf gives the exception's toString, its class name and message.
        addErr(String.valueOf(e));
    }
    public synchronized void addErr(String err)
    {
        errLines.add(err);
    }
    /** The last error, or null when there is none. */
    public synchronized String getLastErrMsg()
    {
        return errLines.isEmpty() ? null : errLines.get(errLines.size() - 1);
    }
    public synchronized String getRuntimeInfo()
    {
        return runtimeInfo;
    }
    public synchronized void setRunTimeInfo(String runtimeInfo)
    {
        this.runtimeInfo = runtimeInfo;
    }
    public synchronized void setInfoMaxLineNum(int infoMaxLineNum)
    {
        this.infoMaxLineNum = infoMaxLineNum;
        // A lower cap takes effect at once: a cap of 2 on 5 lines drops the three oldest.
        trimInfo();
    }
    private void trimInfo()
    {
        while (infoMaxLineNum > 0 && infoLines.size() > infoMaxLineNum)
        {
            infoLines.removeFirst();
        }
    }
    @Override
    public synchronized String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (String s : infoLines)
        {
            sb.append(s).append('\n');
        }
        for (String s : errLines)
        {
            sb.append("错误：").append(s).append('\n');
        }
        if (runtimeInfo != null && !runtimeInfo.isEmpty())
        {
            sb.append(runtimeInfo).append('\n');
        }
        return sb.toString();
    }
}
