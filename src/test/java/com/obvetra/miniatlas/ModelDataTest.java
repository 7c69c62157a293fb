/*
 * Checks that ModelData returns no pages without a database, hides professional pages from others,
 * filters titles by the search text, and keeps the saved answer across a new process.
 */
package com.obvetra.miniatlas;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;

import com.obvetra.miniatlas.modeldata.ModelData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModelDataTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static List<String> titles(String text) {
        List<String> titles = new ArrayList<>();
        try (Cursor pages = ModelData.getInstance().getPages(text)) {
            while (pages.moveToNext()) {
                titles.add(pages.getString(1));
            }
        }
        return titles;
    }

    @Test
    public void professionalPagesAreShownToProfessionalsOnly() throws Exception {
        Host.newProcess();
        ModelData.initInstance(app, true);
        // Without a database file the empty cursor yields no titles.
        assertEquals(List.of(), titles(""));

        Host.installContent(app);
        // reopenDatabase must be true here, because the instance already exists and would
        // otherwise keep its null database.
        ModelData.initInstance(app, true);
        assertEquals(List.of("Skeleton", "Muscles of the limb"), titles(""));
        // join waits until the answer is saved, which the new process below reads back.
        ModelData.getInstance().setProfessional(true, true).join();
        assertEquals(List.of("Muscles of the limb", "Nerve blocks of the limb"), titles("limb"));

        Host.newProcess();
        ModelData.initInstance(app, false);
        // After a new process the saved professional answer still holds, so all four pages show.
        assertEquals(4, titles("").size());
    }
}
