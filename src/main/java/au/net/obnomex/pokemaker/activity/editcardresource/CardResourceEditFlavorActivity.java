/*
 * Lets the user edit a card's flavor text in one field prefilled from the "cardFlavor" extra;
 * tapping the button returns the text under the same key with result code 13 and closes the
 * screen.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import au.net.obnomex.pokemaker.R;

import com.flurry.android.FlurryAgent;

public class CardResourceEditFlavorActivity extends Activity{
	private Button btnCardFlavorEdit;
	private EditText etCardFlavorEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Has to come before setContentView, after which window features can no longer be
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_resource_edit_flavor_view);
		btnCardFlavorEdit = (Button) findViewById(R.id.cardFlavorEditBtn);
		etCardFlavorEdit = (EditText) findViewById(R.id.cardFlavorEditEt);
		
		btnCardFlavorEdit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("cardFlavor", etCardFlavorEdit.getText().toString());
				// The caller receives 13 as its resultCode; leaving with Back instead yields
				// RESULT_CANCELED and no data.
				setResult(13, data);
				finish();
			}
			
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			etCardFlavorEdit.setText(extras.getString("cardFlavor"));
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
   protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
   }

}
