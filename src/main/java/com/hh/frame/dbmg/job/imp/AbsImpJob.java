package com.hh.frame.dbmg.job.imp;

import com.hh.frame.dbmg.job.AbrMgJob;

import java.io.File;

/**
 * 导入job基类
 */
public abstract class AbsImpJob extends AbrMgJob {

	/**
	 * The import's work folder, beside dir and named after it (for /x/data: /x/data_imp), since
	 * every folder inside dir is a table. It is kept between runs so that continue mode resumes.
	 */
	protected File getWdir() {
		File dir = new File(localDir).getAbsoluteFile();
		return new File(dir.getParentFile(), dir.getName() + "_imp");
	}
}
