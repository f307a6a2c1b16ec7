package com.elranor.LegacyCards;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.elranor.Log;
import com.elranor.ZippyApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets data from the Legacy Cards DB
 *
 */


public class LegacyCardDB {

    // Database
    private static final String DATABASE_NAME = "Zippy_database.db";
    /**
     * onCreate and onUpgrade do nothing, so this helper never creates or migrates the cards table.
     * The file must already contain it.
     */
    private static final int DATABASE_VERSION = 1;
    public static final String CARD_NUMBER ="card_number";
    public static final String MERCHANT_NAME ="merchant_name";
    public static final String TABLE_NAME ="cards";

    /** Database object */
    private DatabaseHelper mDBHelper;

    /*  context of the higher level forms */
    private static Context mContext;


    /**
     * Constructing opens the database once. SQLiteOpenHelper creates an empty file if none exists,
     * so call exists() before constructing.
     */
    public LegacyCardDB(Context context){

        // Save a reference to the context and open or create database
        mContext = context;
        mDBHelper = new DatabaseHelper(mContext);

        mDBHelper.getDatabaseName();
    }


    public void deleteDB(){
        mDBHelper.deleteDataBase();
    }


    /**
     * Only checks the file path, so unlike the constructor it never creates the database.
     */
    public static boolean exists(){
        String DB_PATH = ZippyApp.getAppContext().getDatabasePath( DATABASE_NAME ).toString();
        File f = new File(DB_PATH);
        return f.exists();
    }


    public class DatabaseHelper extends SQLiteOpenHelper{

        private final Context myContext;


        /**
         * Constructor
         * Keeps a reference of the passed context and opens the database once.
         * @param context that created this object
         */
        DatabaseHelper(Context context) {

            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.myContext = context;
            SQLiteDatabase db = null;
            try {

                db = this.getReadableDatabase();
            }
            catch (SQLiteException e) {

                Log.e(e);
            }
            finally{
                if( db!=null && db.isOpen() ) {
                    db.close();
                }
            }
        }

        /**
         * Deletes the database from the system.
         */
        private void deleteDataBase(){
                myContext.deleteDatabase(DATABASE_NAME);
        }

        /**
         * Called only once, first time the DB is created
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.d("Nothing to do on onCreate()");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.d("Nothing to do on onUpgrade()");
        }
    }


    /**
     * Deletes the legacy cards with this card's number and merchant, e.g. once it is uploaded.
     */
    public void deleteCard(LegacyCard card) {
        try {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            db.delete(TABLE_NAME, CARD_NUMBER + " = ? AND " + MERCHANT_NAME + " = ?",
                    new String[]{card.cardNumber, card.merchantName});
            db.close();
        } catch (SQLiteException se) {
            Log.e("Exception deleting from Legacy Cards DB", se);
        }
    }

    /**
     * Gets all the legacy cards
     */
    public List<LegacyCard> getAllCards() {

        // The list comes back empty when the table is empty or a SQLiteException is raised, such
        // as for a missing table.
        List<LegacyCard> cards = new ArrayList<>();
        Cursor c = null;
        SQLiteDatabase db = null;
        try
        {
            db = mDBHelper.getReadableDatabase();
            c = db.rawQuery("select * from " + TABLE_NAME , null);

            if (c != null  &&  c.moveToFirst()) {
                do {
                    LegacyCard card = new LegacyCard();
                    card.cardNumber = c.getString(c.getColumnIndex(CARD_NUMBER));
                    card.merchantName = c.getString(c.getColumnIndex(MERCHANT_NAME));

                    cards.add(card);
                } while (c.moveToNext());
            }
        }
        catch(SQLiteException se )
        {
            Log.e ("Exception reading from Store DB", se);
        }
        finally {
            if (c != null) {
                // Each close has its own try, so a failing cursor close still lets the database
                // close.
                try{c.close();} catch(Exception e){Log.e(e);}
            }
            if (db != null) {
                if( db.isOpen() ){
                    try{db.close();} catch(Exception e){Log.e(e);}
                }
            }
        }
        return cards;
    }


}
