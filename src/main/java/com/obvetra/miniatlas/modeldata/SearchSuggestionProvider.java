/*
 * Answers the search framework's suggestion queries from ModelData's pages, copying each page into
 * a row with the columns a suggestion needs. The insert, delete and update calls change nothing
 * and report nothing done.
 */
package com.obvetra.miniatlas.modeldata;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/** Read-only provider of search suggestions: the titles that ModelData shows this user. */
public class SearchSuggestionProvider extends ContentProvider
{
    private static final String[] COLUMNS = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID };

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // The text comes from the first selection argument when one is supplied, otherwise from
        // the URI's last path segment.
        String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        // With no query text the last segment is the bare suggestion path itself. Both that case
        // and null become the empty text, which lists every page.
        if (text == null || SearchManager.SUGGEST_URI_PATH_QUERY.equals(text))
        {
            text = "";
        }
        // The provider can be queried before any activity runs, so it creates ModelData itself
        // when needed.
        ModelData.initInstance(getContext(), false);
        Cursor pages = ModelData.getInstance().getPages(text);
        MatrixCursor suggestions = new MatrixCursor(COLUMNS);
        try
        {
            while (pages.moveToNext())
            {
                // The page id fills both _id and the intent data id, so picking a suggestion
                // passes that page id on in the intent.
                suggestions.addRow(new Object[] { pages.getLong(0), pages.getString(1), pages.getLong(0) });
            }
        } finally
        {
            // The rows are copied, so the database cursor can be closed before returning.
            pages.close();
        }
        return suggestions;
    }

    @Override
    public String getType(Uri uri)
    {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
