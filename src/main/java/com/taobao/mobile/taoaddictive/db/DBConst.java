/*
 * Holds the database file name, schema version and table-creation SQL as package-private
 * constants.
 */
package com.taobao.mobile.taoaddictive.db;

public class DBConst {

	static final String DB_FILE_NAME = "tao_addictive.db";
	static final int DB_VERSION = 1;
	
	/**
	 * Index 0 builds citytable and index 1 builds aucsearch; callers address them by index.
	 */
	static final String [] CREATE_TABLE = {

		"CREATE TABLE " +
		"[citytable] (" +
		" [cityId] INTEGER PRIMARY KEY," +
		"[spellFullName] VARCHAR2(100)," +
		"[spellShortName] VARCHAR2(20)," +
		"[chineseName] VARCHAR2(20)," +
		"[areaCode] INTEGER," +
		"[posx] LARGEINT," +
		"[posy] LARGEINT," +
		"[updatetime] VARCHAR2(20)," +
		"[hotcity] INTEGER DEFAULT 0" +
		")",	
		
		"CREATE TABLE [aucsearch] (" +
		"[id] VARCHAR2(20), " +
		"[key] VARCHAR2(20))"
	};
	
	
}
