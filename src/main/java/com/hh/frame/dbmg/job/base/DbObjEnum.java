package com.hh.frame.dbmg.job.base;

import com.hh.frame.common.base.DBTypeEnum;

/**
 * 数据库对象类型 of the jobs.
 */
public enum DbObjEnum {
	DATA;

	/** 子任务类型; the data job has none. */
	public enum DbSubObjEnum {
	}

	public DbSubObjEnum[] getDbSubObjJobs(DBTypeEnum dbTypeEnum) {
		return new DbSubObjEnum[0];
	}
}
