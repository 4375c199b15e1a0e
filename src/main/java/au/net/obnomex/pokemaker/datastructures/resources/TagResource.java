/*
 * Holds a tag's id, name and owning card, and is serialized together with them; the deleted flag
 * lets a removal wait until the card is saved.
 */
package au.net.obnomex.pokemaker.datastructures.resources;

import java.io.Serializable;

/**
 * A tag that groups cards. A resourceID of 0 means the tag has not been stored yet; a tag
 * marked deleted is removed from its card when the card is saved.
 */
public class TagResource implements Resource, Serializable {

	/**
	 * A fixed value keeps tags serialized earlier readable while the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int resourceID;
	private String tagName;
	private CardResource cardResource;
	private boolean deleted;

	@Override
	public int getResourceID() {
		return this.resourceID;
	}

	@Override
	public String getResourceType() {
		return "TagResource";
	}

	public void setTagResourceID(int id) {
		this.resourceID = id;
	}

	public String getTagName() {
		return this.tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public void setCardResource(CardResource cardResource) {
		this.cardResource = cardResource;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}
}
