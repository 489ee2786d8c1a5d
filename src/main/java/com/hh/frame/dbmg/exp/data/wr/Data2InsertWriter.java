/*
 * Turns exported rows into SQL insert statements by filling a template: appendField stores each
 * value, already formatted as an SQL literal, under its field name, and endLine renders the
 * template with those values and an optional ${__N} counter. Statements collect in a buffer that
 * is appended to the file given by initWriterFile every 100 rows and once more on close, so close
 * must be called to keep the last rows.
 */
package com.hh.frame.dbmg.exp.data.wr;

import com.hh.frame.common.util.TemplateUtil;
import com.hh.frame.dbmg.exp.data.seltype.DmSelType;
import com.hh.frame.dbmg.exp.data.seltype.KingbaseSelType;
import com.hh.frame.dbmg.exp.data.seltype.MongoSelType;
import com.hh.frame.dbmg.exp.data.seltype.MysqlSelType;
import com.hh.frame.dbmg.exp.data.seltype.OraSelType;
import com.hh.frame.dbmg.exp.data.seltype.OscarSelType;
import com.hh.frame.dbmg.exp.data.seltype.PgSelType;
import com.hh.frame.dbobj2.DataUtil;
import com.hh.frame.parser.AbsStmt;
import com.hh.frame.parser.ParserUtil;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;

public class Data2InsertWriter extends AbsDataWriter {

    private StringBuffer insert = new StringBuffer();
    private int nStart = 1;
    private int nStep = 1;
    /**
     * Counter substituted for ${__N}. It starts at nStart, 1 unless setnStart changes it.
     */
    private int nCur = 1;
    private LinkedHashMap<String, Object> valMap = new LinkedHashMap<>();
    private long lineIndex = 0;
    private String insertVm;
    private boolean isHas__N = false;
    private File insertFile;

    public Data2InsertWriter(String insertVm, String nullFlag) {
        this.insertVm = insertVm.trim();
        if (nullFlag != null) {
            this.null_flag = nullFlag;
        }
        if (!this.insertVm.endsWith(";")) {
            this.insertVm = this.insertVm + ";";
        }
        // 判断模板中是否有${__N}的情形
        String __N_REG = "\\$\\{(\\s)*__N(\\s)*}";
        // The template now ends in ';', so a ${__N} anywhere (spaces allowed inside the braces)
        // leaves text after it, and split then returns more than one piece.
        String[] pieces = this.insertVm.split(__N_REG);
        if (pieces.length > 1) {
            this.isHas__N = true;
        }
    }

    public Data2InsertWriter(String insertVm) {
       this(insertVm,null);
    }

    public void setnStart(int nStart) {
        this.nStart = nStart;
        this.nCur = nStart;
    }

    public void setnStep(int nStep) {
        this.nStep = nStep;
    }

    @Override
    public void appendField(String fieldName, Enum<?> fieldType, String fieldVal) throws Exception {
        // Values become SQL literals: null or the null marker turns into null, Oracle date and
        // time types into Timestamp '...', BIT types into b'...', DM interval or false values and
        // Mongo values stay raw, numbers stay raw, and anything else is quoted.
        if (fieldVal == null)
            valMap.put(fieldName, "null");
        else if (fieldVal.equals(null_flag)) {
            valMap.put(fieldName, "null");
            return;
        } else {
            try {
                if (fieldType instanceof MysqlSelType) {
                    // Backslashes are doubled first, so a MySQL text value a\b ends up quoted as
                    // 'a\\b'.
                    fieldVal = fieldVal.replaceAll("\\\\", "\\\\\\\\");
                }
                if (fieldType instanceof OraSelType && ((fieldType == OraSelType.DATE) || (fieldType == OraSelType.TIME) || (fieldType == OraSelType.TIME_ZONE_LOCAL) || (fieldType == OraSelType.TIME_ZONE))) {
                    valMap.put(fieldName, "Timestamp '" + fieldVal + "'");
                    return;
                } else if (fieldType == PgSelType.BIT || fieldType == OscarSelType.BIT || fieldType == KingbaseSelType.BIT) {
                    valMap.put(fieldName, "b'" + fieldVal + "'");
                    return;
                } else if (fieldType instanceof DmSelType && (fieldVal.startsWith("INTERVAL ") || fieldVal.equals("false"))) {
                    valMap.put(fieldName, fieldVal);
                    return;
                } else if (fieldType instanceof MongoSelType) {
                    valMap.put(fieldName, fieldVal);
                    return;
                } else {
                    // Used only as a number test: 12.5 stays bare, while O'Neil fails to parse and
                    // the catch writes 'O''Neil'.
                    Double.parseDouble(fieldVal);
                    valMap.put(fieldName, fieldVal);
                }
            } catch (Exception e) {
                valMap.put(fieldName, "'" + fieldVal.replaceAll("'", "''") + "'");
            }
        }
    }

    @Override
    public void endLine() throws Exception {
        String newVm = this.insertVm;
        if (isHas__N) {
            // Each row gets the current counter, which then advances by nStep, or starts again at
            // nStart where the step would pass the integer maximum.
            newVm = DataUtil.setVmNumValue(this.insertVm, nCur);
            // The long cast keeps the sum from wrapping: with nCur at 2147483647 and nStep 1 the
            // sum is 2147483648, so the counter returns to nStart.
            if ((long) nCur + nStep > Integer.MAX_VALUE) {
                nCur = nStart;
            } else {
                nCur += nStep;
            }
        }

        String sql = TemplateUtil.strVm2str(valMap, newVm);

        insert.append(sql).append("\n");

        // Cleared so that no value from this row is reused for the next one.
        valMap.clear();

        lineIndex++;

        // Every 100th row the buffer is appended to the file and emptied, which bounds memory;
        // close writes the remainder.
        if (lineIndex % 100 == 0) {
            FileUtils.writeStringToFile(insertFile, insert.toString(), "utf-8", true);
            insert.setLength(0);
        }
    }

    @Override
    public void close() throws Exception {
        if (insert.length() > 0) {
            FileUtils.writeStringToFile(insertFile, insert.toString(), "utf-8", true);
            insert.setLength(0);
        }
    }

    @Override
    public void initWriterFile(File file) throws IOException {
        insertFile = file;
    }

    @Override
    public void appendLines(File part, long lineIndex) throws Exception {

        // Parses the whole part as statement text and copies its first lineIndex statements
        // straight to the file, without the template or the counter.
        String s = FileUtils.readFileToString(part, "utf-8");

        List<AbsStmt> oraStmts = ParserUtil.getOraStmts(s);

        for (int i = 0; i < lineIndex; i++) {
            insert.append(oraStmts.get(i).toString()).append("\n");
        }

        if (insert.length() > 0) {
            FileUtils.writeStringToFile(insertFile, insert.toString(), "utf-8", true);
            insert.setLength(0);
        }

    }


}
