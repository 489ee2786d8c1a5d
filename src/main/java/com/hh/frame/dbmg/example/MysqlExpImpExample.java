/*
 * Runs two stages on one directory: the export writes the table's numbered csv files and meta file
 * under dir/table, then the import job loads every table folder under dir. Each stage prints its
 * own log.
 */
package com.hh.frame.dbmg.example;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.exp.data.MysqlExpDataTool;
import com.hh.frame.dbmg.job.imp.ImpDataJob;
import com.hh.frame.json.JsonObject;

import java.io.File;
import java.sql.Connection;

/**
 * README example: exports a table of a MySQL/MariaDB database with MysqlExpDataTool into
 * dir/<table>, imports dir into another database with ImpDataJob and prints the job's log.
 * Arguments: url user password sourceDb table targetDb dir (url without the database, e.g.
 * jdbc:mysql://127.0.0.1:13306/). The target table must exist.
 */
public class MysqlExpImpExample
{
    public static void main(String[] args) throws Exception
    {
        String url = args[0], user = args[1], password = args[2], table = args[4];
        File dir = new File(args[6]);
        // The database name is appended to the url as given, so the url must end in a slash.
        JdbcBean source = new JdbcBean(DBTypeEnum.mysql, url + args[3], user, password, args[3]);
        MysqlExpDataTool exp = new MysqlExpDataTool("select * from " + table, new File(dir, table), 10000);
        try (Connection conn = ConnUtil.getConn(source))
        {
            // The source connection closes once the export returns, before the import opens its
            // own.
            exp.expData(conn, -1);
        }
        System.out.println(exp.getInfo());

        ImpDataJob job = new ImpDataJob();
        JsonObject param = new JsonObject();
        param.add("dir", dir.getPath());
        job.initData(new JdbcBean(DBTypeEnum.mysql, url + args[5], user, password, args[5]), param);
        job.doJob();
        System.out.println(job.getLogBean());
    }
}
