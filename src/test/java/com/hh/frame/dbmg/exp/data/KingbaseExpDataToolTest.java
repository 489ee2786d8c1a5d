/*
 * Exports a PostgreSQL table through KingbaseExpDataTool and MaxComputeExpDataTool, then checks
 * the files they write. The checks cover the numbered csv files with a fixed number of rows each,
 * and meta.txt with column names and types. They also cover bytea values moved into a .dat file of
 * the same number, and current_line.txt, which records progress so that a second run carries on.
 */
package com.hh.frame.dbmg.exp.data;

import static com.hh.frame.dbmg.TestDb.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.TestDb;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KingbaseExpDataToolTest {
    private static final String SEL = "select * from doc order by id;";
    private static JdbcBean db;

    @TempDir
    File tmp;

    @BeforeAll
    static void createTable() throws Exception {
        db = TestDb.pg("dbmg_exp", "create table doc(id int, title text, body bytea, flag boolean)",
                "insert into doc values(1,'a',null,true),(2,'b','\\x4142'::bytea,false),(3,'c','\\x43'::bytea,null),"
                        + "(4,'d',null,true),(5,'e','\\x444546'::bytea,true)");
    }

    private List<File> exp(AbsExpData tool, long top) throws Exception {
        try (Connection conn = TestDb.conn(db)) {
            return tool.expData(conn, top);
        }
    }

    @Test
    void csvExportWritesByteaIntoDatAndResumesAfterTop() throws Exception {
        // With two rows per file and a top of 3, the run stops after row 3. That leaves 1.csv,
        // 2.csv and current_line.txt holding 3.
        List<File> files = exp(new KingbaseExpDataTool(SEL, tmp, 2), 3);
        assertEquals(2, files.size());
        assertEquals("3", FileUtils.readFileToString(new File(tmp, "current_line.txt"), "UTF-8"));

        // A top of -1 means no limit, so this run finishes rows 4 and 5 and then writes
        // perfect.log.
        exp(new KingbaseExpDataTool(SEL, tmp, 2), -1);
        assertEquals(Arrays.asList(Arrays.asList("id", "title", "body", "flag"), Arrays.asList("OTHER", "OTHER", "BYTEA", "OTHER")),
                csv(new File(tmp, "meta.txt")));
        // A bytea cell is a start_length reference into the .dat file with the same number: "0_2"
        // is the two bytes at offset 0 of 1.dat. A null bytea is an empty cell, while a null
        // boolean is written as the null flag.
        assertEquals(Arrays.asList(Arrays.asList("1", "a", "", "true"), Arrays.asList("2", "b", "0_2", "false")),
                csv(new File(tmp, "1.csv")));
        assertEquals(Arrays.asList(Arrays.asList("3", "c", "0_1", "____null"), Arrays.asList("4", "d", "", "true")),
                csv(new File(tmp, "2.csv")));
        assertEquals(Arrays.asList(Arrays.asList("5", "e", "0_3", "true")), csv(new File(tmp, "3.csv")));
        assertEquals("DEF", FileUtils.readFileToString(new File(tmp, "3.dat"), "UTF-8"));
        assertTrue(new File(tmp, "perfect.log").exists());
    }

    @Test
    void maxComputeToolExportsInsertStatements() throws Exception {
        // For each row the ${id} and ${title} placeholders are filled in, text values are quoted,
        // and the statement is ended with a semicolon.
        exp(new MaxComputeExpDataTool("select id, title from doc where id < 3 order by id", tmp, 10,
                "insert into t(id, title) values(${id}, ${title})"), -1);
        assertEquals(Arrays.asList("insert into t(id, title) values(1, 'a');", "insert into t(id, title) values(2, 'b');"),
                FileUtils.readLines(new File(tmp, "1.sql"), "UTF-8"));
    }
}
