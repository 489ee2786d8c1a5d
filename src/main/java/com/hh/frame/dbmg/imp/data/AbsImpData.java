/*
 * Imports exported table folders into a JDBC database on a fixed pool, one task per folder. Each
 * task reads the meta file for column names and types, asks the target table for its SQL types,
 * then sends every csv row through one prepared INSERT in batches. Progress is kept under dirFile
 * by folder name, so a rerun skips finished tables and committed rows. The workers share
 * finishedTabNum and runningTabs, which getInfo reads while they run; subclasses adapt names and
 * binding through toTargetName, setBytes and setCell.
 */
package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.common.base.LogBean;
import com.hh.frame.common.util.db.SqlStrUtil;
import com.hh.frame.dbmg.ExpFileUtil;
import com.hh.frame.dbmg.base.AbsMThread;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.hh.frame.dbmg.base.MgVar;
import com.hh.frame.dbmg.exp.data.ExpEnum;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvParser;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据导入: loads the table folders written by the export tools (N.csv, N.dat, meta.txt, null.flag),
 * up to threadNum tables at once. The progress of each table is kept in wDir/<folder>:
 * current_line.txt holds the rows committed so far and perfect.log marks a finished table.
 */
public abstract class AbsImpData extends AbsMThread {

	/** Meta types whose cells point at bytes in N.dat ("offset_length"). */
	private static final List<String> BYTE_LOB_TYPES = Arrays.asList("BLOB", "BYTEA", "OID", "GEOMETRY");
	private static final String CLOB_TYPE = "CLOB";

	/** The table folders to import, with their masking policies (none on import). */
	protected Map<File, List<Object[]>> maskMap;
	/**
	 * Rows per commit. At 0 or below, ++batch never equals it, so a table goes in as one final
	 * commit and a stop is not seen.
	 */
	protected int commitLineNum;
	/**
	 * Copy-on-write so that getInfo can iterate while workers add and remove.
	 */
	private List<String> runningTabs = new CopyOnWriteArrayList<String>();

	public AbsImpData(File wDir, Map<File, List<Object[]>> maskMap, JdbcBean jdbc, int threadNum, int commitLineNum) {
		super(wDir, jdbc, threadNum);
		this.maskMap = maskMap;
		this.commitLineNum = commitLineNum;
		info.addInfo("初始化完成，等待调用...");
	}

