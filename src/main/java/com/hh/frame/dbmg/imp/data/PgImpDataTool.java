package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.postgresql.PGConnection;
import org.postgresql.largeobject.LargeObject;
import org.postgresql.largeobject.LargeObjectManager;

/**
 * PostgreSQL数据导入, for a hhdb or pgsql target alike
 */
public class PgImpDataTool extends AbsImpData {

	public PgImpDataTool(File wDir, Map<File, List<Object[]>> maskMap, JdbcBean jdbc, int threadNum, int commitLineNum) {
		super(wDir, maskMap, jdbc, threadNum, commitLineNum);
	}

	@Override
	protected DBTypeEnum getDbType() {
		return jdbc.getDbType();
	}

	/** An OID cell's bytes go into a new large object of the target, and the column gets its oid. */
	@Override
	protected void setBytes(PreparedStatement ps, int index, byte[] bytes, String colType) throws Exception {
		if ("OID".equals(colType)) {
			LargeObjectManager lom = ps.getConnection().unwrap(PGConnection.class).getLargeObjectAPI();
			long oid = lom.createLO();
			LargeObject lo = lom.open(oid, LargeObjectManager.WRITE);
			lo.write(bytes);
			lo.close();
			ps.setLong(index, oid);
		} else {
			super.setBytes(ps, index, bytes, colType);
		}
	}

	/** An untyped parameter, NULL too: the server converts the text to the column's type. */
	@Override
	protected void setCell(PreparedStatement ps, int index, String cell, String colType, int sqlType) throws Exception {
		ps.setObject(index, cell, Types.OTHER);
	}
}
