/*
 * Static helpers that list installed applications with their metadata and start another app by
 * package name, reporting whether it launched.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.util.List;

public class Utilities
{
	public static List<ApplicationInfo> getInstalledApplication(Context context)
	{
		// GET_META_DATA makes each ApplicationInfo carry its metaData bundle.
		List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		return packages;
	}

	/**
	 * Returns true only when a launch intent exists and starting it does not throw. A package with
	 * no launch intent fails silently, while a missing activity shows a toast before returning
	 * false.
	 */
	public static boolean launchApp(Context context, PackageManager mPackageManager, String packageName)
	{
		Intent mIntent = mPackageManager.getLaunchIntentForPackage(packageName);
		if (mIntent != null) // null pointer check in case package name was not found
		{
			try
			{
				context.startActivity(mIntent);
				return true;
			}
			catch (ActivityNotFoundException err)
			{
				Toast t = Toast.makeText(context, "Application Not Found", Toast.LENGTH_LONG);
				t.show();
			}
		}
		return false;
	}
}
