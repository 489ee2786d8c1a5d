package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 神通数据导入
 */
public class OscarImpDataTool extends AbsImpData {

	public OscarImpDataTool(File wDir, Map<File, List<Object[]>> maskMap, JdbcBean jdbc, int threadNum, int commitLineNum) {
		super(wDir, maskMap, jdbc, threadNum, commitLineNum);
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.oscar;
	}
}
