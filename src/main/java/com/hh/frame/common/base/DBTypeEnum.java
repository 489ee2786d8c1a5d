/*
 * Database kinds; DefaultCase and SqlStrUtil pick name case and quoting from them.
 */
package com.hh.frame.common.base;

/**
 * 数据库类型, a DBTYPE file holds one of these names.
 */
public enum DBTypeEnum
{
    hhdb, pgsql, oracle, mysql, dm, sqlserver, mongodb, db2, oscar, kingbase, informix
}
