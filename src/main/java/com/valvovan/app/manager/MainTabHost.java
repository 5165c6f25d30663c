/*
 * Builds a three-tab screen in which each tab hosts its own activity: the task list, the
 * uninstaller and the about screen. onCreate sets the layout, then init stores the tab widget and
 * setTabs stores the tab host. Both static fields are therefore set before any tab is added. Each
 * tab gets an inflated custom indicator whose image background is chosen by the tab's id.
 */
package com.valvovan.app.manager;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;

public class MainTabHost extends TabActivity
{
	public static TabHost tabHost;
	public static TabWidget tabWidget;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		init();
		setTabs();
	}

	/**
	 * set objects
	 */
	public void init()
	{
		tabWidget = getTabWidget();
	}

	/**
	 * set tabs and its indicator
	 */
	private void setTabs()
	{
		tabHost = getTabHost();

		addTab(R.string.tab_1, 1);
		addTab(R.string.tab_2, 2);
		addTab(R.string.tab_3, 3);
	}

	private void addTab(int labelId, int id)
	{
		// for setting intent and image to tab indicator
		Intent intent1 = null;

		// The tag is built from the label resource id, so each of the three labels yields a
		// distinct tag.
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);

		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);

		ImageView tab_image = (ImageView) tabIndicator
				.findViewById(R.id.tab_image);

		// addTab expects id 1, 2 or 3; these are the only values that assign an intent and an
		// image.
		if (id == 1)
		{
			intent1 = new Intent(this, TasKiller.class);
			tab_image.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.task_tab_selection));
		}
		else if (id == 2)
		{
			intent1 = new Intent(this, Uninstaller.class);
			tab_image.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.uninstall_tab_selection));
		}
		else if (id == 3)
		{
			intent1 = new Intent(this, AboutusScreen.class);
			tab_image.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.aboutus_tab_selection));
		}

		spec.setIndicator(tabIndicator);

		spec.setContent(intent1);

		tabHost.addTab(spec);

		// This runs after every add, so the first tab is still the selected one once all three
		// tabs exist.
		tabHost.setCurrentTab(0);
	}
}
