/*
 * Mutable holder tying a card to its view, flip animation, old and new coordinates, facing state
 * and owner flag, which defaults to true.
 */
package au.net.obnomex.pokemaker.datastructures.resources;

import android.widget.ImageView;

import au.net.obnomex.pokemaker.gameboard.CardResourceFlipAnimation;

public class GameboardCardResource {

    public CardResourceFlipAnimation cardFlipAnimation;
    public int xNew;
    public int yNew;
    public int xOld;
    public int yOld;
    public boolean isFacingFront;
    public boolean isMyCard = true;
    public ImageView cardView;
    public CardResource card;

}
