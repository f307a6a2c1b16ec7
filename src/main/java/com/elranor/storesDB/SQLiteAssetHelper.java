package com.elranor.storesDB;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elranor.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SQLiteAssetHelper extends SQLiteOpenHelper {

    private Context mContext;
    private String mDBName;
    private int mVersion;
    private File mDBFile;

    /**
     * Create a helper object that copies the database from assets into
     * internal storage if it is missing or has a different version.
     *
     * @param context to use to open or create the database
     * @param DBName  of the database file
     * @param version of the database file
     */
    public SQLiteAssetHelper(Context context, String DBName, int version) {
        super(context, DBName, null, version);
        this.mContext = context;
        this.mDBName = DBName;
        this.mVersion = version;
        this.mDBFile = context.getDatabasePath(mDBName);

        // Check if database exists and new version
        if (databaseExists()) {
            SQLiteDatabase db = null;
            try {
                db = SQLiteDatabase.openDatabase(
                        mDBFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
                int dbVersion = db.getVersion();
                // Close db
                db.close();
                if (mVersion != dbVersion) {
                    File dbFile = mContext.getDatabasePath(mDBName);
                    if (!dbFile.delete()) {
                        Log.w("Unable to delete DB so we can update it");
                    }
                }
            } catch (SQLiteException sqle) {
                Log.e(sqle);
            } finally {
                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        }

        // Runs after the version check, so it also covers a file that was just deleted. If
        // stamping the version fails, user_version stays 0; the next construction then sees a
        // mismatch and copies again.
        if (!databaseExists()) {
            if (copyDatabase()) {
                setDatabaseVersion();
            }
        }
    }

    /**
     * Schema and data come from the asset copy, so there is nothing to create or migrate.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Nothing to do
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing to do
    }

    /**
     * Called when the database has been opened; enables foreign key
     * constraints on writable connections.
     *
     * @param db The database.
     */
    @Override
    public synchronized void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Check to see if the DB exists in internal storage
     *
     * @return If the DB exists already
     */
    private boolean databaseExists() {
        File dbFile = mContext.getDatabasePath(mDBName);
        return dbFile.exists();
    }

    /**
     * Copies the database from assets folder to the internal storage
     *
     * @return If successful
     */
    private boolean copyDatabase() {
        AssetManager assetManager = mContext.getResources().getAssets();

        InputStream inputStream = null;
        OutputStream outputStream = null;
        boolean retVal = false;
        try {
            inputStream = assetManager.open(mDBName);
            // On a fresh install the databases folder does not exist yet.
            mDBFile.getParentFile().mkdirs();
            outputStream = new FileOutputStream(mDBFile);

            // Copies in 1 KB chunks and writes only the bytes read, since the final read is
            // usually shorter than the buffer.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
            retVal = true;
        } catch (IOException e) {
            Log.e("Exception copying database from assets", e);
        } finally {
            // Each stream is closed in its own try, so a failure closing one still lets the other
            // close.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
            }
        }
        return retVal;
    }

    /**
     * Sets the database version in internal storage
     *
     * @return If successful
     */
    private boolean setDatabaseVersion() {
        SQLiteDatabase db = null;
        boolean retVal = false;
        try {
            // This is the value db.getVersion() reads on the next start, e.g. 2 for StoresDB.
            // mVersion is an int, so the statement only ever contains digits.
            String newVersion = "PRAGMA user_version = " + mVersion;
            db = SQLiteDatabase.openDatabase(mDBFile.getAbsolutePath(), null,
                    SQLiteDatabase.OPEN_READWRITE);
            db.execSQL(newVersion);
            retVal = true;
        } catch (SQLiteException e) {
            Log.e("Exception setting PRAGMA user_version", e);
        } finally {
            if (db != null && db.isOpen()) {
                db.close();
            }
        }
        return retVal;
    }

    /**
     * Returns the context passed to the constructor.
     *
     * @return the context.
     */
    protected Context getContext() {
        return mContext;
    }

}
