/*
 * Lets the user edit a single text value. The field is prefilled from the "cardPokedex" extra when
 * present, and the button returns the edited text under the same key with result code 4, then
 * closes.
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

public class CardResourceEditPokedexActivity extends Activity
{
	private Button  btnCardPokedexEdit;
	private EditText etCardPokedexEdit;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title bar
		setContentView(R.layout.card_resource_edit_pokedex_view); //set view only after requestWindowFeature has been called
		
		btnCardPokedexEdit = (Button) this.findViewById(R.id.cardPokedexEditBtn);
		etCardPokedexEdit  = (EditText) this.findViewById(R.id.cardPokedexEditEt);
		
		btnCardPokedexEdit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();
				intent.putExtra("cardPokedex", etCardPokedexEdit.getText().toString());
				setResult(4, intent); // pokedex input result code
				finish();
			}
		});
		
		// With no extras, the field keeps its layout text; the click listener above reads whatever
		// the field holds at the time of the click.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			etCardPokedexEdit.setText(extras.getString("cardPokedex"));
		}
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The session opened here is paired with onEndSession in onStop, so each start/stop cycle
		// brackets one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
