/*
 * Plugs MySQL into AbsExpMData: for each table it makes a MysqlExpDataTool from the select and
 * folder it is handed, and it reports mysql as its database type. The second constructor adds top.
 */
package com.hh.frame.dbmg.exp.data.multi;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.exp.data.AbsExpData;
import com.hh.frame.dbmg.exp.data.MysqlExpDataTool;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * MySQL多表导出: one MysqlExpDataTool per table.
 */
public class MysqlExpMDataTool extends AbsExpMData {
	public MysqlExpMDataTool(JdbcBean jdbc, File dirFile, List<String> tabNames,
			int linePerFile, int fetchSize, int threadNum) {
		super(jdbc, dirFile, tabNames, linePerFile, fetchSize, threadNum);
	}

	public MysqlExpMDataTool(JdbcBean jdbc, File dirFile, List<String> tabNames,
			int linePerFile, int fetchSize, int threadNum, int top) {
		super(jdbc, dirFile, tabNames, linePerFile, fetchSize, threadNum, top);
	}

	@Override
	protected AbsExpData newExpData(String selectStr, File tabFile, int linePerFile) throws IOException {
		// A fresh tool per call, so tables share no export state.
		return new MysqlExpDataTool(selectStr, tabFile, linePerFile);
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.mysql;
	}
}
