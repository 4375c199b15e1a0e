package au.net.obnomex.pokemaker.gametable;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

// This class responsible to animate image from zoomImageSize to normal ImageSize.
class ZoomOut extends Thread
{
	// In milliseconds , 30 milliseconds, add delay so that user can also see the animation.
	static final int ZOOM_OUT_DELAY	= 30;
	
	/**
	 * Public so other classes can read or set it directly.
	 */
	public boolean IsInterrupted 	= false;	// If animation is interrupted by user or not.
	CurrentCard curCard				= null;		// For which card zoom out animation is required.  
	Handler mHandler				= null;		// To send the messages to parent Activity. 
	ZoomCallBack cbZoom;
	
	/**
	 * Required to initialize class objects and their initial dimensions.
	 * 
	 * @param curCard : For which CurrentCard Zooming animation will to be animated.
	 * @param handler	To connect the dependency between Activity and ZoomOut.
	 */	
	public ZoomOut(CurrentCard curCard, Handler handler)
	{
		this.curCard = curCard;
		mHandler = handler;
	}
	
	/**
	 * To stop the current animation in between both start and end points.
	 */
	public void stopZoomOut()
	{
		IsInterrupted = true;
	}
	
	public void setOnZoomOutComplete(ZoomCallBack zoe)
	{
		this.cbZoom = zoe;
	}
	
	/**
	 * To start the zoom animation to zoom out the view.
	 */
	public void run()
	{
		// rCardPosition.right and bottom hold the normal width and height, so these are the
		// amounts to shrink by.
		int zoomWidth = CurrentCard.CARD_ZOOM_WIDTH - curCard.rCardPosition.right;		// Width difference between zoomed and normal card
        int zoomHeight = CurrentCard.CARD_ZOOM_HEIGHT - curCard.rCardPosition.bottom;	// Height difference between zoomed and normal card
        // Needs the rects that ZoomIn creates. Without them it returns with no message and no
        // callback.
        if(curCard.rOriginalPosition == null || curCard.rMovePosition == null)
        {
        	IsInterrupted = true;
        	return;
        }
        int targetX = curCard.rCardPosition.left;
        int targetY = curCard.rCardPosition.top;
      
        /* Evaluate distances in pixel which needs to be covered in 5 steps
         * to move respectively in x and y directions. */
        int xStep = (targetX - curCard.rMovePosition.left) / 5;

        // Java division truncates toward zero. For example, -93 / 5 gives -18, five steps cover
        // -90, and the snap after the loop adds the rest.
        int yStep = (targetY - curCard.rMovePosition.top) / 5;
        
        // The per-step shrink, subtracted from the zoomed width and height.
        int xWidth = zoomWidth / 5;
        int yHeight = zoomHeight / 5;
        
        // This Animation needs to be executed in 5 steps and then it completes the animation by zooming out the image.
        Log.d ("ZoomOut", "x : " + curCard.rMovePosition.left + " y : " + curCard.rMovePosition.top + " Width : " + curCard.rMovePosition.right + " Height : " + curCard.rMovePosition.bottom);
        int i = 1;
        for(i = 1; i <= 5 && !IsInterrupted; i++)
        {
        	curCard.rMovePosition.left += xStep;
        	curCard.rMovePosition.top += yStep;

        	curCard.rMovePosition.right -= xWidth;
        	curCard.rMovePosition.bottom -= yHeight;
        	
        	Log.d ("ZoomOut", "x : " + curCard.rMovePosition.left + " y : " + curCard.rMovePosition.top + " Width : " + curCard.rMovePosition.right + " Height : " + curCard.rMovePosition.bottom);
        	Message msg = Message.obtain();
        	msg.what = GameTableActivity.HANDLE_ZOOM_OUT_ANIMATION;
        	msg.obj = curCard;
        	mHandler.sendMessage(msg);
        
        	try
			{
				Thread.sleep(ZOOM_OUT_DELAY);
			}
			catch (InterruptedException e)
			{
			}
        }        
        
        // Snaps back to the resting rect exactly, even after an interruption.
        curCard.rMovePosition.set(curCard.rCardPosition);
    	Log.d ("ZoomOut", "x : " + curCard.rMovePosition.left + " y : " + curCard.rMovePosition.top + " Width : " + curCard.rMovePosition.right + " Height : " + curCard.rMovePosition.bottom);
    	
    	Message msg = Message.obtain();
    	msg.what = GameTableActivity.HANDLE_ZOOM_OUT_ANIMATION;
    	msg.obj = curCard;
    	mHandler.sendMessage(msg);
    	// Reset on this thread before the callback runs.
    	curCard.curAnimationType = FlipCard3D.ANIMATION_NONE;

    	// If animation has been interrupted during half the animations then there is some thing wrong from this animation.
    	// May be animation from dragging has been initiated or Card has been removed from game.
    	IsInterrupted = true;
    	// The callback fires only when all five steps completed.
    	if(i==6)
    		this.cbZoom.onZoomOutComplete(curCard);
	}
}
