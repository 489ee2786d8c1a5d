package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.SqlStrUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * PostgreSQL to Oracle: the source's table and column names take the target's case.
 */
public class Pg2OraImpDataTool extends OraImpDataTool {

	public Pg2OraImpDataTool(File wDir, Map<File, List<Object[]>> maskMap, JdbcBean jdbc, int threadNum, int commitLineNum) {
		super(wDir, maskMap, jdbc, threadNum, commitLineNum);
	}

	@Override
	protected String toTargetName(String name) {
		return SqlStrUtil.toProperDbObjName(name, getDbType());
	}
}
