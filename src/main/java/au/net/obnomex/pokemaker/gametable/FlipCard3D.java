package au.net.obnomex.pokemaker.gametable;

import android.os.Handler;
import android.os.Message;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

/*
 * Flip card implements only little part of flip card 3d. However, we should be able to have more states and check on these 
 * states for synchronization. 
 * Handler is used to call back the original code as zoom in and zoom changes the parameters, so we send messages back to the game activity.
 * 
 */
public class FlipCard3D implements Animation.AnimationListener {
	
	
	/**
	 * Each type has its own bit value, but types are only ever compared with ==, never combined.
	 */
	public final static int ANIMATION_NONE 	  			= 0;
	public final static int ANIMATION_FLIP_CARD         = 1;
	public final static int ANIMATION_ZOOM_OUT    		= 2;
	public final static int ANIMATION_ZOOM_IN     		= 4;
	public final static int ANIMATION_ZOOM_OUT_FLIP     = 8;
	public final static int ANIMATION_ZOOM_IN_FLIP      = 16;
	public final static int ANIMATION_ZOOMING_IN  		= 32;
	public final static int ANIMATION_ZOOMING_OUT 		= 64;
	
	public final static int FLIP_ANIMATION_SPEED		= 100; 		  /* Always changes the fron or back image */	
	public final static int FLIP_ZOOM_IN_ANIMATION_SPEED    = 100;
	public final static int FLIP_ZOOM_OUT_ANIMATION_SPEED   = 100;
	
	CurrentCard curCard = null;
	Handler mHandler = null;
	float centerX = 0.0f, centerY = 0.0f;
	
	int mFlipType = ANIMATION_NONE;
	int mAnimationType = ANIMATION_NONE;
	int flipAnimationDelay = 200;
	
	ZoomIn zoomIn = null;
	ZoomOut zoomOut = null;
	
	ZoomCallBack cbZoom = new ZoomCallBack() {
		
		@Override
		public void onZoomOutComplete(CurrentCard curCard) {

			Message msg = new Message();
			msg.what = GameTableActivity.HANDLE_ZOOM_OUT_COMPLETE;
			msg.obj = curCard;
			mHandler.sendMessage(msg);
			
		}
		
		@Override
		public void onZoomInComplete(CurrentCard curCard) {
			try {
				 /*
				  * Short pause before notifying the handler that zoom in is complete.
		 		  */
				Thread.sleep(50);
			    } catch (InterruptedException e) {
			}
			Message msg = new Message();
			msg.what = GameTableActivity.HANDLE_ZOOM_IN_COMPLETE;
			msg.obj = curCard;
			mHandler.sendMessage(msg);
			
		}
	};
	
	public FlipCard3D(Handler handler)
	{
		mHandler = handler;
		
	}
	
