/*
 * Holds a card template's id, URL text, downloaded bytes and a downloading flag as plain fields
 * set by callers. getResourceType gives the bare name "TemplateResource", unlike CardResource's
 * "class "-prefixed string.
 */
package au.net.obnomex.pokemaker.datastructures.resources;

public class TemplateResource implements Resource {

	private int resourceID;
	private String urlData;
	private byte[] bytes;
	private boolean isDownloading;
	@Override
	public int getResourceID() {
		return this.resourceID;
	}

	@Override
	public String getResourceType() {
		return "TemplateResource";
	}
	
	public void setURLData(String urlData){
		this.urlData = urlData;
	}
	
	public void setResourceID(int id){
		this.resourceID = id;
	}
	
	
	public String getURLData(){
		return this.urlData;
	}
	
	public void setBytes(byte[] bytes){
		this.bytes = bytes;
	}
	
	public byte[] getBytes(){
		return this.bytes;
	}
	
	/**
	 * The flag is only stored; nothing here changes it on its own, so callers set and clear it
	 * around a download.
	 */
	public void setDownloadStatus(boolean download){
		this.isDownloading = download;
	}
	
	public boolean getDownloadStatus(){
		return this.isDownloading;
	}

}
