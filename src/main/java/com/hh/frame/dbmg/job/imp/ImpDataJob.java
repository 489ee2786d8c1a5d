/*
 * Imports table data from the subdirectories of localDir into the target database. doJob lists and
 * sorts the table directories and filters them by the include and exclude lists. It then
 * optionally clears their work directories and chooses an import tool from the DBTYPE file and the
 * target type. The tool runs on its own thread while this thread polls its status, merges the
 * tool's log into this job's log and passes on a stop request.
 */
package com.hh.frame.dbmg.job.imp;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.util.ListUtil;
import com.hh.frame.common.util.SleepUtil;
import com.hh.frame.dbmg.imp.data.AbsImpData;
import com.hh.frame.dbmg.imp.data.Db2ImpDataTool;
import com.hh.frame.dbmg.imp.data.DmImpDataTool;
import com.hh.frame.dbmg.imp.data.InformixImpDataTool;
import com.hh.frame.dbmg.imp.data.KingbaseImpDataTool;
import com.hh.frame.dbmg.imp.data.MongoImpDataTool;
import com.hh.frame.dbmg.imp.data.MysqlImpDataTool;
import com.hh.frame.dbmg.imp.data.Ora2MysqlImpDataTool;
import com.hh.frame.dbmg.imp.data.Ora2PGImpDataTool;
import com.hh.frame.dbmg.imp.data.OraImpDataTool;
import com.hh.frame.dbmg.imp.data.OscarImpDataTool;
import com.hh.frame.dbmg.imp.data.Pg2OraImpDataTool;
import com.hh.frame.dbmg.imp.data.PgImpDataTool;
import com.hh.frame.dbmg.imp.data.SqlServerImpDataTool;
import com.hh.frame.dbmg.job.base.DbObjEnum;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 数据导入Job
 * 
 *
 */
public class ImpDataJob extends AbsImpJob {

	/**
	 * The commit size is fixed at 100 for every tool, and the thread count defaults to 5 unless
	 * the "threadNum" parameter is set.
	 */
	private int commitLineNum = 100;
	private int threadNum = 5;
	
	@Override
	public DbObjEnum getDbObjEnum() {
		return DbObjEnum.DATA;
	}

	@Override
	public void doJob() {
		try {
			if(jobJsonParam.contains("threadNum")){
				threadNum= jobJsonParam.getInt("threadNum");
			}
			List<String> allTabDirNames = new ArrayList<String>();
			File dirFile = new File(localDir);
			File[] tabDirs = dirFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			for (File file : tabDirs) {
				allTabDirNames.add(file.getName());
			}
			// Sorts the names in ascending natural order, which fixes the order in which tables
			// are handed to the tool.
			Collections.sort(allTabDirNames, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareTo(o2);// 升序排序
				}
			});
			//表名过滤条件
			if(!includeList.isEmpty() || !excludeList.isEmpty()){
				
				// Filtering matches object names, not directory names. The directories whose
				// names pass are kept as they are on disk. Include runs before exclude, so a
				// name in both lists is dropped.
				List<String> tableNames = getObjNameList(allTabDirNames);
				if(includeList != null && !includeList.isEmpty()){

					tableNames = ListUtil.retainAll(tableNames, includeList,true);
				}
				if(excludeList != null && excludeList.size() != 0){
					
					tableNames = ListUtil.removeAll(tableNames, excludeList,true);
				}
				// Builds a list index-aligned with allTabDirNames, so a kept object name at
				// position i maps back to the directory at position i. Example: for directories d0
				// and d1 where only d1's object name survives, keptDirNames is [d1].
				List<String> objNames = getObjNameList(allTabDirNames);
				List<String> keptDirNames = new ArrayList<String>();
				for (int i = 0; i < objNames.size(); i++) {
					if(tableNames.contains(objNames.get(i))){
						keptDirNames.add(allTabDirNames.get(i));
					}
				}
				allTabDirNames = keptDirNames;
			}
			
			if(allTabDirNames.size() == 0){
				logBean.addInfo("没有表需要导入...");
				return;
			}
			
			File wDir = getWdir();
			logBean.addInfo("从目录("+localDir+")将表数据导入\n"+"\t\t\t\t\t\t\t"+"至数据库("+jdbcBean.getDbUrl()+")");
			// In clean mode, each selected table's directory under the work directory is deleted
			// so its import starts over. Otherwise those directories are left in place for a
			// continued import.
			if(clean){
				logBean.addInfo("启动重新导入模式...");
				for (String tabDirName : allTabDirNames) {
					FileUtils.deleteQuietly(new File(wDir,tabDirName));
				}
			}else{
				logBean.addInfo("启动继续导入模式...");
			}


