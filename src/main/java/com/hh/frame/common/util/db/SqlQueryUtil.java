/*
 * Runs a query and reads back only its first row as text.
 */
package com.hh.frame.common.util.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;

public class SqlQueryUtil
{
    /**
     * The first row as column label to text, with keys matched ignoring case; null when the query
     * returns no row.
     */
    public static Map<String, String> selectOneStrMap(Connection conn, String sql) throws SQLException
    {
        // The statement and result set are closed on every path, the early null return included.
        try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery(sql))
        {
            if (!rs.next())
            {
                return null;
            }
            // The case-blind map answers "NAME" and "name" alike; if two labels differ only in
            // case, the later column's value wins.
            Map<String, String> map = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            ResultSetMetaData meta = rs.getMetaData();
            for (int i = 1; i <= meta.getColumnCount(); i++)
            {
                map.put(meta.getColumnLabel(i), rs.getString(i));
            }
            return map;
        }
    }
}