	/**
	 * Blocks until every task ends. A failed table is logged and the rest go on, and DONE is set
	 * even if waiting fails.
	 */
	public void doImp() {
		jobStatus = JobStatus.RUNNING;
		info.addInfo("开始执行导入...");
		try {
			List<File> tabDirs = new ArrayList<File>(maskMap.keySet());
			tabDirs.sort(Comparator.comparing(File::getName));
			// Math.max turns a threadNum of 0 or below into one thread instead of an exception.
			ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, threadNum));
			for (File tabDir : tabDirs) {
				pool.execute(() -> impTabThread(tabDir));
			}
			// Queued tasks still run after shutdown; each one checks the stop request itself when
			// it starts.
			pool.shutdown();
			while (!pool.awaitTermination(100, TimeUnit.MILLISECONDS)) {
				// 等待所有表导入结束
			}
			info.addInfo("结束导入");
		} catch (Exception e) {
			info.addErr(e);
		} finally {
			jobStatus = JobStatus.DONE;
		}
	}

	private void impTabThread(File tabDir) {
		String tabName = tabDir.getName();
		if (receStop) {
			return;
		}
		runningTabs.add(tabName);
		try {
			File progDir = new File(dirFile, tabName);
			File perfectFile = new File(progDir, MgVar.PERFECT_LOG);
			if (perfectFile.exists()) {
				info.addInfo(tabName + "：已导入完成，跳过");
			} else {
				FileUtils.forceMkdir(progDir);
				info.addInfo(tabName + "：开始导入");
				// False means a stop: with no perfect.log, a rerun resumes from the saved row
				// count.
				if (impTab(tabDir, progDir)) {
					FileUtils.writeStringToFile(perfectFile, "导入完成", "UTF-8");
					info.addInfo(tabName + "：导入完成");
				}
			}
			if (perfectFile.exists()) {
				// ++ on a volatile is a read then a write; without the lock, two workers could
				// lose a count.
				synchronized (this) {
					finishedTabNum++;
				}
			}
		} catch (Exception e) {
			addThreadError(String.valueOf(e), tabName);
		} finally {
			runningTabs.remove(tabName);
		}
	}

	/**
	 * Imports one table folder into the table DirNameUtil.toObjName(folder) of jdbc's schema.
	 * Returns true when all its rows are in, false when a stop ended it first.
	 */
	protected boolean impTab(File tabDir, File progDir) throws Exception {
		CsvContainer meta = new CsvReader().read(new File(tabDir, MgVar.EXP_META_FILE), StandardCharsets.UTF_8);
		List<String> colNames = meta.getRow(0).getFields();
		List<String> colTypes = meta.getRow(1).getFields();
		File nullFlagFile = new File(tabDir, MgVar.NULL_FLAG_FILE);
		String nullFlag = nullFlagFile.exists() ? FileUtils.readFileToString(nullFlagFile, "UTF-8") : MgVar.NULL_FLAG;

		// With mysql, schema db and object name t, this gives `db`.`t`; other databases use double
		// quotes.
		String table = SqlStrUtil.dealDoubleQuote(getDbType(), toTargetName(DirNameUtil.toObjName(tabDir.getName())));
		if (StringUtils.isNotBlank(jdbc.getSchema())) {
			table = SqlStrUtil.dealDoubleQuote(getDbType(), jdbc.getSchema()) + "." + table;
		}
		List<String> cols = new ArrayList<String>();
		for (String colName : colNames) {
			cols.add(SqlStrUtil.dealDoubleQuote(getDbType(), toTargetName(colName)));
		}
		String colStr = StringUtils.join(cols, ",");

		Connection conn = newConn(jdbc);
		try {
			// Rows land only at the commits impRows paces, which keeps the saved row count in step
			// with the table.
			conn.setAutoCommit(false);
			int[] sqlTypes = new int[cols.size()];
			try (Statement st = conn.createStatement();
					ResultSet rs = st.executeQuery("select " + colStr + " from " + table + " where 1=0")) {
				ResultSetMetaData rsMeta = rs.getMetaData();
				for (int i = 0; i < sqlTypes.length; i++) {
					sqlTypes[i] = rsMeta.getColumnType(i + 1);
				}
			}
			String insert = "insert into " + table + " (" + colStr + ") values ("
					+ StringUtils.repeat("?", ",", cols.size()) + ")";
			try (PreparedStatement ps = conn.prepareStatement(insert)) {
				return impRows(tabDir, progDir, new RowWriter() {
					@Override
					public void addRow(List<String> fields, File datFile) throws Exception {
						// Extra cells are ignored; a row with fewer cells than columns throws and
						// fails the table.
						for (int i = 0; i < sqlTypes.length; i++) {
							setValue(ps, i + 1, fields.get(i), colTypes.get(i), sqlTypes[i], datFile, nullFlag);
						}
						ps.addBatch();
					}

					@Override
					public void commit() throws Exception {
						// The count file is written only after this returns, so a failed batch or
						// commit leaves it at the last good commit.
						ps.executeBatch();
						conn.commit();
					}
				});
			}
		} finally {
			closeConn(conn);
		}
	}

	/**
	 * Hands the rows of the folder's N.csv files, in number order, to the writer, skipping the rows
	 * committed by an earlier run. It commits every commitLineNum rows and at the end, and keeps the
	 * count in progDir's current_line.txt; a stop ends it after a commit, returning false.
	 */
	protected boolean impRows(File tabDir, File progDir, RowWriter writer) throws Exception {
		File lineFile = new File(progDir, MgVar.EXP_LINE_STATUS_FILE);
		long done = lineFile.exists() ? Long.parseLong(FileUtils.readFileToString(lineFile, "UTF-8").trim()) : 0;
		// row counts every csv row across the files, so skipping crosses files: with 1000-row
		// files and 1500 done, all of 1.csv and the first 500 rows of 2.csv are skipped.
		long row = 0;
		int batch = 0;
		for (File csv : ExpFileUtil.getFiles(tabDir, ExpEnum.csv)) {
			File datFile = new File(tabDir, StringUtils.substringBeforeLast(csv.getName(), ".") + ".dat");
			CsvReader reader = new CsvReader();
			// A row whose only cell is empty is written as an empty line; it is still a row.
			reader.setSkipEmptyRows(false);
			try (CsvParser parser = reader.parse(csv, StandardCharsets.UTF_8)) {
				CsvRow csvRow;
				while ((csvRow = parser.nextRow()) != null) {
					// row already counts the current row when it is added, so the count saved
					// after a commit equals the rows committed.
					if (row++ < done) {
						continue;
					}
					writer.addRow(csvRow.getFields(), datFile);
					// With commitLineNum 500, commits follow the 500th and 1000th new rows, and
					// each one saves the total count.
					if (++batch == commitLineNum) {
						writer.commit();
						batch = 0;
						FileUtils.writeStringToFile(lineFile, row + "", "UTF-8");
						// Checked right after a commit, so a stop never leaves added rows
						// uncommitted.
						if (receStop) {
							info.addInfo("接收到停止命令...");
							return false;
						}
					}
				}
			}
		}
		// Covers the last partial batch; the saved count then equals every row in the files.
		writer.commit();
		FileUtils.writeStringToFile(lineFile, row + "", "UTF-8");
		return true;
	}

	/** The target's name for a source table or column name; the same name by default. */
	protected String toTargetName(String name) {
		return name;
	}

	/**
	 * A cell equal to the null flag is NULL. A LOB cell holds "offset_length" into N.dat, empty for
	 * NULL: bytes for BLOB, BYTEA, OID and GEOMETRY, UTF-8 text for CLOB. NULL and any other cell go to
	 * setCell.
	 */
	private void setValue(PreparedStatement ps, int index, String cell, String colType, int sqlType,
			File datFile, String nullFlag) throws Exception {
		boolean isClob = CLOB_TYPE.equals(colType);
		// The null flag is tested first for every type. An empty cell is NULL only for LOB types,
		// and an empty plain cell reaches setCell as "".
		if (cell.equals(nullFlag) || (cell.isEmpty() && (isClob || BYTE_LOB_TYPES.contains(colType)))) {
			setCell(ps, index, null, colType, sqlType);
		} else if (isClob) {
			ps.setString(index, new String(readLob(datFile, cell), StandardCharsets.UTF_8));
		} else if (BYTE_LOB_TYPES.contains(colType)) {
			setBytes(ps, index, readLob(datFile, cell), colType);
		} else {
			setCell(ps, index, cell, colType, sqlType);
		}
	}

	/** Hands the bytes of a BLOB, BYTEA, OID or GEOMETRY cell to the column. */
	protected void setBytes(PreparedStatement ps, int index, byte[] bytes, String colType) throws Exception {
		ps.setBytes(index, bytes);
	}

	/** Hands a plain cell, null for NULL, to the driver to convert to the column's type. */
	protected void setCell(PreparedStatement ps, int index, String cell, String colType, int sqlType) throws Exception {
		if (cell == null) {
			ps.setNull(index, sqlType);
		} else {
			// The driver converts the text to the column's type, such as "42" for an INTEGER
			// column.
			ps.setObject(index, cell, sqlType);
		}
	}

	/**
	 * Reads the slice a cell names: 1024_16 reads 16 bytes from byte 1024 of N.dat, opening the
	 * file afresh each time. A slice past the end makes readFully throw.
	 */
	private byte[] readLob(File datFile, String cell) throws Exception {
		long offset = Long.parseLong(StringUtils.substringBefore(cell, "_"));
		byte[] bytes = new byte[Integer.parseInt(StringUtils.substringAfter(cell, "_"))];
		try (RandomAccessFile raf = new RandomAccessFile(datFile, "r")) {
			raf.seek(offset);
			raf.readFully(bytes);
		}
		return bytes;
	}

	/** Builds the runtime info afresh on each call. */
	@Override
	public LogBean getInfo() {
		StringBuffer sb = new StringBuffer();
		sb.append("总共导入线程数为：" + threadNum + "\n");
		sb.append("正在运行线程数为：" + runningTabs.size() + "\n");
		sb.append("总共要导入的表格数为：" + maskMap.size() + "\n");
		sb.append("完成导入的表格数为：" + finishedTabNum + "\n");
		// Includes running tables: 10 folders with 4 finished and 2 running show 6 still to
		// import.
		sb.append("还未导入的表格数为：" + (maskMap.size() - finishedTabNum) + "\n");
		sb.append("正在导入的表格有：\n");
		for (String tabName : runningTabs) {
			sb.append(tabName + "\n");
		}
		info.setRunTimeInfo(sb.toString());
		return info;
	}

	/** Receives the rows of one table folder. */
	protected interface RowWriter {
		void addRow(List<String> fields, File datFile) throws Exception;

		void commit() throws Exception;
	}
}
