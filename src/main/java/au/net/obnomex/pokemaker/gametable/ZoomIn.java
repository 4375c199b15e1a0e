package au.net.obnomex.pokemaker.gametable;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;

/**
 * Runs on its own thread. Each step posts HANDLE_ZOOM_IN_ANIMATION so the handler's thread applies
 * rMovePosition.
 */
class ZoomIn extends Thread
{
	static final int ZOOM_IN_DELAY	= 30;				// Delay in milliseconds to move on to next step with zooming in image.
	
	/**
	 * Set from another thread by stopZoomIn. It is checked before each step.
	 */
	volatile boolean IsInterrupted	= false;			// If animation is interrupted or not.
	
	CurrentCard curCard				= null;				// For which card zooming is required.
	Handler mHandler				= null;				// To communicate between class and parent Activity.
	
	ZoomCallBack cbZoom;
	
	/**
	 * Required to initialize class objects and their initial dimensions.
	 * 
	 * @param curCard : For which CurrentCard Zooming animation will to be animated.
	 * @param handler	To connect the dependency between Activity and ZoomIn.
	 */
	public ZoomIn(CurrentCard curCard, Handler handler)
	{
		this.curCard = curCard;
		mHandler = handler;
	}

	/** To interrupt or stop the ZoomIn animation */
	public void stopZoomIn()
	{
		IsInterrupted = true;
	}	
	
	public void setOnZoomInComplete(ZoomCallBack zoe)
	{
		this.cbZoom = zoe;
	}
	
	@Override
	public void run()
	{
		int zoomWidth	= CurrentCard.CARD_ZOOM_WIDTH;				// Card width for when it needs to be zoomed in.
        int zoomHeight	= CurrentCard.CARD_ZOOM_HEIGHT;				// Card height for when it needs to be zoomed in.
        
        // Centres the zoomed card. For example, screenWidth 480 and zoomWidth 300 give targetX 90.
        float targetX = (GameTableActivity.screenWidth - zoomWidth) / 2;
        float targetY = (GameTableActivity.getAvailableScreenHeight() - zoomHeight) / 2;
        
        // Steps are truncated. For example, 93 / 5 gives 18, five steps cover 90, and the snap
        // after the loop adds the last 3.
        int xStep		= (int) ((targetX - curCard.rCardPosition.left) / 5);	// Distance to be covered by imageView in each step in pixels. It will animate the ImageView in 5 steps. 
        int yStep		= (int) ((targetY - curCard.rCardPosition.top) / 5);	// Distance to be covered by imageView in each step in pixels. It will animate the ImageView in 5 steps. 
        int xWidth		= (zoomWidth - curCard.rCardPosition.right) / 5;	// For zooming in image in x-direction.
        int yHeight		= (zoomHeight - curCard.rCardPosition.bottom) / 5;	// For zooming in image in y-direction.
        
        if(curCard.rOriginalPosition == null)
			curCard.rOriginalPosition = new Rect();
        if(curCard.rMovePosition == null)
        	curCard.rMovePosition = new Rect();
        
        // Steps start from the card's resting rect, which is also kept in rOriginalPosition.
        curCard.rOriginalPosition.set(curCard.rCardPosition);
		curCard.rMovePosition.set(curCard.rOriginalPosition);
        
        // This Animation needs to be executed in 5 steps and then it completes the animation by zooming in the image.
        int i=1;
        for(i=1; i<=5 && !IsInterrupted; i++)
        {
        	curCard.rMovePosition.left	+= xStep;
        	curCard.rMovePosition.top	+= yStep;
        	curCard.rMovePosition.right	+= xWidth;
        	curCard.rMovePosition.bottom	+= yHeight;
        	
        	Message msg = Message.obtain();
        	msg.what = GameTableActivity.HANDLE_ZOOM_IN_ANIMATION;
        	msg.obj = curCard;
        	mHandler.sendMessage(msg);
        	
        	try
			{
				Thread.sleep(ZOOM_IN_DELAY);
			}
			catch (InterruptedException e)
			{
			}
        }
        
        // Snaps to the exact zoomed rect, even after an interruption.
        curCard.rMovePosition.left = (int) targetX;
    	curCard.rMovePosition.top = (int) targetY;
    	curCard.rMovePosition.right	= zoomWidth;
    	curCard.rMovePosition.bottom = zoomHeight;
        
    	Message msg = Message.obtain();
    	msg.what = GameTableActivity.HANDLE_ZOOM_IN_ANIMATION;
    	msg.obj = curCard;
    	mHandler.sendMessage(msg);
    	
    	// If animation has been interrupted during half the animations then there is some thing wrong from this animation.
    	// May be animation from dragging has been initiated or Card has been removed from game.
    	IsInterrupted = true;
    	// i reaches 6 only when all five steps ran. cbZoom must be set before start.
    	if(i==6)
    		cbZoom.onZoomInComplete(curCard);
	}
}
