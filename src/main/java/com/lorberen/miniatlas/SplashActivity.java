/*
 * Subclasses the shared splash screen unchanged; loading this class stores it in a shared static
 * field.
 */
package com.lorberen.miniatlas;

import com.obvetra.miniatlas.BaseSplashActivity;
import com.obvetra.miniatlas.Utils;

public class SplashActivity extends BaseSplashActivity 
{
	static
	{
		Utils.sSplashActivity = SplashActivity.class;
	}
}
