/*
 * Opens connections from a JdbcBean: either a JDBC connection through DriverManager, which needs
 * the driver on the classpath, or a MongoDB client built from the url. The caller closes either.
 */
package com.hh.frame.common.util.db;

import com.hh.frame.common.base.JdbcBean;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnUtil
{
    public static Connection getConn(JdbcBean jdbc) throws SQLException
    {
        return DriverManager.getConnection(jdbc.getDbUrl(), jdbc.getUser(), jdbc.getPassword());
    }
    /** The url is a MongoDB connection string. */
    public static MongoClient getMongoDbConn(JdbcBean jdbc)
    {
        return MongoClients.create(jdbc.getDbUrl());
    }
}
