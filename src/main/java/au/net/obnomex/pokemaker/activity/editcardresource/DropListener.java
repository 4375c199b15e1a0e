/*
 * Callback reporting that a list item moved from one position to another.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

interface DropListener
{
	void onDrop(int currentPosition, int newPosition);
}
