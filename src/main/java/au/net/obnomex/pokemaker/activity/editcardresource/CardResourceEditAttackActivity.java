/*
 * Runs a screen for editing one card attack: its name, its value, its description and an energy
 * cost of up to five icons. onCreate fills parallel lists of palette buttons and icon IDs, then
 * rebuilds the icon list for the style and language passed in the intent. It loads any existing
 * attack and redraws. Palette and slot clicks change energyContainerIconIDs and then call
 * updateView. Save returns the fields and icon IDs to the caller, while trash may delete the
 * stored attribute through the database adapter opened in onCreate and closed in onDestroy.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class CardResourceEditAttackActivity extends Activity {
	/**
	 * Maximum number of icons in the cost. It must match the five slot buttons added to
	 * energyContainerBtns.
	 */
	private final static int ENERGY_CONTAINER_SIZE = 5;
	private String style;
	private String language;
	private int attackID;
	private List<ImageButton> energyContainerBtns;
	/**
	 * Current cost as drawable IDs in slot order. A single power icon (body or power, in either
	 * language) stands for the whole cost and never shares the list with energies.
	 */
	private List<Integer> energyContainerIconIDs;
	private List<ImageButton> allEnergyBtns;
	/**
	 * Drawable IDs parallel to allEnergyBtns: index i is the icon shown on, and added by, the
	 * palette button at index i.
	 */
	private List<Integer> allEnergyIconIDs;
	private EditText etAttackName;
	private EditText etAttackDescription;
	private EditText etAttackValue;
	private Button btnSaveAttack;
	private ImageButton btnAttackTrash;
	private ImageButton btnPokeBody;
	private ImageButton btnPokePower;
	private ImageButton btnFire;
	private ImageButton btnGrass;
	private ImageButton btnWater;
	private ImageButton btnFighting;
	private ImageButton btnLightning;
	private ImageButton btnPsychic;
	private ImageButton btnDarkness;
	private ImageButton btnMetal;
	private ImageButton btnColourless;
	private ImageButton btnIcon1;
	private ImageButton btnIcon2;
	private ImageButton btnIcon3;
	private ImageButton btnIcon4;
	private ImageButton btnIcon5;
	private TextView tvEnergyContainerLabel;
	/**
	 * Built at field initialisation with the activity as context, but only usable after open() in
	 * onCreate.
	 */
	private PokeMakerDatabaseAdapter databaseAdapter = new PokeMakerDatabaseAdapter(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_resource_edit_attack_view);
		// Opened here so the trash handler can delete. onDestroy closes it.
		databaseAdapter.open();
		
		tvEnergyContainerLabel = (TextView) findViewById(R.id.energyContainerLabelTv);
		btnSaveAttack = (Button) findViewById(R.id.saveAttackBtn);
		etAttackName = (EditText) findViewById(R.id.attackNameEt);
		etAttackName.requestFocus();
		etAttackDescription = (EditText) findViewById(R.id.attackDescriptionEt);
		etAttackValue = (EditText) findViewById(R.id.attackValueEt);
		
		btnPokeBody = (ImageButton) findViewById(R.id.pokeBodyBtn);
		btnPokePower = (ImageButton) findViewById(R.id.pokePowerBtn);
		btnFire = (ImageButton) findViewById(R.id.fireBtn);
		btnGrass = (ImageButton) findViewById(R.id.grassBtn);
		btnWater = (ImageButton) findViewById(R.id.waterBtn);
		btnFighting = (ImageButton) findViewById(R.id.fightingBtn);
		btnLightning = (ImageButton) findViewById(R.id.lightningBtn);
		btnPsychic = (ImageButton) findViewById(R.id.psychicBtn);
		btnDarkness = (ImageButton) findViewById(R.id.darknessBtn);
		btnMetal = (ImageButton) findViewById(R.id.metalBtn);
		btnColourless = (ImageButton) findViewById(R.id.colorlessBtn);

		btnAttackTrash = (ImageButton) findViewById(R.id.attackTrashBtn);
		
		btnIcon1 = (ImageButton) findViewById(R.id.iconBtn1);
		btnIcon2 = (ImageButton) findViewById(R.id.iconBtn2);
		btnIcon3 = (ImageButton) findViewById(R.id.iconBtn3);
		btnIcon4 = (ImageButton) findViewById(R.id.iconBtn4);
		btnIcon5 = (ImageButton) findViewById(R.id.iconBtn5);
		if (energyContainerIconIDs == null)
			energyContainerIconIDs = new ArrayList<Integer>();
		if (energyContainerBtns == null) {
			energyContainerBtns = new ArrayList<ImageButton>();
			energyContainerBtns.add(btnIcon1);
			energyContainerBtns.add(btnIcon2);
			energyContainerBtns.add(btnIcon3);
			energyContainerBtns.add(btnIcon4);
			energyContainerBtns.add(btnIcon5);
		}
		if (allEnergyIconIDs == null) {
			allEnergyIconIDs = new ArrayList<Integer>();
			allEnergyIconIDs.add(R.drawable.icon_pokebody);
			allEnergyIconIDs.add(R.drawable.icon_pokepower);
			allEnergyIconIDs.add(R.drawable.icon_fire);
			allEnergyIconIDs.add(R.drawable.icon_grass);
			allEnergyIconIDs.add(R.drawable.icon_water);
			allEnergyIconIDs.add(R.drawable.icon_fighting);
			allEnergyIconIDs.add(R.drawable.icon_lightning);
			allEnergyIconIDs.add(R.drawable.icon_psychic);
			allEnergyIconIDs.add(R.drawable.icon_darkness);
			allEnergyIconIDs.add(R.drawable.icon_metal);
			allEnergyIconIDs.add(R.drawable.icon_colorless);
		}
		if (allEnergyBtns == null){
			allEnergyBtns = new ArrayList<ImageButton>();
			allEnergyBtns.add(btnPokeBody);
			allEnergyBtns.add(btnPokePower);
			allEnergyBtns.add(btnFire);
			allEnergyBtns.add(btnGrass);
			allEnergyBtns.add(btnWater);
			allEnergyBtns.add(btnFighting);
			allEnergyBtns.add(btnLightning);
			allEnergyBtns.add(btnPsychic);
			allEnergyBtns.add(btnDarkness);
			allEnergyBtns.add(btnMetal);
			allEnergyBtns.add(btnColourless);
		}
		
		// Binds the default icons first, so the palette works even when the intent carries no
		// extras and the style branches below never run.
		initEnergyImageViews();
		
		btnSaveAttack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				ArrayList<String> attackAttributes = new ArrayList<String>();
				attackAttributes.add(etAttackName.getText().toString());
				attackAttributes.add(etAttackValue.getText().toString());
				attackAttributes.add(etAttackDescription.getText().toString());
				
				// Copies the cost into a new list so the extra holds the IDs chosen at the moment
				// of saving.
				ArrayList<Integer> attackEnergyLabels = new ArrayList<Integer>(energyContainerIconIDs.size());
				for (int i = 0; i < energyContainerIconIDs.size(); i++){
					attackEnergyLabels.add(energyContainerIconIDs.get(i));
				}
				
				intent.putExtra("attackAttributes", attackAttributes);
				intent.putExtra("attackEnergyLabels", attackEnergyLabels);
				// Result code 5 marks a save. The attributes go in name, value, description order,
				// the same order read back from the incoming extras.
				setResult(5, intent);
				finish();								
			}
		});

		btnAttackTrash.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				// attackID stays 0 unless the intent supplied one, so a new, unsaved attack only
				// closes without touching the database.
				if (attackID != 0) {
					databaseAdapter.deleteCardAttribute(attackID);
				}
				// Result code 15 marks a deletion, with an empty intent.
				setResult(15, intent);
				finish();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			style = extras.getString("style");
			language = extras.getString("language");
			// A missing or blank language falls back to English. Only the exact value "Japanese"
			// swaps in the Japanese body and power icons.
			if (language == null || "".equals(language.trim())) {
				language = "English";
			}
			
			// Each branch empties the cost and rebuilds the icon list in the same eleven-entry
			// order as allEnergyBtns. Index 0 is body, index 1 is power, and 2 to 10 are the
			// style's energies. Clearing in place with removeAll on the list itself keeps the same
			// list objects the listeners refer to.
			if ("Imakuni".equals(style)) {
				// set current value list to an empty list
				energyContainerIconIDs.removeAll(energyContainerIconIDs);

				// set all current values of energy selection
				allEnergyIconIDs.removeAll(allEnergyIconIDs);
				allEnergyIconIDs.add("Japanese".equals(language) ? R.drawable.icon_pokebody_japanese : R.drawable.icon_pokebody);
				allEnergyIconIDs.add("Japanese".equals(language) ? R.drawable.icon_pokepower_japanese : R.drawable.icon_pokepower);
				allEnergyIconIDs.add(R.drawable.icon_im_fire);
				allEnergyIconIDs.add(R.drawable.icon_im_grass);
				allEnergyIconIDs.add(R.drawable.icon_im_water);
				allEnergyIconIDs.add(R.drawable.icon_im_fighting);
				allEnergyIconIDs.add(R.drawable.icon_im_lightning);
				allEnergyIconIDs.add(R.drawable.icon_im_psychic);
				allEnergyIconIDs.add(R.drawable.icon_im_darkness);
				allEnergyIconIDs.add(R.drawable.icon_im_metal);
				allEnergyIconIDs.add(R.drawable.icon_im_colorless);
				
				// initEnergyImageViews must run again after the rebuild. Each listener captured
				// its icon ID when it was created, so without this call the buttons would still
				// show and add the default icons.
				initEnergyImageViews();
			} else if ("Nouveau".equals(style)) {
				// set current value list to an empty list
				energyContainerIconIDs.removeAll(energyContainerIconIDs);

				// set all current values of energy selection
				allEnergyIconIDs.removeAll(allEnergyIconIDs);
				allEnergyIconIDs.add("Japanese".equals(language) ? R.drawable.icon_pokebody_japanese : R.drawable.icon_pokebody);
				allEnergyIconIDs.add("Japanese".equals(language) ? R.drawable.icon_pokepower_japanese : R.drawable.icon_pokepower);
				allEnergyIconIDs.add(R.drawable.icon_nv_bug);
				allEnergyIconIDs.add(R.drawable.icon_nv_dragon);
				allEnergyIconIDs.add(R.drawable.icon_nv_love);
				allEnergyIconIDs.add(R.drawable.icon_nv_ghost);
				allEnergyIconIDs.add(R.drawable.icon_nv_radioactive);
				allEnergyIconIDs.add(R.drawable.icon_nv_poison);
				allEnergyIconIDs.add(R.drawable.icon_nv_gothic);
				allEnergyIconIDs.add(R.drawable.icon_nv_ice);
				allEnergyIconIDs.add(R.drawable.icon_nv_holy);
				
				initEnergyImageViews();
			} else {
				// set current value list to an empty list
				energyContainerIconIDs.removeAll(energyContainerIconIDs);

				// set all current values of energy selection
				allEnergyIconIDs.removeAll(allEnergyIconIDs);
				allEnergyIconIDs.add("Japanese".equals(language) ? R.drawable.icon_pokebody_japanese : R.drawable.icon_pokebody);
				allEnergyIconIDs.add("Japanese".equals(language) ? R.drawable.icon_pokepower_japanese : R.drawable.icon_pokepower);
				allEnergyIconIDs.add(R.drawable.icon_fire);
				allEnergyIconIDs.add(R.drawable.icon_grass);
				allEnergyIconIDs.add(R.drawable.icon_water);
				allEnergyIconIDs.add(R.drawable.icon_fighting);
				allEnergyIconIDs.add(R.drawable.icon_lightning);
				allEnergyIconIDs.add(R.drawable.icon_psychic);
				allEnergyIconIDs.add(R.drawable.icon_darkness);
				allEnergyIconIDs.add(R.drawable.icon_metal);
				allEnergyIconIDs.add(R.drawable.icon_colorless);
				
				initEnergyImageViews();
			}
			
			// Incoming energy labels arrive as strings and are mapped to drawable IDs for the
			// current style and language. Save, by contrast, returns integer IDs.
			ArrayList<String> attackAttributes = extras.getStringArrayList("attackAttributes");
			ArrayList<String> attackEnergyLabels = extras.getStringArrayList("attackEnergyLabels");

			// Defaults to 0 when absent, which the trash handler treats as nothing stored.
			attackID = extras.getInt("attackID", 0);

			if (attackEnergyLabels != null && attackEnergyLabels.size() > 0) {
				for (int i = 0; i < attackEnergyLabels.size(); i++) {
					// Labels are appended in order without a length check, so the cost can exceed
					// five entries if the caller sends more.
					energyContainerIconIDs.add(CardResourceViewActivity.mapFromStringToIDs(style, attackEnergyLabels.get(i), language));
				}
			}

			// Fill the inputs with the values of the attack being edited
			if (attackAttributes != null) {
				// Indices 0 to 2 are read directly, so a non-null list must hold at least three
				// entries.
				if (attackAttributes.get(0) != null) {
					etAttackName.setText(attackAttributes.get(0));
				}

				if (attackAttributes.get(1) != null) {
					etAttackValue.setText(attackAttributes.get(1));
				}

				if (attackAttributes.get(2) != null) {
					etAttackDescription.setText(attackAttributes.get(2));
				}
			}

			// Draws the loaded cost. When extras are null this is skipped, and the slots keep
			// whatever images the layout gives them.
			updateView();
		}
	}
	
	/**
	 * Sets every palette image from allEnergyIconIDs and attaches click handlers to both the
	 * palette and the cost slots. Calling it again replaces the earlier listeners.
	 */
	private void initEnergyImageViews() {
		for (int i=0;i<allEnergyBtns.size();i++) {
			// Final copy captured by this button's listener. Comparisons with R.drawable values
			// below unbox it to int.
			final Integer energyIconID = allEnergyIconIDs.get(i);
			allEnergyBtns.get(i).setImageResource(energyIconID);
			
			// A power click replaces the cost with that single power. Any other click first drops
			// a leading power, then appends. For example, [pokebody] followed by fire gives
			// [fire].
			View.OnClickListener ocl = new View.OnClickListener() {
				public void onClick(View v) {
					// a power replaces the whole cost
					if (energyIconID == R.drawable.icon_pokebody) {
						energyContainerIconIDs.removeAll(energyContainerIconIDs);
						energyContainerIconIDs.add(R.drawable.icon_pokebody);
					} else if (energyIconID == R.drawable.icon_pokebody_japanese) {
						energyContainerIconIDs.removeAll(energyContainerIconIDs);
						energyContainerIconIDs.add(R.drawable.icon_pokebody_japanese);
					} else if (energyIconID == R.drawable.icon_pokepower) {
						energyContainerIconIDs.removeAll(energyContainerIconIDs);
						energyContainerIconIDs.add(R.drawable.icon_pokepower);
					} else if (energyIconID == R.drawable.icon_pokepower_japanese) {
						energyContainerIconIDs.removeAll(energyContainerIconIDs);
						energyContainerIconIDs.add(R.drawable.icon_pokepower_japanese);
					} else {
						// If selected not a power and the first value is a power
						if (energyContainerIconIDs.size() > 0 &&
								(energyContainerIconIDs.get(0) == R.drawable.icon_pokebody || energyContainerIconIDs.get(0) == R.drawable.icon_pokebody_japanese ||
								energyContainerIconIDs.get(0) == R.drawable.icon_pokepower || energyContainerIconIDs.get(0) == R.drawable.icon_pokepower_japanese)) {
							energyContainerIconIDs.remove(0);
						}
						// With fewer than five icons the new one is appended. When full, the icon
						// at index 4 is removed and the new one takes its place. For example, five
						// icons and then grass gives the first four icons plus grass.
						if(energyContainerIconIDs.size() < ENERGY_CONTAINER_SIZE){
							energyContainerIconIDs.add(energyIconID);
						} else {
							// replace the item in the last slot
							energyContainerIconIDs.remove(ENERGY_CONTAINER_SIZE - 1);
							energyContainerIconIDs.add(energyIconID);
						}
					}
					updateView();
				}
			};
			allEnergyBtns.get(i).setOnClickListener(ocl);
		}

		for (int i=0;i<energyContainerBtns.size();i++) {
			// One-based slot number. Its listener removes index slotNumber-1, which shifts later
			// icons one place left.
			final Integer slotNumber = i+1;
			View.OnClickListener ocl = new View.OnClickListener() {
				public void onClick(View v) {
					// If the only value is a power, clear it
					if (energyContainerIconIDs.size() == 1
							&& (energyContainerIconIDs.get(0) == R.drawable.icon_pokebody
							|| energyContainerIconIDs.get(0) == R.drawable.icon_pokebody_japanese
							|| energyContainerIconIDs.get(0) == R.drawable.icon_pokepower
							|| energyContainerIconIDs.get(0) == R.drawable.icon_pokepower_japanese)) {
						// size here must be 1, so we remove the first element
						energyContainerIconIDs.remove(0);
						updateView();
					}
					// If the view is not a power, and it is within the num of
					// cost, replace the selected cost with nothing
					else if (energyContainerIconIDs.size() > slotNumber - 1) {
						// For example, with four icons, slot 3 removes index 2. A slot beyond the
						// current size does nothing.
						energyContainerIconIDs.remove(slotNumber-1);
						updateView();
					}
				}
			};
			energyContainerBtns.get(i).setOnClickListener(ocl);
		}
	}
	
	/**
	 * Shows the cost label only when the cost is empty, then draws the slot images from
	 * energyContainerIconIDs, using the template icon for empty slots.
	 */
	public void updateView() {
		if (energyContainerIconIDs.size() > 0) {
			tvEnergyContainerLabel.setText("");
		} else {
			tvEnergyContainerLabel.setText(getString(R.string.cost));
		}

		// A lone power is drawn alone. All slots are reset to the template, and the power goes at
		// index (5 / 2) - 1 = 1, the second slot.
		if (energyContainerIconIDs.size() == 1
				&& (energyContainerIconIDs.get(0) == R.drawable.icon_pokebody
				|| energyContainerIconIDs.get(0) == R.drawable.icon_pokebody_japanese
				|| energyContainerIconIDs.get(0) == R.drawable.icon_pokepower
				|| energyContainerIconIDs.get(0) == R.drawable.icon_pokepower_japanese)) {
			for (int i=0;i<energyContainerBtns.size();i++) {
				energyContainerBtns.get(i).setImageResource(R.drawable.icon_template);
			}
			energyContainerBtns.get((energyContainerBtns.size() / 2) - 1).setImageResource(energyContainerIconIDs.get(0));
		} else {
			for (int i=0;i<energyContainerBtns.size();i++) {
				if(i < energyContainerIconIDs.size()){
					energyContainerBtns.get(i).setImageResource(energyContainerIconIDs.get(i));
				} else {
					energyContainerBtns.get(i).setImageResource(R.drawable.icon_template);
				}
			}
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Closes the adapter opened in onCreate.
		if (databaseAdapter != null)
			databaseAdapter.close();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Starts the Flurry analytics session, which onStop ends, so each visible period of the
		// screen forms one session.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}	
}
