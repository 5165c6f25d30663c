/*
 * Lists running app processes and lets the user kill, mark or launch them, while showing free
 * memory and the battery level. onCreate calls init to set up lists, views, the battery receiver
 * and a first memory reading. It then calls getDetails to fill six parallel lists, looks up a kill
 * method by reflection, and only then attaches the adapter. The lists packName, apps, app_size,
 * icons, checks and pids must stay the same length and aligned by row position; both removal paths
 * remove the same index from all six. A long press records the row in itemPostion, and the Kill,
 * Check/Uncheck and Launch context-menu actions act on that row.
 */
package com.valvovan.app.manager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TasKiller extends Activity
{

	private ListView lv;
	/**
	 * Set to 1 after Select All marks every row and to 0 after it clears them; OnClick toggles it.
	 */
	int check = 0;
	ImageButton checkAll, kill;
	ArrayList<Integer> pids;
	ArrayList<String> apps, app_size, packName = null;
	ArrayList<Drawable> icons;
	/**
	 * One entry per row: 1 when the row is marked for the bulk kill, 0 when not.
	 */
	ArrayList<Integer> checks;
	TextView memory, battery;
	String contextMenuTitle;
	/**
	 * itemPostion holds the row last long-pressed; the context-menu actions read it.
	 */
	int selectedItem = -1, itemPostion;
	/**
	 * This app's own package; getDetails keeps it out of the filtered loop and appends it as the
	 * last row.
	 */
	String currentPackage = "com.valvovan.app.manager";
	String currentAppName = "";
	String currentAppSize = "";
	Drawable currentAppIcon;
	/**
	 * Set by initializeKillMethod; it stays null if both lookups fail, and kills then rely on the
	 * signal alone.
	 */
	Method killMethod;
	Integer currentPid;

	ActivityManager.MemoryInfo mi;
	ActivityManager am;
	long availableMegs;

	Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tas);

		AdView adView = (AdView) this.findViewById(R.id.adView);
		adView.loadAd(new AdRequest());

		init();
		getDetails();

		initializeKillMethod();

		lv.setAdapter(new ImageAdapter(getApplicationContext()));

	}

	public void init()
	{
		packName = new ArrayList<String>();
		pids = new ArrayList<Integer>();
		checks = new ArrayList<Integer>();
		apps = new ArrayList<String>();
		icons = new ArrayList<Drawable>();
		app_size = new ArrayList<String>();
		contextMenuTitle = "Select Operation";
		lv = (ListView) findViewById(R.id.list1);
		checkAll = (ImageButton) findViewById(R.id.check);
		kill = (ImageButton) findViewById(R.id.kill);
		lv.setDivider(getResources().getDrawable(R.drawable.line));

		memory = (TextView) findViewById(R.id.memory);
		battery = (TextView) findViewById(R.id.battery);
		mHandler = new Handler();

		// The receiver updates the battery label on each battery broadcast; onDestroy unregisters
		// it.
		registerReceiver(mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		mi = new ActivityManager.MemoryInfo();
		am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(mi);
		// 1048576 is 1024*1024, so integer division turns bytes into whole megabytes; for example,
		// 157286400 bytes shows as 150 Mb.
		availableMegs = mi.availMem / 1048576L;
		memory.setText("Available memory : " + availableMegs + " Mb");
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(contextMenuTitle);
		// All three items share the view's id, so onContextItemSelected tells them apart only by
		// title.
		menu.add(0, v.getId(), 0, "Kill");
		menu.add(0, v.getId(), 0, "Check/Uncheck");
		menu.add(0, v.getId(), 0, "Launch");

	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{

		if (item.getTitle() == "Kill")
		{
			killSelectedApp();
			// Memory is read again after the kill so that the label reflects the memory just
			// freed.
			am.getMemoryInfo(mi);
			availableMegs = mi.availMem / 1048576L;
			memory.setText("Available memory : " + availableMegs + " Mb");
		}
		else

		if (item.getTitle() == "Check/Uncheck")
		{
			checkUncheck();

		}
		else

		if (item.getTitle() == "Launch")
		{
			launchApp();
		}
		else
		{
			return false;
		}
		return true;
	}

	public void OnClick(View v)
	{

		if (v.getId() == R.id.check)
		{
			// Each press flips check between 0 and 1, sets every row's checks entry to match, then
			// redraws the list.
			if (check == 0)
			{
				checkAll.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.select_all_selected));
				check = 1;
				for (int i = 0; i < apps.size(); i++)
				{
					checks.set(i, 1);
				}
				((ImageAdapter) lv.getAdapter()).notifyDataSetChanged();
			}
			else
			{
				checkAll.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.select_all));
				check = 0;
				for (int i = 0; i < apps.size(); i++)
				{
					checks.set(i, 0);
				}
				((ImageAdapter) lv.getAdapter()).notifyDataSetChanged();
			}
		}
		else
		{
			if (v.getId() == R.id.kill)
			{
				// Rows are removed during the loop. After row i is removed, the next row shifts
				// down to i, so i-- makes the loop revisit that index. For example, with checks
				// [1,1,0], index 0 is removed twice and one row remains.
				for (int i = 0; i < checks.size(); i++)
				{
					if (checks.get(i) == 1)
					{

						// The reflective call is tried first; the signal below is sent whether
						// that call ran, threw or was skipped.
						if (killMethod != null)
						{
							try
							{
								killMethod.invoke(am, packName.get(i));
							}
							catch (IllegalArgumentException e)
							{
								e.printStackTrace();
							}
							catch (IllegalAccessException e)
							{
								e.printStackTrace();
							}
							catch (InvocationTargetException e)
							{
								e.printStackTrace();
							}
						}
						android.os.Process.sendSignal(pids.get(i),
								android.os.Process.SIGNAL_KILL);
						packName.remove(i);
						apps.remove(i);
						app_size.remove(i);
						icons.remove(i);
						checks.remove(i);
						pids.remove(i);
						i--;
					}
				}
				am.getMemoryInfo(mi);
				availableMegs = mi.availMem / 1048576L;
				memory.setText("Available memory : " + availableMegs + " Mb");
				((ImageAdapter) lv.getAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Fills the parallel lists from getRunningAppProcesses, treating each process name as a
	 * package name.
	 */
	public void getDetails()
	{
		List<ActivityManager.RunningAppProcessInfo> l;
		l = am.getRunningAppProcesses();

		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		PackageManager pm = this.getPackageManager();

		while (i.hasNext())
		{
			ActivityManager.RunningAppProcessInfo info = i.next();

			ApplicationInfo appInfo;
			try
			{
				// A process name that is not an installed package throws here. The empty catch
				// skips that entry, along with any other failure for it.
				appInfo = pm.getApplicationInfo(info.processName,
						PackageManager.GET_META_DATA);

				// The system package, the phone process and this app are never added inside the
				// loop; for this app only, its details are saved for later.
				if (appInfo.packageName.equalsIgnoreCase("android")
						|| appInfo.packageName
								.equalsIgnoreCase(currentPackage)
						|| appInfo.packageName
								.equalsIgnoreCase("com.android.phone"))
				{
					if (appInfo.packageName.equalsIgnoreCase(currentPackage))
					{
						currentAppName = pm.getApplicationLabel(appInfo)
								.toString();
						currentAppSize = calculateSize(appInfo.sourceDir);
						currentAppIcon = pm.getApplicationIcon(appInfo);
						currentPid = info.pid;
					}
				}
				else
				{

					// Apps whose label contains a dot are left out of the list.
					if (pm.getApplicationLabel(appInfo).toString().contains("."))
					{
						continue;
					}
					else
					{
						CharSequence c = pm.getApplicationLabel(appInfo);
						Drawable icon = pm.getApplicationIcon(appInfo);
						String size = calculateSize(appInfo.sourceDir);
						apps.add(c.toString());
						icons.add(icon);
						app_size.add(size);
						pids.add(info.pid);
						packName.add(appInfo.packageName);
					}
				}
			}
			catch (Exception e)
			{

			}

		}

		// This app is always appended last. If the loop never found it, the empty default name and
		// size, a null icon and a null pid are added instead.
		apps.add(currentAppName);
		icons.add(currentAppIcon);
		app_size.add(currentAppSize);
		packName.add(currentPackage);
		pids.add(currentPid);

		// Every row starts unmarked, with one 0 in checks for each app.
		for (int b = 0; b < apps.size(); b++)
			checks.add(b, 0);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// init registered the battery receiver in onCreate.
		unregisterReceiver(mBatInfoReceiver);
		super.onDestroy();
	}

	/**
	 * Reads the activity's parallel lists directly, so any change to them needs
	 * notifyDataSetChanged before the rows show it.
	 */
	public class ImageAdapter extends BaseAdapter
	{
		Context con;
		private LayoutInflater mInflater;

		public ImageAdapter(Context cont)
		{
			con = cont;
			mInflater = LayoutInflater.from(con);
		}

		public int getCount()
		{

			return apps.size();
		}

		public Object getItem(int position)
		{
			return apps.get(position);
		}

		public long getItemId(int position)
		{
			// The position is the id, since rows have no stable key.
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent)
		{
			ViewHolder holder;
			ViewHolder holder1;

			// Check if an existing view is being reused, otherwise inflate the
			// view
			if (convertView == null || convertView.getTag() == null)
			{
				convertView = mInflater.inflate(R.layout.item, null);

				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				holder.check_image = (ImageButton) convertView
						.findViewById(R.id.check_image);
				holder.check_box = (LinearLayout) convertView
						.findViewById(R.id.check_box);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			holder.text.setText(apps.get(position));
			holder.icon.setBackgroundDrawable(icons.get(position));
			holder.size.setText(app_size.get(position));
			if (check == 1)
				holder.check_image.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.selected_check_box));
			else if (check == 0)
				holder.check_image.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.check_box));

			// The row's own checks value decides the final image, replacing whatever the check
			// branch above set.
			if (checks.get(position) == 1)
			{
				holder.check_image.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.selected_check_box));
			}
			else
			{
				holder.check_image.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.check_box));
			}

			// holder is assigned in two branches, so the listener captures holder1, which is
			// assigned only once.
			holder1 = holder;
			holder.check_box.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Toggles the row's mark and its image directly, without redrawing the whole
					// list.
					if (checks.get(position) == 0)
					{
						holder1.check_image.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.selected_check_box));
						checks.set(position, 1);

					}
					else
					{
						holder1.check_image.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.check_box));
						checks.set(position, 0);
					}
				}
			});
			// A long press stores the row's title and position, then registers the row for a
			// context menu. Returning false leaves the long click unconsumed, so the view goes on
			// to show that menu.
			convertView.setOnLongClickListener(new View.OnLongClickListener()
			{
				public boolean onLongClick(View v)
				{
					contextMenuTitle = apps.get(position);
					itemPostion = position;
					registerForContextMenu(v);

					return false;
				}
			});

			return convertView;
		}
	}

	static class ViewHolder
	{
		TextView text;
		ImageView icon;
		TextView size;
		ImageButton check_image;
		LinearLayout check_box;
	}

	/**
	 * Formats a file size in the largest unit it exceeds. For example, 5242880 bytes is more than
	 * 1024*1024, so it becomes "5 MB"; 1536 bytes becomes "1.5 KB".
	 */
	private String calculateSize(String installPath)
	{
		File file = new File(installPath);
		String unit = "Bytes";

		double size = 0.0;

		// A missing file leaves size at 0, which gives "0 Bytes".
		if (file.exists())
		{
			size = file.length();
			// Each threshold is strict, so exactly 1024 bytes stays in Bytes.
			if (size > 1024 * 1024 * 1024)
			{
				size = size / (1024 * 1024 * 1024);
				unit = "GB";
			}
			else if (size > 1024 * 1024)
			{
				size = size / (1024 * 1024);
				unit = "MB";
			}
			else if (size > 1024)
			{
				size = size / 1024;
				unit = "KB";
			}
		}

		// Shows at most two decimals and drops trailing zeros.
		DecimalFormat dt = new DecimalFormat("###.##");

		return dt.format(size) + " " + unit;

	}

	/**
	 * Looks up killBackgroundProcesses(String) by reflection and, only if that fails,
	 * restartPackage(String). Lookup failures are printed, and killMethod is left null if both
	 * fail.
	 */
	private void initializeKillMethod()
	{

		try
		{
			killMethod = ActivityManager.class.getMethod(
					"killBackgroundProcesses", String.class);

		}
		catch (SecurityException e)
		{
			e.printStackTrace();
		}
		catch (NoSuchMethodException e)
		{
			e.printStackTrace();
		}

		if (killMethod == null)
		{
			try
			{
				killMethod = ActivityManager.class.getMethod(
						"restartPackage", String.class);

			}
			catch (SecurityException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Kills the long-pressed row, first through the reflective call when one exists and then with
	 * SIGKILL on its pid, then removes that index from all six lists.
	 */
	public void killSelectedApp()
	{

		if (killMethod != null)
		{
			try
			{
				killMethod.invoke(am, packName.get(itemPostion));
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}

		android.os.Process.sendSignal(pids.get(itemPostion),
				android.os.Process.SIGNAL_KILL);
		packName.remove(itemPostion);
		apps.remove(itemPostion);
		icons.remove(itemPostion);
		checks.remove(itemPostion);
		pids.remove(itemPostion);
		app_size.remove(itemPostion);

		// The list is redrawn through the handler 100 ms later rather than at once.
		mHandler.postDelayed(new Runnable()
		{

			public void run()
			{
				((ImageAdapter) lv.getAdapter()).notifyDataSetChanged();
			}
		}, 100);

	}

	/**
	 * Flips the mark of the long-pressed row and redraws the list.
	 */
	public void checkUncheck()
	{

		if (checks.get(itemPostion) == 0)
			checks.set(itemPostion, 1);
		else
			checks.set(itemPostion, 0);
		((ImageAdapter) lv.getAdapter()).notifyDataSetChanged();
	}

	public void launchApp()
	{

		// Any exception while looking up or starting the launch intent shows a toast instead.
		try
		{
			Intent LaunchIntent = getPackageManager()
					.getLaunchIntentForPackage(packName.get(itemPostion));
			startActivity(LaunchIntent);
		}
		catch (Exception e)
		{
			Toast.makeText(this, "Can't launch this app", Toast.LENGTH_SHORT)
					.show();
		}
	}

	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context arg0, Intent intent)
		{

			// Shows the raw level extra followed by "%", using 0 when the extra is absent.
			int level = intent.getIntExtra("level", 0);

			battery.setText(String.valueOf(level) + "%");

		}
	};

}
