package au.net.obnomex.pokemaker.datastructures.resources;

import android.graphics.Matrix;

import au.net.obnomex.pokemaker.datastructures.attributes.CardAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * There is no serialVersionUID, so adding or removing a field changes the default serial version.
 * Instances serialized before such a change will not read back.
 */
public class CardResource implements Resource, Serializable {
	
	
	private int cardID;
	private int nid;
	private long tagIDFromTg;
	/**
	 * Starts empty rather than null, so getIcon returns null only after setIcon(null).
	 */
	private String icon  = "";
	
	private int templateIDForCard;
	
	/**
	 * The language name and cardLanguageIndex are set separately, and nothing here keeps them in
	 * agreement.
	 */
	private String cardLanguage;

	private float cardImageWidth;
	private float cardImageHeight;
	
	private int cardResImage;
	
	private String cardName;
	private String cardHP;
	private String cardPokedex;
	private String cardFlavor;
	private String cardThumbURL;
	private String cardTinyURL;
	private HashMap<String, String> cardPokeStage;
	private String cardResistance;
	private String cardResistanceSuffix;
	private String cardWeakness;
	private String cardWeaknessSuffix;
	private String cardClientVersion;
	private String cardRetreat;
	
	private long cardChanged;
	private long cardRating;

	private int cardLanguageIndex;	
	private byte[] cardImage;
	private byte[] cardThumbnail;
	private byte[] cardTemplateImage;
	private float cardImageAngle;
	private transient Matrix cardImageMatrix;
	
	private ArrayList<CardAttribute> cardAttributes;
	
	private ArrayList<TagResource> cardTags;
	
	private CardResource child; // if the current card is the parent of xxx , set the child of this card to be xxx
	private String cdTgNmfromTg;
	/**
	 * Both lists start empty so the add methods work at once. Strings other than icon and language
	 * stay null until set.
	 */
	public CardResource(int resourceID){
		this.cardID = resourceID;
		this.cardLanguage = "English"; // default is EN version cards
		this.cardAttributes = new ArrayList<CardAttribute>();
		this.cardTags = new ArrayList<TagResource>();
		// The default size is 100 by 150, a 2:3 width-to-height ratio.
		this.cardImageWidth = 100;
		this.cardImageHeight = 150;
	}
	
	public void addTagResource(TagResource resource){
		this.cardTags.add(resource);
	}
	
	public void setCardResImage(int cardRes){
		this.cardResImage = cardRes;
	}
	
	public int getCardResImage(){
		return this.cardResImage;
	}
	
	/**
	 * Replaces the ID given to the constructor.
	 */
	public void setResourceID(int id){
		this.cardID = id;
	}
	
	public void setIcon(String icon) {
		this.icon = icon;		
	}

	/**
	 * Retrieves the icon of this card
	 */
	public String getIcon() {
		return this.icon;
	}
	
	/**
	 * Adds an attribute to this card
	 */
	public void addAttribute(CardAttribute attr){
		// Duplicates are not checked, so adding the same attribute twice stores it twice.
		this.cardAttributes.add(attr);
	}
	
	/**
	 * A null list throws NullPointerException.
	 */
	public void addAttributes(ArrayList<CardAttribute> attrs){
		this.cardAttributes.addAll(attrs);
	}
	
	/**
	 * Removes an existing attribute from this card
	 */
	public void removeAttribute(CardAttribute attr){
		// The attribute classes do not override equals, so this removes only the same instance,
		// and only its first occurrence.
		this.cardAttributes.remove(attr);
	}
	
	/**
	 * Retrieves the attributes of this card 
	 */
	public ArrayList<CardAttribute> getAttributes(){
		// Returns the live list, so the caller's changes alter this card.
		return this.cardAttributes;
	}
	
	/**
	 * Replaces the list with the given one. After setAttributes(null), addAttribute throws
	 * NullPointerException.
	 */
	public void setAttributes(ArrayList<CardAttribute> attrs){
		this.cardAttributes = attrs;
	}
	
	/**
	 * Replaces the list with the given one. After setTagResources(null), addTagResource throws
	 * NullPointerException.
	 */
	public void setTagResources(ArrayList<TagResource> tags){
		this.cardTags = tags;
	}
	
	public ArrayList<TagResource> getTagResources(){
		return this.cardTags;
	}
	/**
	 * This getter returns an int variable that identifies this card
	 */
	@Override
	public int getResourceID() {
		return this.cardID;
	}
	
	/**
	 * This getter returns the index of the language used for this card
	 */
	public int getCardLanguageIndex(){
		return this.cardLanguageIndex;
	}
	
	/**
	 * This getter returns a String variable that contains the name of this
	 * card
	 */
	public String getCardName(){
		return this.cardName;
	}
	
	/**
	 * This getter returns a byte[] that holds the data of this card's
	 * image
	 */
	public byte[] getCardImage(){
		// Returns the stored array itself, so writing into it changes this card's image.
		return this.cardImage;
	}
	
	public byte[] getCardThumbnail(){
		return this.cardThumbnail;
	}
	
