package com.hh.frame.dbmg.job;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.base.LogBean;

/**
 * job基类: the target database, the clean flag, the stop request and the job's log.
 */
public abstract class AbrJob {

	/** true: start again from the beginning; false: continue where the last run stopped. */
	protected boolean clean = false;
	protected LogBean logBean = new LogBean();
	protected volatile boolean receStop = false;
	protected JdbcBean jdbcBean;
	protected DBTypeEnum dbTypeEnum;

	public void initData(JdbcBean jdbcBean) {
		this.jdbcBean = jdbcBean;
		this.dbTypeEnum = jdbcBean.getDbType();
	}

	public abstract void doJob();

	public String getErrMsg() {
		return logBean.getLastErrMsg();
	}

	public void stop() {
		receStop = true;
	}

	public LogBean getLogBean() {
		return logBean;
	}
}
