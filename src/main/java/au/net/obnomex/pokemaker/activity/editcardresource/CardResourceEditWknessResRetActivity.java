/*
 * Lets the user pick up to three energy icons and, optionally, a text value, then returns both.
 * Nine picker buttons each add their icon to a shared slot list, wrrEnergyContainerIconIDs,
 * replacing the last slot when it is full; tapping a slot removes that icon and shifts later ones
 * left. The "style" extra swaps the icon set, and the prefill comes from extras; updateView
 * redraws the slots after each change. Save returns the value and the list of drawable ids with
 * RESULT_OK, while trash returns an empty value and an empty list.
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

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class CardResourceEditWknessResRetActivity extends Activity
{
	/**
	 * Caps the selection list and matches the three slot buttons.
	 */
	private static final int ENERGY_CONTAINER_SIZE = 3;
	private String style;
	private int templateID;
	
	private Button   btnWrrSave;
	private EditText etWrrValue;	
	private ImageButton 
		btnWrrFire, btnWrrGrass, btnWrrWater, btnWrrFighting, btnWrrLightning, btnWrrPsychic, 
		btnWrrDarkness, btnWrrMetal, btnWrrColourless, 
		btnWrrIcon1, btnWrrIcon2, btnWrrIcon3,
		btnWrrTrash;	
	private TextView tvWrrEnergyContainerLabel;
	/**
	 * allEnergyBtns and allEnergyIconIDs are parallel: button i displays and adds icon i.
	 */
	private List<ImageButton> wrrEnergyContainerBtns, allEnergyBtns;
	/**
	 * wrrEnergyContainerIconIDs holds the chosen drawable ids in slot order, never more than
	 * ENERGY_CONTAINER_SIZE through the picker.
	 */
	private List<Integer> wrrEnergyContainerIconIDs, allEnergyIconIDs;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title bar
		setContentView(R.layout.card_resource_edit_wknessrresret_view); //set view only after requestWindowFeature has been called		
		
		etWrrValue = (EditText)this.findViewById(R.id.wrrValueEt);
		tvWrrEnergyContainerLabel = (TextView)this.findViewById(R.id.wrrEnergyContainerLabelTv);
		btnWrrSave = (Button)this.findViewById(R.id.wrrSaveBtn);
		
		btnWrrFire = (ImageButton)this.findViewById(R.id.wrrFireBtn);
		btnWrrGrass = (ImageButton)this.findViewById(R.id.wrrGrassBtn);
		btnWrrWater = (ImageButton)this.findViewById(R.id.wrrWaterBtn);
		btnWrrFighting = (ImageButton)this.findViewById(R.id.wrrFightingBtn);
		btnWrrLightning = (ImageButton)this.findViewById(R.id.wrrLightningBtn);
		btnWrrPsychic = (ImageButton)this.findViewById(R.id.wrrPsychicBtn);
		btnWrrDarkness = (ImageButton)this.findViewById(R.id.wrrDarknessBtn);
		btnWrrMetal = (ImageButton)this.findViewById(R.id.wrrMetalBtn);
		btnWrrColourless = (ImageButton)this.findViewById(R.id.wrrColorlessBtn);
		btnWrrTrash = (ImageButton)this.findViewById(R.id.wrrTrashBtn);
		
		btnWrrIcon1 = (ImageButton)this.findViewById(R.id.wrrIconBtn1);
		btnWrrIcon2 = (ImageButton)this.findViewById(R.id.wrrIconBtn2);
		btnWrrIcon3 = (ImageButton)this.findViewById(R.id.wrrIconBtn3);
		
		// Each list is built only if still null, so the default icon set and button order are
		// filled in once per instance.
		if (this.wrrEnergyContainerIconIDs == null)
		{
			this.wrrEnergyContainerIconIDs = new ArrayList<Integer>();
		}
		if (this.wrrEnergyContainerBtns == null)
		{
			this.wrrEnergyContainerBtns = new ArrayList<ImageButton>();
			wrrEnergyContainerBtns.add(btnWrrIcon1);
			wrrEnergyContainerBtns.add(btnWrrIcon2);
			wrrEnergyContainerBtns.add(btnWrrIcon3);
		}
		if (this.allEnergyIconIDs == null)
		{
			allEnergyIconIDs = new ArrayList<Integer>();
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
		if (this.allEnergyBtns == null)
		{
			allEnergyBtns = new ArrayList<ImageButton>();
			allEnergyBtns.add(btnWrrFire);
			allEnergyBtns.add(btnWrrGrass);
			allEnergyBtns.add(btnWrrWater);
			allEnergyBtns.add(btnWrrFighting);
			allEnergyBtns.add(btnWrrLightning);
			allEnergyBtns.add(btnWrrPsychic);
			allEnergyBtns.add(btnWrrDarkness);
			allEnergyBtns.add(btnWrrMetal);
			allEnergyBtns.add(btnWrrColourless);
		}
		// Binds the default icons first; the style check below may rebind them.
		initEnergyImageViews();
		
		btnWrrSave.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();
				
				// The selection is held as a List, so it is copied into an ArrayList before being
				// passed as an extra.
				ArrayList<Integer> wrrEnergyLabels = new ArrayList<Integer>(wrrEnergyContainerIconIDs.size());
				for (int i=0; i<wrrEnergyContainerIconIDs.size(); i++)
				{
					wrrEnergyLabels.add(wrrEnergyContainerIconIDs.get(i));
				}
				
				intent.putExtra("wrrValue", etWrrValue.getText().toString());
				intent.putExtra("wrrEnergyLabels", wrrEnergyLabels);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		btnWrrTrash.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {				
				Intent intent = new Intent();
				intent.putExtra("wrrValue", "");
				// Trash clears both the value and the labels, sending an empty list under the key
				// that save fills.
				intent.putExtra("wrrEnergyLabels", new ArrayList<String>());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// A missing flag reads as false, so the value field stays hidden unless the caller
			// asks for it.
			if (!extras.getBoolean("isEtWrrValueVisible"))
			{
				etWrrValue.setVisibility(EditText.GONE);
			}
			else
			{
				etWrrValue.setText(extras.getString("wrrValue"));
				etWrrValue.setVisibility(EditText.VISIBLE);
			}
			
			this.style = extras.getString("style");
			// Imakuni and Nouveau clear the selection and load nine icons of their own in the same
			// button order. initEnergyImageViews is then re-run so the listeners capture the new
			// ids; any other style keeps the defaults.
			if ("Imakuni".equals(style))
			{
				wrrEnergyContainerIconIDs.removeAll(wrrEnergyContainerIconIDs);
				allEnergyIconIDs.removeAll(allEnergyIconIDs);
				allEnergyIconIDs.add(R.drawable.icon_im_fire);
				allEnergyIconIDs.add(R.drawable.icon_im_grass);
				allEnergyIconIDs.add(R.drawable.icon_im_water);
				allEnergyIconIDs.add(R.drawable.icon_im_fighting);
				allEnergyIconIDs.add(R.drawable.icon_im_lightning);
				allEnergyIconIDs.add(R.drawable.icon_im_psychic);
				allEnergyIconIDs.add(R.drawable.icon_im_darkness);
				allEnergyIconIDs.add(R.drawable.icon_im_metal);
				allEnergyIconIDs.add(R.drawable.icon_im_colorless);
				initEnergyImageViews();
			}
			else if ("Nouveau".equals(style))
			{
				wrrEnergyContainerIconIDs.removeAll(wrrEnergyContainerIconIDs);
				allEnergyIconIDs.removeAll(allEnergyIconIDs);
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
			}
			
			// Labels from the caller are appended after any clearing, and updateView draws only as
			// many as there are slots.
			ArrayList<Integer> wrrEnergyLabels = extras.getIntegerArrayList("wrrEnergyLabels");
			if (wrrEnergyLabels != null)
			{
				for (int i=0; i<wrrEnergyLabels.size(); i++)
				{
					wrrEnergyContainerIconIDs.add(wrrEnergyLabels.get(i));
				}
			}
					
			// The redraw happens only inside the extras branch; with no extras, the slots keep
			// their layout images.
			updateView();
		}
	}
	
	/**
	 * Sets each picker button's image from the icon at the same index and gives it a listener
	 * holding that id, then gives each slot a removal listener. Calling it again replaces every
	 * listener.
	 */
	private void initEnergyImageViews()
	{
		for (int i=0; i<allEnergyBtns.size(); i++)
		{
			final Integer energyIconID = allEnergyIconIDs.get(i);		
			allEnergyBtns.get(i).setImageResource(energyIconID);
			
			View.OnClickListener ocl = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Example: with [fire, water, grass] already chosen, clicking metal removes
					// index 2 and appends metal, giving [fire, water, metal].
					if (wrrEnergyContainerIconIDs.size() < ENERGY_CONTAINER_SIZE)
					{
						wrrEnergyContainerIconIDs.add(energyIconID);
					}
					else //replace last entry with newly clicked energy container
					{
						wrrEnergyContainerIconIDs.remove(ENERGY_CONTAINER_SIZE-1);
						wrrEnergyContainerIconIDs.add(energyIconID);	
					}
					updateView();
				}
			};
			allEnergyBtns.get(i).setOnClickListener(ocl);
		}		
		
		for (int i=0; i<wrrEnergyContainerBtns.size(); i++)
		{
			// Slots are numbered from 1, and slot k removes index k-1 only if that many icons
			// exist, so tapping an empty slot does nothing. With [fire, water], tapping slot 1
			// leaves [water] in slot 1.
			final Integer slotNumber = i+1;
			
			View.OnClickListener ocl = new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (wrrEnergyContainerIconIDs.size() > slotNumber-1)
					{
						wrrEnergyContainerIconIDs.remove(slotNumber-1); //zero-based index
						updateView(); 
					}
				}
			};
			wrrEnergyContainerBtns.get(i).setOnClickListener(ocl);
		}
	}	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Shows the cost label only when nothing is chosen, then draws the chosen icons into the
	 * leading slots and the template icon into the rest.
	 */
	public void updateView()
	{
		if (wrrEnergyContainerIconIDs.size() > 0)
		{
			tvWrrEnergyContainerLabel.setText("");
		}
		else
		{
			tvWrrEnergyContainerLabel.setText(getString(R.string.cost));
		}	
		
		for (int i=0; i<wrrEnergyContainerBtns.size(); i++)
		{
			if (i<wrrEnergyContainerIconIDs.size())
			{
				wrrEnergyContainerBtns.get(i).setImageResource(wrrEnergyContainerIconIDs.get(i));
			}
			else
			{
				wrrEnergyContainerBtns.get(i).setImageResource(R.drawable.icon_template);	
			}
		}
	}
}
