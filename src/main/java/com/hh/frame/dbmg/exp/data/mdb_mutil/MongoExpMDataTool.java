/*
 * Exports a list of MongoDB collections, one directory per collection, with up to threadNum
 * ExpMongoTab workers running at once. expData walks tabNames and fills free slots in threadList.
 * When every slot is taken it polls the slots every 100 ms until one finishes, then gives that
 * slot the next collection, reusing the MongoClient of a worker that succeeded. After the list is
 * exhausted it waits for the remaining workers, closes their clients and counts finished
 * collections. getInfo reads the same threadList, doneThreads and finishedTabNum to report
 * progress, and receStop ends scheduling and stops running workers.
 */
package com.hh.frame.dbmg.exp.data.mdb_mutil;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.MongoDbExpDataTool;
import com.hh.frame.dbmg.exp.data.multi.AbsExpMData;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bson.Document;

public class MongoExpMDataTool extends AbsExpMData {
	/**
	 * One slot per worker. A slot holds null once its worker has been cleaned up, and that is how
	 * the final loop of expData counts it as done.
	 */
	private List<ExpMongoTab> threadList = new ArrayList<ExpMongoTab>();

	public MongoExpMDataTool(JdbcBean jdbc, File dirFile,
							 List<String> tabNames, int linePerFile, int fetchSize,
							 int threadNum) {
		super(jdbc, dirFile, tabNames, linePerFile, fetchSize, threadNum);
	}

	public MongoExpMDataTool(JdbcBean jdbc, File dirFile,
							 List<String> tabNames, int linePerFile, int fetchSize,
							 int threadNum, int top) {
		super(jdbc, dirFile, tabNames, linePerFile, fetchSize, threadNum,top);
	}

	@Override
	protected AbsExpData newExpData(String selectStr, File tabFile, int linePerFile)
			throws IOException {
		// no use
		return null;
	}

	@Override
	public void expData() {
		ExpMongoTab expThread = null;
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始执行导出...");
		// The trimmed schema name is the MongoDB database that each worker opens.
		String schemaName = jdbc.getSchema().trim();
		for (int i = 0; i < tabNames.size() && !receStop; i++) {
			if (threadList.size() < threadNum) {
				expThread = createNewThread(schemaName,tabNames.get(i), null);
				threadList.add(expThread);
			} else {
				boolean doneOneTab = false;
				// Polls the slots until one can take collection i. Each busy slot costs a 100 ms
				// sleep before the next is checked, so a pass over 4 busy slots takes about 400
				// ms.
				while (!doneOneTab && !receStop) {
					for (int j = 0; j < threadList.size(); j++) {
						expThread = threadList.get(j);
						if (expThread == null) {
							expThread = createNewThread(schemaName,tabNames.get(i), null);
							threadList.set(j, expThread);
							doneOneTab = true;
							break;
						} else if (expThread.getStatus() == JobStatus.DONE) {
							if (expThread.isSuc()) {
								finishedTabNum++;
								expThread = createNewThread(schemaName,
										tabNames.get(i), expThread.getConn());
								threadList.set(j, expThread);
								doneOneTab = true;
								break;
							} else {
								closeErrThread(expThread);
								expThread = createNewThread(schemaName,
										tabNames.get(i), null);
								threadList.set(j, expThread);
								doneOneTab = true;
								break;
							}
						}
						SleepUtil.sleep100();
					}
				}
			}
		}
		// 还有部分子线程未结束
		while (doneThreads.size() < threadList.size()) {
			for (int i = 0; i < threadList.size(); i++) {
				ExpMongoTab t = threadList.get(i);
				if (t == null) {
					doneThreads.add(i);
				} else if (receStop) {
					// After a stop, each worker is asked to stop, and its slot is freed only once
					// it reports DONE. Its client is then closed whether or not it failed.
					t.stop();
					if (t.getStatus() == JobStatus.DONE
							&& !doneThreads.contains(i)) {
						closeErrThread(t);
						closeMongoConn(t);
						threadList.set(i, null);
					}
				} else if (t.getStatus() == JobStatus.DONE
						&& !doneThreads.contains(i)) {
					if (t.isSuc()) {
						closeMongoConn(t);
						finishedTabNum++;
						threadList.set(i, null);
					} else {
						closeErrThread(t);
						threadList.set(i, null);
					}
				}
				SleepUtil.sleep100();
			}
		}
		info.addInfo("结束导出");
		jobStatus = JobStatus.DONE;
	}

