package com.hh.frame.dbmg;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import de.siegmar.fastcsv.reader.CsvReader;
import de.siegmar.fastcsv.reader.CsvRow;

import java.nio.charset.StandardCharsets;

/**
 * Test databases: MariaDB and PostgreSQL on this machine (scripts/test.sh starts them). Each setting
 * is read from a system property, then an environment variable, then the default.
 */
public final class TestDb {
    public static final String MYSQL_URL = setting("dbmg.mysql.url", "DBMG_MYSQL_URL", "jdbc:mysql://127.0.0.1:13306/");
    public static final String PG_URL = setting("dbmg.pg.url", "DBMG_PG_URL", "jdbc:postgresql://127.0.0.1:15432/dbmg");
    public static final String USER = setting("dbmg.user", "DBMG_USER", "dbmg");
    public static final String PASSWORD = setting("dbmg.password", "DBMG_PASSWORD", "dbmg");

    private static String setting(String prop, String env, String def) {
        String v = System.getProperty(prop, System.getenv(env));
        return v == null || v.isEmpty() ? def : v;
    }

    /** A new empty MariaDB database. */
    public static JdbcBean mysql(String db, String... sqls) throws Exception {
        JdbcBean bean = new JdbcBean(DBTypeEnum.mysql, MYSQL_URL + db, USER, PASSWORD, db);
        try (Connection c = DriverManager.getConnection(MYSQL_URL, USER, PASSWORD); Statement st = c.createStatement()) {
            st.execute("drop database if exists " + db);
            st.execute("create database " + db);
        }
        exec(bean, sqls);
        return bean;
    }

    /** A new empty PostgreSQL schema. */
    public static JdbcBean pg(String schema, String... sqls) throws Exception {
        JdbcBean bean = new JdbcBean(DBTypeEnum.pgsql, PG_URL + "?currentSchema=" + schema, USER, PASSWORD, schema);
        try (Connection c = DriverManager.getConnection(PG_URL, USER, PASSWORD); Statement st = c.createStatement()) {
            st.execute("drop schema if exists " + schema + " cascade");
            st.execute("create schema " + schema);
        }
        exec(bean, sqls);
        return bean;
    }

    public static Connection conn(JdbcBean bean) throws Exception {
        return DriverManager.getConnection(bean.getDbUrl(), bean.getUser(), bean.getPassword());
    }

    public static void exec(JdbcBean bean, String... sqls) throws Exception {
        try (Connection c = conn(bean); Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** Each row of the query as its values' text joined by '|'. */
    public static List<String> rows(JdbcBean bean, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = conn(bean); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder sb = new StringBuilder();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    Object o = rs.getObject(i);
                    sb.append(i > 1 ? "|" : "").append(o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o);
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** The rows of a csv file. */
    public static List<List<String>> csv(File f) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        for (CsvRow r : new CsvReader().read(f, StandardCharsets.UTF_8).getRows()) {
            rows.add(r.getFields());
        }
        return rows;
    }
}
