/*
 * Tests the task-killer tab against a device faked in Robolectric. device() installs four packages
 * backed by APK files of set sizes and lists seven running processes. open() starts every tab
 * through Start and returns the first tab's activity. Helpers read rows from the list adapter as
 * label, size and a checked marker, or fetch laid-out rows to click. UninstallerTest reuses these
 * static helpers.
 */
package com.valvovan.app.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TasKillerTest
{
	/**
	 * Shared way in to the app context, also imported by UninstallerTest.
	 */
	static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Installs a package whose APK is a real file of the given size, with a launcher activity if asked. */
	static PackageInfo install(String name, String label, long bytes, boolean launchable)
			throws Exception
	{
		// setLength makes the APK exactly bytes long, so its size is read from a real file;
		// 1572864 is 1.5 × 1048576 and shows as "1.5 MB".
		File apk = new File(context().getCacheDir(), name + ".apk");
		try (RandomAccessFile file = new RandomAccessFile(apk, "rw"))
		{
			file.setLength(bytes);
		}
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		// With no label resource, the package manager reports this plain label.
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = apk.getPath();
		ShadowPackageManager pm = shadowOf(context().getPackageManager());
		pm.installPackage(info);
		// Only launchable packages get a MAIN/LAUNCHER activity, so only they have a launch
		// intent; the toast test relies on Notes having none.
		if (launchable)
		{
			ComponentName main = new ComponentName(name, name + ".Main");
			pm.addActivityIfNotPresent(main);
			IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
			filter.addCategory(Intent.CATEGORY_LAUNCHER);
			pm.addIntentFilterForActivity(main, filter);
		}
		return info;
	}

	/** The label and size of each row of the list, then whether its check box shows checked. */
	static List<String> rows(Activity activity)
	{
		// Runs pending main-looper work first, so the adapter reflects earlier clicks and
		// broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) activity.findViewById(R.id.list1);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// A null convertView makes the adapter build a fresh row, so rows are read without
			// waiting for layout.
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.text)).getText() + " "
					+ ((TextView) row.findViewById(R.id.size)).getText()
					+ (drawable(row.findViewById(R.id.check_image)) == R.drawable.selected_check_box
							? " checked" : ""));
		}
		return rows;
	}

	static View row(Activity activity, int position)
	{
		// The list lays out its rows again on the next frame.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// getChildAt counts laid-out children, which match adapter positions only while the list
		// has not scrolled.
		return ((ListView) activity.findViewById(R.id.list1)).getChildAt(position);
	}

	static int drawable(View view)
	{
		// Gives the resource id the background was inflated from, so tests can compare it with
		// R.drawable ids.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	ActivityManager am;
	/**
	 * Kept as a field so a test can change availMem and push it again, as the kill test does.
	 */
	ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();

	@Before
	public void device() throws Exception
	{
		// Notes is 1048576 bytes, shown as "1024 KB". Only Calculator and Notes are expected to
		// survive the filters, next to this app.
		install("com.example.calc", "Calculator", 1572864, true);
		install("com.example.notes", "Notes", 1048576, false);
		install("com.example.dotted", "my.app", 1000, false);
		install("com.android.phone", "Phone", 1000, false);
		List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		// Seven processes, each named after its package with pid 1000 + i; com.example.gone has no
		// installed package.
		String[] names = { "android", context().getPackageName(), "com.example.calc",
				"com.example.dotted", "com.android.phone", "com.example.notes", "com.example.gone" };
		for (int i = 0; i < names.length; i++)
			processes.add(new ActivityManager.RunningAppProcessInfo(names[i], 1000 + i,
					new String[] { names[i] }));
		am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(processes);
		// 157286400 is 150 × 1048576 and is expected to read "Available memory : 150 Mb".
		mi.availMem = 157286400;
		shadowOf(am).setMemoryInfo(mi);
	}

	TasKiller open() throws Exception
	{
		// Tab 0 is the task killer.
		return (TasKiller) Start.openTab(0).get();
	}

	/** Long-presses the row and picks the context menu item with that title. */
	static AlertDialog choose(Activity activity, int position, String title)
	{
		row(activity, position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			if (menu.getListView().getAdapter().getItem(i).toString().equals(title))
				shadowOf(menu).clickOnItem(i);
		shadowOf(Looper.getMainLooper()).idle();
		return menu;
	}

	@Test
	public void listsRunningAppsWithoutSystemOrDottedOnesAndThisAppLast() throws Exception
	{
		TasKiller killer = open();

		List<String> rows = rows(killer);
		// Rows follow process order minus the filtered ones, with this app last; its size varies,
		// so only its label is checked.
		assertEquals(Arrays.asList("Calculator 1.5 MB", "Notes 1024 KB"), rows.subList(0, 2));
		assertEquals(3, rows.size());
		assertEquals("App Manager", ((TextView) row(killer, 2).findViewById(R.id.text)).getText());
		assertNotNull(row(killer, 0).findViewById(R.id.icon).getBackground());
	}

	@Test
	public void showsAvailableMemoryAndBatteryLevel() throws Exception
	{
		TasKiller killer = open();
		// A battery broadcast sent after opening must update the readout; level 42 shows as "42%".
		context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 42));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Available memory : 150 Mb",
				((TextView) killer.findViewById(R.id.memory)).getText().toString());
		assertEquals("42%", ((TextView) killer.findViewById(R.id.battery)).getText().toString());
	}

	@Test
	public void checkBoxTogglesItsRowAndSelectAllTogglesEveryRow() throws Exception
	{
		TasKiller killer = open();

		row(killer, 1).findViewById(R.id.check_box).performClick();
		assertEquals("Notes 1024 KB checked", rows(killer).get(1));
		// A second click on the same box leaves the row unchecked.
		row(killer, 1).findViewById(R.id.check_box).performClick();
		assertEquals("Notes 1024 KB", rows(killer).get(1));

		// Select-all flips its own background between select_all and select_all_selected, and
		// every row follows it.
		killer.findViewById(R.id.check).performClick();
		assertEquals(R.drawable.select_all_selected, drawable(killer.findViewById(R.id.check)));
		for (String row : rows(killer))
			assertTrue(row.endsWith(" checked"));
		killer.findViewById(R.id.check).performClick();
		assertEquals(R.drawable.select_all, drawable(killer.findViewById(R.id.check)));
		for (String row : rows(killer))
			assertFalse(row.endsWith(" checked"));
	}

	@Test
	public void killKillsTheCheckedAppsDropsTheirRowsAndRefreshesMemory() throws Exception
	{
		TasKiller killer = open();
		row(killer, 0).findViewById(R.id.check_box).performClick();
		// Only Calculator is checked. Memory rises to 209715200, which is 200 × 1048576, before
		// the kill, so the refreshed readout differs from the first one.
		mi.availMem = 209715200;
		shadowOf(am).setMemoryInfo(mi);

		killer.findViewById(R.id.kill).performClick();

		// The shadow records the package last passed to killBackgroundProcesses.
		assertEquals("com.example.calc", shadowOf(am).getBackgroundPackage());
		// Calculator's row is gone, so Notes moves to 0 and two rows remain.
		assertEquals("Notes 1024 KB", rows(killer).get(0));
		assertEquals(2, rows(killer).size());
		assertEquals("Available memory : 200 Mb",
				((TextView) killer.findViewById(R.id.memory)).getText().toString());
	}

	@Test
	public void longPressMenuActsOnThatRow() throws Exception
	{
		TasKiller killer = open();

		AlertDialog menu = choose(killer, 1, "Check/Uncheck");
		// The menu takes the row's label as its title and offers three items.
		assertEquals("Notes", shadowOf(menu).getTitle().toString());
		assertEquals(3, menu.getListView().getAdapter().getCount());
		assertEquals("Notes 1024 KB checked", rows(killer).get(1));

		choose(killer, 0, "Launch");
		assertEquals("com.example.calc", shadowOf(killer).getNextStartedActivity().getPackage());

		// Killing from the menu removes row 0, and Notes keeps the check set earlier, now at index
		// 0.
		choose(killer, 0, "Kill");
		assertEquals("com.example.calc", shadowOf(am).getBackgroundPackage());
		assertEquals("Notes 1024 KB checked", rows(killer).get(0));
	}

	@Test
	public void launchOfAnAppWithoutLaunchIntentToasts() throws Exception
	{
		TasKiller killer = open();

		// Notes was installed without a launcher activity.
		choose(killer, 1, "Launch");

		assertEquals("Can't launch this app", ShadowToast.getTextOfLatestToast());
	}
}
