package au.net.obnomex.pokemaker.gametable;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks one selected card. Touching another card's view first zooms out a zoomed card, otherwise
 * it reselects.
 */
class ImageViewTouchListener implements View.OnTouchListener{
	// Responsibiliy of this class is to handle drag code and CARD Tapping event
	
	CurrentCard curCard = null;
	FlipCard3D flipCard3D = null;
	ManageCards cardManagement = null;
	Handler handler = null;
	
	int curX = 0, curY = 0;
	long pointerDownLasTime    = 0;
	/**
	 * Milliseconds. A press held this long is a long press; a shorter one is a tap.
	 */
	final int LONG_PRESS_DURATION = 500;
	TouchState touchState				 = TouchState.TOUCH_NONE;
	int lastXTouchDown 				 = 0;
	int lastYTouchDown 				 = 0;
	
	/**
	 * Pixels a finger may drift from the down point on either axis before the touch counts as a
	 * drag.
	 */
	private final int bearableTouchMovement = 5;
	
	
	Timer timerTouch  					 = null;
	TouchTimerTask taskTouchTimer 	     = null;
	
	ImageMoveListener mImgMoveListener  = null;
	
	enum TouchState {
		TOUCH_NONE,
		TOUCH_DOWN,
		TOUCH_UP,
		TOUCH_MOVE
	}
	
	public ImageViewTouchListener(FlipCard3D flipCard3D, ManageCards cardManagement, Handler handler)
	{
		this.flipCard3D = flipCard3D;
		this.cardManagement = cardManagement;
		this.handler = handler;
		
	}
	
	public CurrentCard getCurrentCard()
	{
		return curCard;
	}
	
	public void setCurrentCard(CurrentCard curCard)
	{
		this.curCard = curCard;
	}
	
	public void setImageMoveListener(ImageMoveListener imgMoveListener)
	{
		mImgMoveListener = imgMoveListener;
	}
	
	@Override
	public synchronized boolean onTouch(View v, MotionEvent event) {
		
		boolean IsEventConsumed = false;
		 RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)
	    		v.getLayoutParams();
				
		 /* A different card view was touched: zoom the current card out if it is zoomed in,
		  * otherwise select the card that belongs to the touched view.
		*/
		