	private ExpMongoTab createNewThread(String schemaName, String tabName, MongoClient conn) {
		MongoDatabase database = null;
		MongoCollection<Document> collection = null;
		MongoDbExpDataTool mongoDbExpData;
		File tabFile;
		ExpMongoTab expTab = null;
		// Retries until a worker is built or a stop is requested. On a stop it returns null, and
		// the callers store that null in the slot.
		while (expTab == null && !receStop) {
			// Keeps trying to open a client, logging each failure, with no pause between attempts.
			while (conn == null && !receStop) {
				try {
					conn = newMongoConn(jdbc);
				} catch (Exception e) {
					info.addErr(e);
					e.printStackTrace();
				}
			}
			if (conn == null) {
				break;
			}
			try {
				database = conn.getDatabase(schemaName);
				collection = database.getCollection(tabName);
				// The output directory is the collection name passed through DirNameUtil with
				// DefaultCase.NONE, under dirFile.
				tabFile = new File(dirFile, DirNameUtil.toDirName(tabName,
						DefaultCase.NONE));
				mongoDbExpData = new MongoDbExpDataTool(tabFile,linePerFile);
				expTab = new ExpMongoTab(mongoDbExpData, conn, collection,
						tabName, fetchSize, top);
			} catch (IOException e) {
				info.addErr(e);
				e.printStackTrace();
			}

			if (expTab != null) {
				// The worker runs on its own thread, and the scheduler only polls its status.
				Thread t = new Thread(expTab);
				t.start();
			}
		}
		return expTab;
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.mongodb;
	}

	private MongoClient newMongoConn(JdbcBean jdbc) throws Exception {
		return ConnUtil.getMongoDbConn(jdbc);
	}

	private void closeErrThread(ExpMongoTab expThread) {
		// Only a worker with a non-blank error message has its error recorded and its client
		// closed here.
		if (!StringUtils.isBlank(expThread.getErrMsg())) {
			addThreadError(expThread.getErrMsg(), expThread.getTabName());
			closeMongoConn(expThread);
		}
	}

	/**
	 * Closes the whole client, if the thread still holds one, so the thread must not use it
	 * afterwards.
	 */
	private void closeMongoConn(ExpMongoTab expThread) {
		MongoClient conn = expThread.getConn();
		if (conn != null) {
			conn.close();
		}
		expThread.setConnToNull();
	}

	@Override
	public LogBean getInfo(){
		StringBuffer sb = new StringBuffer();
		if(top != -1){
			sb.append("每个集合导出行数为："+top+"\n");
		}
		sb.append("总共导出线程数为："+threadNum+"\n");
		// Counts slots not yet in doneThreads; for example, 4 slots with 1 counted gives 3.
		sb.append("正在运行线程数为："+(threadList.size()-doneThreads.size())+"\n");
		sb.append("总共要导出的集合数为："+tabNames.size()+"\n");
		sb.append("完成导出的集合数为："+finishedTabNum+"\n");
		// For example, 12 collections with 5 finished reports 7.
		sb.append("还未导出的集合数为："+(tabNames.size()-finishedTabNum)+"\n");

		sb.append("正在导出的集合有：\n");
		for(int i=0;i<threadList.size();i++){
			ExpMongoTab t = threadList.get(i);
			if(t != null){
				sb.append(t.getTabName()+"\n");
			}
		}
		sb.append('\n');

		info.setRunTimeInfo(sb.toString());
		return info;
	}

}
