package au.net.obnomex.pokemaker.activity.editcardresource;

import android.app.Activity;

import au.net.obnomex.pokemaker.R;

public class CardResourceViewActivity extends Activity {

	// The app starts locked: the unlock must be bought.
	public static final boolean DEFAULT_UNLOCK_STATUS = false;

	public static final int LOW_RES_IMAGE_WIDTH = 480;
	public static final int LOW_RES_IMAGE_HEIGHT = 640;

	public static boolean isModified = false;
	public static boolean canEdit = true;

	public static int mapFromStringToIDs(String style, String energyLabel, String language) {
		return R.drawable.icon_colorless;
	}
}
