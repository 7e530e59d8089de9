/*
 * Base SQLite helper that keeps its database on external storage while it is mounted and in the
 * app's internal database directory otherwise. The constructor gives SQLiteOpenHelper a wrapping
 * context whose openOrCreateDatabase and getDatabasePath choose the location on every call. A
 * broadcast receiver on the caller's context listens for mount and unmount events and closes the
 * helper, so the next database request reopens it at whichever location is current then.
 * Subclasses supply onCreate and onUpgrade as for any SQLiteOpenHelper.
 */
package com.quanolor.event.store;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.quanolor.event.GlomperLogger;

import java.io.File;

public abstract class ExternalSQLiteOpenHelper extends SQLiteOpenHelper {

    private static final GlomperLogger log = GlomperLogger.getLogger();

    public ExternalSQLiteOpenHelper(Context context, String name,
            SQLiteDatabase.CursorFactory factory, int version) {
        // SQLiteOpenHelper opens its database through the context it is given, so passing the
        // wrapper here is what redirects storage; the receiver is registered on the unwrapped
        // context.
        super(new ExternalDatabaseContext(context), name, factory, version);
        // Instance field initializers run right after super returns, so mediaStateReceiver is
        // already set when it is registered here.
        registerReceiver(context);
    }
    
    
    private void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter();
        // Media mount broadcasts carry a file URI as data, and an IntentFilter without a data
        // scheme matches only intents with no data, so without this the receiver would get none of
        // these events.
        filter.addDataScheme("file");
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);

        context.registerReceiver(mediaStateReceiver, filter);
    }
    
    private BroadcastReceiver mediaStateReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            log.d("media event: "+intent);
            if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
                log.d("Extrenal media mounted, re-open databases");
                // close so the next query re-opens the database at the current path
                close();
            } else if(Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                log.d("Extrenal media UNmounted, re-open databases");
                // close so the next query re-opens the database at the current path
                close();
            }
        }
    };
    
    
    private static class ExternalDatabaseContext extends ContextWrapper {

        public ExternalDatabaseContext(Context base) {
            super(base);
        }
        
        
        private boolean isExternalMediaAvailable() {
            // Checked on every call, so a database opened before an unmount keeps its external
            // path until it is closed and reopened.
            String state = Environment.getExternalStorageState();
            return Environment.MEDIA_MOUNTED.equals(state);
                    
        }
        
    
        @Override
        public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                SQLiteDatabase.CursorFactory factory) {
            SQLiteDatabase db = null;
            if (isExternalMediaAvailable()){
                File f = validateFilePath(name, true);
                // The external branch opens the file directly, so the mode flags are not applied
                // there; createDirectory is true so the parent directory exists before SQLite
                // creates the file.
                db = SQLiteDatabase.openOrCreateDatabase(f, factory);
            } else {
                db = super.openOrCreateDatabase(name, mode, factory);
            }
            return db;
            
        }
        
  

        public File getDatabasePath(String name) {
            File database;
            if (isExternalMediaAvailable()){
                database = getExternalDatabasePath(name);
            } else {
                database = super.getDatabasePath(name);
            }
                
            log.d("Database path: %s", database.getAbsolutePath());
            return database;
        }
        
        private File getExternalDatabasePath(String name) {
            return validateFilePath(name, false);
        }
        
        /**
         * Builds <external storage>/Android/data/<package name>/databases and creates missing
         * levels; a failed create is only logged and the directory is still returned.
         */
        private File getExternalDatabasePath() {
            File databasesDir = new File(Environment.getExternalStorageDirectory(), "Android"
                    + File.separator + "data" + File.separator + getPackageName()
                    + File.separator + "databases");
            if (!databasesDir.exists() && !databasesDir.mkdirs()) {
                log.e("Unable to create databases dir %s", databasesDir.getAbsolutePath());
            }
            return databasesDir;
        }
        
        
        private File validateFilePath(String name, boolean createDirectory) {
            File dir = null;
            File f = null;
            // Absolute names are split at the last separator into directory and file; relative
            // names go into the external databases directory. An empty name throws on charAt(0).
            if (name.charAt(0) == File.separatorChar) {
                String dirPath = name.substring(0, name.lastIndexOf(File.separatorChar));
                dir = new File(dirPath);
                // The file part keeps its leading separator, e.g. "/sdcard/x/app.db" gives dir
                // "/sdcard/x" and "/app.db", which File joins back to "/sdcard/x/app.db".
                String s = name.substring(name.lastIndexOf(File.separatorChar));
                f = new File(dir, s);
            } else {
                dir = getExternalDatabasePath();
                f = makeFilename(dir, name);
            }
            
            // Only the last directory level is created and the mkdir result is ignored.
            if (createDirectory && !dir.isDirectory()) {
                dir.mkdir();
            }
            return f;
        }
        
        
        private File makeFilename(File base, String name) {
            // Relative names must be bare file names; "sub/app.db" throws
            // IllegalArgumentException.
            if (name.indexOf(File.separatorChar) < 0) {
                return new File(base, name);
            }
            throw new IllegalArgumentException(
                    "File " + name + " contains a path separator");
        }

        
    }

    
    
  
}