	/**
	 * cancelCurrentAnimation calls wait(), which needs this object's monitor held. The
	 * synchronized methods provide it.
	 */
	public synchronized void startAnimation(CurrentCard curCard, int animationType)
	{
		this.curCard = curCard;
		
		mAnimationType = animationType;
		
		// A running animation is cancelled according to the newly requested type.
		if(this.curCard.curAnimationType != ANIMATION_NONE)
			cancelCurrentAnimation(animationType);
		
		switch(animationType)
		{
			case ANIMATION_FLIP_CARD:
				// The step argument is ANIMATION_FLIP_CARD, whose value 1 selects the first half
				// of the flip.
				handleFlipAnimation(ANIMATION_FLIP_CARD, ANIMATION_FLIP_CARD);
			break;
			
			case ANIMATION_ZOOM_OUT:
				this.curCard.curAnimationType = ANIMATION_ZOOM_OUT;
				zoomOut = new ZoomOut(curCard, mHandler);
				zoomOut.setOnZoomOutComplete(cbZoom);
				zoomOut.start();
			break;
			
			case ANIMATION_ZOOM_IN:
				/*
				 * If the card is facing back, it is flipped first and zoom in starts when the flip has ended.
				 * Otherwise zoom in starts right away.
				 */
				this.curCard.curAnimationType = ANIMATION_ZOOM_IN;
				if(!curCard.IsCardFacingFront())
				{
					// Rect.set is given width and height as right and bottom, matching
					// calculateInitialPosition. rOriginalPosition must already exist.
					curCard.rOriginalPosition.set(curCard.currentImgView.getLeft(),
							curCard.currentImgView.getTop(), 
							curCard.currentImgView.getWidth(), 
							curCard.currentImgView.getHeight());
					
					// During the flip the type is ZOOM_IN_FLIP. onAnimationEnd sets it back to
					// ZOOM_IN when the flip completes.
					this.curCard.curAnimationType = ANIMATION_ZOOM_IN_FLIP;
					
					handleFlipAnimation(ANIMATION_FLIP_CARD, ANIMATION_ZOOM_IN_FLIP);
					
				}
				else
				{
					zoomIn = new ZoomIn(curCard, mHandler);
					zoomIn.setOnZoomInComplete(cbZoom);
					zoomIn.start();
				}
				
			break;
			
			case ANIMATION_ZOOM_OUT_FLIP:
				handleFlipAnimation(ANIMATION_FLIP_CARD, ANIMATION_ZOOM_OUT_FLIP);
				
			break;
		}
	}
	
