package au.net.obnomex.pokemaker.gametable;

/** 
 * Gives the detail of a single card. 
 */

class RawCardDetail 
{
	public int cardID;										// Unique ID for one card in database. 
	public String cardName;									// Name of the card.
	/**
	 * Null except while a CurrentCard is being built. The holder nulls it afterwards.
	 */
	public byte[] imgData;									// Byte array of the image that needs to be put on the card's front.
	
	public void destroy()
	{
		imgData = null;
		cardName = null;	
	}
}
