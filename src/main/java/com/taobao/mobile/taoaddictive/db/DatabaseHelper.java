package com.taobao.mobile.taoaddictive.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.taobao.mobile.taoaddictive.R;
import com.taobao.mobile.taoaddictive.util.Log;
import com.taobao.mobile.taoaddictive.util.SharedPreferenceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

	final static String TAG = "DatabaseHelper";
	
	
	private Context mContext;
	
	final private int BUFFER_SIZE = 400000;
	
	
	static String dbfile;
	
	static private DatabaseHelper instance = null;


	/**
	 * One helper is shared for the whole process, and the context from the first call is kept for
	 * reading resources.
	 */
	static public DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseHelper(context, DBConst.DB_FILE_NAME, DBConst.DB_VERSION);
		}
		return instance;
	}
	
	
	static boolean inited  = false;
	static final String DB_INIT_KEY = "dbInited";
	
	//db init ,copy file
	public static void init(Context context) {
		
		// dbfile is set only here, and initFile writes to it, so init must run before initFile.
		// It is the file the helper opens.
		dbfile = context.getDatabasePath(DBConst.DB_FILE_NAME).getPath();
		
		// The copy runs while the preference flag is false, when the file is missing or a copy
		// before failed; the flag is stored only after a copy that worked, and then the copy is
		// never repeated.
		if (!new File(dbfile).exists() || !SharedPreferenceHelper.getInstance(context).getBoolean(DB_INIT_KEY, false)) {
			
			SharedPreferenceHelper sphelper =  SharedPreferenceHelper.getInstance(context);
			inited = sphelper.getBoolean(DB_INIT_KEY, false);
			
			if (!inited) {
				
				//because the work was done at onCreate, so the sqlite database must exist before be operated
				DatabaseHelper dbhelper = DatabaseHelper.getInstance(context);
				// Opening the database creates the file through onCreate. It is then closed so
				// that the raw resource copy overwrites a file with no open connection.
				SQLiteDatabase db = dbhelper.getWritableDatabase();
				//close
				db.close();
				// Stored in preferences so later starts skip the copy, only once the copy is done.
				inited = dbhelper.initFile();
				sphelper.putBoolean(DB_INIT_KEY, inited);
				
			}
			
			DatabaseHelper.getInstance(context).dbTest();
			
		}
		
	}
	
	/**
	 * Writes the city row count and the names read by the loop to the log.
	 */
	private void dbTest() {
		Cursor c = this.getWritableDatabase().rawQuery("select * from citytable", null);
		int count = c.getCount();
		Log.d(TAG, "db count:" + count);
		
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String cityName = c.getString(c.getColumnIndexOrThrow("chineseName"));
			Log.d(TAG, "db name:" + cityName);
			c.moveToNext();
		}
		c.close();
	}
	
	DatabaseHelper(Context context, String name, int version) {
		super(context, name, null, version);
		mContext = context;
		
		
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// Tables are created only while inited is false.
		if (!inited) {
			Log.d(TAG, "database create");
			
			try {
				db.execSQL(DBConst.CREATE_TABLE[0]);
				db.execSQL(DBConst.CREATE_TABLE[1]);
				Log.d(TAG, "create table");
			}
			catch ( SQLException e ) {
				Log.d(TAG, "exist ??");
				e.printStackTrace();
			}
			
		}
		
		
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		
		
	}
	
	
	/**
	 * Returns whether the bundled database was copied.
	 */
	public boolean initFile() {

		try {

			// Copies the bundled database in chunks of BUFFER_SIZE bytes. A read result of zero or
			// less ends the loop.
			InputStream is = mContext.getResources().openRawResource(R.raw.tao_addictive);
			File file = new File(dbfile).getParentFile();
			file.mkdirs();
			FileOutputStream fos = new FileOutputStream(dbfile);

        	byte[] buffer = new byte[BUFFER_SIZE];
			int count=0;
			while((count=is.read(buffer))>0){
				fos.write(buffer, 0, count);
			}

			fos.flush();

			fos.close();
			is.close();
			Log.d(TAG, "file output finish");
			return true;
		}
		catch (Exception er) {
			er.printStackTrace();
			Log.e(TAG, er.toString());
			return false;
		}
	}
	
	

}
