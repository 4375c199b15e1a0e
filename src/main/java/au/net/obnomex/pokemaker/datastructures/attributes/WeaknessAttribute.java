/*
 * Holds a card's weakness as a free-text value, an id and a list of energy names, via
 * CardAttribute. Setting energies keeps the caller's list itself, so later changes to it show here
 * too.
 */
package au.net.obnomex.pokemaker.datastructures.attributes;

import java.util.ArrayList;

public class WeaknessAttribute implements CardAttribute {
	int attributeID;
	
	String attributeType;
	
	String attributeValue;
	
	private ArrayList<String> weaknessEnergies;
	
	
	public WeaknessAttribute() {
				
	}

	public int getAttributeID() {
		return this.attributeID;
	}

	/**
	 * Returns a constant name regardless of the attributeType field, letting callers recognise
	 * weakness entries.
	 */
	public String getAttributeType() {
		return "WeaknessAttribute";
	}

	public String getAttributeValue() {
		return this.attributeValue;
	}
	
	public void setEnergies(ArrayList<String> energies){
		this.weaknessEnergies = energies;
	}

	public ArrayList<String> getEnergies() {
		return this.weaknessEnergies;
	}
	public void setAttributeID(int attributeID) {
		this.attributeID = attributeID;
	}

	public void setAttributeValue(String value) {
		this.attributeValue = value;
	}
}
