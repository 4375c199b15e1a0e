/*
 * Activity that only runs the base onCreate and sets no content view.
 */
package au.net.obnomex.pokemaker.pokemunity;

import android.app.Activity;
import android.os.Bundle;

public class PreviewImgActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
