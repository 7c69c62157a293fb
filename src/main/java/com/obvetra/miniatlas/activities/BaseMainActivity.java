/*
 * Common main screen for the handset and tablet layouts; a subclass supplies only the layout,
 * which must hold a ListView with id list. On create it makes sure ModelData exists, queries every
 * page this user may see and binds their titles to the list. The cursor stays open for the adapter
 * and is closed in onDestroy. The options menu offers a confirmed reset of the professional
 * answer, which sends the user back to the splash screen.
 */
package com.obvetra.miniatlas.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.obvetra.miniatlas.BaseSplashActivity;
import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.Utils;
import com.obvetra.miniatlas.modeldata.ModelData;

/** The main screen: the pages that ModelData shows this user, and the reset of the professional answer. */
public abstract class BaseMainActivity extends FragmentActivity
{
    private Cursor mPages;

    protected abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // false keeps a database that is already open; a first call opens it anyway.
        ModelData.initInstance(getApplicationContext(), false);
        // The empty search text matches every title, so the list shows all pages this user may
        // see.
        mPages = ModelData.getInstance().getPages("");
        ListView list = findViewById(R.id.list);
        list.setAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, mPages,
                new String[] { ModelData.TITLE }, new int[] { android.R.id.text1 }, 0));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The adapter was given this cursor with no flags, so the activity owns it and closes it
        // here.
        mPages.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_fragment_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() != R.id.menu_reset_professional)
        {
            return super.onOptionsItemSelected(item);
        }
        new AlertDialog.Builder(this).setTitle(R.string.reset_professional_title)
                .setMessage(R.string.reset_professional_text)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        resetProfessional();
                    }
                }).setNegativeButton(R.string.no, null).show();
        return true;
    }

    private void resetProfessional()
    {
        // Sets both values to false in memory at once. The returned save thread is not awaited.
        ModelData.getInstance().setProfessional(false, false);
        Intent intent = new Intent(this, Utils.sSplashActivity);
        intent.putExtra(BaseSplashActivity.RESET_PARAM, true);
        // Clears the activities above an existing splash instance. RESET_PARAM true goes with the
        // intent to mark this start as a reset.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
