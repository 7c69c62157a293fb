/*
 * Queries the app's search suggestion provider through the content resolver. Matching is by
 * substring, whatever the case, so "LIMB" finds "Muscles of the limb". The professional-only title
 * is returned only after the user is made a professional.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import com.obvetra.miniatlas.modeldata.ModelData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchSuggestionProviderTest {
    /**
     * The search text is passed in one of two ways, either appended as the last path segment or as
     * the first selection argument, and the test covers both.
     */
    private static final Uri SUGGESTIONS = Uri.parse("content://com.lorberen.miniatlas.SearchSuggestionProvider/"
            + SearchManager.SUGGEST_URI_PATH_QUERY);

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each row becomes title#id, e.g. "Muscles of the limb#2", so one assertion checks both the
     * text and the intent data id. The cursor is closed even when getColumnIndexOrThrow throws.
     */
    private List<String> suggest(Uri uri, String... selectionArgs) {
        List<String> titles = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, selectionArgs, null)) {
            while (cursor.moveToNext()) {
                titles.add(cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1))
                        + "#" + cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
            }
        }
        return titles;
    }

    @Test
    public void suggestsTheTitlesThatContainTheTextForThisUser() throws Exception {
        // The first two queries run before any setProfessional, so only the general titles can
        // match and "tail" matches none.
        Host.newProcess();
        Host.installContent(app);
        assertEquals(List.of("Muscles of the limb#2"), suggest(Uri.withAppendedPath(SUGGESTIONS, "LIMB")));
        assertEquals(List.of(), suggest(Uri.withAppendedPath(SUGGESTIONS, "tail")));

        // join() waits for the change to finish before the query, after which the limb search also
        // returns id 4.
        ModelData.getInstance().setProfessional(true, true).join();
        assertEquals(List.of("Muscles of the limb#2", "Nerve blocks of the limb#4"), suggest(SUGGESTIONS, "limb"));
    }
}
