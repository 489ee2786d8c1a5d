/*
 * Exports the rows of a MySQL query into CSV or another ExpEnum format, using a writer inherited
 * from AbsExpData, and moves the output into a new file every linePerFile rows. expData runs the
 * query and maps each column to a MysqlSelType, from getTypeList or from a meta file. It then
 * writes each row field by field; in csv mode, binary and geometry values go to a side data file
 * through OraLobRead and only their position and length are written. Column names, types and BIT
 * lengths are saved in the meta file, which later runs read back so the layout stays the same.
 * currentRow is shared state that drives resuming, file splitting and the stop at top.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.OraLobRead;
import de.siegmar.fastcsv.reader.CsvParser;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;
import de.siegmar.fastcsv.writer.CsvAppender;
import de.siegmar.fastcsv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.MysqlSelType;
import com.mysql.cj.MysqlType;
import com.mysql.cj.result.Field;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class MysqlExpDataTool extends AbsExpData {
    /** Bit length of each BIT column, by column index; the meta file keeps it on its third line. */
    private Map<Integer, Integer> bitLens = new HashMap<>();

    /**
     * Reading an existing meta file here fills colNames, queryTypeList and bitLens before any
     * export, so a rerun over the same directory keeps the recorded layout.
     */
    public MysqlExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
        super(select, dirFile, linePerFile, ExpEnum.csv);
        if (metaFile.exists()) setColNameAndTypeFromMetaFile();
        info.addInfo("初始化完成，等待调用...");
    }

    /**
     * Passes insertVm to the parent in place of an ExpEnum; otherwise the same as the first
     * constructor.
     */
    public MysqlExpDataTool(String select, File dirFile, int linePerFile, String insertVm) throws IOException {
        super(select, dirFile, linePerFile, insertVm);
        if (metaFile.exists()) setColNameAndTypeFromMetaFile();
        info.addInfo("初始化完成，等待调用...");
    }

    public MysqlExpDataTool(String select, File dirFile, int linePerFile, ExpEnum expEnum) throws IOException {
        super(select, dirFile, linePerFile, expEnum);
        if (metaFile.exists()) setColNameAndTypeFromMetaFile();
        info.addInfo("初始化完成，等待调用...");
    }


    @Override
    public List<File> expData(Connection conn, long top) {
        boolean topStop = false;
        MysqlSelType type;
        ResultSet rs = null;
        List<File> bufCsvFiles = null;
        try {
            if (!expPrepare()) {
                doSuc = true;
                return null;
            }
            bufCsvFiles = getCsvFilesFromBuffer(top);
            if (bufCsvFiles != null) {
                doSuc = true;
                if (top != -1) topStop = true;
                return bufCsvFiles;
            }
            // Mask keys are lowercased because the lookups below use
            // colNames.get(i).toLowerCase(). If two keys differ only by case, one of them
            // overwrites the other.
            if (null != maskRule && maskRule.size() != 0) {
                Set<String> colNameSet = maskRule.keySet();
                Map<String, Object[]> resultMap = new HashMap<>();
                for (String s : colNameSet) {
                    String newKey = s.toLowerCase();
                    resultMap.put(newKey, maskRule.get(s));
                }
                maskRule = resultMap;
            }
            // Only csv mode gets a LOB writer on dataTmp at dataPos; other formats write null_flag
            // for binary columns.
            if (expEnum == ExpEnum.csv) lobRead = new OraLobRead(dataTmp, dataPos);

            ps = conn.createStatement(
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            ps.setFetchSize(fetchSize);
            info.addInfo("正在查询数据库...");
            // The offset argument is not used by getScopeSql; rows already exported are skipped in
            // the loop below instead.
            String sql = getScopeSql(select, currentRow, top);
            rs = ps.executeQuery(sql);
            info.addInfo("完成查询数据库");
            ResultSetMetaData rsMetaData = rs.getMetaData();
            setColNameAndType(rsMetaData);
            info.addInfo("正在导出数据..");
            if (isExpTitle) appendColNames(writer, colNames);
            int count = 0;
            while (rs.next()) {
                if (receStop) {
                    info.addInfo("接收到停止命令...");
                    break;
                }
                // Rows below currentRow were exported by an earlier run and are read and
                // discarded. For example, currentRow 500 skips the first 500 rows of the result.
                if (count < currentRow) {
                    count++;
                    continue;
                }
                for (int i = 0; i < queryTypeList.size(); i++) {
                    type = (MysqlSelType) queryTypeList.get(i);
                    Object obj = rs.getObject(i + 1);
                    // SQL NULL becomes null_flag whatever the column type.
                    if (obj == null) {
                        writer.appendField(colNames.get(i), type, null_flag);
                    } else {
                        switch (type) {
                            case BLOB:
                            case GEOMETRY:
                                if (expEnum == ExpEnum.csv) {
                                    writeBlob(rs, i + 1, colNames.get(i).toLowerCase());
                                } else {
                                    writer.appendField(colNames.get(i), type, null_flag);
                                }
                                break;
                            case YEAR:
                                // Only the text before the first "-" of the value is kept, and
                                // that year text is masked.
                                writer.appendField(colNames.get(i), type, maskValue(StringUtils.substringBefore(obj.toString(), "-"), colNames.get(i).toLowerCase()));
                                break;
                            case BIT:
                                // BIT values are taken as raw bytes and trimmed to the recorded
                                // length; they do not go through maskValue.
                                byte[] bytes = rs.getBytes(i + 1);
                                writer.appendField(colNames.get(i), type, getBit(bytes, bitLens.getOrDefault(i, 0)));
                                break;
                            case TINYINT:
                                // TINYINT is written as the number from getShort instead of
                                // obj.toString().
                                writer.appendField(colNames.get(i), type, maskValue(rs.getShort(i + 1) + "", colNames.get(i).toLowerCase()));
                                break;
                            default:
                                writer.appendField(colNames.get(i), type, maskValue(obj.toString(), colNames.get(i).toLowerCase()));
                                break;
                        }
                    }
                }
                writer.endLine();
                currentRow++;
                count++;
                // Each time currentRow reaches a multiple of linePerFile, the temp file is moved
                // out. With linePerFile 1000 that happens after rows 1000 and 2000. In csv mode a
                // fresh LOB writer then continues from dataPos.
                if (currentRow % linePerFile == 0) {
                    if (lobRead != null) lobRead.close();
                    mvTmpFile();
                    if (expEnum == ExpEnum.csv)
                        lobRead = new OraLobRead(dataTmp, dataPos);
                }
                // currentRow includes rows from earlier runs, so top limits the total row count,
                // not the rows written in this call.
                if (currentRow == top) {
                    topStop = true;
                    break;
                }
            }
            info.addInfo("完成导出数据");
            if (lobRead != null) {
                lobRead.close();
                lobRead = null;
            }
            // Rows past csvFileNum * linePerFile are still in the temp file. For example, with
            // linePerFile 1000, two finished files and currentRow 2350, the last 350 rows are
            // moved. The long cast keeps the product from overflowing int.
            if (currentRow > (long) csvFileNum * linePerFile) {
                mvTmpFile();
            }
            doSuc = true;
        } catch (Exception e) {
            info.addErr(e);
        } finally {
            // Temp files are deleted on success and on failure, except a temp file that a top served
            // from the files returns. On an exception the error goes only to info, doSuc is not set,
            // and csvFiles is still returned.
            doClose(rs, topStop);
            if (bufCsvFiles == null || !bufCsvFiles.contains(csvTmp)) FileUtils.deleteQuietly(csvTmp);
            FileUtils.deleteQuietly(dataTmp);
        }
        return csvFiles;
    }

    @Override
    public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
        // An existing meta file takes priority over the result set, so a resumed run keeps the
        // names and types recorded first. The first line holds column names, the second line
        // holds MysqlSelType names and the third the bit length of each BIT column.
        if (metaFile.exists()) setColNameAndTypeFromMetaFile();
        else {
            CsvAppender metaAppender = null;
            try {
                colNames = new ArrayList<>();
                for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
                    colNames.add(rsMetaData.getColumnName(i + 1));
                }
                // getTypeList fills bitLens, so it must run before the third meta line is written.
                queryTypeList = getTypeList(rsMetaData);
                metaAppender = new CsvWriter().append(metaFile, StandardCharsets.UTF_8);
                for (String s : colNames) {
                    metaAppender.appendField(s);
                }
                metaAppender.endLine();
                for (Enum<?> e : queryTypeList) {
                    metaAppender.appendField(e.name());
                }
                metaAppender.endLine();
                for (int i = 0; i < colNames.size(); i++) {
                    // Columns that are not BIT get 0 on this line.
                    metaAppender.appendField(bitLens.getOrDefault(i, 0) + "");
                }
                metaAppender.endLine();
            } finally {
                if (metaAppender != null) metaAppender.close();
            }
        }
    }

    @Override
    protected String getScopeSql(String sql, long offset, long top) {
        if (top < 0) return sql;
        if (!sql.trim().toLowerCase().startsWith("show ")) {
            if (!hasLimit(sql)) sql = String.format("%s limit %d ", sql, top);
        }
        return sql;
    }

    /**
     * The column's binary stream is masked and appended to the data file. The field holds the
     * start position and the length, so dataPos 0 and 120 bytes give "0_120", and dataPos then
     * moves to lobRead.getCurPos(). A negative length writes an empty field and leaves dataPos
     * unchanged.
     */
    private void writeBlob(ResultSet rs, int index, String colName) throws Exception {
        InputStream is = rs.getBinaryStream(index);
        long len = lobRead.writeStream2File(maskInputstreamValue(is, colName));
        if (len >= 0) {
            writer.appendField(colNames.get(index - 1), null, dataPos + "_" + len);
            dataPos = lobRead.getCurPos();
        } else {
            writer.appendField(colNames.get(index - 1), null, "");
        }
    }

    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException {
        CsvParser csvParser = null;
        try {
            colNames = new ArrayList<>();
            queryTypeList = new ArrayList<>();
            csvParser = new CsvReader().parse(metaFile, StandardCharsets.UTF_8);
            CsvRow row = csvParser.nextRow();
            // Replaces the empty list created above with the parsed names.
            colNames = row.getFields();
            row = csvParser.nextRow();
            for (String s : row.getFields()) {
                queryTypeList.add(MysqlSelType.valueOf(s));
            }
            row = csvParser.nextRow();
            for (int i = 0; row != null && i < row.getFieldCount(); i++) {
                bitLens.put(i, Integer.valueOf(row.getField(i)));
            }
        } finally {
            if (csvParser != null) csvParser.close();
        }
    }

    /**
     * The binary type names are matched without regard to case, but the other names must match
     * exactly; any name not listed maps to OTHER. As a side effect, bitLens gets an entry, keyed
     * by the zero-based column index, for each column that stays BIT.
     */
    private List<Enum<?>> getTypeList(ResultSetMetaData rsMetaData) throws SQLException {
        List<Enum<?>> qTypeList = new ArrayList<>();
        for (int i = 0; i < rsMetaData.getColumnCount(); i++) {
            String typeName = rsMetaData.getColumnTypeName(i + 1);
            if (StringUtils.equalsAnyIgnoreCase(typeName, "TINYBLOB", "BLOB", "MEDIUMBLOB", "LONGBLOB", "BINARY", "VARBINARY")) {
                qTypeList.add(MysqlSelType.BLOB);
            } else if (typeName.equals("GEOMETRY")) {
                qTypeList.add(MysqlSelType.GEOMETRY);
            } else if (typeName.equals("YEAR")) {
                qTypeList.add(MysqlSelType.YEAR);
            } else if (typeName.equals("BIT")) {
                boolean isRealBit = true;
                Long bitLen = 0L;
                if (rsMetaData instanceof com.mysql.cj.jdbc.result.ResultSetMetaData) {
                    com.mysql.cj.jdbc.result.ResultSetMetaData mysqlMeta = (com.mysql.cj.jdbc.result.ResultSetMetaData) rsMetaData;
                    Field[] fields = mysqlMeta.getFields();
                    // Only a field with the BIT type id keeps BIT and its length. Any other id
                    // under the name BIT is exported as TINYINT. With non-MySQL metadata, BIT
                    // keeps length 0.
                    if (fields[i].getMysqlTypeId() != MysqlType.FIELD_TYPE_BIT) {
                        isRealBit = false;
                    } else {
                        bitLen = fields[i].getLength();
                    }
                }
                if (isRealBit) {
                    bitLens.put(i, bitLen.intValue());
                    qTypeList.add(MysqlSelType.BIT);
                } else {
                    qTypeList.add(MysqlSelType.TINYINT);
                }
            } else if (typeName.equals("TINYINT")) {
                qTypeList.add(MysqlSelType.TINYINT);
            } else {
                qTypeList.add(MysqlSelType.OTHER);
            }
        }
        return qTypeList;
    }

    /**
     * Each byte becomes eight characters, most significant bit first. When bitLen is not a
     * multiple of 8, only the last bitLen characters are kept: BIT(3) with byte 0x05 gives
     * "00000101", which becomes "101". A bitLen of 0 or 16 returns every bit.
     */
    private static String getBit(byte[] bytes, int bitLen) {
        StringBuffer sb = new StringBuffer();
        for (byte byteVal : bytes) {
            sb.append((byteVal >> 7) & 0x1).append((byteVal >> 6) & 0x1).append((byteVal >> 5) & 0x1)
                    .append((byteVal >> 4) & 0x1).append((byteVal >> 3) & 0x1).append((byteVal >> 2) & 0x1)
                    .append((byteVal >> 1) & 0x1).append((byteVal) & 0x1);
        }
        if (bitLen % 8 != 0) return sb.substring(sb.length() - bitLen);
        else return sb.toString();
    }

    /**
     * Only the text after the last ")" is checked, so a limit inside a subquery is ignored. For
     * example, "select * from (select a from t limit 5) x" checks ") x" and returns false. Any
     * occurrence of "limit" in that tail counts, including inside a name.
     */
    public static boolean hasLimit(String sql) {
        int lastBracketsIndex = sql.lastIndexOf(")");
        String str;
        if (lastBracketsIndex == -1) str = sql;
        else str = sql.substring(lastBracketsIndex);
        return str.toLowerCase().contains("limit");
    }

}
