package com.hh.frame.dbmg.imp.data;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.base.JdbcBean;
import com.hh.frame.common.util.db.ConnUtil;
import com.hh.frame.dbmg.base.DirNameUtil;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bson.Document;

/**
 * MongoDB数据导入: each row of a folder written by MongoDbExpDataTool is one document, inserted into
 * the collection DirNameUtil.toObjName(folder) of the database jdbc.getSchema().
 */
public class MongoImpDataTool extends AbsImpData {

	public MongoImpDataTool(File wDir, Map<File, List<Object[]>> maskMap, JdbcBean jdbc, int threadNum, int commitLineNum) {
		super(wDir, maskMap, jdbc, threadNum, commitLineNum);
	}

	@Override
	protected DBTypeEnum getDbType() {
		return DBTypeEnum.mongodb;
	}

	@Override
	protected boolean impTab(File tabDir, File progDir) throws Exception {
		try (MongoClient client = ConnUtil.getMongoDbConn(jdbc)) {
			MongoCollection<Document> collection = client.getDatabase(jdbc.getSchema())
					.getCollection(DirNameUtil.toObjName(tabDir.getName()));
			List<Document> docs = new ArrayList<Document>();
			return impRows(tabDir, progDir, new RowWriter() {
				@Override
				public void addRow(List<String> fields, File datFile) {
					docs.add(Document.parse(fields.get(0)));
				}

				@Override
				public void commit() {
					if (!docs.isEmpty()) {
						collection.insertMany(docs);
						docs.clear();
					}
				}
			});
		}
	}
}
