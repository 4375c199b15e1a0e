/*
 * Callback that ZoomIn and ZoomOut invoke only after all five zoom steps run uninterrupted.
 */
package au.net.obnomex.pokemaker.gametable;

interface ZoomCallBack 
{
	/**
	 * Runs on the zoom thread itself, not the handler's thread.
	 */
	public void onZoomInComplete(CurrentCard curCard);
	public void onZoomOutComplete(CurrentCard curCard);
}
