/*
 * Fixes depthZ at 0 and reverse at false, so the z shift is zero on every frame and only the angle
 * changes.
 */
package au.net.obnomex.pokemaker.gametable;

/**
 * The gameboard's turn about the vertical axis through (centerX, centerY), without depth;
 * FlipCard3D runs two of them, edge-on in the middle, to flip a card.
 */
public class Rotate3dAnimation extends au.net.obnomex.pokemaker.gameboard.Rotate3dAnimation {

	public Rotate3dAnimation(float fromDegrees, float toDegrees, float centerX, float centerY) {
		super(fromDegrees, toDegrees, centerX, centerY, 0.0f, false);
	}
}
