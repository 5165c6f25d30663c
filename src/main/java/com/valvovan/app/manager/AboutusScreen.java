package com.valvovan.app.manager;

import android.app.Activity;
import android.os.Bundle;

/**
 * The About tab: the app's name and what it does.
 */
public class AboutusScreen extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);
	}
}
