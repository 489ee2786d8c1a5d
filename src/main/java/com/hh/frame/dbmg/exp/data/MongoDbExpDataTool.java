/*
 * Exports a MongoDB collection into numbered csv files through the writer, temp files and row
 * counter it inherits from AbsExpData. The meta file names one column, document, of type DOCUMENT;
 * it is written on the first run and read back on later ones. Each document becomes its JSON text
 * in one cell, a file is closed every linePerFile rows, and currentRow lets a restarted run skip
 * what it already wrote. The JDBC and SQL methods of the base class throw.
 */
package com.hh.frame.dbmg.exp.data;

import com.hh.frame.dbmg.exp.data.seltype.MongoSelType;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import de.siegmar.fastcsv.reader.CsvContainer;
import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.writer.CsvWriter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bson.Document;

/**
 * MongoDB导出工具: one csv row per document, its one field "document" holding the document's JSON.
 */
public class MongoDbExpDataTool extends AbsExpData {
    private static final String COL_NAME = "document";

    public MongoDbExpDataTool(File dirFile, int linePerFile) throws IOException {
        super(null, dirFile, linePerFile, ExpEnum.csv);
        if (metaFile.exists()) setColNameAndTypeFromMetaFile();
        info.addInfo("初始化完成，等待调用...");
    }

    public List<File> expData(MongoCollection<Document> collection, long top) {
        boolean topStop = false;
        List<File> bufCsvFiles = null;
        try {
            // A false expPrepare ends the run as a success that returns null, not a list.
            if (!expPrepare()) {
                doSuc = true;
                return null;
            }
            // Files from getCsvFilesFromBuffer end the run as a success without querying the
            // collection.
            bufCsvFiles = getCsvFilesFromBuffer(top);
            if (bufCsvFiles != null) {
                doSuc = true;
                if (top != -1) topStop = true;
                return bufCsvFiles;
            }
            if (!metaFile.exists()) {
                CsvWriter metaWriter = new CsvWriter();
                metaWriter.write(metaFile, StandardCharsets.UTF_8, Arrays.asList(new String[]{COL_NAME}, new String[]{MongoSelType.DOCUMENT.name()}));
                setColNameAndTypeFromMetaFile();
            }
            info.addInfo("正在导出数据..");
            if (isExpTitle) appendColNames(writer, colNames);
            // Documents already exported are skipped, so a resumed run carries on after them.
            try (MongoCursor<Document> cursor = collection.find().skip((int) currentRow).batchSize(fetchSize).iterator()) {
                while (cursor.hasNext()) {
                    if (receStop) {
                        info.addInfo("接收到停止命令...");
                        break;
                    }
                    writer.appendField(COL_NAME, MongoSelType.DOCUMENT, cursor.next().toJson());
                    writer.endLine();
                    currentRow++;
                    // With linePerFile 1000, rows 1000 and 2000 each move the temp file out as a
                    // finished file.
                    if (currentRow % linePerFile == 0) mvTmpFile();
                    // With top -1 the count never matches, so only the cursor's end or a stop ends
                    // the loop.
                    if (currentRow == top) {
                        topStop = true;
                        break;
                    }
                }
            }
            info.addInfo("完成导出数据");
            // The partial last file moves too: with linePerFile 1000 and csvFileNum 2, row 2500
            // exceeds 2000, so mvTmpFile runs again; at exactly 2000 it does not.
            if (currentRow > (long) csvFileNum * linePerFile) {
                mvTmpFile();
            }
            doSuc = true;
        } catch (Exception e) {
            info.addErr(e);
        } finally {
            // Runs on every path, the early returns included.
            doClose(null, topStop);
            // A top served from the files returns the temp file, so it stays.
            if (bufCsvFiles == null || !bufCsvFiles.contains(csvTmp)) FileUtils.deleteQuietly(csvTmp);
            FileUtils.deleteQuietly(dataTmp);
        }
        return csvFiles;
    }

    /** A MongoDB export reads a collection: expData(MongoCollection, long). */
    @Override
    public List<File> expData(Connection con, long top) {
        throw new UnsupportedOperationException("MongoDB导出不使用JDBC连接");
    }

    @Override
    protected String getScopeSql(String sql, long from, long to) {
        throw new UnsupportedOperationException("MongoDB导出不使用SQL");
    }

    @Override
    public void setColNameAndType(ResultSetMetaData meta) {
        throw new UnsupportedOperationException("MongoDB导出不使用SQL");
    }

    @Override
    protected void setColNameAndTypeFromMetaFile() throws IOException {
        CsvContainer meta = new CsvReader().read(metaFile, StandardCharsets.UTF_8);
        // Row 0 holds the names and row 1 the type names; valueOf throws for a type not in
        // MongoSelType.
        colNames = new ArrayList<>(meta.getRow(0).getFields());
        queryTypeList = new ArrayList<>();
        for (String s : meta.getRow(1).getFields()) {
            queryTypeList.add(MongoSelType.valueOf(s));
        }
    }
}
