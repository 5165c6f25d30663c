package com.valvovan.app.manager;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

/**
 * User defined class for getting package name,application name ,versionname
 * and icon of application
 * 
 */
public class PInfo
{
	// class variable declaration for application information
	String appname = "";
	/**
	 * Text fields start empty rather than null, while icon, info and date start null.
	 */
	String pname = "";
	String versionName = "";
	int versionCode = 0;
	Drawable icon;
	ApplicationInfo info;
	String app_size = "";
	String date;
	double size;
	int extra = 0;
}
