/*
 * Connection settings that never change after construction: ConnUtil hands url, user and password
 * to the JDBC driver manager, and AbsImpData puts a non-blank schema before every table name.
 */
package com.hh.frame.common.base;

/**
 * 数据库连接信息. For MongoDB the url is a connection string and the schema is the database.
 */
public class JdbcBean
{
    private DBTypeEnum dbType;
    private String dbUrl;
    private String user;
    private String password;
    /**
     * May be null or blank, in which case AbsImpData uses the bare table name.
     */
    private String schema;

    public JdbcBean(DBTypeEnum dbType, String dbUrl, String user, String password, String schema)
    {
        this.dbType = dbType;
        this.dbUrl = dbUrl;
        this.user = user;
        this.password = password;
        this.schema = schema;
    }
    public DBTypeEnum getDbType()
    {
        return dbType;
    }
    public String getDbUrl()
    {
        return dbUrl;
    }
    public String getUser()
    {
        return user;
    }
    public String getPassword()
    {
        return password;
    }
    public String getSchema()
    {
        return schema;
    }
}