	/**
	 * wait(50) releases the monitor and pauses up to 50 ms so the stopped zoom can end. Other
	 * requested types cancel nothing.
	 */
	private synchronized void cancelCurrentAnimation(int animationType)
	{
		/*
		 * Guide lines:
		 * if animation is ANIMATION_ZOOM_OUT and the card is zooming in, stop the zoom in.
		 * 
		 * if animation is ANIMATION_ZOOM_IN, stop a running flip; otherwise stop a running zoom out.
		 */
		
		switch(animationType)
		{
			case ANIMATION_ZOOM_OUT:
				if(zoomIn != null && curCard.curAnimationType == ANIMATION_ZOOM_IN)
				{
					if(zoomIn.IsInterrupted == false)
					{
						zoomIn.stopZoomIn();
						try {
							wait(50);
						} catch (InterruptedException e) {
						}
					
					}
				}
			break;
			
			case ANIMATION_ZOOM_IN:
			
				// A running flip takes precedence. Once it is stopped, the zoom out check is
				// skipped.
				if(mFlipType != ANIMATION_NONE)
				{
					stopFlipAnimation();
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
					}
					break;
				}
				
				if(zoomOut != null && curCard.curAnimationType == ANIMATION_ZOOM_OUT)
				{ 
					if(zoomOut.IsInterrupted == false)
					{
						zoomOut.stopZoomOut();
						try {
							wait(50);
						} catch (InterruptedException e) {
						}
					}
					
				}
				
				break;
			
		}
	}

	/**
	 * @param step step is the number of step in a the particular type of flip. there may be 1, 2 ... steps based on the type
	 * @param flipType
	 */
	private void handleFlipAnimation(int step, int flipType)
	{
		// A flip is two quarter-turns. Step 1 turns from 0 to the edge (plus or minus 90 degrees).
		// When it ends, onAnimationEnd runs step 2 from the opposite edge back to 0. A plain flip
		// toggles the face only in step 2, so the other face appears on the way back. The zoom
		// flips never toggle it here.
		float startRotationDegree = 0, endRotationDegree = 0;
		/* Flip type is number and even flipping can be plain flip or 
		 * flip zoomin or flip thrown to deck.
		 */
		mFlipType = flipType;
		switch(mFlipType)
		{
			case ANIMATION_FLIP_CARD:
				/*
				 * This animation is the simple flip animation. where the card is flipped at it's on position.
				 */
				
				if(step == 1)
				{
					if(!curCard.IsCardFacingFront())
					{
						startRotationDegree = 0;
						endRotationDegree = -90;
					}
					else
					{
						startRotationDegree = 0;
						endRotationDegree = 90;
					}
					flipAnimationDelay = FLIP_ANIMATION_SPEED;
				}
				else if(step == 2)
				{
					if(!curCard.IsCardFacingFront())
					{
						startRotationDegree = 90;
						endRotationDegree = 0;
					}
					else
					{
						startRotationDegree = -90;
						endRotationDegree = 0;
					}
					
					flipAnimationDelay = FLIP_ANIMATION_SPEED;
					curCard.flipCard();
				}
			
			break;
			
			case ANIMATION_ZOOM_OUT_FLIP:
				if(step == 1)
				{
					startRotationDegree = 0;
					endRotationDegree = 90;
					// Zero duration makes the first quarter-turn instant.
					flipAnimationDelay = 0;
				}
				else if(step == 2)
				{
					startRotationDegree = -90;
					endRotationDegree = 0;
					flipAnimationDelay = FLIP_ZOOM_OUT_ANIMATION_SPEED;
				}
			break;
			
			case ANIMATION_ZOOM_IN_FLIP:
				if(step == 1)
				{
					flipAnimationDelay = FLIP_ZOOM_IN_ANIMATION_SPEED;
						startRotationDegree = 0;
						endRotationDegree = -90;
				}
				else if(step == 2)
				{
					startRotationDegree = 90;
					endRotationDegree = 0;
					flipAnimationDelay = 0;
				}
			break;
		}
		
		startFlipAnimation(startRotationDegree, endRotationDegree);
		
		// Once mFlipType is cleared, the end of the second half starts the pending zoom in instead
		// of another step.
		if(step == 2)
			mFlipType = ANIMATION_NONE;
		
	}
	/**
	 * 
	 * 
	 * This function defines the rotation for cards.
	 * -90 to 0 degree means it is basically coming from -90 are front is being shown
	 * 0 to 90 means front face is covered and back is face is come front|
	 * 
	 * @param startRotation
	 * @param endRotation
	 */
	private void startFlipAnimation(float startRotation, float endRotation)
	{
		// The pivot is the view centre; a 200 wide view pivots at x = 100.
		centerX = curCard.currentImgView.getWidth() / 2.0f;
		centerY = curCard.currentImgView.getHeight() / 2.0f;
		
		Rotate3dAnimation rotation = new Rotate3dAnimation(
				startRotation, endRotation,
				centerX, centerY);
		rotation.setDuration(flipAnimationDelay);
		/*
		 * With this i mean, retain the final state, means don't readjust view. 
		 */
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(this);
		curCard.currentImgView.startAnimation(rotation);
	}
	
	private void stopFlipAnimation()
	{
		curCard.currentImgView.clearAnimation();
		
		/*
		 * If card is Back face visible, rotate it straight back to 0 degree.
		 */
		if(!curCard.IsCardFacingFront())
		{
			flipAnimationDelay = 0;
			startFlipAnimation(-90, 0);
		}
	}
	
	public void setHandler(Handler handler)
	{
		mHandler = handler;
	}
	
	public void setCurrentCard(CurrentCard curCard)
	{
		this.curCard = curCard;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		
		// mFlipType still being set means a first half just ended, so the second half runs. NONE
		// means the second half ended.
		if(mFlipType != ANIMATION_FLIP_CARD
				&& mFlipType != ANIMATION_ZOOM_IN_FLIP
				&& mFlipType != ANIMATION_ZOOM_OUT_FLIP)
		{
		
			if(mAnimationType == ANIMATION_ZOOM_IN)
			{
				/*
				 * 3D flip animation are just completed, so we can now start the zooming animation.
				 */
				curCard.curAnimationType = ANIMATION_ZOOM_IN;
				zoomIn = new ZoomIn(curCard, mHandler);
				zoomIn.setOnZoomInComplete(cbZoom);
				zoomIn.start();
				// Cleared so the zoom in starts only once.
				mAnimationType = ANIMATION_NONE;
					
			}
			
		}
		else 
			handleFlipAnimation(2, mFlipType);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {		
	}
}
