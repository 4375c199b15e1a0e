/*
 * Holds one attack on a card: its name, description, energy cost list, free-text value and display
 * ordering, behind the CardAttribute interface so it can share a list with resistance, retreat and
 * weakness entries. The energy list is kept by reference, so replaceEnergyIcons rewrites the very
 * list a caller passed to setEnergies or got back from getEnergies.
 */
package au.net.obnomex.pokemaker.datastructures.attributes;

import java.util.ArrayList;

public class AttackAttribute implements CardAttribute {
	private int attributeID;
	
	private String attributeType;
	
	private String attributeValue;
	
	private ArrayList<String> attackEnergies;
	private String attackName;
	private String attackDescription;
	
	private int cardID = -1; // sentinel
	
	/**
	 * Holds -1 until setAttackOrdering is called, so an unset ordering can be told apart from
	 * position 0.
	 */
	private int attackOrdering = -1; // sentinel
	
	public AttackAttribute(){		
	}

	public int getAttributeID() { 
		return attributeID;
	}

	public String getAttributeType() {
		// Returns a constant name whatever the attributeType field holds, so callers can branch on
		// this string to tell attribute kinds apart.
		return "AttackAttribute";
	}
	
	public void setAttackOrdering(int attackOrdering){
		this.attackOrdering = attackOrdering;
	}
	
	public int getAttackOrdering(){
		return this.attackOrdering;
	}
	
	@Override
	public String getAttributeValue() {
		return attributeValue;
	}
	
	/**
	 * Keeps the caller's list itself rather than a copy, so later edits on either side are shared.
	 */
	public void setEnergies(ArrayList<String> energies) {
		this.attackEnergies = energies;
	}

	public void setAttributeID(int attributeID) {
		this.attributeID = attributeID;
	}

	public String getAttackDescription() {
		return attackDescription;
	}

	public String getAttackName() {
		return attackName;
	}

	public void setAttackDescription(String attackDescription) {
		this.attackDescription = attackDescription;
	}

	public void setAttackName(String attackName) {
		this.attackName = attackName;
	}

	public ArrayList<String> getEnergies() {
		
			return this.attackEnergies;

	}

	public void setAttributeValue(String value){
		this.attributeValue = value;
	}


	/**
	 * Replace attack energy icons from old to new style.
	 */
	public void replaceEnergyIcons(String oldStyle, String newStyle) {
		// A null or empty list means there is nothing to convert; otherwise each entry is visited
		// once, in order, and replaced in place.
		if(this.attackEnergies == null || this.attackEnergies.size() <= 0)
			return;	// no attack energies
		for (int i = 0; i < this.attackEnergies.size(); i++) {
			// Only two style changes are recognised, Gym or Imakuni to Nouveau and the reverse;
			// any other pair, such as Gym to Imakuni, leaves every entry as it was. Names missing
			// from the table are kept, so ["Fire", "Colorless", "Rainbow"] going from Gym to
			// Nouveau becomes ["Bug", "Holy", "Rainbow"].
			if(("Gym".equals(oldStyle) || "Imakuni".equals(oldStyle)) && "Nouveau".equals(newStyle)){ // change to Nouveau style icons

				if("Fire".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Bug");
				else if("Grass".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Dragon");
				else if("Fighting".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Ghost");
				else if("Darkness".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Gothic");
				else if("Psychic".equals(this.attackEnergies.get(i)))
						this.attackEnergies.set(i, "Poison");
				else if("Water".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Love");
				else if("Lightning".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Radioactive");
				else if("Metal".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Ice");
				else if("Colorless".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Holy");
			}
			else if("Nouveau".equals(oldStyle) && ("Gym".equals(newStyle) || "Imakuni".equals(newStyle))){ // change to Gym or Imakuni style icons

				// Exact inverse of the table above, so every name the forward step changed is
				// restored; for example "Love" becomes "Water" and "Holy" becomes "Colorless".
				if("Bug".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Fire");
				else if("Dragon".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Grass");
				else if("Ghost".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Fighting");
				else if("Gothic".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Darkness");
				else if("Poison".equals(this.attackEnergies.get(i)))
						this.attackEnergies.set(i, "Psychic");
				else if("Love".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Water");
				else if("Radioactive".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Lightning");
				else if("Ice".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Metal");
				else if("Holy".equals(this.attackEnergies.get(i)))
					this.attackEnergies.set(i, "Colorless");
			}
			
		}
		
	}

}
