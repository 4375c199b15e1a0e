package au.net.obnomex.pokemaker.datastructures.resources;

public interface Resource {
	
	/**
	 * This method provides accessor for the id for this resource
	 */
	public int getResourceID();
	
	/**
	 * Formats differ between implementations, so compare against the exact string each one
	 * returns.
	 */
	public String getResourceType();

}
