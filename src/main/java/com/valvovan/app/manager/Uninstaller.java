/*
 * Lists the installed packages whose system flag is clear, showing each one's label, size and icon
 * in a ListView. The user can filter the list by label prefix, sort it by label or size, check
 * rows, and open a dialog that launches or uninstalls a package. The field res holds the rows on
 * screen, and the adapter reads it on every call; checks holds one 0/1 flag per res position. The
 * set checked carries checked package names across a search or sort, because those paths copy the
 * old rows and call keepChecks before setting a fresh adapter. Uninstalls go to the system as
 * ACTION_DELETE intents.
 */
package com.valvovan.app.manager;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class Uninstaller extends Activity {

	private ListView lv;
	EditText edit;
	/**
	 * Right after getPackages, apps and res name the same list, since getInstalledApps assigns res
	 * and returns it; a search later gives res a list of its own.
	 */
	ArrayList<PInfo> apps=null;
	ArrayList<PInfo> res=null;
	ImageButton checkAll,uninstall,clear;
	/**
	 * Select-all state, 0 or 1, flipped by the check button in OnClick.
	 */
	int check=0;
	Date date=null;
	Dialog d=null;
	/**
	 * Flags indexed by res position; the adapter, OnClick and keepChecks read it by index, so it
	 * needs an entry for every row shown.
	 */
	ArrayList<Integer> checks=new ArrayList<Integer>();
	/**
	 * Package names, not positions, so a checked package is still found after res is reordered or
	 * filtered.
	 */
	HashSet<String> checked=new HashSet<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uninstaller);
		AdView adView = (AdView)this.findViewById(R.id.adView);  
		adView.loadAd(new AdRequest());  
		init();
		getPackages();
		// One zero flag per loaded package, so checks matches res before the first getView reads
		// it.
		for(int i=0;i<apps.size();i++){
			checks.add(i, 0);
		}
		lv.setAdapter(new ImageAdapter(getApplicationContext()));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both ids are tested separately, and the super result is returned for every item.
		if(item.getItemId()==R.id.sort_name){
			sortByName();
		}
		if(item.getItemId()==R.id.sort_size){
			sortBySize();
		}
		return super.onOptionsItemSelected(item);
	}

	public void init(){
		lv=(ListView) findViewById(R.id.list1);
		checkAll=(ImageButton) findViewById(R.id.check);
		uninstall=(ImageButton) findViewById(R.id.uninstall);
		clear=(ImageButton) findViewById(R.id.clear);
		edit=(EditText) findViewById(R.id.edit);
		lv.setDivider(getResources().getDrawable(R.drawable.line));
		lv.setItemsCanFocus(true);
		clear.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				edit.setText("");
				getPackages();
			}
		});

		edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String x=edit.getText().toString();
				// Copy of the rows as shown before this edit, in order, so keepChecks can tie the
				// current flags to package names.
				ArrayList<PInfo> shown=new ArrayList<PInfo>(res);
				// The whole package list is searched, so a shorter text finds what a longer one left out.
				// Empty text reloads it below.
				if(x.length()>0){
					getPackages();
				}
				ArrayList<PInfo> data=new ArrayList<PInfo>();
				for(int i=0;i<res.size();i++){
					// Prefix match: the label must be at least as long as the text, and its first
					// x.length() characters are compared ignoring case. For example, "ma" matches
					// "Maps" but "mapsx" does not. Empty text matches nothing here.
					if(x.length()>0 && x.length()<=res.get(i).appname.length()){
						if(Uninstaller.this.edit.getText().toString().equalsIgnoreCase((String)res.get(i).appname.subSequence(0, x.length()))){
							// A new row is built with app_size and date read again from the apk
							// file, while size is copied as it was.
							PInfo newInfo = new PInfo();
							newInfo.appname=res.get(i).appname;
							newInfo.pname=res.get(i).pname;
							newInfo.icon=res.get(i).icon;
							newInfo.versionName=res.get(i).versionName;
							newInfo.versionCode=res.get(i).versionCode;
							newInfo.info=res.get(i).info;
							newInfo.size=res.get(i).size;
							newInfo.app_size=calculateSize(res.get(i).info.sourceDir);	
							Date d=new Date(new File(res.get(i).info.sourceDir).lastModified());
							DateFormat df=DateFormat.getDateInstance();
							newInfo.date=df.format(d);
							data.add(newInfo);
						}
					}

				}
				apps.clear();
				res.clear();
				res=data;
				// With empty text, data is empty, so the full package list is loaded back into
				// res.
				if(x.length()==0){
					getPackages();
				}
				// Must run after res holds the new rows, since it rebuilds checks from res.
				keepChecks(shown);
				lv.setAdapter(new ImageAdapter(getApplicationContext()));
			}
		});
	}

	/**
	 * pos indexes res; the listeners read res.get(pos) when clicked, not when the dialog is built.
	 * Field d keeps the latest dialog, and each button dismisses it.
	 */
	public void show_Dialog(final int pos) {
		d=new Dialog(this);
		d.setContentView(R.layout.custom_dialog);
		d.setTitle(null);
		d.setCancelable(true);  
		TextView tv1=(TextView) d.findViewById(R.id.app_title);
		TextView tv2=(TextView) d.findViewById(R.id.app_size);
		TextView tv3=(TextView) d.findViewById(R.id.ver_name);
		TextView tv4=(TextView) d.findViewById(R.id.ver_code);
		TextView tv5=(TextView) d.findViewById(R.id.install_date);
		ImageView icon=(ImageView) d.findViewById(R.id.app_icon);
		tv1.setText(res.get(pos).appname);
		tv2.setText("Size : "+res.get(pos).app_size);
		tv3.setText("Version Name : "+res.get(pos).versionName);
		tv4.setText("Version Code : "+res.get(pos).versionCode);
		tv5.setText("Last modified date : "+res.get(pos).date);
		icon.setBackgroundDrawable(res.get(pos).icon);
		Button cancel=(Button) d.findViewById(R.id.cancel_button);
		Button launch=(Button) d.findViewById(R.id.launch_button);
		Button uninstall=(Button) d.findViewById(R.id.uninstall_button);
		cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				d.dismiss();
			}
		});
		launch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent LaunchIntent = getPackageManager()
						.getLaunchIntentForPackage(res.get(pos).pname);
				// packages without a launcher activity have no launch intent
				if(LaunchIntent!=null){
					startActivity(LaunchIntent);
				}
				d.dismiss();
			}
		});
		uninstall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				uninstallApp(res.get(pos).pname);
				d.dismiss();
			}
		});
		d.show();

	}

	/**
	 * The check button flips select-all and sets every row flag to match. The uninstall button
	 * clears each set flag and starts one delete intent per checked package.
	 */
	public void OnClick(View v){
		if(v.getId()==R.id.check){
			if(check==0){
				checkAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_all_selected));
				check=1;
				for(int i=0;i<res.size();i++){
					checks.set(i, 1);
				}
				((ImageAdapter)lv.getAdapter()).notifyDataSetChanged();
			}
			else{
				checkAll.setBackgroundDrawable(getResources().getDrawable(R.drawable.select_all));
				check=0;
				for(int i=0;i<res.size();i++){
					checks.set(i, 0);
				}
				((ImageAdapter)lv.getAdapter()).notifyDataSetChanged();		
			}
		}
		else if(v.getId()==R.id.uninstall){
			for(int i=0;i<res.size();i++){
				if(checks.get(i)==1){
					checks.set(i, 0);
					uninstallApp(res.get(i).pname);
				}
			}
		}
	}

	/**
	 * Reloads res from the package manager and points apps at the same list; callers reset the
	 * adapter or notify it themselves.
	 */
	private ArrayList<PInfo> getPackages() {
		apps = getInstalledApps(false);
		return apps;
	}

	/**
	 * Gives checks one flag per row of res, set for each package that is checked. rows is the list
	 * shown before res was searched, sorted or reloaded; packages that it hides keep their state.
	 */
	private void keepChecks(ArrayList<PInfo> rows) {
		// Flags are read by position in rows, so checks must have at least rows.size() entries.
		// Checked rows add their package name to checked, and unchecked rows remove it.
		for(int i=0;i<rows.size();i++){
			if(checks.get(i)==1){
				checked.add(rows.get(i).pname);
			}
			else{
				checked.remove(rows.get(i).pname);
			}
		}
		checks.clear();
		// Example: shown [A,B] with flags [1,0] and res now [B,A] gives checked {A}, so checks
		// becomes [0,1].
		for(int i=0;i<res.size();i++){
			checks.add(checked.contains(res.get(i).pname) ? 1 : 0);
		}
	}

	/**
	 * Assigns res as a side effect and returns it. Each row gets its label, version, formatted
	 * size, size in KB, apk modification date and icon.
	 */
	private ArrayList<PInfo> getInstalledApps(boolean getSysPackages) {
		res = new ArrayList<PInfo>();        
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for(int i=0;i<packs.size();i++) {
			PackageInfo p = packs.get(i);
			// Only packages whose FLAG_SYSTEM bit is clear are kept.
			if((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)==0){
				PInfo newInfo = new PInfo();
				newInfo.appname = p.applicationInfo.loadLabel(getPackageManager()).toString();
				newInfo.pname = p.packageName;
				newInfo.versionName = p.versionName;
				newInfo.versionCode = p.versionCode;
				newInfo.info= p.applicationInfo;
				newInfo.app_size=calculateSize(p.applicationInfo.sourceDir);
				// Numeric KB value, used as the key by sortBySize.
				newInfo.size=sizeInKb(p.applicationInfo.sourceDir);
				Date d=new Date(new File(p.applicationInfo.sourceDir).lastModified());
				DateFormat df=DateFormat.getDateInstance();
				newInfo.date=df.format(d);
				newInfo.icon = p.applicationInfo.loadIcon(getPackageManager());
				res.add(newInfo);
			}
		}
		return res; 
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The text is cleared and the full list reloaded each time the activity comes back to the
		// front. The existing adapter reads the new res when notified.
		edit.setText("");
		getPackages();
		((ImageAdapter)lv.getAdapter()).notifyDataSetChanged();	
	}

	public void uninstallApp(String pack) {
		// The system handles removal and asks the user; no result comes back to this activity
		// here.
		Uri packageURI = Uri.parse("package:"+pack);
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
		startActivity(uninstallIntent);
	}

	private String calculateSize(String d) {
		double rslt=0;
		String unit="Bytes";
		final File file = new File(d);
		if(file.exists()){
			double bytes=file.length();
			// Thresholds are strict, so exactly 1024 bytes stays "1024 Bytes", while 1536 bytes
			// becomes 1.5 and "1.5 KB". A missing file gives "0 Bytes".
			if(bytes>(1024*1024*1024)){
				rslt=bytes/(1024*1024*1024);
				unit="GB";
			}
			else if(bytes>(1024*1024)){
				rslt=bytes/(1024*1024);
				unit="MB";
			}
			else if(bytes>1024){
				rslt=bytes/(1024);
				unit="KB";
			}
			else{
				rslt=bytes;
			}
		}
		// Keeps at most two decimals, so 1.456 MB shows as "1.46 MB".
		DecimalFormat df=new DecimalFormat("###.##");
		String result=df.format(rslt);
		result+=" "+unit;
		return result;
	}

	public double sizeInKb(String d) {
		double rslt=0;
		final File file = new File(d);
		if(file.exists()){
			// Returns 0 for a missing file, otherwise bytes/1024 with no rounding; for example,
			// 2048 bytes gives 2.0.
			rslt=file.length();
		}
		return rslt/1024;
	}

	/**
	 * Rows are keyed by label, each label to the list of its rows, so rows sharing a label all stay.
	 * TreeSet orders by String natural order, which is case-sensitive, so uppercase letters sort
	 * before lowercase.
	 */
	public void sortByName(){
		// Order before sorting, so flags can be carried over by package name.
		ArrayList<PInfo> shown=new ArrayList<PInfo>(res);
		HashMap <String, ArrayList<PInfo>> map=new HashMap<String, ArrayList<PInfo>>();
		for(int c=0;c<res.size();c++){
			// Rows with the same label are appended to one list in their current order.
			map.computeIfAbsent(res.get(c).appname, k->new ArrayList<PInfo>()).add(res.get(c));
		}
		TreeSet<String> keys=new TreeSet<String>(map.keySet());
		res.clear();
		for(String key:keys){
			res.addAll(map.get(key));
		}
		keepChecks(shown);
		lv.setAdapter(new ImageAdapter(getApplicationContext()));
	}

	/**
	 * Sorts ascending by size in KB. Rows with an equal size all stay, in the order they had.
	 */
	public void sortBySize(){
		// Order before sorting, used by keepChecks to move flags to the new positions.
		ArrayList<PInfo> shown=new ArrayList<PInfo>(res);
		HashMap <Double, ArrayList<PInfo>> map=new HashMap<Double, ArrayList<PInfo>>();
		for(int c=0;c<res.size();c++){
			map.computeIfAbsent(res.get(c).size, k->new ArrayList<PInfo>()).add(res.get(c));
		}
		TreeSet<Double> keys=new TreeSet<Double>(map.keySet());
		res.clear();
		for(double key:keys){
			res.addAll(map.get(key));
		}
		keepChecks(shown);
		lv.setAdapter(new ImageAdapter(getApplicationContext()));
	}

	/**
	 * Reads the outer field res on every call, so a new list assigned to res is picked up on
	 * notify or on a new adapter.
	 */
	public class ImageAdapter extends BaseAdapter{
		Context con;
		private LayoutInflater mInflater;
		public ImageAdapter(Context cont){
			con=cont;
			mInflater = LayoutInflater.from(con);
		}
		public int getCount(){
			return res.size();
		}
		public Object getItem(int position){
			return res.get(position);
		}
		public long getItemId(int position){
			return position;
		}
		public View getView(final int position,View convertView, ViewGroup parent){
			final ViewHolder holder; 
			// A recycled view without a holder tag is inflated again rather than cast.
			if (convertView == null || convertView.getTag() == null) {
				convertView = mInflater.inflate(R.layout.item, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.size = (TextView) convertView.findViewById(R.id.size);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.check_image=(ImageButton) convertView.findViewById(R.id.check_image);
				holder.check_box=(LinearLayout) convertView.findViewById(R.id.check_box);

				convertView.setTag(holder);
			} else {
				// get holder back...much faster than inflate
				holder = (ViewHolder) convertView.getTag();
			} 
			holder.text.setText(res.get(position).appname);
			holder.size.setText(res.get(position).app_size);
			holder.icon.setBackgroundDrawable(res.get(position).icon);
			if(check==1){
				holder.check_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_check_box));
			}
			else if(check==0){
				holder.check_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_box));
			}
			// The row's own flag sets the final drawable, replacing whatever the select-all branch
			// above set.
			if(checks.get(position)==1){
				holder.check_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_check_box));
			}
			else{
				holder.check_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_box));
			}
			final ViewHolder holder1=holder;
			// Toggles only checks[position] and this row's image, with no notify; checked learns
			// of the change on the next keepChecks.
			holder.check_box.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if(checks.get(position)==0){
						holder1.check_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_check_box));
						checks.set(position, 1);
					}
					else{
						holder1.check_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_box));
						checks.set(position, 0);
					}
				}
			});
			// A tap on the rest of the row opens the details dialog for that res position.
			convertView.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					show_Dialog(position);
				}
			});
			return convertView;
		}
	}

	/**
	 * Caches a row's child views in the view tag so getView can skip findViewById on recycled
	 * rows.
	 */
	static class ViewHolder {
		TextView text;
		TextView size;
		ImageButton check_image;
		LinearLayout check_box;
		ImageView icon;
		Button detail;
	}
}
