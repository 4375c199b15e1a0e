/*
 * Runs a two-stage card flip on an ImageView. applyRotation starts a first Rotate3dAnimation from
 * the caller's start to end values, and when it ends, DisplayNextView posts SwapViews to the
 * view's queue. SwapViews swaps the bitmap to the card back or the thumbnail, depending on
 * isFacingFront, and then starts a second rotation from 90 to 180. If shouldMaximizeAfterFlip was
 * set beforehand, the end of the second stage clears it and fires the view's click once. The view
 * must be an ImageView, since SwapViews casts it.
 */
package au.net.obnomex.pokemaker.gameboard;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

public class CardResourceFlipAnimation extends Animation {
	
	private View v;
	private Bitmap cardBack;
	private Bitmap cardThumbnail;
	
	private Camera camera;
	
	private float centerX;
	private float centerY;
	
	public boolean forward;
	
	private boolean shouldMaximizeAfterFlip;
	
	public CardResourceFlipAnimation(View v, Bitmap cardThumbnail, Bitmap cardBack, int w, int h) {
		
		this.v = v;
		this.cardThumbnail = cardThumbnail;
		this.cardBack = cardBack;
		
		// w and h are stored unchanged and passed as the pivot to both rotations this class
		// starts.
		this.centerX = w;
		this.centerY = h;
		
		this.forward = true;
		
		this.setDuration(500);
		this.setInterpolator(new AccelerateDecelerateInterpolator());
	}
	
	/**
	 * Set this before the flip finishes. The flag is consumed after one flip, so each flip that
	 * should end in a click needs it set again.
	 */
	public void shouldMaximizeAfterFlip(boolean shouldMaximizeAfterFlip) {
		this.shouldMaximizeAfterFlip = shouldMaximizeAfterFlip;
	}
	
	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		camera = new Camera();
	}
	
	/**
	 * Each stage lasts 100 ms. The accelerating first half hands over to the decelerating second
	 * half started by SwapViews.
	 */
	public void applyRotation(boolean isFacingFront, float start, float end) {
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, 0.0f, true);
		rotation.setDuration(100);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(isFacingFront));
		v.startAnimation(rotation);
	}
	
	private final class DisplayNextView implements Animation.AnimationListener {
		
		private boolean isFacingFront;
		
		private DisplayNextView(boolean isFacingFront) {
			this.isFacingFront = isFacingFront;
		}
		
		public void onAnimationStart(Animation animation) {
			
		}
		
		public void onAnimationEnd(Animation animation) {
			// Posting queues the swap to run on the UI thread after this callback returns, rather
			// than starting a new animation from inside the listener.
			v.post(new SwapViews(isFacingFront));
		}

		public void onAnimationRepeat(Animation animation) {
			
		}
	}
	
	private final class SwapViews implements Runnable {
		
		private boolean isFacingFront;
		
		public SwapViews(boolean isFacingFront) {
			this.isFacingFront = isFacingFront;
		}
		
		public void run() {
			// A card facing front gets the back bitmap for the second half; otherwise it gets the
			// thumbnail.
			if(isFacingFront)
				((ImageView) v).setImageBitmap(cardBack);
			else
				((ImageView) v).setImageBitmap(cardThumbnail);
			
			Rotate3dAnimation rotation = new Rotate3dAnimation(90, 180, centerX, centerY, 0.0f, false);
			rotation.setDuration(100);
			rotation.setInterpolator(new DecelerateInterpolator());
			rotation.setAnimationListener(new AnimationListener() {
				
				public void onAnimationStart(Animation animation) {
					
				}
				
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				public void onAnimationEnd(Animation animation) {
					if(shouldMaximizeAfterFlip) {
						// The flag is cleared before the click, so the click is fired only once
						// per setting.
						shouldMaximizeAfterFlip = false;
						v.performClick();
					}
				}
				
			});
			v.startAnimation(rotation);
		}
	}
}
