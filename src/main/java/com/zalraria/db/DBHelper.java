/*
 * Wraps an xUtils DbManager bound to the appdata.db file in the app's database directory and
 * offers lookup queries for Bank, City and Icon records. The constructor only opens the manager
 * through init; createDataBase is a separate public step that probes the file with plain
 * SQLiteDatabase and, if it cannot be opened, replaces it with the copy bundled in assets. Every
 * query uses the shared db field, prints and swallows exceptions, and hands back an empty list,
 * null or a fixed default instead of throwing.
 */
package com.zalraria.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.zalraria.db.model.Bank;
import com.zalraria.db.model.City;
import com.zalraria.db.model.Icon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xutils.DbManager;
import org.xutils.db.sqlite.WhereBuilder;

public class DBHelper{
	private final Context myContext;
	private static String DB_NAME="appdata.db";
	private static String ASSETS_NAME = "appdata.db";
	DbManager db;
	public DBHelper(Context context){
		this.myContext = context;
		init();
		
	}
	/**
	 * 检查数据库文件是否存在
	 */
	private boolean checkDataBase() {
		SQLiteDatabase checkDB = null;
		String myPath = myContext.getDatabasePath(DB_NAME).getAbsolutePath();
			try{
				// An open failure is swallowed and leaves checkDB null, which is exactly what the
				// method reports as false.
				checkDB = SQLiteDatabase.openDatabase(myPath, null,
						SQLiteDatabase.OPEN_READONLY);
			}catch(SQLiteException e){
			}

			if(checkDB != null){

				// The handle is only a probe, so it is closed at once and never kept.
				checkDB.close();

			}

			return checkDB != null ? true : false;

	    }
	
		/**
		 * 复制assets下面的数据库文件至数据库目录
		 * @throws IOException
		 */
	    private void copyDataBase() throws IOException{

	    	InputStream myInput = myContext.getAssets().open(ASSETS_NAME);
	    	try {

	    	String outFileName = myContext.getDatabasePath(DB_NAME).getAbsolutePath();

			// FileOutputStream truncates any existing file at this path, so the asset bytes
			// replace whatever is there.
			OutputStream myOutput = new FileOutputStream(outFileName);

			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at end of stream, so the > 0 test ends the copy there.
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
 
			myOutput.flush();
			myOutput.close();
	    	} finally {
			myInput.close();
	    	}

		}
		   	 public void createDataBase() throws IOException{
	    	boolean dbExist = checkDataBase();
	    	if(!dbExist){
		    	try {
		    		// A leftover file that failed the probe is deleted, and an empty database is
		    		// created at the path before the asset copy overwrites its bytes.
		    		File f = myContext.getDatabasePath(DB_NAME);
		    		if(f.exists())
		    			f.delete();
		    		SQLiteDatabase.openOrCreateDatabase(f, null).close();
		    		copyDataBase();
				} catch (Exception e) {
					// Any failure, including an IOException from the copy, is rethrown as an
					// Error, which callers catching Exception will not intercept.
					throw new Error("数据库创建失败");
				}
	        }

	    }	
		 
		 public void init(){
			 db = getDbDbManager();
		 }
		 public DbManager getDb(){
			 return db;
		 }
		 public DbManager getDbDbManager() {
		        if (null != db) {
		            try {
						db.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        }
		        // The directory is the parent of the same database path copyDataBase writes, so
		        // xUtils opens that file; the upgrade callback is empty, so a file at a lower
		        // version gets no schema change here.
		        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
		        	.setDbDir(myContext.getDatabasePath(DB_NAME).getParentFile())
		            .setDbName(DB_NAME)
		            .setDbVersion(2)
		            .setDbOpenListener(new DbManager.DbOpenListener() {
		                @Override
		                public void onDbOpened(DbManager db) {
		                    // 开启WAL模式
		                    db.getDatabase().enableWriteAheadLogging();
		                }
		            })
		            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
		                @Override
		                public void onUpgrade(DbManager db, int i, int i1) {

		                }
		            });
		        return org.xutils.x.getDb(daoConfig);
		    }
		 public List<Bank> getBankList(){
			 List<Bank> user = new ArrayList<Bank>();
			 try{
				// findAll can return null, which becomes an empty list; on an exception the
				// initial empty list is returned, so callers never get null.
				user = db.selector(Bank.class).findAll();  
				if (user!=null) {
					return user;
				}else{
					return new ArrayList<Bank>();
				}
			 }catch (Exception e) {
				e.printStackTrace();
			}
			 return user;
		 }
		 public City getCity(String cityName){
			 City user = null;
			 try{
				 // orderBy with false sorts ascending by pinyin, so among several rows with the
				 // same name the first by pinyin wins; null when none match or on error.
				 user = db.selector(City.class).where("name", "=", cityName).orderBy("pinyin",false).findFirst();
			 }catch (Exception e) {
				 e.printStackTrace();
			 }
			 return user;
		 }
		 public City getCityById(String cid){
			 City user = null;
			 try{
				 user = db.findById(City.class, cid);
				 if(user!=null){
					 // If the parent lookup yields null, the resulting exception is caught and the
					 // already-loaded city is still returned, only without its parent name.
					 user.setParentName(user.getParent(db).getName());
				 }
				
			 }catch (Exception e) {
				 e.printStackTrace();
			 }
			 return user;
		 }
		 public List<City> getCityList(){
			 List<City> user = new ArrayList<City>();
			 try{
				user = db.selector(City.class).where("type", "=", "3").orderBy("pinyin",false).findAll();  
				if (user!=null) {
					return user;
				}else{
					return new ArrayList<City>();
				}
			 }catch (Exception e) {
				e.printStackTrace();
			}
			 
			 return user;
		 }
		 public List<City> getResultCityList(String cityName){
			 List<City> user = new ArrayList<City>();
			 try{
				// Matches type 3 rows whose name or pinyin contains the text, or whose
				// short_pinyin starts with it; "an" matches "xian" by containment but short_pinyin
				// only if it begins with "an". A % or _ in the input acts as a LIKE wildcard.
				user = db.selector(City.class).where("type", "=", "3").and(WhereBuilder.b("name","like","%"+cityName+"%")
						 						.or("pinyin","like","%"+cityName+"%")
						 						.or("short_pinyin","like",cityName+"%")).orderBy("pinyin",false).findAll();  
				if (user!=null) {
					return user;
				}else{
					return new ArrayList<City>();
				}
			 }catch (Exception e) {
				e.printStackTrace();
			}
			 
			 return user;
		 }
		 public Icon getIcon(String iconName){
			 Icon user = null;
			 try{
				 user = db.selector(Icon.class).where("name", "=", iconName).findFirst();
			 }catch (Exception e) {
				 e.printStackTrace();
			 }
			 // The method never returns null: a missing row or a failed query yields a new Icon
			 // built from fixed values.
			 if (user==null) {
				 user = new Icon(59053, "#FF000000");
			 }
			 
			 return user;
		 }
		 public List<Icon> getIconList(){
			 List<Icon> user = new ArrayList<Icon>();
			 try{
				user = db.selector(Icon.class).findAll();  
				if (user!=null) {
					return user;
				}else{
					return new ArrayList<Icon>();
				}
			 }catch (Exception e) {
				e.printStackTrace();
			}
			 
			 return user;
		 }
}
