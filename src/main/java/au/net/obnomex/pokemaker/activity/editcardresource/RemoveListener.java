/*
 * Declares a single callback, onRemove, taking one int argument.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

interface RemoveListener
{
	public void onRemove(int i);
}