		if(curCard == null || (curCard.currentImgView != v))
		{
			if(curCard != null && (curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN))
			{
				flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT);
				return false;
			}
			else
			{			
				curCard = cardManagement.getCurrentSelectedCardByImageView((ImageView)v);
				
				if(curCard != null)
					GameTableActivity.setDiceAndImgTitleBarOnTop(curCard);
				
			}
		}
			
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		
	    	case MotionEvent.ACTION_DOWN:
	    		// Raw screen coordinates drive the drag deltas because the view itself moves.
	    		// View-relative coordinates are kept for the drag threshold.
	    		curX   = (int) event.getRawX();
	            curY   = (int) event.getRawY();

	        	lastXTouchDown = (int)event.getX();
	        	lastYTouchDown = (int)event.getY();
	            
	            if(curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN 
	            		&& curCard.curAnimationType != FlipCard3D.ANIMATION_ZOOM_OUT)
	            {
	            	flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT);
	            }
	            else
	            {
	            	decideSingleOrLongClick((ImageView)v, event);
	            }
	            
	            IsEventConsumed = true;
	    		break;
	    	
	    	case MotionEvent.ACTION_UP:
	    		decideSingleOrLongClick((ImageView)v, event);
	    		IsEventConsumed = true;
	    	break;
	    	 
	    	case MotionEvent.ACTION_MOVE:
	    	{
	    		// Other players' cards cannot be dragged. After ACTION_UP, further moves are
	    		// ignored until the next ACTION_DOWN.
	    		if((curCard != null && !curCard.IsMyCard) || touchState == TouchState.TOUCH_UP)
	    			return false;

	    		/* User move finger a little bit but in generaly he still use to touch the same point to invoke flip.
	    		 * So in order to allow dragging, I have to make sure it is not a simple touch.
	    		 */
	    		if(touchState != TouchState.TOUCH_MOVE)
	    		{
		    		// A move of more than 5 px becomes a drag. It cancels the long press and
		    		// zeroes pointerDownLasTime, so ACTION_UP is not taken as a tap.
		    		if((Math.abs(lastXTouchDown - (int)event.getX()) > bearableTouchMovement) 
		    				|| (Math.abs(lastYTouchDown - (int)event.getY()) > bearableTouchMovement))
		    		{		    		
		    			cancelLongPressTimer();
		    			pointerDownLasTime = 0;
		    			touchState = TouchState.TOUCH_MOVE;
		    			mImgMoveListener.onDragStart(curCard);
		    		}
	    		}
	    		
	    		// Margins shift by the finger delta since the last event. A move 12 px right adds
	    		// 12 to the left margin and subtracts 12 from the right.
	    		lp.leftMargin   += (int)event.getRawX() - curX;
	            lp.topMargin    += (int)event.getRawY() - curY;
	            lp.rightMargin  -= (int)event.getRawX() - curX;
	            lp.bottomMargin -= (int)event.getRawY() - curY;
	    		
	            v.setLayoutParams(lp);
	    		// Only left and top follow the drag; right and bottom keep holding the size.
	    		curCard.rCardPosition.left = lp.leftMargin;
	    		curCard.rCardPosition.top  = lp.topMargin;
	    		// Baseline for the next delta.
	    		curX = (int)event.getRawX();
	            curY = (int)event.getRawY();
	            IsEventConsumed = true;
	    	}
	    	break;
	    	
	    	default:
	    }
	    return IsEventConsumed;
	}


	/**
	 * Runs on the Timer's own thread. The flip request goes through the handler, but onFlip is
	 * called directly on that thread.
	 */
	class TouchTimerTask extends TimerTask
	{
		private boolean IsTimerTaskExecuted = false;
		@Override
		public void run() {
			
			// Marks the task as run, so cancelLongPressTimer only ends the fired timer's thread.
			IsTimerTaskExecuted = true;
			/* User is still holding the card after the long press duration, so report a long press.
		    	     */
			if(touchState == TouchState.TOUCH_DOWN)
			{
				Message msg = Message.obtain();
				msg.what = GameTableActivity.HANDLE_FLIP_ANIMATION;
				msg.obj = curCard;
				handler.sendMessage(msg);
				mImgMoveListener.onFlip(curCard);
				
			}
		
		}
		
		public void setExecuted(boolean isExecuted)
		{
			IsTimerTaskExecuted = isExecuted;
		}
		
		public boolean isExecuted()
		{
			return IsTimerTaskExecuted;
		}
	};
	
	private void decideSingleOrLongClick(ImageView imgView, MotionEvent event)
	{
		
	switch(event.getAction() & MotionEvent.ACTION_MASK) {
	
	case MotionEvent.ACTION_DOWN:
		 /*
		  * Cancel any existing timer
		  */
		cancelLongPressTimer();
		
		/* User click down on the card.
	     * Now wait for the long press duration to see if the user is still holding the card.
	     */
		touchState = TouchState.TOUCH_DOWN;
		pointerDownLasTime = System.currentTimeMillis();
		
		// A fresh Timer per press. Only own cards schedule the task, so other players' cards have
		// no long press.
		timerTouch = new Timer();
	    taskTouchTimer = new TouchTimerTask();
	    if(curCard.IsMyCard)
				timerTouch.schedule(taskTouchTimer, LONG_PRESS_DURATION);
	break;
	
	case MotionEvent.ACTION_UP:
	{
		// A tap needs a release under 500 ms after the down, with pointerDownLasTime not zeroed by
		// a drag.
		if(pointerDownLasTime != 0 
				&& Math.abs(pointerDownLasTime - System.currentTimeMillis()) < LONG_PRESS_DURATION)
		{
			// Client tap the card.
			if(touchState == TouchState.TOUCH_MOVE)
				break;
			/*
			 * Another player's card is only zoomed in when it is facing front.
			 */
			if(!curCard.IsMyCard)
			{
				if(curCard.IsCardFacingFront())
				{
					flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_IN);
				}
			}
			else
			{
				// Tapping an own card toggles its zoom.
				if(curCard.curAnimationType != FlipCard3D.ANIMATION_ZOOM_IN)
					flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_IN);
				else
				{
					// Card is zoomed in, so zoom it back out.
					if(curCard.IsMyCard)
					{
						curCard.currentImgView.bringToFront();
						curCard.currentImgView.invalidate();
						flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT);
					}
				}
			}
		}
		else if(touchState == TouchState.TOUCH_MOVE)
		{
			mImgMoveListener.onDragStop(curCard);
		}

		cancelLongPressTimer();
		// TOUCH_UP makes later ACTION_MOVE events return false until the next ACTION_DOWN.
		touchState = TouchState.TOUCH_UP;

	}
	break;
	
	}

	}

	/**
	 * Discards the task while it has not run. Timer.cancel also discards the scheduled task and ends
	 * the timer thread, which is ended too once the task has run.
	 */
	private void cancelLongPressTimer() {
		if(taskTouchTimer != null  
				&& !taskTouchTimer.isExecuted())
		{
			taskTouchTimer.setExecuted(true);
			timerTouch.cancel();
			timerTouch = null;
			taskTouchTimer = null;
		}
		else if(timerTouch != null)
		{
			timerTouch.cancel();
		}
	}
}
