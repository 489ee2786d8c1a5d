/*
 * Exports three MySQL tables with MysqlExpMDataTool into one folder per table, and one of the
 * tables does not exist. It checks that the missing table is reported in getErrMsg while the
 * others still finish. It also checks that the runtime info JSON counts the exported rows for each
 * table.
 */
package com.hh.frame.dbmg.exp.data.multi;

import static com.hh.frame.dbmg.TestDb.csv;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.JobStatus;
import com.hh.frame.dbmg.TestDb;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MysqlExpMDataToolTest {
    @TempDir
    File tmp;

    @Test
    void tablesIntoFoldersOneThreadAfterTheOtherPastAFailingOne() throws Exception {
        JdbcBean db = TestDb.mysql("dbmg_multi", "create table t1(id int)", "create table t2(id int, s varchar(5))",
                "insert into t1 values(1),(2),(3)", "insert into t2 values(9,'x')");
        MysqlExpMDataTool tool = new MysqlExpMDataTool(db, tmp, Arrays.asList("t1", "nosuch", "t2"), 2, 100, 1);
        // The preemptive 30-second timeout fails the test if expData hangs after the failing
        // table.
        assertTimeoutPreemptively(Duration.ofSeconds(30), tool::expData);

        assertEquals(JobStatus.DONE, tool.getStatus());
        // The error message starts with the failing table's name.
        assertEquals(true, tool.getErrMsg().startsWith("nosuch："), tool.getErrMsg());
        // At two rows per file, t1's third row ends up alone in 2.csv.
        assertEquals(Arrays.asList(Arrays.asList("3")), csv(new File(tmp, "t1/2.csv")));
        assertEquals(Arrays.asList(Arrays.asList("9", "x")), csv(new File(tmp, "t2/1.csv")));
        JsonObject info = JsonObject.readFrom(tool.getInfo().getRuntimeInfo());
        assertEquals(true, info.getString("overview", "").contains("完成导出的表格数为：2"), info.toString());
        Map<String, String> rows = new TreeMap<>();
        JsonArray tabInfo = info.get("tabInfo").asArray();
        // The first tabInfo row is a header and is skipped. Column 1 holds the table name and
        // column 4 the row count, and the sorted map makes the check independent of order,
        // including 0 for the failed table.
        for (JsonValue row : tabInfo.values().subList(1, tabInfo.size())) {
            rows.put(row.asArray().get(1).asString(), row.asArray().get(4).asString());
        }
        assertEquals("{nosuch=0, t1=3, t2=1}", rows.toString());
    }
}
