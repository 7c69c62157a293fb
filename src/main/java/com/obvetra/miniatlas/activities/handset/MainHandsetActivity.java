/*
 * Main screen for handsets; it differs from BaseMainActivity only in the layout it supplies.
 */
package com.obvetra.miniatlas.activities.handset;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.BaseMainActivity;

public class MainHandsetActivity extends BaseMainActivity
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_main_handset;
    }
}
