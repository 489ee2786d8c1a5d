package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.io.File;
import java.math.BigInteger;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;

/**
 * MySQL数据导入
 */
public class MysqlImpDataTool extends AbsImpData {

	public MysqlImpDataTool(File wDir, Map<File, List<Object[]>> maskMap, JdbcBean jdbc, int threadNum, int commitLineNum) {
		super(wDir, maskMap, jdbc, threadNum, commitLineNum);
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.mysql;
	}

	/**
	 * A BIT cell holds binary digits and goes in as the number they spell; any other cell goes in as
	 * text for the server to convert to the column's type, and null as NULL.
	 */
	@Override
	protected void setCell(PreparedStatement ps, int index, String cell, String colType, int sqlType) throws Exception {
		if (cell != null && "BIT".equals(colType)) {
			ps.setObject(index, new BigInteger(cell, 2));
		} else {
			ps.setString(index, cell);
		}
	}
}
