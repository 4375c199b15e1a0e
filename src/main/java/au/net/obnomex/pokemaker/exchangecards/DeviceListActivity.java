/*
 * Holds only the name of the intent extra under which a chosen device's address would come back;
 * the activity does nothing else.
 */
package au.net.obnomex.pokemaker.exchangecards;

import android.app.Activity;

/**
 * Would list the Bluetooth devices to connect to and return the chosen one's address under
 * EXTRA_DEVICE_ADDRESS. Nothing in the app starts it; it holds only the extra's name that the
 * gameboard reads from its result.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

}
