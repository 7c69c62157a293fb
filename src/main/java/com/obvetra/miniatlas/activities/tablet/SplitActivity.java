/*
 * Tablet main screen, differing from BaseMainActivity only in using the split layout.
 */
package com.obvetra.miniatlas.activities.tablet;

import com.obvetra.miniatlas.R;
import com.obvetra.miniatlas.activities.BaseMainActivity;

public class SplitActivity extends BaseMainActivity
{
    @Override
    protected int getLayoutId()
    {
        return R.layout.split_layout;
    }
}