			AbsImpData impData = null;
			
			DBTypeEnum dirDbType = null;
			// The whole file content must match an enum constant name exactly, or valueOf throws
			// and the job ends in the catch block.
			File dbTypeFile = new File(localDir, DBTYPE_FILE_NAME);
			if(dbTypeFile.exists()){
				dirDbType = DBTypeEnum.valueOf(FileUtils.readFileToString(dbTypeFile, "utf-8"));
			}
			
			
			// Gives every table directory that exists under localDir a key with an empty list.
			Map<File, List<Object[]>> maskMap =getMaskPolicy(allTabDirNames);
			// Cross-database tools exist only for the listed source/target pairs, and any other pair
			// stops the job with an error. With no DBTYPE file, or the same type, the tool is chosen
			// by the target alone.
			if(dirDbType != null && dirDbType != dbTypeEnum){
				if(dirDbType == DBTypeEnum.oracle && (dbTypeEnum == DBTypeEnum.hhdb || dbTypeEnum == DBTypeEnum.pgsql) ){//ora2pg
					impData = new Ora2PGImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.oracle && (dirDbType == DBTypeEnum.hhdb || dirDbType == DBTypeEnum.pgsql)){//pg2ora
					impData = new Pg2OraImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dirDbType == DBTypeEnum.oracle && dbTypeEnum == DBTypeEnum.mysql){//ora2mysql
					impData = new Ora2MysqlImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dirDbType == DBTypeEnum.oracle && dbTypeEnum == DBTypeEnum.dm){//ora2dm
					// An Oracle-to-DM import uses the same tool as a DM-to-DM import.
					impData = new DmImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}
			}else{

				if(dbTypeEnum == DBTypeEnum.oracle){
					impData = new OraImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.sqlserver){
					impData = new SqlServerImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.mysql){
					impData = new MysqlImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.mongodb){
					impData = new MongoImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.hhdb || dbTypeEnum == DBTypeEnum.pgsql){
					impData = new PgImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.db2){
					impData = new Db2ImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.dm){
					impData = new DmImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.oscar){
					impData = new OscarImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.kingbase){
					impData = new KingbaseImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}else if(dbTypeEnum == DBTypeEnum.informix){
					impData = new InformixImpDataTool(wDir, maskMap, jdbcBean, threadNum, commitLineNum);
				}
			}
			// impData is still null when the source/target pair or the target type has no branch
			// above.
			if(impData == null){
				throw new IllegalArgumentException("不支持从"+dirDbType+"导入至"+dbTypeEnum);
			}
			impData.setInfoMaxLineNum(1000);
			final AbsImpData impData2 = impData;

			// doImp runs on a separate thread so this thread can keep polling the status and
			// reacting to a stop request.
			new Thread(){
				@Override
				public void run() {
					impData2.doImp();
				}
			}.start();
			
			
			while (impData.getStatus() == JobStatus.PREPARE) {
				SleepUtil.sleep(1);
			}
			// Takes this job's log once, before the tool's log replaces logBean, so each poll
			// prepends the same header instead of piling up copies.
			String log = logBean.toString();//首次日志，后面直接拼接即可
			
			// On a stop request, the tool's stop is called and the loop ends. The merge below
			// still captures the tool's last messages.
			while(impData.getStatus() == JobStatus.RUNNING){
				if(receStop){
					impData.stop();
					break;
				}
				logBean = impData.getInfo();
				String currInfo = logBean.getRuntimeInfo();
				logBean.setRunTimeInfo(log+"\n"+currInfo);
				SleepUtil.sleep1000();
			}
			// Merges one final time after the tool leaves RUNNING, whether it finished, failed or
			// was stopped.
			logBean = impData.getInfo();
			String currInfo = logBean.getRuntimeInfo();
			logBean.setRunTimeInfo(log+"\n"+currInfo);
			
			
		} catch (Exception e) {
			// Errors are recorded in logBean, where getErrMsg reads back the last one.
			logBean.addErr(e);
			e.printStackTrace();
		}
	}

	@Override
	public String getErrMsg() {
		return logBean.getLastErrMsg();
	}

	
	private Map<File,  List<Object[]>> getMaskPolicy(List<String> allTabDirNames){
		Map<File,  List<Object[]>> maskPolicyMap = new HashMap<File,  List<Object[]>>();
		File localDir = new File(this.localDir);
		for (int i = 0; i < allTabDirNames.size(); i++) {
			File tabFile = new File(localDir,allTabDirNames.get(i));
			if(tabFile.exists()){
				List<Object[]> objList = new ArrayList<>();
				maskPolicyMap.put(tabFile, objList);
			}
		}
		return maskPolicyMap;
	}
}
