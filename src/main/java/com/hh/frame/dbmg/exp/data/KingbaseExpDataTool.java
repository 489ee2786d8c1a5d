/*
 * Exports the rows of a query into CSV files of at most linePerFile rows each. In csv mode, binary
 * and large-object columns go to a side data file, and the CSV cell holds an "offset_length"
 * reference into that file. Column names and per-column type tags come from the query metadata
 * once and are saved to the meta file. Later instances reread that file, so a resumed export keeps
 * the same types. expData resumes at currentRow through a LIMIT/OFFSET wrapper, rotates files with
 * mvTmpFile every linePerFile rows, and deletes its temp files in finally.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.common.util.db.lob.OraLobRead;
import com.hh.frame.common.util.db.lob.PgLobUtil;
import de.siegmar.fastcsv.reader.CsvParser;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;
import de.siegmar.fastcsv.writer.CsvAppender;
import de.siegmar.fastcsv.writer.CsvWriter;
import com.hh.frame.dbmg.exp.data.seltype.KingbaseSelType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 基于pgsql的数据库导出工具
 *
 */
public class KingbaseExpDataTool extends AbsExpData{

    /**
     * 初始化导出数据工具
     * @param select 查询语句
     * @param dirFile 数据目录
     * @param linePerFile 每个文件数据行数
     * @throws IOException
     */
    public KingbaseExpDataTool(String select, File dirFile, int linePerFile) throws IOException {
        super(select, dirFile, linePerFile, ExpEnum.csv);

        // When a meta file from an earlier run exists, column names and types are loaded here, so
        // they are known before any query runs.
        if(metaFile.exists()){
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    public KingbaseExpDataTool(String select, File dirFile, int linePerFile,String insertVm) throws IOException {
        super(select, dirFile, linePerFile,insertVm);

        if(metaFile.exists()){
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    public KingbaseExpDataTool(String select, File dirFile, int linePerFile,ExpEnum expEnum) throws IOException {
        super(select, dirFile, linePerFile,expEnum);

        if(metaFile.exists()){
            setColNameAndTypeFromMetaFile();
        }
        info.addInfo("初始化完成，等待调用...");
    }

    @Override
    public List<File> expData(Connection conn, long top){
        ResultSet rs = null;
        List<File> bufCsvFiles = null;

        boolean topStop = false;

        try{
            // A false expPrepare counts as a successful call with nothing to do, and null is
            // returned instead of a file list.
            if(!expPrepare()){
                doSuc = true;
                return null;
            }
            // A non-null result from files already produced ends the call here; the finally block
            // still runs, and topStop is passed to doClose when a row limit was given.
            bufCsvFiles = getCsvFilesFromBuffer(top);
            if(bufCsvFiles != null){
                doSuc = true;
                if(top != -1){
                    topStop = true;
                }
                return bufCsvFiles;
            }

            if(expEnum == ExpEnum.csv){
                // lobRead appends LOB content to dataTmp starting at dataPos, the running offset
                // that CLOB and BLOB references record.
                lobRead = new OraLobRead(dataTmp,dataPos);
            }

            // Rows already exported are skipped by offset, e.g. currentRow 2000 and top 500 give
            // "SELECT * FROM (...) A LIMIT 500 OFFSET 2000".
            String sel = getScopeSql(select,currentRow,top);

            ps = conn.createStatement(
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            if(!conn.getAutoCommit()){
                ps.setFetchSize(fetchSize);
            }
            info.addInfo("正在查询数据库...");
            rs = ps.executeQuery(sel);
            info.addInfo("完成查询数据库");

            ResultSetMetaData rsMetaData = rs.getMetaData();

            // Meta-file types win over this result set's metadata when the file exists, keeping a
            // resumed export consistent with its first run.
            setColNameAndType(rsMetaData);

            info.addInfo("正在导出数据..");

            if(isExpTitle){
                appendColNames(writer, colNames);
            }

            while (rs.next()) {
                // The stop flag is checked once per row, so a stop takes effect between rows and
                // the rows already written stay counted.
                if(receStop){   //接收到停止命令
                    info.addInfo("接收到停止命令...");
                    break;
                }

                // Entry i of queryTypeList describes JDBC column i+1, so its order must match the
                // result's column order.
                for(int i = 0;i<queryTypeList.size();i++){
                    KingbaseSelType type = (KingbaseSelType)queryTypeList.get(i);
                    switch (type)
                    {
                        case BYTEA:
                            // Outside csv mode, binary content is not exported and the cell gets
                            // null_flag.
                            if(expEnum == ExpEnum.csv){
                                dataPos = writeBytea(rs,i+1,dataPos);
                            }else{
                                writer.appendField(colNames.get(i),type,null_flag);
                            }
                            break;
                        case OID:
                            // If reading the large object for this id throws, csv mode writes the
                            // bare id number in the cell instead.
                            long oid = rs.getLong(i+1);
                            try{
                                if(expEnum == ExpEnum.csv){
                                    dataPos = writeOid(conn,oid,dataPos);
                                }else{
                                    writer.appendField(colNames.get(i),type,null_flag);
                                }
                            }catch (Exception e){
                                if(expEnum == ExpEnum.csv){
                                    writer.appendField(colNames.get(i),type,oid+"");
                                }
                            }
                            break;
                        case BIT:
                        case MONEY:
                        case XML:
                        case TIME:
                        case REFCURSOR:
                            // These types are read as text with getString rather than getObject,
                            // then passed through maskValue.
                            String str = rs.getString(i+1);
                            if(str == null){
                                writer.appendField(colNames.get(i),type,null_flag);
                            }else{
                                writer.appendField(colNames.get(i),type,maskValue(str,colNames.get(i)));
                            }
                            break;
                        case BLOB:
                            if(expEnum == ExpEnum.csv){
                                writeBlob(rs,i+1,colNames.get(i));
                            }else{
                                writer.appendField(colNames.get(i),type,null_flag);
                            }
                            break;
                        case CLOB:
                            if(expEnum == ExpEnum.csv){
                                Clob clob = rs.getClob(i+1);
                                if(clob == null){
                                    // A null CLOB and a failed read (times < 0) both give an empty
                                    // cell, not null_flag.
                                    writer.appendField(colNames.get(i),type,"");
                                }else{
                                    // The masked character stream is copied into the data file;
                                    // the cell gets the start offset and the returned count, e.g.
                                    // "1024_3", then dataPos moves to lobRead's current position.
                                    int times = lobRead.reader2File(maskReaderValue(clob.getCharacterStream(),colNames.get(i)));
                                    if(times>=0){
                                        writer.appendField(colNames.get(i),type,dataPos+"_"+times);
                                        dataPos = lobRead.getCurPos();
                                    }else{
                                        writer.appendField(colNames.get(i),type,"");
                                    }
                                }
                            }else{
                                writer.appendField(colNames.get(i),type,null_flag);
                            }
                            break;
                        default:
                            Object obj = rs.getObject(i+1);
                            if(obj == null){
                                writer.appendField(colNames.get(i),type,null_flag);
                            }else{
                                writer.appendField(colNames.get(i),type,maskValue(obj.toString(),colNames.get(i)));
                            }
                            break;
                    }
                }

                writer.endLine();
                currentRow++;

                // With linePerFile 1000, rotation happens after rows 1000, 2000 and so on; lobRead
                // is closed before mvTmpFile and reopened on dataTmp at the current dataPos.
                if(currentRow % linePerFile == 0){
                    if(lobRead != null){
                        lobRead.close();
                    }

                    mvTmpFile();

                    if(expEnum == ExpEnum.csv){
                        lobRead = new OraLobRead(dataTmp,dataPos);
                    }
                }

                // top is compared with currentRow, which includes rows counted before this call.
                if(currentRow == top){
                    topStop = true;
                    break;
                }
            }
            info.addInfo("完成导出数据");

            if(lobRead != null){
                lobRead.close();
                lobRead = null;
            }

            // A trailing partial file is moved only when rows exceed the produced files' capacity,
            // e.g. 2500 rows, linePerFile 1000 and csvFileNum 2 give 2500 > 2000.
            if(currentRow > csvFileNum * linePerFile){
                mvTmpFile();
            }

            doSuc = true;
        }catch (Exception e){
            // On error, doSuc stays false and the error goes into info; csvFiles is still
            // returned.
            e.printStackTrace();
            info.addErr(e);
        }finally{
            // Closing and deleting temp files run on failure as well; a top served from the files
            // returns the temp file, so it stays.
            doClose(rs,topStop);

            if(bufCsvFiles == null || !bufCsvFiles.contains(csvTmp)){
                FileUtils.deleteQuietly(csvTmp);
            }
            FileUtils.deleteQuietly(dataTmp);
        }
        return csvFiles;
    }

    @Override
    public void setColNameAndType(ResultSetMetaData rsMetaData) throws SQLException, IOException {
        // A new meta file is written only when none exists: line one holds the column names, line
        // two the type enum names.
        if(metaFile.exists()){
            setColNameAndTypeFromMetaFile();
        }else{
            CsvAppender metaAppender = null;
            try{
                // colNames must be reset before getTypeList, because it appends each column name
                // as it maps that column's type.
                colNames = new ArrayList<String>();
                queryTypeList = getTypeList(rsMetaData);
                metaAppender = new CsvWriter().append(metaFile,StandardCharsets.UTF_8);
                for(String s : colNames){
                    metaAppender.appendField(s);
                }
                metaAppender.endLine();
                for(Enum<?> e : queryTypeList){
                    metaAppender.appendField(e.name());
                }
                metaAppender.endLine();
            }finally{
                if(metaAppender != null){
                    metaAppender.close();
                }
            }
        }
    }

    @Override
    protected String getScopeSql(String sql,long offset,long limit) {
        // A negative offset becomes 0 and a negative limit means no limit; offset 0 with no limit
        // returns the SQL unchanged, and offset 0 with limit 100 gives "LIMIT 100 OFFSET 0".
        if(offset < 0){
            offset = 0;
        }
        if(offset == 0 && limit < 0){
            return sql;
        }
        if(limit < 0){
            return String.format("SELECT * FROM (%s) A OFFSET %d",sql,offset);
        }else{
            return String.format("SELECT * FROM (%s) A LIMIT %d OFFSET %d",sql,limit,offset);
        }
    }

    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException {
        CsvParser csvParser = null;
        try{
            // The method expects the two rows written by setColNameAndType; a type name unknown to
            // KingbaseSelType makes valueOf throw IllegalArgumentException.
            colNames = new ArrayList<String>();
            queryTypeList = new ArrayList<>();
            csvParser = new CsvReader().parse(metaFile,StandardCharsets.UTF_8);
            CsvRow row = csvParser.nextRow();
            colNames = row.getFields();
            row = csvParser.nextRow();
            for(String s : row.getFields()){
                queryTypeList.add(KingbaseSelType.valueOf(s));
            }
        }finally{
            if(csvParser != null){
                csvParser.close();
            }
        }
    }

    protected long writeBytea(ResultSet rs,int index,long seek) throws Exception{
        // The bytea value is copied into dataTmp at seek, e.g. seek 500 and len 20 give the cell
        // "500_20" and return 520; a length of 0 leaves an empty cell and the offset unchanged.
        long len = PgLobUtil.getBytea2File(rs, index, dataTmp, seek);
        if(len > 0){
            writer.appendField(colNames.get(index-1),KingbaseSelType.BYTEA,seek+"_"+len);
            seek += len;
        }else{
            writer.appendField(colNames.get(index-1),KingbaseSelType.BYTEA,"");
        }



        return seek;
    }

    protected long writeOid(Connection conn,long oid,long seek) throws Exception{
        // The large object is read through the connection by id into dataTmp at seek; the cell and
        // the returned offset follow the same "seek_len" rule as bytea.
        long len = PgLobUtil.getPGOid2File(conn,oid,dataTmp,seek);
        if(len > 0){
            writer.appendField(null,KingbaseSelType.OID,seek+"_"+len);
            seek += len;
        }else{
            writer.appendField(null,KingbaseSelType.OID,"");
        }
        return seek;
    }

    protected void writeBlob(ResultSet rs,int index,String colName) throws Exception{
        // Unlike writeBytea, this updates the dataPos field instead of returning an offset, and a
        // zero length still gives a reference such as "300_0".
        InputStream is = rs.getBinaryStream(index);
        long len = lobRead.writeStream2File(maskInputstreamValue(is,colName));
        if(len >= 0){
            writer.appendField(colNames.get(index-1),KingbaseSelType.BLOB,dataPos+ "_" + len);
            dataPos = lobRead.getCurPos();
        }else{
            writer.appendField(colNames.get(index-1),KingbaseSelType.BLOB,"");
        }
    }

    //获取列类型集合
    private List<Enum<?>> getTypeList(ResultSetMetaData rsMetaData) throws SQLException {
        // JDBC type codes are checked first; other columns map by type name, case-insensitively,
        // e.g. "uuid" to UUID, "varbit" to BIT, and a name starting with "_", such as "_int4", to
        // ARRAY.
        List<Enum<?>> qTypeList = new ArrayList<Enum<?>>();
        for(int i = 0;i < rsMetaData.getColumnCount(); i++){
            int type = rsMetaData.getColumnType(i+1);
            String typeName = rsMetaData.getColumnTypeName(i+1);
            colNames.add(rsMetaData.getColumnName(i+1));

            switch (type) {
                case Types.BLOB:
                    qTypeList.add(KingbaseSelType.BLOB);
                    break;
                case Types.CLOB:
                    qTypeList.add(KingbaseSelType.CLOB);
                    break;
                case Types.TIMESTAMP:
                    qTypeList.add(KingbaseSelType.TIMESTAMP);
                    break;
                case Types.TIME:
                    qTypeList.add(KingbaseSelType.TIME);
                    break;
                case Types.DATE:
                    qTypeList.add(KingbaseSelType.DATE);
                    break;
                case Types.BINARY:
                    qTypeList.add(KingbaseSelType.BYTEA);
                    break;
                default:
                    if(StringUtils.equalsAnyIgnoreCase(typeName,
                            "REFCURSOR",
                            "XML",
                            "OID",
                            "MONEY",
                            "JSON",
                            "INET",
                            "UUID")){
                        qTypeList.add(KingbaseSelType.valueOf(typeName.toUpperCase(Locale.ROOT)));
                    }else if(StringUtils.equalsAnyIgnoreCase(typeName,
                            "BIT",
                            "VARBIT")){
                        qTypeList.add(KingbaseSelType.BIT);
                    }else if("_".equals(typeName.substring(0, 1))){
                        qTypeList.add(KingbaseSelType.ARRAY);
                    }else{
                        qTypeList.add(KingbaseSelType.OTHER);
                    }
                    break;
            }
        }
        return qTypeList;
    }
}
