/*
 * Runs MysqlExpDataTool against a MySQL table in the csv, xlsx and sql formats. The checks cover
 * file layout, lob side files, null flags and masking rules. They also cover stopping and resuming
 * from current_line.txt, and answering a smaller top from files that are already written.
 * StopPlugin is plugged in as an "others" masking rule and calls stop() partway through the
 * export, so the resume path runs on real data.
 */
package com.hh.frame.dbmg.exp.data;

import static com.hh.frame.dbmg.TestDb.csv;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.BuzType;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.TestDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MysqlExpDataToolTest {
    private static final String SEL = "select * from emp order by id";
    private static JdbcBean db;

    @TempDir
    File tmp;

    @BeforeAll
    static void createTable() throws Exception {
        db = TestDb.mysql("dbmg_exp",
                "create table emp(id int primary key, name varchar(20), photo blob, note text)",
                "insert into emp values(1,'ann','AB',null),(2,'bob',null,'secret 42'),(3,'c;y','CDE','y'),"
                        + "(4,'di',null,null),(5,'ed','F','z')",
                "create table bits(id int, a bit(3), b bit(12))",
                "insert into bits values(1,b'101',b'101'),(2,b'011',b'111100001111'),(3,b'1',b'100000000000')");
    }

    /**
     * Each export gets its own connection, which is closed when expData returns.
     */
    private List<File> exp(AbsExpData tool, long top) throws Exception {
        try (Connection conn = TestDb.conn(db)) {
            return tool.expData(conn, top);
        }
    }

    /** The first field of each row of the numbered files, in order. */
    private static List<String> ids(File dir) throws Exception {
        // getFiles is expected to return the numbered files in order, so this list shows the rows
        // exactly as they were exported across files.
        List<String> ids = new ArrayList<>();
        for (File f : com.hh.frame.dbmg.ExpFileUtil.getFiles(dir, ExpEnum.csv)) {
            csv(f).forEach(r -> ids.add(r.get(0)));
        }
        return ids;
    }

    @Test
    void csvExportWritesNumberedFilesWithLobsAndMeta() throws Exception {
        // Five rows at two per file give three files, and 3.csv holds only row 5.
        List<File> files = exp(new MysqlExpDataTool(SEL, tmp, 2), -1);

        assertEquals(Arrays.asList("1.csv", "2.csv", "3.csv"), files.stream().map(File::getName).toList());
        // Unlike the PostgreSQL export, meta.txt here has a third line, which is all zeros for
        // these columns.
        assertEquals(Arrays.asList(Arrays.asList("id", "name", "photo", "note"), Arrays.asList("OTHER", "OTHER", "BLOB", "OTHER"),
                Arrays.asList("0", "0", "0", "0")), csv(new File(tmp, "meta.txt")));
        // Row 3's three-byte blob becomes "0_3" into 2.dat. Row 4's null blob is written as the
        // null flag, not as an empty cell, and null.flag records which flag was used. The
        // semicolon in "c;y" survives as data.
        assertEquals(Arrays.asList(Arrays.asList("3", "c;y", "0_3", "y"), Arrays.asList("4", "di", "____null", "____null")),
                csv(new File(tmp, "2.csv")));
        assertEquals("CDE", FileUtils.readFileToString(new File(tmp, "2.dat"), "UTF-8"));
        assertEquals("____null", FileUtils.readFileToString(new File(tmp, "null.flag"), "UTF-8"));
        assertEquals("5", FileUtils.readFileToString(new File(tmp, "current_line.txt"), "UTF-8"));
        assertTrue(new File(tmp, "perfect.log").exists());
        // A full run leaves no tmp.csv; that file only appears when a smaller top is answered from
        // existing files.
        assertFalse(new File(tmp, "tmp.csv").exists());

        // A null format is csv.
        exp(new MysqlExpDataTool(SEL, new File(tmp, "n"), 10, (ExpEnum) null), -1);
        assertEquals(5, csv(new File(tmp, "n/1.csv")).size());
    }

    @Test
    void xlsxAndSqlExportsWithTitleNullFlagAndCounter() throws Exception {
        File xDir = new File(tmp, "x");
        MysqlExpDataTool xlsx = new MysqlExpDataTool(SEL, xDir, 10, ExpEnum.xlsx);
        // The title row sits at sheet row 0, so data shifts down by one: row 2 is bob, the second
        // record.
        xlsx.setExpTitle();
        exp(xlsx, -1);
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(new File(xDir, "1.xlsx")))) {
            Row title = wb.getSheetAt(0).getRow(0);
            assertEquals("name", title.getCell(1).getStringCellValue());
            assertEquals("bob", wb.getSheetAt(0).getRow(2).getCell(1).getStringCellValue());
        }

        File sDir = new File(tmp, "s");
        MysqlExpDataTool sql = new MysqlExpDataTool("select id, name, note from emp order by id", sDir, 10,
                "insert into t values(${__N}, ${id}, ${name}, ${note})");
        sql.setNullFlag("<null>");
        sql.setnStart(10);
        sql.setnStep(5);
        exp(sql, -1);
        List<String> lines = FileUtils.readLines(new File(sDir, "1.sql"), "UTF-8");
        assertEquals("insert into t values(10, 1, 'ann', null);", lines.get(0));
        assertEquals("insert into t values(15, 2, 'bob', 'secret 42');", lines.get(1));
        assertEquals(5, lines.size());
        assertEquals("<null>", FileUtils.readFileToString(new File(sDir, "null.flag"), "UTF-8"));
    }

    @Test
    void stoppedExportResumesFromCurrentLine() throws Exception {
        MysqlExpDataTool first = new MysqlExpDataTool(SEL, tmp, 2);
        Map<String, Object[]> rule = new HashMap<>();
        // The "others" rule loads StopPlugin by class name and gives it "3" as its init parameter,
        // so the export stops at the third name value.
        rule.put("name", new Object[]{BuzType.others, "3", tmp.getPath(), StopPlugin.class.getName()});
        first.setMaskRule(rule, 1);
        // StopPlugin reaches the tool only through this static field, so the field must be set
        // before the export starts.
        StopPlugin.tool = first;
        exp(first, -1);
        // The stop came at row 3, so rows 1 to 3 are on disk and perfect.log is missing because
        // the export is unfinished.
        assertEquals(Arrays.asList("1", "2", "3"), ids(tmp));
        assertFalse(new File(tmp, "perfect.log").exists());

        // The resume drops the last file, which may hold rows past current_line.txt, and goes on.
        MysqlExpDataTool second = new MysqlExpDataTool(SEL, tmp, 2);
        second.setFetchSize(1);
        exp(second, -1);
        // Each id appears exactly once, so the resume neither repeats nor skips a row across the
        // file it rewrote.
        assertEquals(Arrays.asList("1", "2", "3", "4", "5"), ids(tmp));
        assertTrue(new File(tmp, "perfect.log").exists());
    }

    @Test
    void bitColumnsKeepTheirOwnLengthsAcrossAResume() throws Exception {
        String sel = "select * from bits order by id";
        MysqlExpDataTool first = new MysqlExpDataTool(sel, tmp, 2);
        Map<String, Object[]> rule = new HashMap<>();
        // The stop comes on the second id, inside the first file. The resumed run must still pad
        // each bit column to its own width: b'101' becomes "101" in bit(3) but "000000000101" in
        // bit(12).
        rule.put("id", new Object[]{BuzType.others, "2", tmp.getPath(), StopPlugin.class.getName()});
        first.setMaskRule(rule, 1);
        StopPlugin.tool = first;
        exp(first, -1);
        exp(new MysqlExpDataTool(sel, tmp, 2), -1);

        List<List<String>> rows = new ArrayList<>();
        for (File f : com.hh.frame.dbmg.ExpFileUtil.getFiles(tmp, ExpEnum.csv)) {
            rows.addAll(csv(f));
        }
        assertEquals(Arrays.asList(Arrays.asList("1", "101", "000000000101"), Arrays.asList("2", "011", "111100001111"),
                Arrays.asList("3", "001", "100000000000")), rows);
    }

    @Test
    void topBelowExportedRowsIsServedFromFilesInEachFormat() throws Exception {
        for (ExpEnum format : ExpEnum.values()) {
            File dir = new File(tmp, format.name());
            // A top of 4 at two rows per file gives two files and no perfect.log.
            List<File> files = exp(newTool(dir, format), 4);
            assertEquals(2, files.size());
            assertFalse(new File(dir, "perfect.log").exists());

            // Row 3 is changed between runs, so its old value can only come from the files. With
            // top 3 the tool returns 1.<format> as it is, plus tmp.<format> holding only row 3
            // copied from 2.<format>, without row 4 ("di").
            TestDb.exec(db, "update emp set name = 'changed' where id = 3");
            files = exp(newTool(dir, format), 3);
            // The original value is restored so that the next format starts from the same data.
            TestDb.exec(db, "update emp set name = 'c;y' where id = 3");
            assertEquals(Arrays.asList("1." + format, "tmp." + format), files.stream().map(File::getName).toList());
            String last = format == ExpEnum.csv ? csv(files.get(1)).toString()
                    : format == ExpEnum.sql ? FileUtils.readFileToString(files.get(1), "UTF-8")
                    : xlsxText(files.get(1));
            assertTrue(last.contains("c;y") && !last.contains("changed") && !last.contains("di"), format + ": " + last);
        }
    }

    private static AbsExpData newTool(File dir, ExpEnum format) throws Exception {
        // The sql format needs a template, so it uses the template constructor; the other formats
        // pass the enum.
        return format == ExpEnum.sql ? new MysqlExpDataTool(SEL, dir, 2, "insert into t values(${id}, ${name});")
                : new MysqlExpDataTool(SEL, dir, 2, format);
    }

    private static String xlsxText(File f) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(new FileInputStream(f))) {
            StringBuilder sb = new StringBuilder();
            wb.getSheetAt(0).forEach(r -> r.forEach(c -> sb.append(c.getStringCellValue()).append(',')));
            return sb.toString();
        }
    }

    @Test
    void maskRulesApplyToValuesAndLobs() throws Exception {
        Map<String, Object[]> rule = new HashMap<>();
        // Rule keys match column names regardless of case, so "NAME" masks name. constant replaces
        // the value, while the clob and blob rules scramble text and bytes.
        rule.put("NAME", new Object[]{BuzType.constant, "***"});
        rule.put("note", new Object[]{BuzType.clob, ""});
        rule.put("photo", new Object[]{BuzType.blob, ""});
        List<List<String>> rows = new ArrayList<>();
        byte[][] dats = new byte[2][];
        for (int run = 0; run < 2; run++) {
            File dir = new File(tmp, "m" + run);
            MysqlExpDataTool tool = new MysqlExpDataTool(SEL, dir, 10);
            // Both runs get a fresh copy of the same rules with the same second argument, 7, and
            // the checks below expect identical output from the two runs.
            tool.setMaskRule(new HashMap<>(rule), 7);
            exp(tool, -1);
            List<List<String>> r = csv(new File(dir, "1.csv"));
            rows.addAll(r);
            dats[run] = FileUtils.readFileToByteArray(new File(dir, "1.dat"));
        }
        List<String> bob = rows.get(1);
        assertEquals("***", bob.get(1));
        // The clob mask keeps the length and the space at index 6 but changes the characters.
        assertEquals("secret 42".length(), bob.get(3).length());
        assertNotEquals("secret 42", bob.get(3));
        assertEquals(' ', bob.get(3).charAt(6));
        // Index 6 is bob again, in the second run's five rows, so masking gives the same result on
        // each run.
        assertEquals(bob, rows.get(6));
        // 1.dat holds all three blobs, 2 + 3 + 1 = 6 bytes; they are masked without changing
        // length.
        assertEquals(6, dats[0].length);
        assertNotEquals("ABCDEF", new String(dats[0], StandardCharsets.ISO_8859_1));
        assertArrayEquals(dats[0], dats[1]);
    }

    @Test
    void lobMaskRulesOnReadersAndStreams() throws Exception {
        MysqlExpDataTool tool = new MysqlExpDataTool(SEL, tmp, 10);
        Map<String, Object[]> rule = new HashMap<>();
        rule.put("c", new Object[]{BuzType.clob, ""});
        rule.put("b", new Object[]{BuzType.blob, ""});
        rule.put("k", new Object[]{BuzType.constant, "K"});
        tool.setMaskRule(rule, 3);

        // The clob mask keeps each character's class: an upper-case letter stays upper-case, lower
        // stays lower, a digit stays a digit and punctuation is kept. So "Abc-12" comes back as
        // another value of the same shape.
        String clob = IOUtils.toString(tool.maskReaderValue(new StringReader("Abc-12"), "c"));
        assertTrue(clob.matches("[A-Z][a-z]{2}-[0-9]{2}") && !clob.equals("Abc-12"), clob);
        assertEquals("K", IOUtils.toString(tool.maskReaderValue(new StringReader("long text"), "k")));
        // A blob rule applied to a reader, or a clob rule applied to a stream, yields a fixed
        // message instead of the data. A column with no rule passes through unchanged.
        assertEquals("clob类型数据不支持blob脱敏插件", IOUtils.toString(tool.maskReaderValue(new StringReader("x"), "b")));
        assertEquals("K", IOUtils.toString(tool.maskInputstreamValue(IOUtils.toInputStream("xyz", "UTF-8"), "k"), "UTF-8"));
        assertEquals("blob类型数据不支持clob脱敏插件", IOUtils.toString(tool.maskInputstreamValue(IOUtils.toInputStream("x", "UTF-8"), "c"), "UTF-8"));
        assertEquals("plain", IOUtils.toString(tool.maskReaderValue(new StringReader("plain"), "other")));
    }
}
