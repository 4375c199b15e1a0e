/*
 * Edits a card's name: one field is filled from the "cardName" extra, and the button returns its
 * text under the same key with result code 1, then closes the screen.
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

public class CardResourceEditNameActivity extends Activity{
	private Button btnCardNameEdit;
	private EditText etCardNameEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must precede setContentView, since window features are fixed once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_resource_edit_name_view);
		btnCardNameEdit = (Button) findViewById(R.id.cardNameEditBtn);
		etCardNameEdit = (EditText) findViewById(R.id.cardNameEditEt);
		
		btnCardNameEdit.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("cardName", etCardNameEdit.getText().toString());
				// Result code 1 is what the caller receives; pressing Back instead returns
				// RESULT_CANCELED without data.
				setResult(1, data);
				finish();
			}
			
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			etCardNameEdit.setText(extras.getString("cardName"));
		}
	}
	
	@Override
    protected void onStart() {
        super.onStart();
	    // Opened here and closed in onStop, so each visible period is one session.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
   protected void onStop() {
       super.onStop();
       FlurryAgent.onEndSession(this);
   }

}
