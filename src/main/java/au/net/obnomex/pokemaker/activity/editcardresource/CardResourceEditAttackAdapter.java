/*
 * Backs the card editor's list of attack rows. Attacks live in one list kept sorted by each
 * attack's ordering number. Each row is drawn as energy icons plus name, damage and description
 * text, sized as fractions of the screen width and height passed in. Inserts go through
 * setAttackEntry, which sets an ordering, adds, re-sorts and refreshes; the drag-and-drop
 * callbacks onRemove and onDrop edit the same list, and onDrop renumbers every ordering to match
 * list position so later sorts keep the dragged order. A single shared placeholder entry can be
 * put in or taken out at the top with removeAddAttackEntry, and style and card language decide
 * which drawables getResourceMapping returns.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.datastructures.attributes.AttackAttribute;
import au.net.obnomex.pokemaker.util.FontHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CardResourceEditAttackAdapter extends BaseAdapter implements RemoveListener, DropListener{
	/**
	 * Row data for the list, re-sorted by attackOrdering after each insert; it can also hold the
	 * addOption placeholder.
	 */
	private ArrayList<AttackAttribute> attackAttributes = new ArrayList<AttackAttribute>();
	
	private Context context;
	private TextView tvAttackName;
	private TextView tvAttackDamage;
	private TextView tvAttackDescription;
	private RelativeLayout rlAttackView;
	private LinearLayout llAttackNameAndDamage;
	private LinearLayout llAttackDescription;
	private LinearLayout llAttackEnergies;
	private ImageView ivMoveAttack;
	private ArrayList<ImageView> energyIcons;
	private PackageManager mPackManager;
	private List<ApplicationInfo> mListAppInfo;
	/**
	 * Set by canMove; while false every row hides its move handle.
	 */
	private boolean isVisible;
	private int screenWidth, screenHeight, actualScreenWidth, actualScreenHeight;
	/**
	 * Placeholder row labelled with the add_attacks string, with empty energies and blank text;
	 * removeAddAttackEntry matches it by identity, so it only removes this exact instance.
	 */
	private AttackAttribute addOption;
	private int textColor;
	private int attackEntryCount;
	/**
	 * Icon set name read by getResourceMapping; only Gym, Advance, Imakuni, Nouveau and
	 * TrainersandEnergy have mappings, and any other value yields the template icon.
	 */
	private String style;
	private String cardLanguage;
	public CardResourceEditAttackAdapter(Context c, int screenWidth, int screenHeight, int actualScreenWidth, int actualScreenHeight){
		context = c;
		addOption = new AttackAttribute();
		addOption.setEnergies(new ArrayList<String>());
		addOption.setAttackName(context.getString(R.string.add_attacks));
		addOption.setAttributeValue("");
		addOption.setAttackDescription("");
		this.screenWidth = screenWidth;
		this.screenHeight = screenHeight;
		this.actualScreenWidth = actualScreenWidth;
		this.actualScreenHeight = actualScreenHeight;
		textColor = Color.BLACK;
		this.style = "Gym";
		this.cardLanguage = "English";
	}
	
	public void setAttackEntry(ArrayList<String> attackEnergyLabels, ArrayList<String> attackAttr){
		// Appends: the current size is both the insert position and the ordering, which puts the
		// new attack after an existing 0..n-1 numbering.
		setAttackEntry(attackEnergyLabels, attackAttr, attackAttributes.size());
	}
	
	public void setAttackEntry(AttackAttribute toAdd){
		// -1 marks an attack with no ordering yet; it gets the current size so it sorts after
		// attacks numbered 0..n-1, while an attack that already has an ordering keeps it and the
		// sort places it by that number.
		if (toAdd.getAttackOrdering() == -1){
			toAdd.setAttackOrdering(attackAttributes.size());
		}
		attackAttributes.add(toAdd);
		// Collections.sort is stable, so entries with equal orderings keep their insertion order.
		Collections.sort(attackAttributes, new AttackComparator());
		this.notifyDataSetChanged();
	}
	
	public void setStyle(String style){
		this.style = style;
	}
	
	/**
	 * attackAttr is read as index 0 name, 1 damage text, 2 description, with nulls turned into
	 * empty strings; fewer than three elements throws IndexOutOfBoundsException, and index must
	 * lie between 0 and the list size because it is both the insert position and the ordering.
	 */
	public void setAttackEntry(ArrayList<String> attackEnergyLabels, ArrayList<String> attackAttr, int index){
		AttackAttribute attack = new AttackAttribute();
		attack.setEnergies(attackEnergyLabels);
		if (attackAttr.get(0) == null){
			attack.setAttackName("");
		}else{
			attack.setAttackName(attackAttr.get(0));
		}
		if (attackAttr.get(1) == null){
			attack.setAttributeValue("");
		}else{
			attack.setAttributeValue(attackAttr.get(1));
		}
		if (attackAttr.get(2) == null){
			attack.setAttackDescription("");
		}else{
			attack.setAttackDescription(attackAttr.get(2));
		}
		attack.setAttackOrdering(index);
		// Example: orderings [0,1] and index 1 give [0, new 1, 1]; the stable sort keeps the new
		// attack ahead of the old one, but the old one is not renumbered, so both share ordering 1
		// until onDrop renumbers the list.
		attackAttributes.add(index, attack);
		Collections.sort(attackAttributes, new AttackComparator());
		this.notifyDataSetChanged();
	}
	
	public void setAttackEntry(AttackAttribute attack,int index){
		// Unlike the one-argument overload, any ordering the attack already had is overwritten by
		// index.
		attack.setAttackOrdering(index);
		attackAttributes.add(index, attack);
		Collections.sort(attackAttributes, new AttackComparator());
		this.notifyDataSetChanged();
	}
	
	public int getAttackEntryIndex(AttackAttribute attack){
		// Returns -1 when the attack is absent; matching uses AttackAttribute.equals.
		return attackAttributes.indexOf(attack);
	}
	
	public AttackAttribute removeAttackEntry(int index){
		// A bad index throws IndexOutOfBoundsException before any refresh happens.
		AttackAttribute attack = attackAttributes.remove(index);
		notifyDataSetChanged();
		return attack;
	}
	
	public boolean removeAttackEntry(AttackAttribute attack){
		// Removes only the first match, and refreshes even when nothing was removed.
		boolean success = attackAttributes.remove(attack);
		notifyDataSetChanged();
		return success;
	}
	
	public AttackAttribute getAttackEntry(int index){
		AttackAttribute attack = attackAttributes.get(index);
		notifyDataSetChanged();
		return attack;
	}
	
	public int getCount() {
		return attackAttributes.size();
	}

	/**
	 * Positions count the placeholder row when it is present.
	 */
	public Object getItem(int position) {
		return attackAttributes.get(position);
	}

	public long getItemId(int position) {
		// Ids are list positions, so they change whenever rows are inserted, removed or dragged.
		return position;
	}
	
	/**
	 * true takes the placeholder out only if that same instance sits at position 0; false inserts
	 * it at position 0 and re-sorts with no check for an existing copy, so calling false twice
	 * adds it twice.
	 */
	public void removeAddAttackEntry(boolean remove){
		if (remove){
			if (attackAttributes.size() > 0 && attackAttributes.get(0) == addOption){
				attackAttributes.remove(0);
			}
		}else{
			attackAttributes.add(0, addOption);
			Collections.sort(attackAttributes, new AttackComparator());
		}
		notifyDataSetChanged();
	}

	/**
	 * Ignores convertView and builds a fresh row on every call; the view fields are overwritten
	 * each time, so they only refer to the most recently built row.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		AttackAttribute attackEntry = attackAttributes.get(position);
		tvAttackName = new TextView(context);
		tvAttackDamage = new TextView(context);
		tvAttackDescription = new TextView(context);
		// Sizes below are fractions of screenWidth: at 480 px the name column is
		// (int)(0.36*480)=172 px, damage 76 px, the move icon is pushed 302 px right by padding,
		// and the whole row is 369 px wide.
		ivMoveAttack = new ImageView(context);
		//AttackName
		tvAttackName.setLayoutParams(new AbsListView.LayoutParams((int)(0.36*screenWidth), AbsListView.LayoutParams.WRAP_CONTENT));
		tvAttackName.setTextColor(textColor);
		tvAttackName.setText(attackEntry.getAttackName());
		tvAttackName.setSingleLine();
		//AttackDamage
		tvAttackDamage.setLayoutParams(new AbsListView.LayoutParams((int)(0.16*screenWidth), AbsListView.LayoutParams.WRAP_CONTENT));
		tvAttackDamage.setTextColor(textColor);
		tvAttackDamage.setText(attackEntry.getAttributeValue());
		tvAttackDamage.setGravity(Gravity.RIGHT);
		tvAttackDamage.setSingleLine();
		//Move Attack
		ivMoveAttack.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		ivMoveAttack.setBackgroundResource(0);
		ivMoveAttack.setImageResource(R.drawable.icon_move);
		ivMoveAttack.setPadding((int) (0.63*screenWidth), 0, 0, 0);
		// The handle shows only when moving is enabled and the row is not the first; position 0 is
		// where removeAddAttackEntry inserts the placeholder.
		ivMoveAttack.setVisibility(isVisible&&position!=0?View.VISIBLE:View.GONE);
		//AttackDescription
		tvAttackDescription.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT));
		tvAttackDescription.setTextColor(textColor);
		tvAttackDescription.setText(attackEntry.getAttackDescription());
		//AttackEnergies
		llAttackEnergies = new LinearLayout(context);
		llAttackEnergies.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));

		//Set font to all
		FontHelper.applyFont(context, tvAttackName, "FreeSans.ttf");
		FontHelper.applyFont(context, tvAttackDamage, "FreeSans.ttf");
		FontHelper.applyFont(context, tvAttackDescription, "FreeSans.ttf");
	
		//Set font size according to screen resolution
		if ((screenWidth == 320 && screenHeight == 480)) {

				// Only the exact width-and-height pairs tested here set a size, and other screens
				// keep TextView's default; values are truncated to whole sp, e.g. 320x480 gives
				// (int)12.8=12 for name and damage and (int)10.24=10 for the description.
				tvAttackName.setTextSize((int)(0.04 * screenWidth));
				tvAttackDamage.setTextSize((int)(0.04 * screenWidth));
				tvAttackDescription.setTextSize((int) (0.032 * screenWidth));


		} else if ((screenWidth == 240 && screenHeight == 320)) {

				tvAttackName.setTextSize((int)(0.035 * screenWidth));
				tvAttackDamage.setTextSize((int)(0.035 * screenWidth));
				tvAttackDescription.setTextSize((int) (0.028 * screenWidth));


		} else if ((screenWidth == 240 && screenHeight == 400)) {

				tvAttackName.setTextSize((int)(0.038 * screenWidth));
				tvAttackDamage.setTextSize((int)(0.038 * screenWidth));
				tvAttackDescription.setTextSize((int) (0.03 * screenWidth));

		} else if ((screenWidth == 240 && screenHeight == 432)) {

				tvAttackName.setTextSize((int)(0.035 * screenWidth));
				tvAttackDamage.setTextSize((int)(0.035 * screenWidth));
				tvAttackDescription.setTextSize((int) (0.028 * screenWidth));

		} else if ((screenWidth == 480 && screenHeight == 800)) {

				tvAttackName.setTextSize((int)(0.035 * screenWidth));
				tvAttackDamage.setTextSize((int)(0.035 * screenWidth));
				tvAttackDescription.setTextSize((int) (0.028 * screenWidth));

		} else if ((screenWidth == 480 && screenHeight == 854)) {

				tvAttackName.setTextSize((int)(0.035 * screenWidth));
				tvAttackDamage.setTextSize((int)(0.035 * screenWidth));
				tvAttackDescription.setTextSize((int) (0.028 * screenWidth));

		} else if ((screenWidth == 540 && screenHeight == 960)) {

				tvAttackName.setTextSize((int)(0.035 * screenWidth));
				tvAttackDamage.setTextSize((int)(0.035 * screenWidth));
				tvAttackDescription.setTextSize((int) (0.028 * screenWidth));
		}

		// A null energy list leaves the icon row empty.
		ArrayList<String> attackEnergyLabels = attackEntry.getEnergies();
		if (attackEnergyLabels != null){
			// A lone PokeBODY or PokePOWER label is drawn as one wide badge, 0.2 of the screen
			// width, instead of a square icon; mixed with other labels, these two go through
			// getResourceMapping like any energy.
			if (attackEnergyLabels.size()==1 && ("PokeBODY".equals(attackEnergyLabels.get(0)) || "PokePOWER".equals(attackEnergyLabels.get(0)))){
					ImageView ivAttackPokePowerOrBody = new ImageView(context);
					ivAttackPokePowerOrBody.setLayoutParams(new LinearLayout.LayoutParams((int)(0.2*screenWidth), (int)(0.04*screenHeight)));
					ivAttackPokePowerOrBody.setImageResource("PokeBODY".equals(attackEnergyLabels.get(0))?("Japanese".equals(cardLanguage)?R.drawable.icon_pokebody_japanese:R.drawable.icon_pokebody):("Japanese".equals(cardLanguage)?R.drawable.icon_pokepower_japanese:R.drawable.icon_pokepower));
					llAttackEnergies.addView(ivAttackPokePowerOrBody);
				}else{
					for (int i=0;i<attackEnergyLabels.size();i++){
						ImageView ivAttackEnergy = new ImageView(context);
						// Each icon is 4% of width by 4% of height, e.g. 19x32 px on a 480x800
						// screen, so icons are not square on tall screens.
						ivAttackEnergy.setLayoutParams(new LinearLayout.LayoutParams((int)(0.04*screenWidth), (int)(0.04*screenHeight)));
						ivAttackEnergy.setImageResource(getResourceMapping(attackEnergyLabels.get(i)));
						llAttackEnergies.addView(ivAttackEnergy);
					}
				}
		}
		//AttackNameAndDamage
		llAttackNameAndDamage = new LinearLayout(context);
		llAttackNameAndDamage.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		// The 22% left padding keeps the name clear of the energy icons, which share the row's
		// top-left corner.
		llAttackNameAndDamage.setPadding((int) (0.22*screenWidth), (int) (0.005*screenHeight), (int)(0.03*screenWidth), 0);
		//AttackDescription
		llAttackDescription = new LinearLayout(context);
		llAttackDescription.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT));
		// Pushes the description 3% of screen height down from the top, under the name line.
		llAttackDescription.setPadding(0, (int) (0.03*screenHeight), 0, 0);
		
		llAttackNameAndDamage.addView(tvAttackName);
		llAttackNameAndDamage.addView(tvAttackDamage);
		llAttackDescription.addView(tvAttackDescription);
		// RelativeLayout children with no position rules all sit at the top-left, so the four
		// parts overlap and are kept apart only by the paddings set above.
		rlAttackView = new RelativeLayout(context);
		rlAttackView.setLayoutParams(new AbsListView.LayoutParams((int)(0.77*screenWidth), AbsListView.LayoutParams.FILL_PARENT));
		rlAttackView.addView(llAttackEnergies);
		rlAttackView.addView(llAttackNameAndDamage);
		rlAttackView.addView(llAttackDescription);
		rlAttackView.addView(ivMoveAttack);
		return rlAttackView;
	}
	
	/**
	 * Maps an energy label to a drawable for the current style. An unknown style or label returns
	 * icon_template. "Special" has no entry under Gym or Advance, so there it also gets the
	 * template. Nouveau maps the standard labels onto its own icon set, and its own names too.
	 */
	public int getResourceMapping(String energy){
		// Labels are matched exactly and case-sensitively; within a style the first matching test
		// returns.
		if ("Gym".equals(style) || "Advance".equals(style)){
			if ("Darkness".equals(energy)){
				return R.drawable.icon_darkness;
			}if ("Colorless".equals(energy)){
				return R.drawable.icon_colorless;
			}else if ("Fighting".equals(energy)){
				return R.drawable.icon_fighting;
			}else if ("Fire".equals(energy)){
				return R.drawable.icon_fire;
			}else if ("Grass".equals(energy)){
				return R.drawable.icon_grass;
			}else if ("Lightning".equals(energy)){
				return R.drawable.icon_lightning;
			}else if ("Metal".equals(energy)){
				return R.drawable.icon_metal;
			}else if ("Psychic".equals(energy)){
				return R.drawable.icon_psychic;
			}else if ("Water".equals(energy)){
				return R.drawable.icon_water;
			}else if ("PokePOWER".equals(energy)){
				return "Japanese".equals(cardLanguage)?R.drawable.icon_pokepower_japanese:R.drawable.icon_pokepower;
			}else if ("PokeBODY".equals(energy)){
				return "Japanese".equals(cardLanguage)?R.drawable.icon_pokebody_japanese:R.drawable.icon_pokebody;
			}
		}else if ("Imakuni".equals(style)){
			if ("Darkness".equals(energy)){
				return R.drawable.icon_im_darkness;
			}if ("Colorless".equals(energy)){
				return R.drawable.icon_im_colorless;
			}else if ("Fighting".equals(energy)){
				return R.drawable.icon_im_fighting;
			}else if ("Fire".equals(energy)){
				return R.drawable.icon_im_fire;
			}else if ("Grass".equals(energy)){
				return R.drawable.icon_im_grass;
			}else if ("Lightning".equals(energy)){
				return R.drawable.icon_im_lightning;
			}else if ("Metal".equals(energy)){
				return R.drawable.icon_im_metal;
			}else if ("Psychic".equals(energy)){
				return R.drawable.icon_im_psychic;
			}else if ("Water".equals(energy)){
				return R.drawable.icon_im_water;
			}else if ("Special".equals(energy)){
				return R.drawable.icon_special;
			}else if ("PokePOWER".equals(energy)){
				return "Japanese".equals(cardLanguage)?R.drawable.icon_pokepower_japanese:R.drawable.icon_pokepower;
			}else if ("PokeBODY".equals(energy)){
				return "Japanese".equals(cardLanguage)?R.drawable.icon_pokebody_japanese:R.drawable.icon_pokebody;
			}
		}else if ("Nouveau".equals(style)){
			if ("Darkness".equals(energy)){
				return R.drawable.icon_nv_gothic;
			}if ("Colorless".equals(energy)){
				return R.drawable.icon_nv_holy;
			}else if ("Fighting".equals(energy)){
				return R.drawable.icon_nv_ghost;
			}else if ("Fire".equals(energy)){
				return R.drawable.icon_nv_bug;
			}else if ("Grass".equals(energy)){
				return R.drawable.icon_nv_dragon;
			}else if ("Lightning".equals(energy)){
				return R.drawable.icon_nv_radioactive;
			}else if ("Metal".equals(energy)){
				return R.drawable.icon_nv_ice;
			}else if ("Psychic".equals(energy)){
				return R.drawable.icon_nv_poison;
			}else if ("Water".equals(energy)){
				return R.drawable.icon_nv_love;
			}else if ("Special".equals(energy)){
				return R.drawable.icon_special;
			}else if ("PokePOWER".equals(energy)){
				return "Japanese".equals(cardLanguage)?R.drawable.icon_pokepower_japanese:R.drawable.icon_pokepower;
			}else if ("PokeBODY".equals(energy)){
				return "Japanese".equals(cardLanguage)?R.drawable.icon_pokebody_japanese:R.drawable.icon_pokebody;
			}
		}else if ("TrainersandEnergy".equals(style)){
			// Labels here are card-part names rather than energies and must match exactly,
			// including the literal %20 in "Extra%20Rule".
			if ("Energy".equals(energy)){
				return R.drawable.icon_other_energy;
			}if ("Extra%20Rule".equals(energy)){
				return R.drawable.icon_other_rule;
			}if ("Illustrator".equals(energy)){
				return R.drawable.icon_other_illustrator;
			}if ("Supporter".equals(energy)){
				return R.drawable.icon_other_supporter;
			}if ("Trainer".equals(energy)){
				return R.drawable.icon_other_trainer;
			}else if ("Special".equals(energy)){
				return R.drawable.icon_special;
			}else if ("PokePOWER".equals(energy)){
				return "Japanese".equals(cardLanguage)?R.drawable.icon_pokepower_japanese:R.drawable.icon_pokepower;
			}else if ("PokeBODY".equals(energy)){
				return "Japanese".equals(cardLanguage)?R.drawable.icon_pokebody_japanese:R.drawable.icon_pokebody;
			}
		}
		// Reached only when no return above has fired.
		if ("Nouveau".equals(style)){
			// the Nouveau names (Bug, Dragon, ...) that AttackAttribute.replaceEnergyIcons writes
			return CardResourceViewActivity.mapFromStringToIDs(style, energy, cardLanguage);
		}
		return R.drawable.icon_template;
	}
	/**
	 * Applies to the name, damage and description of rows built afterwards.
	 */
	public void setTextColor(int textColor){
		this.textColor = textColor;
	}

	
	/**
	 * Orders attacks ascending by attackOrdering; equal values compare as 0, leaving the stable
	 * sort's existing order.
	 */
	public class AttackComparator implements Comparator<AttackAttribute>{
		public int compare(AttackAttribute object1, AttackAttribute object2) {
			// Compares rather than subtracts, so far-apart orderings such as Integer.MIN_VALUE and
			// 1 cannot overflow to the wrong sign.
			return (object1.getAttackOrdering()<object2.getAttackOrdering()?-1:(object1.getAttackOrdering()>object2.getAttackOrdering()?1:0));
		}
	}
	/**
	 * Out-of-range positions are ignored, and the remaining orderings are not renumbered here.
	 */
	public void onRemove(int which) {
		if(which < 0 || which >= attackAttributes.size()) return;
		attackAttributes.remove(which);
	}
	public void onDrop(int from, int to) {
		// Example: orderings A0,B1,C2 and a drop from 0 to 2 give B,C,A, then the loop renumbers
		// them B0,C1,A2; after the removal, to must be at most size-1.
		AttackAttribute temp = attackAttributes.get(from);
		temp.setAttackOrdering(to);
		attackAttributes.remove(from);
		attackAttributes.add(to, temp);
		for (int i=0;i<attackAttributes.size();i++){
			attackAttributes.get(i).setAttackOrdering(i);
		}
	}
	/**
	 * Takes effect the next time getView builds a row.
	 */
	public void canMove(boolean isVisible){
		this.isVisible = isVisible;
	}



	/**
	 * "Japanese" selects the Japanese PokePOWER and PokeBODY drawables, and the value is also
	 * passed to mapFromStringToIDs for Nouveau fallbacks.
	 */
	public void setCardLanguage(String cardLanguage) {
		this.cardLanguage = cardLanguage;
	}

}
