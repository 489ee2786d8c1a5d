/*
 * Runs a multi-threaded JDBC table export with up to threadNum ExpTab workers, each exporting one
 * table through "select * from schema.table" into its own directory, using the AbsExpData that a
 * subclass returns from newExpData. expData schedules tables into the slots of threadList. It
 * reuses the connection of a worker that succeeded, records the errors of failed ones, and after
 * the list is exhausted waits until every slot has been cleaned up. tabNameExpTabMap keeps the
 * latest worker for each table, so getInfo can build a JSON report with an overview text and one
 * row per table. Mask rules given through setMaskRule go to each newly created table export, and
 * receStop halts scheduling and stops workers.
 */
package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.common.util.db.SqlQueryUtil;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.base.AbsMThread;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.Db2ExpDataTool;
import com.hh.frame.dbmg.exp.data.SqlServerExpDataTool;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.json.JsonArray;
import com.hh.frame.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public abstract class AbsExpMData extends AbsMThread {

	/**
	 * These are the table names as the caller gave them. They are quoted only inside the SELECT
	 * text and keep their raw form as map keys and for directory names.
	 */
	protected List<String> tabNames = null;

	/**
	 * One slot per worker. expData sets a slot to null after cleaning up its worker, and the final
	 * wait loop counts such slots as done.
	 */
	private List<ExpTab> threadList = new ArrayList<ExpTab>();

	/**
	 * Holds the ExpTab of each table name, so getInfo shows one row per table, a failed one with
	 * its error. The concurrent map lets getInfo walk its keys while the export loop adds
	 * entries.
	 */
	private ConcurrentHashMap<String, ExpTab> tabNameExpTabMap = new ConcurrentHashMap<String, ExpTab>();

	protected int fetchSize;

	protected int linePerFile;

	// 单个表格导出行数(-1代表导出全部)
	protected int top = -1;

	/**
	 * Keyed by table name as listed in tabNames, which is how createNewThread and getInfo look it
	 * up. Only threads created after setMaskRule see a new map.
	 */
	protected Map<String, Map<String, Object[]>> maskRule = new HashMap<String, Map<String, Object[]>>();

	/**
	 * This seed is passed along with each table's mask rule to AbsExpData.setMaskRule. It stays
	 * 100 unless setMaskRule replaces it.
	 */
	protected int maskSeed = 100;


	public AbsExpMData(JdbcBean jdbc, File dirFile, List<String> tabNames,
			int linePerFile, int fetchSize, int threadNum) {
		this(jdbc, dirFile, tabNames, linePerFile, fetchSize, threadNum,-1);
	}

	public AbsExpMData(JdbcBean jdbc, File dirFile, List<String> tabNames,
					   int linePerFile, int fetchSize, int threadNum, int top) {
		// A top of -1 means no row limit per table, and it is the value the shorter constructor
		// passes.
		super(dirFile, jdbc, threadNum);
		this.tabNames = tabNames;
		this.fetchSize = fetchSize;
		this.linePerFile = linePerFile;
		this.top = top;
	}

	public void expData() {
		ExpTab expThread = null;
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始执行导出...");
		String schemaName = jdbc.getSchema().trim();
		for (int i = 0; i < tabNames.size() && !receStop; i++) {
			if (threadList.size() < threadNum) {
				expThread = createNewThread(schemaName,tabNames.get(i), null);
				// A null worker means a stop arrived while connecting. It still takes a slot but
				// gets no report row.
				if(expThread != null){
					tabNameExpTabMap.put(tabNames.get(i),expThread);
				}
				threadList.add(expThread);
			} else {
				boolean doneOneTab = false;
				// Polls the slots until one frees up for table i. It sleeps 100 ms after each busy
				// slot, so a pass over 4 busy slots takes about 400 ms.
				while (!doneOneTab && !receStop) {
					for (int j = 0; j < threadList.size(); j++) {
						expThread = threadList.get(j);
						if (expThread == null) {
							expThread = createNewThread(schemaName,tabNames.get(i), null);
							if(expThread != null){
								tabNameExpTabMap.put(tabNames.get(i),expThread);
							}
							threadList.set(j, expThread);
							doneOneTab = true;
							break;
						} else if (expThread.getStatus() == JobStatus.DONE) {
							// On success, the finished thread's connection is reused for the next
							// table. On failure, the error is recorded and the current table runs
							// in this slot on a new connection.
							if (expThread.isSuc()) {
								finishedTabNum++;
								expThread = createNewThread(schemaName, tabNames.get(i), expThread.getConn());
								if(expThread != null){
									tabNameExpTabMap.put(tabNames.get(i),expThread);
								}
								threadList.set(j, expThread);
								doneOneTab = true;
								break;
							} else {
								closeErrThread(expThread);
								expThread = createNewThread(schemaName,tabNames.get(i), null);
								if(expThread != null){
									tabNameExpTabMap.put(tabNames.get(i),expThread);
								}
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
				ExpTab t = threadList.get(i);
				if (t == null) {
					doneThreads.add(i);
				} else if (receStop) {
					// After a stop, a slot is freed only when its worker reports DONE. closeConn
					// runs here as well, so the connection is released whether or not the worker
					// failed.
					t.stop();
					if (t.getStatus() == JobStatus.DONE
							&& !doneThreads.contains(i)) {
						closeErrThread(t);
						closeConn(t);
						threadList.set(i, null);
					}
				} else if (t.getStatus() == JobStatus.DONE
						&& !doneThreads.contains(i)) {
					if (t.isSuc()) {
						closeConn(t);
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

	@Override
	public LogBean getInfo() {
		StringBuffer sb = new StringBuffer();
		if(top != -1){
			sb.append("每个表导出行数为："+top+"\n");
		}
		sb.append("总共导出线程数为："+threadNum+"\n");
		sb.append("正在运行线程数为："+(threadList.size()-doneThreads.size())+"\n");
		sb.append("总共要导出的表格数为："+tabNames.size()+"\n");
		sb.append("完成导出的表格数为："+finishedTabNum+"\n");
		sb.append("还未导出的表格数为："+(tabNames.size()-finishedTabNum)+"\n");

		sb.append("正在导出的表格有：\n");
		for(int i=0;i<threadList.size();i++){
			ExpTab t = threadList.get(i);
			if(t != null){
				sb.append(t.getTabName()+"\n");
			}
		}
		sb.append('\n');

		JsonArray rows = new JsonArray();
		JsonArray header = new JsonArray();
		header.add("导出方式");
		header.add("表名");
		header.add("开始时间");
		header.add("结束时间");
		header.add("导出记录行数");
		header.add("表数据量大小(M)");
		header.add("是否异常");

		rows.add(header);
		// Rows follow the map's key order, not the order of tabNames. A row that throws is logged
		// and left out of the report.
		tabNameExpTabMap.keySet().forEach(tabName -> {
			try {
				JsonArray row = new JsonArray();
				// The export-mode column looks up maskRule by the listed name, as createNewThread does.
				if(maskRule.get(tabName)!= null && maskRule.get(tabName).size()>0){
					row.add("脱敏导出");
				}else{
					row.add("原样导出");
				}
				row.add(tabName);
				ExpTab expTab = tabNameExpTabMap.get(tabName);
				row.add(DateFormatUtils.format(expTab.getStartTime(),"yyyy-MM-dd HH:mm:ss"));
				if(expTab.getEndTime() != null){
					row.add(DateFormatUtils.format(expTab.getEndTime(),"yyyy-MM-dd HH:mm:ss"));
				}else{
					row.add("");
				}
				row.add(expTab.getInfo().getCurrentRow()+"");
				// Converts bytes to whole megabytes by integer division; for example, 5,000,000
				// bytes gives 4.
				row.add(expTab.getInfo().getExpBytes()/1024/1024+"");
				if(StringUtils.isNotBlank(expTab.getErrMsg())){
					row.add(expTab.getErrMsg());
				}else{
					row.add("无");
				}
				rows.add(row);
			} catch (Exception e) {
				e.printStackTrace();
			}

		});

		JsonObject runTimeInfo = new JsonObject();
		runTimeInfo.set("overview",sb.toString());
		runTimeInfo.set("tabInfo",rows);
		info.setRunTimeInfo(runTimeInfo.toPrettyString());
		return info;
	}

	public void setMaskRule(Map<String, Map<String, Object[]>> maskRule, int maskSeed) {
		this.maskRule = maskRule;
		this.maskSeed = maskSeed;
	}


	private ExpTab createNewThread(String schemaName, String tabName, Connection conn) {
		String sourceTabName  = tabName;
		String sourceSchemaName  = schemaName;
		// Quotes the schema and table for this database type only in the SELECT text. The source
		// names kept above are used for the directory, the mask rule lookup and the setters
		// specific to each type.
		schemaName = SqlStrUtil.dealDoubleQuote(getDbType(), schemaName);
		tabName = SqlStrUtil.dealDoubleQuote(getDbType(), tabName);
		String select = "select * from " + schemaName + "."
				+ tabName + getFlashbackQueryStr();
		AbsExpData expData;
		File tabFile;
		ExpTab expTab = null;
		// Retries until a worker starts or a stop is requested; on a stop it returns null. An
		// exception while building the worker is logged, and the next attempt uses the same
		// connection.
		while (expTab == null && !receStop) {
			// Opens a connection through newConn, logging each failure and retrying without a
			// pause.
			while (conn == null && !receStop) {
				try {
					conn = newConn(jdbc);
				} catch (ClassNotFoundException | SQLException e) {
					info.addErr(e);
					e.printStackTrace();
				}
			}
			if (conn == null) {
				break;
			}
			try {
				tabFile = getTabFile(conn, getDbType(),sourceTabName);
				expData = newExpData(select, tabFile, linePerFile);
				// 设置脱敏规则
				if (maskRule.get(sourceTabName)!=null){
					expData.setMaskRule(maskRule.get(sourceTabName),maskSeed);
				}
				// SQL Server and DB2 export tools also receive the unquoted schema and table
				// names. The cast relies on newExpData returning the tool that matches the
				// database type.
				if (getDbType() == DBTypeEnum.sqlserver){
					((SqlServerExpDataTool) expData).setSchemNameAndTableName(sourceSchemaName,sourceTabName);
				}
				if (getDbType() == DBTypeEnum.db2){
					((Db2ExpDataTool) expData).setSchemNameAndTableName(sourceSchemaName, sourceTabName);
				}

				expTab = new ExpTab(expData, conn, sourceTabName, fetchSize,top);
			} catch (Exception e) {
				info.addErr(e);
				e.printStackTrace();
			}

			if (expTab != null) {
				Thread t = new Thread(expTab);
				t.start();
			}
		}
		return expTab;
	}

	protected abstract AbsExpData newExpData(String selectStr, File tabFile,int linePerFile)
			throws IOException;

	/**
	 * Builds the table's output directory under dirFile. For MySQL and SQL Server, when the
	 * directory name equals the table name and the database compares names case-sensitively, two
	 * listed tables that differ only in case, such as "Users" and "users", would share one
	 * directory. In that case force2DirName is used instead.
	 */
	private File getTabFile(Connection conn, DBTypeEnum dbType,String sourceTabName) throws Exception {
		DefaultCase defaultCase = DefaultCase.getDefaultCase(getDbType());
		String dirName = DirNameUtil.toDirName(sourceTabName, defaultCase);
		File tabFile = new File(dirFile, dirName);

		if (dirName.equals(sourceTabName) && getDbType() == DBTypeEnum.mysql) {
			Map<String, String> caseMap = SqlQueryUtil
					.selectOneStrMap(conn,
							"show variables like 'lower_case_table_names'");
			// A lower_case_table_names value of 0 means MySQL stores table names as given and
			// compares them case-sensitively.
			if (caseMap.get("value").equals("0")) {
				int count = ignoreCaseCount(tabNames,sourceTabName);
				if(count > 1){     //区分大小写的数据库下，仅大小写不同的表格目录会重名，改用强制目录名
					dirName = DirNameUtil.force2DirName(sourceTabName);
					tabFile = new File(dirFile, dirName);
				}
			}
		}else if(dirName.equals(sourceTabName) && getDbType()==DBTypeEnum.sqlserver){
			// Finds the name of the current database from the session's spid, so that its
			// collation can be read next.
			String dbSql = "Select Name From Master..SysDataBases Where DbId=(Select Dbid From Master..SysProcesses Where Spid = @@spid)";
			Map<String, String> dbMap = SqlQueryUtil
					.selectOneStrMap(conn,
							dbSql);
			if(dbMap  != null && dbMap.get("Name") != null){
				// Single quotes in the database name are doubled so the SQL string literal stays
				// intact.
				String collationSql = "select collation_name from sys.databases where name ='" + dbMap.get("Name").replace("'", "''") + "'";
				Map<String, String> caseMap = SqlQueryUtil
						.selectOneStrMap(conn,
								collationSql);

				// A collation name that contains _CS_ is case-sensitive.
				if(caseMap != null && caseMap.get("collation_name").contains("_CS_")){        //sqlserver也区分大小写
					int count = ignoreCaseCount(tabNames,sourceTabName);
					if(count > 1){     //区分大小写的数据库下，仅大小写不同的表格目录会重名，改用强制目录名
						dirName = DirNameUtil.force2DirName(sourceTabName);
						tabFile = new File(dirFile, dirName);
					}
				}

			}

		}
		return tabFile;
	}

	/**
	 * Counts the entries equal to tabName ignoring case, tabName itself included. A unique name
	 * gives 1, so only a duplicate that differs in case passes the count > 1 checks, and a null or
	 * empty list gives 0.
	 */
	private int ignoreCaseCount(List<String> list,String tabName){
		if(list == null || list.size() == 0){
			return 0;
		}
		int count = 0;
		for(String s:list){
			if(tabName.equalsIgnoreCase(s)){
				count++;
			}
		}
		return count;

	}

	/**
	 * Records the error under the table name and closes the connection only when the worker has a
	 * non-blank error message.
	 */
	private void closeErrThread(ExpTab expThread) {
		if (!StringUtils.isBlank(expThread.getErrMsg())) {
			addThreadError(expThread.getErrMsg(), expThread.getTabName());
			closeConn(expThread);

		}
	}

	private void closeConn(ExpTab expThread) {
		Connection conn = expThread.getConn();
		super.closeConn(conn);
		expThread.setConnToNull();
	}

	/**
	 * This string is appended after the table name in each SELECT. The base adds nothing, and
	 * subclasses may override it to add a clause.
	 */
	protected String getFlashbackQueryStr() {
		return "";
	}

}
