/*
 * Serves as the base class for migration jobs. initData turns the JSON parameters into the clean
 * flag, the include and exclude name lists and the required local directory. Subclasses read those
 * fields after initData has run. The helpers pick which sub-jobs run for a database type and
 * convert table directory names to object names and back.
 */
package com.hh.frame.dbmg.job;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.exp.obj.base.DefaultCase;
import com.hh.frame.dbmg.job.base.DbObjEnum;
import com.hh.frame.dbmg.job.base.DbObjEnum.DbSubObjEnum;
import com.hh.frame.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * job抽象类
 * 
 *
 */
public abstract class AbrMgJob extends AbrJob {

	protected final String DBTYPE_FILE_NAME = "DBTYPE";
	protected final String JOB_LOG_DELIMITER = "- - - - - - - - - - - - - - - - - - ";

	protected String localDir;
	protected JsonObject jobJsonParam;
	
	protected List<String> excludeList  = new ArrayList<>();
	protected List<String> includeList  = new ArrayList<>();

	/**
	 * Calls the superclass initData first, so the connection data is set before the parameters are
	 * read. A null parameter object or a missing "dir" key throws. Include and exclude values are
	 * comma separated, and StringUtils.split drops empty tokens, so "a,,b" adds only a and b.
	 */
	public void initData(JdbcBean jdbcBean,JsonObject jobJsonParam) throws Exception{
		initData(jdbcBean);
		this.jobJsonParam = jobJsonParam;
		if(this.jobJsonParam != null){
			
			if(this.jobJsonParam.contains("clean")){
				clean = this.jobJsonParam.getBoolean("clean");
			}
			if(this.jobJsonParam.contains("include")){
				String include = this.jobJsonParam.getString("include");
				String [] array = StringUtils.split(include, ",");
				for (String s : array) {
					includeList.add(s);
				}
			}
			if(this.jobJsonParam.contains("exclude")){
				String exclude = this.jobJsonParam.getString("exclude");
				String [] array = StringUtils.split(exclude, ",");
				for (String s : array) {
					excludeList.add(s);
				}
			}

			if(!this.jobJsonParam.contains("dir")){
				throw new Exception("参数不能为空!");
			}
			localDir = this.jobJsonParam.getString("dir");
			
		}else{
			throw new Exception("参数不能为空!");
		}
	}

	public abstract Enum<?> getDbObjEnum();
	
	
	/**
	 * With a blank selection, every sub-job defined for the database type is returned. Otherwise
	 * only the selected names that are also in that set are kept, in the order they were selected.
	 * Example: with "A,X", where valueOf fails on X, X is logged and skipped, and A is kept only
	 * if it belongs to the type.
	 */
	protected DbSubObjEnum[] getExecSubJobArr(String selectedSubJobs,DBTypeEnum dbTypeEnum){
		DbSubObjEnum subs[] = ((DbObjEnum)getDbObjEnum()).getDbSubObjJobs(dbTypeEnum);
		if(StringUtils.isNotBlank(selectedSubJobs)){
			String types[] = selectedSubJobs.split(",");
			List<DbSubObjEnum> subObjEnumList = new ArrayList<DbSubObjEnum>();
			for (int i = 0; i < types.length; i++) {
				try {
					DbSubObjEnum objEnum = DbSubObjEnum.valueOf(types[i]);
					if(Arrays.asList(subs).contains(objEnum)){
						subObjEnumList.add(objEnum);
					}
				} catch (Exception e) {
					logBean.addInfo(types[i]+"-针对当前数据库"+dbTypeEnum+"不是有效的子任务类型");
					continue;
				}
			}
			
			subs = subObjEnumList.toArray(new DbSubObjEnum[subObjEnumList.size()]);
		}
		return subs;
	}
	
	
	/**
	 * Maps each directory name to its object name with DirNameUtil, keeping the list order, so
	 * index i of the result matches index i of the input.
	 */
	protected List<String> getObjNameList(List<String> tabDirNames) throws Exception{
		List<String> resultList = new ArrayList<>();
		for (String s : tabDirNames) {
			resultList.add(DirNameUtil.toObjName(s));
		}
		return resultList;
	}
	
	
	/**
	 * Does the reverse of getObjNameList, using the default letter case of the current database
	 * type.
	 */
	protected List<String> getDirNameList(List<String> tabObjNames) throws Exception{
		List<String> resultList = new ArrayList<>();
		for (String s : tabObjNames) {
			resultList.add(DirNameUtil.toDirName(s, DefaultCase.getDefaultCase(dbTypeEnum)));
		}
		return resultList;
	}
	
	

	
}
