/*
 * Checks under Robolectric that MainTabHost opens three tabs whose content intents name TasKiller,
 * Uninstaller and AboutusScreen in that order, with the first tab current. It also checks that the
 * About tab, opened through Start, shows the info string.
 */
package com.valvovan.app.manager;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainTabHostTest
{
	@Test
	public void opensOnThreeTabsEachItsOwnActivityTheFirstCurrent()
	{
		MainTabHost main = Robolectric.buildActivity(MainTabHost.class).setup().get();

		// Paired by index with Start.TABS, because Start.spec finds each recorded spec by the tag
		// "tab" plus the label id.
		Class<?>[] contents = { TasKiller.class, Uninstaller.class, AboutusScreen.class };
		for (int i = 0; i < Start.TABS.length; i++)
			assertEquals(contents[i].getName(), Start.spec(main.getTabHost(), Start.TABS[i])
					.getContentAsIntent().getComponent().getClassName());
		assertEquals(0, main.getTabHost().getCurrentTab());
	}

	@Test
	public void aboutScreenShowsItsText() throws Exception
	{
		Activity about = Start.openTab(2).get();
		ArrayList<View> found = new ArrayList<View>();
		about.getWindow().getDecorView().findViewsWithText(found, about.getString(R.string.info),
				View.FIND_VIEWS_WITH_TEXT);

		// Exactly one view in the About tab's window holds the whole info text.
		assertEquals(1, found.size());
	}
}
