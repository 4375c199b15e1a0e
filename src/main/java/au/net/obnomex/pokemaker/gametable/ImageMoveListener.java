/*
 * Callbacks for a card's drag start, drag stop and long-press flip.
 */
package au.net.obnomex.pokemaker.gametable;

interface ImageMoveListener {

	public abstract void onDragStart(CurrentCard currentCard);

	public abstract void onDragStop(CurrentCard currentCard);

	public abstract void onFlip(CurrentCard currentCard);

}
