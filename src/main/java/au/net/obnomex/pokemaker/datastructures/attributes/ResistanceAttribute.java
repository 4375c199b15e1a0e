/*
 * Holds a card's resistance as a free-text value, an id and a list of energy names, exposed
 * through CardAttribute. The energy list is stored and returned by reference, not copied.
 */
package au.net.obnomex.pokemaker.datastructures.attributes;

import java.util.ArrayList;

public class ResistanceAttribute implements CardAttribute {
	int attributeID;
	
	String attributeType;
	
	String attributeValue;
	
	private ArrayList<String> resistanceEnergies;
	
	public ResistanceAttribute(){
		
	}

	public int getAttributeID() {
		return attributeID;
	}
	
	public void setEnergies(ArrayList<String> energies){
		this.resistanceEnergies = energies;
	}

	public ArrayList<String> getEnergies() {
		return this.resistanceEnergies;
	}
	/**
	 * A fixed name, independent of the attributeType field, that callers can match to identify
	 * resistance entries.
	 */
	public String getAttributeType() {
		return "ResistanceAttribute";
	}

	public String getAttributeValue() {
		return this.attributeValue;
	}

	public void setAttributeID(int attributeID) {
		this.attributeID = attributeID;
	}

	public void setAttributeValue(String value) {
		this.attributeValue = value;
	}

}
