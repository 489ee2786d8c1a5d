/*
 * Runs one collection's export on a pool thread. The coordinating job can poll its status and
 * success, read its error, stop it, and take back or clear its client. Status and success are
 * volatile, so a polling thread sees the worker's writes.
 */
package com.hh.frame.dbmg.exp.data.mdb_mutil;

import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.exp.data.MongoDbExpDataTool;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import org.bson.Document;

/**
 * 单集合导出线程: runs one collection's export on its client.
 */
public class ExpMongoTab implements Runnable
{
	private MongoDbExpDataTool expData;
	private MongoClient conn;
	private MongoCollection<Document> collection;
	private String tabName;
	private int fetchSize;
	private int top;
	private volatile JobStatus status = JobStatus.PREPARE;
	private volatile boolean suc = false;

	public ExpMongoTab(MongoDbExpDataTool expData, MongoClient conn, MongoCollection<Document> collection,
			String tabName, int fetchSize, int top) {
		this.expData = expData;
		this.conn = conn;
		this.collection = collection;
		this.tabName = tabName;
		this.fetchSize = fetchSize;
		this.top = top;
	}

	@Override
	public void run() {
		status = JobStatus.RUNNING;
		try {
			expData.setFetchSize(fetchSize);
			expData.expData(collection, top);
			suc = expData.getDoSuc();
		} finally {
			status = JobStatus.DONE;
		}
	}

	public JobStatus getStatus() {
		return status;
	}

	public boolean isSuc() {
		return suc;
	}

	public MongoClient getConn() {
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

	/**
	 * Only flags the tool; its loop checks the flag before each document.
	 */
	public void stop() {
		expData.stop();
	}
}
