/*
 * Flat holder of one card's display data, built from a CardResource so the search list can read
 * plain public fields. The CardResource constructor copies each getter's result into a field and
 * keeps the resource itself in card. The empty constructor leaves every field at its default.
 */
package au.net.obnomex.pokemaker.pokemunity;

import au.net.obnomex.pokemaker.datastructures.attributes.CardAttribute;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;

import java.util.ArrayList;
import java.util.HashMap;

public class Tweet {
	public String nid;
	public String cardName;
	public String image_url;
	public byte[] cdImg;
	public boolean shouldDownload;
	public long cardRating;
	public ArrayList<TagResource> tags;
	public boolean isTag;
	public String tagNameFromTag;
	public long tid;
	public String cardFlvr;
	public String cardHp;
	public long changed;
	public String cardRest;
	public String cardRestSuffix;
	public String cardWkness;
	public String cardWknessSuffix;
	public String cardPkDex;
	public HashMap<String, String> pkStage;
	public String cardThumbURL;
	public String cardLang;
	public ArrayList<CardAttribute> cdAttribute;
	public CardResource card;
	/**
	 * These boxed flags start at false under both constructors, and nothing in this class changes
	 * them.
	 */
	public Boolean usernameSet = false, messageSet= false, imageSet = false;
	public String cardRetreat;

	public Tweet (){
		
	}
	
	public Tweet(CardResource card) {
		this.card = card;
		
		this.cdImg = card.getCardImage();

		// The numeric resource id becomes text through string concatenation, e.g. 42 becomes "42".
		this.nid = card.getResourceID() + "";
		this.cardName = card.getCardName();
		this.image_url = card.getCardTinyURL();
		this.cardRating = card.getCardRating();
		this.tags = card.getTagResources(); //ArrayList<TagResource>
		this.cardFlvr = card.getCardFlavor(); // String
		this.cardHp = card.getCardHP(); // String
		this.changed = card.getCardChanged(); // long
		this.cardRest = card.getCardResistance(); // String
		this.cardRestSuffix = card.getCardResistanceSuffix(); // String
		this.cardWkness = card.getCardWeakness(); // String
		this.cardWknessSuffix = card.getCardWeaknessSuffix(); // String
		this.cardPkDex = card.getCardPokedex(); // String
		this.pkStage = card.getCardPokeStage(); //HashMap<String, String> 
		this.cardThumbURL = card.getCardThumbURL(); // String
		this.cardLang = card.getCardLanguage(); // String
		this.cdAttribute = card.getAttributes(); //ArrayList<CardAttribute>
		this.cardRetreat = card.getCardRetreat(); // String
		this.tagNameFromTag = card.getCdTgNmfromTg(); // String
		this.tid = card.getTagIDFromTg(); // long
	}
}
