/*
 * Edits a card's HP as free text: the field is filled from the "cardHP" extra, and the button
 * sends the typed text back under that key with result code 2 before finishing.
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

public class CardResourceEditHPActivity extends Activity{
	private Button btnCardHPEdit;
	private EditText etCardHPEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_resource_edit_hp_view);
		btnCardHPEdit = (Button) findViewById(R.id.cardHPEditBtn);
		etCardHPEdit = (EditText) findViewById(R.id.cardHPEditEt);
		
		btnCardHPEdit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("cardHP", etCardHPEdit.getText().toString());
				// The text goes back as typed, so it may be empty or non-numeric; the caller
				// receives 2 as resultCode.
				setResult(2, data);
				finish();
			}
			
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			// A missing "cardHP" extra gives null, which leaves the field empty.
			etCardHPEdit.setText(extras.getString("cardHP"));
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
	    // Starts an analytics session that onStop ends.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
   protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
   }

}
