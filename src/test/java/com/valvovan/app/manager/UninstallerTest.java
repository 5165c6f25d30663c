/*
 * Tests the uninstaller tab against packages faked in Robolectric. device() installs Calculator
 * with a version, Camera, Arcade and a Settings package flagged as system. open() starts every tab
 * through Start, keeps the controller and returns the second tab's activity. Rows are read with
 * TasKillerTest's helpers. The tests cover listing, prefix search, both sorts, the details dialog,
 * one ACTION_DELETE per checked row, checks that stay with their apps, and reloading on resume.
 */
package com.valvovan.app.manager;

import static com.valvovan.app.manager.TasKillerTest.context;
import static com.valvovan.app.manager.TasKillerTest.install;
import static com.valvovan.app.manager.TasKillerTest.row;
import static com.valvovan.app.manager.TasKillerTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UninstallerTest
{
	PackageInfo calc;

	@Before
	public void device() throws Exception
	{
		calc = install("com.example.calc", "Calculator", 1572864, true);
		// Versions are set on the returned info, then it is installed again, so the package
		// manager holds the versioned record.
		calc.versionName = "2.1";
		calc.versionCode = 21;
		shadowOf(context().getPackageManager()).installPackage(calc);
		install("com.example.camera", "Camera", 2048, false);
		install("com.example.arcade", "Arcade", 4096, false);
		PackageInfo system = install("com.example.settings", "Settings", 1000, false);
		// Flagged as system and installed again; the list test expects this package to be left
		// out.
		system.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
		shadowOf(context().getPackageManager()).installPackage(system);
	}

	/**
	 * Held so listReloadsOnResume can pause and resume the same activity.
	 */
	ActivityController<? extends Activity> controller;

	Uninstaller open() throws Exception
	{
		controller = Start.openTab(1);
		return (Uninstaller) controller.get();
	}

	/** The rows in order, this app's own row, whose APK size varies, by its label alone. */
	static List<String> shown(Activity activity)
	{
		List<String> rows = rows(activity);
		// This app's row reads "App Manager <size>", with " checked" when checked; replacing it
		// with the label alone also drops that marker.
		for (int i = 0; i < rows.size(); i++)
			if (rows.get(i).startsWith("App Manager "))
				rows.set(i, "App Manager");
		return rows;
	}

	static Menu optionsMenu(Uninstaller uninstaller)
	{
		// A RoboMenu lets the real options menu be built and its items passed to
		// onOptionsItemSelected.
		Menu menu = new RoboMenu(uninstaller);
		uninstaller.onCreateOptionsMenu(menu);
		return menu;
	}

	/**
	 * Sets the search box's text directly; the tests expect the list to follow with no further
	 * step.
	 */
	static void type(Activity activity, String text)
	{
		((EditText) activity.findViewById(R.id.edit)).setText(text);
	}

	@Test
	public void listsInstalledNonSystemPackagesWithLabelIconAndSize() throws Exception
	{
		Uninstaller uninstaller = open();

		// Settings is a system package, so four rows remain: three installed apps plus this app.
		assertEquals(4, shown(uninstaller).size());
		assertTrue(shown(uninstaller).containsAll(Arrays.asList("Calculator 1.5 MB",
				"Camera 2 KB", "Arcade 4 KB", "App Manager")));
		assertNotNull(row(uninstaller, 0).findViewById(R.id.icon).getBackground());
	}

	@Test
	public void searchKeepsRowsStartingWithTheTextCaseIgnoredAndEmptyTextRestores()
			throws Exception
	{
		Uninstaller uninstaller = open();

		// "cA" keeps Calculator and Camera but not Arcade, whose label contains "ca" but does not
		// start with it. So the match is a prefix with case ignored.
		type(uninstaller, "cA");
		assertTrue(shown(uninstaller).containsAll(Arrays.asList("Calculator 1.5 MB",
				"Camera 2 KB")));
		assertEquals(2, shown(uninstaller).size());
		type(uninstaller, "");
		assertEquals(4, shown(uninstaller).size());
	}

	@Test
	public void searchThatMatchesNothingShowsNoRowsAndClearBringsAllBack() throws Exception
	{
		Uninstaller uninstaller = open();

		// "Calculators" is longer than "Calculator", so no label starts with it.
		type(uninstaller, "Calculators");
		assertEquals(0, shown(uninstaller).size());
		uninstaller.findViewById(R.id.clear).performClick();
		assertEquals(4, shown(uninstaller).size());
	}

	@Test
	public void sortsByNameAndBySizeKeepingRowsWithEqualLabelOrSize() throws Exception
	{
		// A second package labelled Camera, of 4096 bytes, ties with Camera on label and with
		// Arcade on size, so both sorts meet equal keys.
		install("com.example.camera2", "Camera", 4096, false);
		Uninstaller uninstaller = open();
		Menu menu = optionsMenu(uninstaller);

		uninstaller.onOptionsItemSelected(menu.findItem(R.id.sort_name));
		List<String> rows = shown(uninstaller);
		// By name: App Manager, Arcade, Calculator, then the two Cameras in either order.
		assertEquals(Arrays.asList("App Manager", "Arcade 4 KB", "Calculator 1.5 MB"),
				rows.subList(0, 3));
		assertTrue(rows.subList(3, 5).containsAll(Arrays.asList("Camera 2 KB", "Camera 4 KB")));

		uninstaller.onOptionsItemSelected(menu.findItem(R.id.sort_size));
		// By size: 2 KB, then the two 4 KB rows with Arcade first, this app, then 1.5 MB.
		assertEquals(Arrays.asList("Camera 2 KB", "Arcade 4 KB", "Camera 4 KB", "App Manager",
				"Calculator 1.5 MB"), shown(uninstaller));
		// Choosing a sort leaves both menu titles as they were.
		assertEquals("Sort by name", menu.findItem(R.id.sort_name).getTitle().toString());
		assertEquals("Sort by size", menu.findItem(R.id.sort_size).getTitle().toString());
	}

	@Test
	public void tappingARowOpensItsDetailsWithLaunchUninstallAndCancel() throws Exception
	{
		File apk = new File(calc.applicationInfo.sourceDir);
		// A fixed modified time on the APK lets the dialog's date be compared using the same
		// DateFormat.
		apk.setLastModified(1700000000000L);
		Uninstaller uninstaller = open();
		// The row index is looked up from the shown rows rather than assumed.
		int calculator = shown(uninstaller).indexOf("Calculator 1.5 MB");

		row(uninstaller, calculator).performClick();
		Dialog details = ShadowDialog.getLatestDialog();
		assertEquals("Calculator", text(details, R.id.app_title));
		assertEquals("Size : 1.5 MB", text(details, R.id.app_size));
		assertEquals("Version Name : 2.1", text(details, R.id.ver_name));
		assertEquals("Version Code : 21", text(details, R.id.ver_code));
		assertNotNull(details.findViewById(R.id.app_icon).getBackground());
		details.findViewById(R.id.launch_button).performClick();
		assertEquals("com.example.calc", shadowOf(uninstaller).getNextStartedActivity().getPackage());
		// Launching also dismisses the dialog.
		assertFalse(details.isShowing());

		row(uninstaller, calculator).performClick();
		details = ShadowDialog.getLatestDialog();
		assertEquals("Last modified date : "
				+ DateFormat.getDateInstance().format(new Date(apk.lastModified())),
				text(details, R.id.install_date));
		// Uninstall starts one delete intent for this package and dismisses the dialog.
		details.findViewById(R.id.uninstall_button).performClick();
		assertDelete(uninstaller, "com.example.calc");
		assertFalse(details.isShowing());

		row(uninstaller, calculator).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		// Cancel dismisses the dialog and starts nothing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(uninstaller).getNextStartedActivity());
	}

	static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void assertDelete(Activity activity, String pack)
	{
		// Takes the most recently started intent; its data must be the package URI "package:" plus
		// the name.
		Intent delete = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:" + pack, delete.getDataString());
	}

	@Test
	public void uninstallButtonStartsOneSystemUninstallPerCheckedRow() throws Exception
	{
		Uninstaller uninstaller = open();
		// After sorting by size, rows 0 and 1 are Camera and Arcade. Row 2 is toggled twice and
		// ends unchecked, so exactly two deletes follow.
		uninstaller.onOptionsItemSelected(optionsMenu(uninstaller).findItem(R.id.sort_size));

		row(uninstaller, 0).findViewById(R.id.check_box).performClick();
		row(uninstaller, 2).findViewById(R.id.check_box).performClick();
		row(uninstaller, 2).findViewById(R.id.check_box).performClick();
		row(uninstaller, 1).findViewById(R.id.check_box).performClick();
		uninstaller.findViewById(R.id.uninstall).performClick();
		// Robolectric gives the most recently started activity first.
		assertDelete(uninstaller, "com.example.arcade");
		assertDelete(uninstaller, "com.example.camera");
		assertNull(shadowOf(uninstaller).getNextStartedActivity());

		// Select-all checks all four rows, so four delete intents follow and no more.
		uninstaller.findViewById(R.id.check).performClick();
		uninstaller.findViewById(R.id.uninstall).performClick();
		for (int i = 0; i < 4; i++)
			assertNotNull(shadowOf(uninstaller).getNextStartedActivity());
		assertNull(shadowOf(uninstaller).getNextStartedActivity());
	}

	@Test
	public void checksFollowTheirAppsThroughSortAndSearch() throws Exception
	{
		Uninstaller uninstaller = open();
		for (String app : Arrays.asList("Calculator 1.5 MB", "Arcade 4 KB"))
			row(uninstaller, shown(uninstaller).indexOf(app)).findViewById(R.id.check_box)
					.performClick();

		uninstaller.onOptionsItemSelected(optionsMenu(uninstaller).findItem(R.id.sort_name));
		// Calculator's check survives sorting by name.
		assertTrue(shown(uninstaller).contains("Calculator 1.5 MB checked"));
		type(uninstaller, "Cal");
		// Narrowing to "Cal" and widening to "Ca" brings Camera back; Arcade stays checked while
		// hidden.
		type(uninstaller, "Ca");
		assertTrue(shown(uninstaller).containsAll(Arrays.asList("Calculator 1.5 MB checked",
				"Camera 2 KB")));
		assertEquals(2, shown(uninstaller).size());
		// Arcade is checked but filtered out, so only Calculator is deleted.
		uninstaller.findViewById(R.id.uninstall).performClick();
		assertDelete(uninstaller, "com.example.calc");
		assertNull(shadowOf(uninstaller).getNextStartedActivity());
		type(uninstaller, "");
		// After the search clears, Arcade is still checked and Calculator is not, so uninstall
		// clears the checks it used.
		assertTrue(shown(uninstaller).containsAll(Arrays.asList("Arcade 4 KB checked",
				"Calculator 1.5 MB")));

		type(uninstaller, "Ca");
		// With the "Ca" search active, select-all checks the two shown rows.
		uninstaller.findViewById(R.id.check).performClick();
		assertEquals(Arrays.asList("Calculator 1.5 MB checked", "Camera 2 KB checked"),
				shown(uninstaller));
	}

	@Test
	public void listReloadsOnResume() throws Exception
	{
		Uninstaller uninstaller = open();

		controller.pause();
		// While paused, Camera is removed and Clock and Maps are added. Resume must reload, giving
		// Calculator, Arcade, Clock, Maps and this app.
		shadowOf(context().getPackageManager()).removePackage("com.example.camera");
		install("com.example.clock", "Clock", 2048, false);
		install("com.example.maps", "Maps", 2048, false);
		controller.resume();

		assertEquals(5, shown(uninstaller).size());
		assertFalse(shown(uninstaller).contains("Camera 2 KB"));
	}
}
