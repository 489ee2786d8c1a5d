/*
 * Runs ImpDataJob against folders written by the export tools or built by hand, then compares the
 * target tables with the source. initData takes the target connection and a JSON parameter: dir
 * names the data folder, and include, exclude and clean are options. doJob loads each table folder
 * and keeps its progress under a sibling folder named after dir with an _imp suffix. Failures are
 * reported through getErrMsg, except a missing dir, which initData refuses outright.
 */
package com.hh.frame.dbmg.job.imp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.dbmg.TestDb;
import com.hh.frame.dbmg.exp.data.KingbaseExpDataTool;
import com.hh.frame.dbmg.exp.data.MysqlExpDataTool;
import com.hh.frame.json.JsonObject;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImpDataJobTest {
    @TempDir
    File tmp;

    private File dir() {
        return new File(tmp, "data");
    }

    /**
     * dir is always added here, so callers only set filters and flags.
     */
    private ImpDataJob imp(JdbcBean target, JsonObject param) throws Exception {
        param.add("dir", dir().getPath());
        ImpDataJob job = new ImpDataJob();
        job.initData(target, param);
        job.doJob();
        return job;
    }

    /** A table folder as the export tools write it: meta.txt and 1.csv. */
    private void folder(String name, String rows) throws Exception {
        File f = new File(dir(), name);
        // Column names go on the first line and types on the second, the same two-line layout the
        // exports write.
        FileUtils.writeStringToFile(new File(f, "meta.txt"), "ID,NAME\nOTHER,OTHER\n", "UTF-8");
        FileUtils.writeStringToFile(new File(f, "1.csv"), rows, "UTF-8");
    }

    @Test
    void mysqlTableExportedThenImportedIntoAnotherSchema() throws Exception {
        // The columns include text forms that are easy to get wrong on a round trip: bit, year, a
        // datetime with milliseconds and an unsigned bigint at its maximum. The data also has an
        // all-null row and an escaped apostrophe.
        String table = "create table emp(id int primary key, name varchar(20), photo blob, born date,"
                + " flags bit(3), yr year, at datetime(3), big bigint unsigned)";
        JdbcBean src = TestDb.mysql("dbmg_src", table, "insert into emp values"
                + "(1,'ann','AB','2001-02-03',b'101',2024,'2024-01-02 03:04:05.678',18446744073709551615),"
                + "(2,null,null,null,null,null,null,null),(3,'c''y','CDE','1999-12-31',b'011',1999,'1999-12-31 23:59:59.001',0)");
        JdbcBean dst = TestDb.mysql("dbmg_dst", table);
        try (Connection conn = TestDb.conn(src)) {
            // At two rows per file the three rows span two csv files, so the import must read both
            // files along with 1.dat and 2.dat.
            new MysqlExpDataTool("select * from emp", new File(dir(), "emp"), 2).expData(conn, -1);
        }
        ImpDataJob job = imp(dst, new JsonObject());

        assertNull(job.getErrMsg(), job.getLogBean().toString());
        assertEquals(TestDb.rows(src, "select * from emp order by id"), TestDb.rows(dst, "select * from emp order by id"));
        assertTrue(job.getLogBean().toString().contains("完成导入的表格数为：1"), job.getLogBean().toString());
    }

    @Test
    void pgTablesExportedThenImported() throws Exception {
        // The tables cover bytea, timestamp, bit, money, arrays (one element contains a comma) and
        // large objects referenced by oid.
        String[] tables = {"create table doc(id int, body bytea, note text, at timestamp, flags bit(3), price money,"
                + " nums int[], words text[])", "create table pic(id int, img oid, name text)", "create table one(body bytea)"};
        JdbcBean src = TestDb.pg("dbmg_src", tables);
        TestDb.exec(src, "insert into doc values(1,'\\x4142'::bytea,'x','2020-01-02 03:04:05',B'101',12.34,"
                + "'{1,2}','{\"a,b\",c}'),(2,null,null,null,null,null,null,null)",
                "insert into pic values(1,lo_from_bytea(0,'\\x89504e47'),'a'),(2,lo_from_bytea(0,''),'b'),(3,null,'c')",
                "insert into one values(null),('\\x43')");
        JdbcBean dst = TestDb.pg("dbmg_dst", tables);
        try (Connection conn = TestDb.conn(src)) {
            for (String t : Arrays.asList("doc", "pic", "one")) {
                // Each table goes into a folder named after it, and the import takes the target
                // table from that folder name.
                new KingbaseExpDataTool("select * from " + t, new File(dir(), t), 10).expData(conn, -1);
            }
        }
        ImpDataJob job = imp(dst, new JsonObject());

        assertNull(job.getErrMsg(), job.getLogBean().toString());
        for (String sql : Arrays.asList("select * from doc order by id", "select * from one order by body",
                // An empty large object is written as an empty cell, like an empty bytea, and so loads as NULL.
                "select id, nullif(lo_get(img), ''), name from pic order by id")) {
            assertEquals(TestDb.rows(src, sql), TestDb.rows(dst, sql));
        }
    }

    @Test
    void includeAndExcludeChooseTheTables() throws Exception {
        String t = "(id int, name varchar(9))";
        JdbcBean dst = TestDb.mysql("dbmg_dst", "create table a" + t, "create table b" + t, "create table c" + t);
        for (String name : Arrays.asList("a", "b", "c")) {
            folder(name, "1," + name + "\n");
        }
        JsonObject param = new JsonObject();
        // The include match ignores case, and exclude overrides include, so "A,b" minus "B" leaves
        // only table a loaded.
        param.add("include", "A,b");
        param.add("exclude", "B");
        imp(dst, param);

        assertEquals(Arrays.asList("1|a"), TestDb.rows(dst, "select * from a"));
        assertEquals(0, TestDb.rows(dst, "select * from b union all select * from c").size());
    }

    @Test
    void continueResumesAfterCommittedRowsAndCleanStartsAgain() throws Exception {
        JdbcBean dst = TestDb.mysql("dbmg_dst", "create table t(id int, name varchar(9))");
        folder("t", "1,a\n2,____null\n3,c\n");
        // What a stopped run leaves: two rows committed, the table not finished.
        FileUtils.writeStringToFile(new File(tmp, "data_imp/t/current_line.txt"), "2", "UTF-8");
        // A current_line.txt of 2 counts the first two rows as loaded, so only row 3 is inserted,
        // and perfect.log then marks the table done.
        imp(dst, new JsonObject());
        assertEquals(Arrays.asList("3|c"), TestDb.rows(dst, "select * from t"));
        assertTrue(new File(tmp, "data_imp/t/perfect.log").exists());

        // With perfect.log present, a second run loads nothing, and the table still has one row.
        imp(dst, new JsonObject());
        assertEquals(1, TestDb.rows(dst, "select * from t").size());

        JsonObject clean = new JsonObject();
        // clean ignores the progress files and reloads every row without emptying the table, so
        // 3|c appears twice and ____null loads as NULL.
        clean.add("clean", true);
        imp(dst, clean);
        assertEquals(Arrays.asList("1|a", "2|null", "3|c", "3|c"), TestDb.rows(dst, "select * from t order by id"));
    }

    @Test
    void oracleFolderIntoPostgresTakesLowerCaseNames() throws Exception {
        folder("EMP", "1,Adams\n");
        folder("DEPT", "2,Sales\n");
        // DBTYPE names the source database. Going from oracle to PostgreSQL, the upper-case
        // folders EMP and DEPT load into lower-case tables, while include and exclude still match
        // the folder names.
        FileUtils.writeStringToFile(new File(dir(), "DBTYPE"), "oracle", "UTF-8");
        for (String[] filter : new String[][] {{"include", "EMP"}, {"exclude", "DEPT"}}) {
            // Each filter gets a fresh target database, and clean keeps progress left by the
            // previous pass from skipping rows.
            JdbcBean dst = TestDb.pg("dbmg_dst", "create table emp(id int, name text)", "create table dept(id int, name text)");
            JsonObject param = new JsonObject();
            param.add(filter[0], filter[1]);
            param.add("clean", true);
            ImpDataJob job = imp(dst, param);

            assertNull(job.getErrMsg(), job.getLogBean().toString());
            assertEquals(Arrays.asList("1|Adams"), TestDb.rows(dst, "select * from emp"));
            assertEquals(0, TestDb.rows(dst, "select * from dept").size());
        }
    }

    @Test
    void oracleTargetOnH2() throws Exception {
        // The target is an in-memory H2 database in Oracle mode, typed as oracle.
        // DB_CLOSE_DELAY=-1 keeps it alive between the job's connections.
        JdbcBean dst = new JdbcBean(DBTypeEnum.oracle, "jdbc:h2:mem:ora;MODE=Oracle;DB_CLOSE_DELAY=-1", "sa", "", "PUBLIC");
        TestDb.exec(dst, "create table EMP(ID NUMBER(9), NAME VARCHAR2(20))");
        folder("EMP", "7,Smith\n8,____null\n");
        ImpDataJob job = imp(dst, new JsonObject());

        assertNull(job.getErrMsg(), job.getLogBean().toString());
        assertEquals(Arrays.asList("7|Smith", "8|null"), TestDb.rows(dst, "select * from EMP order by ID"));

        // A mysql source with an oracle target is refused, and the exception's text becomes the
        // error message.
        FileUtils.writeStringToFile(new File(dir(), "DBTYPE"), "mysql", "UTF-8");
        assertEquals("java.lang.IllegalArgumentException: 不支持从mysql导入至oracle", imp(dst, new JsonObject()).getErrMsg());
    }

    @Test
    void missingDirIsRefused() {
        ImpDataJob job = new ImpDataJob();
        JsonObject param = new JsonObject();
        param.add("include", "a");
        JdbcBean bean = new JdbcBean(DBTypeEnum.mysql, TestDb.MYSQL_URL, "u", "p", "s");
        // Without dir, initData throws before any import can start.
        Exception e = assertThrows(Exception.class, () -> job.initData(bean, param));
        assertEquals("参数不能为空!", e.getMessage());
    }
}
