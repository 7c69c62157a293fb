/*
 * Process-wide holder of the read-only content database and the user's professional answer.
 * initInstance must run before getInstance, which returns null until then. The answer is read from
 * shared preferences once, kept in volatile fields and written back on a thread of its own.
 * getPages filters by that answer at query time, so a changed answer affects the next query
 * without reopening anything. A new database file on disk is seen only after initInstance with
 * reopenDatabase.
 */
package com.obvetra.miniatlas.modeldata;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.obvetra.miniatlas.R;

import java.io.File;

public class ModelData
{
    public static final String TITLE = "title";

    private static final String PREFERENCES = "ModelData";
    private static final String PROFESSIONAL = "professional";
    private static final String HAS_ASKED_PROFESSIONAL = "hasAskedProfessional";

    private static ModelData sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private volatile boolean mProfessional;
    private volatile boolean mHasAskedProfessional;
    /**
     * Null while no database file exists; getPages then returns an empty cursor.
     */
    private SQLiteDatabase mDatabase;

    private ModelData(Context context)
    {
        mContext = context;
        mPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mProfessional = mPreferences.getBoolean(PROFESSIONAL, false);
        mHasAskedProfessional = mPreferences.getBoolean(HAS_ASKED_PROFESSIONAL, false);
    }

    /**
     * Makes the instance the first time. With reopenDatabase the content database is opened
     * again, as after an update; without it the open one is kept. The pages that the user's
     * answer shows are read at each query.
     */
    public static synchronized void initInstance(Context context, boolean reopenDatabase)
    {
        if (sInstance == null)
        {
            sInstance = new ModelData(context.getApplicationContext());
            // The first instance always opens the database, whatever the caller passed.
            reopenDatabase = true;
        }
        if (reopenDatabase)
        {
            sInstance.openDatabase();
        }
    }

    public static ModelData getInstance()
    {
        return sInstance;
    }

    private synchronized void openDatabase()
    {
        // Closes the previous handle before opening again, so a reopen after an update releases
        // the old file.
        if (mDatabase != null)
        {
            mDatabase.close();
            mDatabase = null;
        }
        File file = mContext.getDatabasePath(mContext.getString(R.string.amazon_database));
        // Before the first download there is no file, and opening a missing file read-only would
        // fail, so mDatabase stays null.
        if (file.exists())
        {
            mDatabase = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        }
    }

    public boolean hasAskedProfessional()
    {
        return mHasAskedProfessional;
    }

    public boolean isProfessional()
    {
        return mProfessional;
    }

    /** Changes the answer at once and returns the started thread that saves it. */
    public Thread setProfessional(final boolean professional, final boolean hasAskedProfessional)
    {
        // The fields change before the thread starts, so isProfessional and getPages see the new
        // answer at once, even before the write is done.
        mProfessional = professional;
        mHasAskedProfessional = hasAskedProfessional;
        Thread saveThread = new Thread()
        {
            public void run()
            {
                mPreferences.edit().putBoolean(PROFESSIONAL, professional)
                        .putBoolean(HAS_ASKED_PROFESSIONAL, hasAskedProfessional).commit();
            }
        };
        // Callers that need the answer on disk, for instance before a new process reads it, join
        // the returned thread.
        saveThread.start();
        return saveThread;
    }

    /** The pages (_id, title) shown to this user whose titles contain the text; "" gives them all. */
    public synchronized Cursor getPages(String text)
    {
        // An empty cursor with the same two columns keeps adapters and the suggestion provider
        // working before any download.
        if (mDatabase == null)
        {
            return new MatrixCursor(new String[] { "_id", TITLE });
        }
        // The answer is bound as 1 or 0: a professional sees every row, others only rows with
        // professional = 0. The text is also bound and wrapped in % wildcards, so limb matches
        // Muscles of the limb. A % or _ typed by the user still acts as a wildcard.
        return mDatabase.rawQuery("SELECT _id, title FROM pages WHERE (professional = 0 OR ?)"
                + " AND title LIKE '%' || ? || '%' ORDER BY _id", new String[] { mProfessional ? "1" : "0", text });
    }
}
