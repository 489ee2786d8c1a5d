/*
 * Base for multi-threaded import and export. It keeps the connection settings and thread count,
 * opens one connection per call, closes it while logging any error, and logs thread errors tagged
 * with the table. Subclasses give the database type, which drives name quoting.
 */
package com.hh.frame.dbmg.base;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 多线程导入导出: one table per thread, threadNum at a time.
 */
public abstract class AbsMThread extends AbsMg
{
    protected JdbcBean jdbc;
    protected int threadNum;
    /**
     * Volatile for readers; AbsImpData increments it in a synchronized block, since ++ is not
     * atomic.
     */
    protected volatile int finishedTabNum = 0;
    /** Indexes of the thread slots that are done; a set, since the drain loop adds on every pass. */
    protected Set<Integer> doneThreads = ConcurrentHashMap.newKeySet();

    public AbsMThread(File dirFile, JdbcBean jdbc, int threadNum)
    {
        super(dirFile);
        this.jdbc = jdbc;
        this.threadNum = threadNum;
    }

    protected abstract DBTypeEnum getDbType();

    protected Connection newConn(JdbcBean jdbc) throws ClassNotFoundException, SQLException
    {
        return ConnUtil.getConn(jdbc);
    }

    protected void closeConn(Connection conn)
    {
        try
        {
            if (conn != null)
            {
                conn.close();
            }
        }
        catch (SQLException e)
        {
            info.addErr(e);
        }
    }

    protected void addThreadError(String errMsg, String tabName)
    {
        info.addErr(tabName + "：" + errMsg);
    }
}
