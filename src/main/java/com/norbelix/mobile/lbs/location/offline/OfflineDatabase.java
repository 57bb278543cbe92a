/*
 * Opens the SQLite file location3.db, either under a set directory or in the app's private
 * database area, and makes sure both tables exist and carry schema version 1.0.4. open does
 * nothing while a connection is held, and close drops the handle so the next open reconnects.
 * Subclasses read and write through the shared db field.
 */
package com.norbelix.mobile.lbs.location.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

class OfflineDatabase {
    protected SQLiteDatabase db;
    private String dbPath;
    
    public final void setDbPath(String path){
    	this.dbPath = path;
    }
    
    public final void open(Context context) {
        if (db != null) {
            return;
        }
        
        // The path is joined directly, so a dbPath of "/data/x/" gives "/data/x/location3.db"; it
        // needs its trailing separator.
        if(context == null && this.dbPath != null){
        	if (db == null) {
	            db = SQLiteDatabase.openOrCreateDatabase(this.dbPath + "location3.db", null);
	            checkVersion();
	        }
	        return;
        }
        
        db = context.openOrCreateDatabase("location3.db", Context.MODE_PRIVATE, null);
        checkVersion();
    }
    
    public final void close() {
    	if(db == null){
    		return ;
    	}
        try {
            db.close();
        } finally {
            // Cleared even if close throws, so a later open does not reuse a dead handle.
            db = null;
        }
    }
    
    private void createTables() {
		/*
		 * bssid key accuracy单位：米; type: 1 wifi 0 cell
		 */
		db.execSQL("create table if not exists HotspotAp ("
				+ "`bssid` char(64) PRIMARY KEY," + "`lat` double, "
				+ "`lng` double," + "`type` tinyint, " + "`accuracy` float, "
				+ "`moveCount` int, " + "`checkCount` int, "
				+ "`lastTime` bigint, " + "`lastMoveTime` bigint, "
				+ "`minLat` double, " + "`minLng` double, " + "`maxLat` double, "
				+ "`maxLng` double" + ")");

		db.execSQL("create table if not exists MetaData ("
				+ "`mykey` char(64), " + "`value` text, primary key (mykey)"
				+ ")");
	}
    
    private void checkVersion(){
    	createTables();
    	String version = null;
		String sql = "SELECT value FROM MetaData where mykey=?";
		String[] parameter = {"version"};
		Cursor cursor = db.rawQuery(sql, parameter);
		if(cursor.moveToNext()){
			version = cursor.getString(0);
		}
		cursor.close();

		// A stored version other than 1.0.4 wipes all hotspot data and rewrites the marker; a
		// missing one, as in a fresh file, is only recorded.
		if (version != null && !version.equals("1.0.4")) {
			// 版本不一样，先删除表，再生成表
			db.execSQL("drop table HotspotAp");
			db.execSQL("drop table MetaData");
			createTables();
			putMetaData("version", "1.0.4");
		}

		if (version == null) {
			putMetaData("version", "1.0.4");
		}
    }
	
	private void putMetaData(String key, String value){
		ContentValues values = new ContentValues();
		values.put("mykey", key);
		values.put("value", value);
		db.insert("MetaData", null, values);
	}
}
