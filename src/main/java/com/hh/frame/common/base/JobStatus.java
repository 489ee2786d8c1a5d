/*
 * PREPARE, then RUNNING, then DONE whether the job succeeded or not.
 */
package com.hh.frame.common.base;

/**
 * 任务状态
 */
public enum JobStatus
{
    PREPARE, RUNNING, DONE
}
