/*
 * Shared contract letting attack, resistance, retreat and weakness entries sit in one list; id,
 * value and energies can be set, the type name only read.
 */
package au.net.obnomex.pokemaker.datastructures.attributes;

import java.io.Serializable;
import java.util.ArrayList;

public interface CardAttribute extends Serializable {
	
	public int getAttributeID();
	public String getAttributeType();
	public String getAttributeValue();
	public void setEnergies(ArrayList<String> arrayList);
	public void setAttributeID(int attrID);
	public void setAttributeValue(String value);
	public ArrayList<String> getEnergies();

}
