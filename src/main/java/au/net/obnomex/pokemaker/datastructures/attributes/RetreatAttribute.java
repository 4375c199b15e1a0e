/*
 * Holds a card's retreat cost as a free-text value, an id and a list of energy names, through the
 * CardAttribute interface. The list passed to setEnergies is the same object getEnergies returns.
 */
package au.net.obnomex.pokemaker.datastructures.attributes;

import java.util.ArrayList;

public class RetreatAttribute implements CardAttribute {
	int attributeID;
	
	String attributeType;
	
	String attributeValue;
	
	private ArrayList<String> retreatEnergies;
	
	
	public RetreatAttribute() {
				
	}

	public int getAttributeID() {
		return this.attributeID;
	}

	/**
	 * A constant string, not the attributeType field, so every instance reports the same type
	 * name.
	 */
	public String getAttributeType() {
		return "RetreatAttribute";
	}

	public String getAttributeValue() {
		return this.attributeValue;
	}
	
	public void setEnergies(ArrayList<String> energies){
		this.retreatEnergies = energies;
	}

	public ArrayList<String> getEnergies() {
		return this.retreatEnergies;
	}
	public void setAttributeID(int attributeID) {
		this.attributeID = attributeID;
	}

	public void setAttributeValue(String value) {
		this.attributeValue = value;
	}
}
