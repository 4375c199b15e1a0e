/*
 * An Activity subclass that adds no behaviour of its own.
 */
package au.net.obnomex.pokemaker.exchangecards;

import android.app.Activity;

public class BluetoothChat extends Activity {

}
