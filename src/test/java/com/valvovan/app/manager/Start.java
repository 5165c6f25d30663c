package com.valvovan.app.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The start: runs the app in its host, Robolectric. It starts the launcher activity, MainTabHost,
 * then does the part of the TabHost that Robolectric's leaves out: it starts each tab's content
 * intent. For each tab it prints what the screen shows and writes a screenshot under target/.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	static final int[] TABS = { R.string.tab_1, R.string.tab_2, R.string.tab_3 };

	/** Starts MainTabHost and its tabs, shows the tab at index and gives its activity's controller. */
	static ActivityController<? extends Activity> openTab(int index) throws Exception
	{
		MainTabHost main = Robolectric.buildActivity(MainTabHost.class).setup().get();
		ActivityController<? extends Activity>[] tabs = openTabs(main);
		select(main, tabs, index);
		return tabs[index];
	}

	/**
	 * The host's part: puts each tab's indicator in the tab widget, starts each tab's content
	 * intent and puts that activity's screen in the tab content; select shows one tab.
	 */
	static ActivityController<? extends Activity>[] openTabs(MainTabHost main) throws Exception
	{
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.tabcontent);
		ActivityController<? extends Activity>[] tabs = new ActivityController<?>[TABS.length];
		for (int i = 0; i < TABS.length; i++)
		{
			ShadowTabHost.ShadowTabSpec spec = spec(main.getTabHost(), TABS[i]);
			// Robolectric's TabHost adds the indicator to itself, which drops its weight; the tab
			// widget holds it, each tab an equal share.
			main.getTabHost().removeView(spec.getIndicatorAsView());
			main.getTabWidget().addView(spec.getIndicatorAsView(), new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.MATCH_PARENT, 1));
			Intent intent = spec.getContentAsIntent();
			tabs[i] = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).create().start().postCreate(null).resume();
			content.addView(tabs[i].get().getWindow().getDecorView());
		}
		return tabs;
	}

	static void select(MainTabHost main, ActivityController<? extends Activity>[] tabs, int index)
	{
		main.getTabWidget().setCurrentTab(index);
		for (int i = 0; i < tabs.length; i++)
			tabs[i].get().getWindow().getDecorView().setVisibility(i == index ? View.VISIBLE : View.GONE);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tab spec that Robolectric's TabHost recorded for the tab with this label. */
	static ShadowTabHost.ShadowTabSpec spec(TabHost host, int labelId)
	{
		ShadowTabHost shadow = Shadow.extract(host);
		return Shadow.extract(shadow.getSpecByTag("tab" + labelId));
	}

	@Test
	public void run() throws Exception
	{
		// The device's state: the host's available memory and a full battery.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo")))
			if (line.startsWith("MemAvailable:"))
				mi.availMem = Long.parseLong(line.replaceAll("\\D", "")) * 1024L;
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(mi);
		context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 100));

		MainTabHost main = Robolectric.buildActivity(MainTabHost.class).setup().get();
		ActivityController<? extends Activity>[] tabs = openTabs(main);
		for (int i = 0; i < TABS.length; i++)
		{
			select(main, tabs, i);
			System.out.println("== tab" + TABS[i] + " (" + main.getString(TABS[i]) + ") -> "
					+ tabs[i].get().getClass().getSimpleName()
					+ (i == main.getTabHost().getCurrentTab() ? ", current when the app opens" : ""));
			print(tabs[i].get().getWindow().getDecorView());
			screenshot(main, "target/" + main.getString(TABS[i]).replace(' ', '_') + ".png");
		}
	}

	private static void screenshot(Activity activity, String file) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static void print(View view)
	{
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
