/*
 * JDBC counterpart of ExpMongoTab: runs one table's export on a pool thread and exposes status,
 * success, error, log, stop and the connection, plus start and end times. Every field a poller
 * reads is volatile.
 */
package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.ExpDataInfo;

import java.sql.Connection;
import java.util.Date;

/**
 * 单表导出线程: runs one table's export on its connection.
 */
public class ExpTab implements Runnable {
	private AbsExpData expData;
	private Connection conn;
	private String tabName;
	private int fetchSize;
	private int top;
	private volatile JobStatus status = JobStatus.PREPARE;
	private volatile boolean suc = false;
	private volatile Date startTime;
	private volatile Date endTime;

	public ExpTab(AbsExpData expData, Connection conn, String tabName, int fetchSize, int top) {
		this.expData = expData;
		this.conn = conn;
		this.tabName = tabName;
		this.fetchSize = fetchSize;
		this.top = top;
	}

	@Override
	public void run() {
		// The start time is written before RUNNING, so a poller that sees RUNNING also sees it.
		startTime = new Date();
		status = JobStatus.RUNNING;
		try {
			expData.setFetchSize(fetchSize);
			expData.expData(conn, top);
			suc = expData.getDoSuc();
		} finally {
			// Written in finally before DONE, so even a failed export has both times once DONE
			// shows.
			endTime = new Date();
			status = JobStatus.DONE;
		}
	}

	public JobStatus getStatus() {
		return status;
	}

	public boolean isSuc() {
		return suc;
	}

	public Connection getConn() {
		return conn;
	}

	public void setConnToNull() {
		conn = null;
	}

	public String getTabName() {
		return tabName;
	}

	public String getErrMsg() {
		return expData.getErrMsg();
	}

	public void stop() {
		expData.stop();
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public ExpDataInfo getInfo() {
		return expData.getInfo();
	}
}
