/*
 * Shares a job's state with the threads that watch it: a status, a stop request, and a log whose
 * last error is the job's error message.
 */
package com.hh.frame.common.base;

/**
 * 任务基类: status, stop request and log.
 */
public abstract class BaseJob
{
    /** Read by other threads that poll the job, hence volatile. */
    protected volatile JobStatus jobStatus = JobStatus.PREPARE;
    /**
     * Only records the request; the running job must poll it to stop.
     */
    protected volatile boolean receStop = false;
    protected LogBean info = new LogBean();

    public JobStatus getStatus()
    {
        return jobStatus;
    }
    public void stop()
    {
        receStop = true;
    }
    public LogBean getInfo()
    {
        return info;
    }
    public String getErrMsg()
    {
        return info.getLastErrMsg();
    }
    public void setInfoMaxLineNum(int infoMaxLineNum)
    {
        info.setInfoMaxLineNum(infoMaxLineNum);
    }
}