	/**
	 * This getter returns a String variable that contains the 
	 * total HP of this card
	 */
	public String getCardHP(){
		return this.cardHP;
	}
	

	public String getCardPokedex(){
		return this.cardPokedex;
	}
	
	public String getCardFlavor(){
		return this.cardFlavor;
	}
	
	
	
	
	/**
	 * This getter returns the type of resource we are dealing with
	 */
	@Override
	public String getResourceType() {
		// Class.toString adds a "class " prefix, giving "class
		// au.net.obnomex.pokemaker.datastructures.resources.CardResource". This does not match the
		// bare name TemplateResource returns.
		return CardResource.class.toString();
	}
	
	/**
	 * This method returns the rating of the card
	 */
	public long getCardRating(){
		return this.cardRating;
	}
	
	/** This setter sets the rating for this card */
	public void setCardRating(long rating){
		this.cardRating = rating;
	}
	
	/**
	 * Sets the name of this card
	 */
	public void setCardName(String name){
		this.cardName = name;
	}
	
	/**
	 * this setter sets the pokedex of this card
	 */
	public void setCardPokedex(String pokedex){
		this.cardPokedex = pokedex;
	}
	
	
	/**
	 * This setter sets the language index to be used for this card
	 */
	public void setCardLanguageIndex(int index){
		this.cardLanguageIndex = index;
	}
	
	/**
	 * Sets the HP of this card
	 */
	public void setCardHP(String hp){
		this.cardHP = hp;
	}
	
	/**
	 * Sets the Image for this card
	 */
	public void setCardImage(byte[] image){
		this.cardImage = image;
	}
	
	public void setCardThumbnail(byte[] image){
		this.cardThumbnail = image;
	}
	
	public void setCardTinyURL(String tinyURL){
		this.cardTinyURL = tinyURL;
	}
	
	public String getCardTinyURL(){
		return this.cardTinyURL;
	}
	
	public void setCardFlavor(String text){
		this.cardFlavor = text;
	}
	
	public void setTemplateIDforCard(int id){
		this.templateIDForCard = id;
	}
	
	
	
	public String getCardLanguage(){
		return this.cardLanguage;
	}
	
	public void setCardLanguage(String lang){
		this.cardLanguage = lang;
	}
	
	public String getCardResistance(){
		return this.cardResistance;
	}
	
	public void setCardResistance(String res){
		this.cardResistance = res;
	}

	public String getCardResistanceSuffix(){
		return this.cardResistanceSuffix;
	}
	
	public void setCardResistanceSuffix(String res){
		this.cardResistanceSuffix = res;
	}
	
	public String getCardWeakness(){
		return this.cardWeakness;
	}
	
	public void setCardWeakness(String weak){
		this.cardWeakness = weak;
	}
	
	public String getCardWeaknessSuffix(){
		return this.cardWeaknessSuffix;
	}
	
	public void setCardWeaknessSuffix(String weak){
		this.cardWeaknessSuffix = weak;
	}
	
	public String getCardClientVersion(){
		return this.cardClientVersion;
	}
	
	public void setCardClientVersion(String version){
		this.cardClientVersion = version;
	}
	
	public long getCardChanged(){
		return this.cardChanged;
	}
	
	public void setCardChanged(long changed){
		this.cardChanged = changed;
	}
	
	/**
	 * @return id of the template for this card
	 */
	public int getTemplateIDForCard () {
		return this.templateIDForCard;
	}


	
	public void setCardPokeStage(HashMap<String, String> pokeStageInfo) {
		this.cardPokeStage = pokeStageInfo;
	}

	public HashMap<String, String> getCardPokeStage() {
		return this.cardPokeStage;
	}
	
	public String getCardThumbURL() {
		return cardThumbURL;
	}
	
	public void setCardThumbURL(String cardThumbURL) {
		this.cardThumbURL = cardThumbURL;
	}

	public int getNid() {
		return nid;
	}

	public void setNid(int nid) {
		this.nid = nid;
	}


	public void setCardTemplateBytes(byte[] template) {
		this.cardTemplateImage = template;
		
	}
	
	public byte[] getCardTemplateBytes(){
		return this.cardTemplateImage;
	}

	public void setChild(CardResource child) {
		this.child = child;
	}
	
	public CardResource getChild(){
		return this.child;
	}

	public String getCardRetreat() {
		return cardRetreat;
	}

	public void setCardRetreat(String cardRetreat) {
		this.cardRetreat = cardRetreat;
	}

	public String getCdTgNmfromTg() {
		return cdTgNmfromTg;
	}

	public void setCdTgNmfromTg(String cdTgNmfromTg) {
		this.cdTgNmfromTg = cdTgNmfromTg;
	}

	public long getTagIDFromTg() {
		return tagIDFromTg;
	}

	public void setTagIDFromTg(long tagIDFromTg) {
		this.tagIDFromTg = tagIDFromTg;
	}

	public Matrix getCardImageMatrix() {
		return cardImageMatrix;
	}

	public void setCardImageMatrix(Matrix m) {
		this.cardImageMatrix= m; 
	}

}
