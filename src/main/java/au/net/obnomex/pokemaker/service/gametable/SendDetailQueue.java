/*
 * Serializes game-table updates to the other match participants. Callers build JSON requests and
 * append them to a vector; this thread broadcasts only the head request and waits until
 * setResponseReceived has counted one acknowledgement per player, then removes it and sends the
 * next. A timer task resends the head after 60 or 120 seconds, and when the third broadcast also
 * times out it tells the activity through its Messenger that the connection is lost. Card add and
 * share requests carry the front Bitmap, which the thread replaces with a base64 PNG thumbnail
 * just before the first broadcast. Shared state is guarded by the queue object's monitor, which
 * run releases while waiting; Stop ends the loop, and run then clears the queue and frees the
 * thumbnail bitmap.
 */
package au.net.obnomex.pokemaker.service.gametable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import au.net.obnomex.match.api.Match;
import au.net.obnomex.pokemaker.gametable.CurrentCard;
import au.net.obnomex.pokemaker.gametable.GameTableActivity;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.simple.JSONObject;

public class SendDetailQueue extends Thread 
{
	/**
	 * Pending requests in order. Index 0 is the request being broadcast and stays there until
	 * every player has acknowledged it, so resends and setResponseReceived both read it at index
	 * 0.
	 */
	Vector<JSONObject> requestVector = null;	
	Match mMatch = null;

	//Member Variables pertaining to timeout  handling mechanisms for resending requests to all participants if responses don't appear
	Timer mSendRequestTimeoutTimer = null;
	SendRequestTimeoutTask mSendRequestTimeoutTask = null;
	/**
	 * Counts acknowledgements for the head request. Run resets it to zero on each new broadcast,
	 * and setResponseReceived compares it with the player count.
	 */
	int resposeReceivedCount = 0;


	boolean mIsStopped = false;//Used so as to close down the queue when Stop is called
	/**
	 * Starts true so the first queued request is sent at once; run sets it false on each
	 * broadcast.
	 */
	boolean mIsResponseReceived = true;//Sending Flag to check if all the participants have successfully received the changes made in the current player

	/**
	 * A single 200x200 ARGB buffer reused for every thumbnail. Only the run thread draws into it,
	 * and doCleanUp recycles it when the thread exits.
	 */
	Bitmap mBmpOffScreen = null;
	Canvas mOffScreenCanvas = null;
	Matrix mScaleMatrix = null;

	Messenger mMsgActivityMessenger = null;//This is linked to the client messenger


	private final int IMG_THUMB_WIDTH = 200;
	private final int IMG_THUMB_HEIGHT = 200;

	//Constants for the retry timeouts
	private  final int MAX_RETRY_COUNT = 3;
	private  final int SEND_ADD_CARD_REQUEST_TIMEOUT = 120000;//milliseconds
	private  final int SEND_GENERAL_REQUEST_TIMEOUT = 60000;//milliseconds	
	/**
	 * Broadcasts made for the head request. Run sets it to 1 after the first send and each timeout
	 * adds one, so with MAX_RETRY_COUNT 3 the head goes out at counts 1, 2 and 3, and the timeout
	 * that raises it to 4 reports a lost connection instead.
	 */
	private int mRetryCount = 0;

	public SendDetailQueue(Match pMatch, Messenger pMsgActivityMessenger)
	{	
		requestVector = new Vector<JSONObject>();
		mMatch = pMatch;
		mMsgActivityMessenger = pMsgActivityMessenger;

		mBmpOffScreen = Bitmap.createBitmap(IMG_THUMB_WIDTH, IMG_THUMB_HEIGHT, Bitmap.Config.ARGB_8888);
		mOffScreenCanvas = new Canvas(mBmpOffScreen);		
		mScaleMatrix = new Matrix();		
	}

	private synchronized void doCleanUp()
	{
		stopSendRequestTimeOutTimer();
		requestVector.removeAllElements();

		mBmpOffScreen.recycle();
		mBmpOffScreen = null;
		mOffScreenCanvas = null;
		mScaleMatrix = null;

	}

	/**
	 * Locks both this queue and the vector's own monitor, then notify wakes run if it is waiting.
	 * If run is still waiting for acknowledgements, it sends nothing and waits again.
	 */
	private synchronized void addSendRequest(JSONObject jsonSendRequest)
	{	
		synchronized (requestVector) 
		{
			requestVector.add(jsonSendRequest);
		}
		notify();		
	}

	public synchronized void addPlayerDetail(String playerID, PlayerDetail playerDetail)
	{		   
		JSONObject jsPlayerDetail = new JSONObject();
		jsPlayerDetail.put("actionID",MatchClientService.ACTION_PLAYER_DETAIL);
		jsPlayerDetail.put("playerID",playerID);
		jsPlayerDetail.put("playerName",playerDetail.playerName);
		addSendRequest(jsPlayerDetail);		
	}
	public synchronized void addCardActionDetail(SendCardDetails pSendCardDetails)
	{	
		JSONObject jsMoveCardDetail = new JSONObject();		
		CurrentCard curCard = pSendCardDetails.curCard;

		jsMoveCardDetail.put("playerID",pSendCardDetails.playerID);
		jsMoveCardDetail.put("actionID",pSendCardDetails.actionType);		
		Log.d("Sending Queue", "Set Action ID : " + pSendCardDetails.actionType);

		double cardYPositionPercentage;
		double cardXPositionPercentage;

		// Each action copies only the card fields it needs; an unknown action type returns without
		// queueing anything.
		switch(pSendCardDetails.actionType)
		{
		case MatchClientService.ACTION_REMOVE_CARD:
			jsMoveCardDetail.put("cardID",Integer.toString(curCard.cardID));
			break;
		case MatchClientService.ACTION_FLIP_CARD:				
			jsMoveCardDetail.put("cardID",Integer.toString(curCard.cardID));
			jsMoveCardDetail.put("isFaceUp",Boolean.valueOf(curCard.IsCardFacingFront()));
			break;

		case MatchClientService.ACTION_MOVE_CARD:					
			jsMoveCardDetail.put("cardID",Integer.toString(curCard.cardID));

			// Y is sent as a percentage of half the available screen height, measured below the
			// title bar, and X as a percentage of screen width. For example, imgViewY 500, title
			// bar 100 and available height 1600 give (500-100)*100/800 = 50, and imgViewX 360 on a
			// 720-wide screen gives 50.
			cardYPositionPercentage = (curCard.imgViewY-GameTableActivity.gameTableTitleBarHeight)*100.0/(((double) GameTableActivity.getAvailableScreenHeight()/2f));
			cardXPositionPercentage = (curCard.imgViewX)*100.0/(GameTableActivity.screenWidth);			

			jsMoveCardDetail.put("xCoord",cardXPositionPercentage);
			jsMoveCardDetail.put("yCoord",cardYPositionPercentage);

			Log.d("Send Queue", "Y % : " + cardYPositionPercentage + " X% : " + cardXPositionPercentage + "cardX : " + curCard.imgViewX + 
					"cardY : " + curCard.imgViewY);

			break;					

			//Take the position from the card's current view, then fall through to send it like 124
		case MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE:	

			// Overwrites the card's stored coordinates with those of its view, so the card object
			// keeps the refreshed position after the request is sent.
			curCard.imgViewX = curCard.currentImgView.getLeft();
			curCard.imgViewY = curCard.currentImgView.getTop();
		case MatchClientService.ACTION_ADD_CARD:					
			cardYPositionPercentage = (curCard.imgViewY-GameTableActivity.gameTableTitleBarHeight)*100.0/(((double) GameTableActivity.getAvailableScreenHeight()/2f));
			cardXPositionPercentage = (curCard.imgViewX)*100.0/(GameTableActivity.screenWidth);

			Log.d("Send Queue", "Y % : " + cardYPositionPercentage + " X% : " + cardXPositionPercentage + "cardX : " + curCard.imgViewX + 
					"cardY : " + curCard.imgViewY);

			jsMoveCardDetail.put("cardID",Integer.toString(curCard.cardID));
			jsMoveCardDetail.put("xCoord",cardXPositionPercentage);
			jsMoveCardDetail.put("yCoord",cardYPositionPercentage);
			jsMoveCardDetail.put("isFaceUp",Boolean.valueOf(curCard.IsCardFacingFront()));
			jsMoveCardDetail.put("rotationAngle",curCard.rotationDegree);
			// The Bitmap itself is queued here. Run swaps it for a base64 thumbnail string only
			// when the request reaches the head, and drops the request if the bitmap has been
			// recycled by then.
			jsMoveCardDetail.put("picture",curCard.bmpCardFront);	
			break;
		case MatchClientService.ACTION_REMOVE_ALL_CARDS:
			// The removed IDs travel as one string under the cardID key.
			jsMoveCardDetail.put("cardID",pSendCardDetails.removedCardIDS);
			break;
		default: return;
		}			
		addSendRequest(jsMoveCardDetail);

	}

	public synchronized void addDiceDetail(String playerID, int diceNumber)
	{		   
		JSONObject jsRollDiceNumber = new JSONObject();
		jsRollDiceNumber.put("actionID",MatchClientService.ACTION_ROLL_DICE);
		jsRollDiceNumber.put("playerID",playerID);
		jsRollDiceNumber.put("diceNumber",diceNumber);
		addSendRequest(jsRollDiceNumber);		
	}


	/**
	 * Passing true counts one acknowledgement. When the count reaches the player count, for
	 * example on the third call in a three-player match, the timer stops, the head is removed and
	 * run is woken to send the next request. Passing false only clears the flag.
	 */
	public synchronized void setResponseReceived(boolean isReceived)
	{		
		mIsResponseReceived = isReceived;
		if(mIsResponseReceived)
		{	
			Log.d("Send Card Detail Queue", "Number of Player : " + mMatch.getPlayers().size());
			++resposeReceivedCount;
			if(resposeReceivedCount == mMatch.getPlayers().size())
			{
				//Stop the retry timers now as the response has been received
				stopSendRequestTimeOutTimer();
				
				 // Read before removal because the check below needs both the finished action and
				 // the new head. With three share requests queued, the activity hears only after
				 // the third is acknowledged.
				 int actionID = (Integer) requestVector.get(0).get("actionID");	
				 requestVector.remove(0);					
				 
				 /*Inform the activity once the last of a run of consecutive 132 requests
				  has been acknowledged by all participants*/
						
				if(	MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE == actionID && 				
						( requestVector.size() <= 0  ||  								  
						 (requestVector.size() > 0 && MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE != (int) requestVector.get(0).get("actionID"))
						)
					)
				{
					Message msg = Message.obtain();
					msg.what = MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE;				

					try																							
					{
						// Delivery failures to the activity are ignored.
						mMsgActivityMessenger.send(msg);								
					} 
					catch (RemoteException e) 
					{}
				}
				Runtime.getRuntime().gc();

				mIsResponseReceived = true;	
				notify();				
			}
		}
	}

	/**
	 * Only flags and wakes the thread. Requests still queued are discarded by doCleanUp when run
	 * exits.
	 */
	public void Stop()
	{
		synchronized (this) 
		{
			mIsStopped = true;
			notify();
		}

	}

	/**
	 * Scales the front image into the 200x200 buffer with separate X and Y factors, so aspect
	 * ratio is not kept: a 400x600 image is drawn at 0.5 by 0.333. The buffer is cleared first so
	 * no earlier thumbnail shows through. The result is stored under picture in place of the
	 * Bitmap, changing the request itself, so a resend carries the same string.
	 */
	private void addFrontImgThumbnail(JSONObject jsonSendRequest, Bitmap bmpFrontImage)
	{
		mOffScreenCanvas.drawPaint(GameTableActivity.mPaintClearBitmap); 	
		mScaleMatrix.reset();
		mScaleMatrix.preScale((float)IMG_THUMB_WIDTH/bmpFrontImage.getWidth(), 
				(float)IMG_THUMB_HEIGHT/bmpFrontImage.getHeight()); 			
		mOffScreenCanvas.drawBitmap(bmpFrontImage, mScaleMatrix, GameTableActivity.mPaintFineEdgeBitmap);

		//Reuse the matrix for future use	
		mScaleMatrix.set(null);	
		final ByteArrayOutputStream bao = new ByteArrayOutputStream();
		mBmpOffScreen.compress(Bitmap.CompressFormat.PNG, 100, bao);
		String base64Img = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
		Runtime.getRuntime().gc();

		jsonSendRequest.remove("picture");
		jsonSendRequest.put("picture", base64Img);
	}

	/**
	 * Called by the timeout task under the queue's lock. It rebroadcasts the head as already
	 * prepared by run, without rebuilding its thumbnail. Past the limit it only notifies the
	 * activity: no timer is started, the flag stays false and the head stays queued, so nothing
	 * more is sent until enough acknowledgements arrive or Stop is called.
	 */
	private synchronized void reSendRequest()
	{
		++mRetryCount;		
		Log.d("SendQueue","Resending request. RetryCount : " + mRetryCount);
		if(mRetryCount > MAX_RETRY_COUNT)
		{

			//Let the client know that the request could not be sent
			Message msg = Message.obtain();
			msg.what = MatchClientService.ACTION_MATCH_CONNECTION_LOST;				
			try																							
			{
				mMsgActivityMessenger.send(msg);								
			} 
			catch (RemoteException e) 
			{}
		}
		else
		{
			mMatch.broadcastMessage(requestVector.get(0));	
			startSendRequestTimeoutTimer();
		}
	}

	/**
	 * Replaces any running timer so that at most one timeout is pending. Requests carrying a
	 * picture get 120 seconds and all others 60. The queue must be non-empty, since index 0 is
	 * read.
	 */
	private void startSendRequestTimeoutTimer()
	{
		stopSendRequestTimeOutTimer();
		Log.d("SendQueue","Started Request timeoutTimer");

		mSendRequestTimeoutTimer = new Timer();
		mSendRequestTimeoutTask = new SendRequestTimeoutTask();

		if(MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE == (int) requestVector.get(0).get("actionID") ||
				 MatchClientService.ACTION_ADD_CARD == (int) requestVector.get(0).get("actionID"))
		{
			mSendRequestTimeoutTimer.schedule(mSendRequestTimeoutTask, SEND_ADD_CARD_REQUEST_TIMEOUT);
		}
		else
		{
			mSendRequestTimeoutTimer.schedule(mSendRequestTimeoutTask,SEND_GENERAL_REQUEST_TIMEOUT);
		}
	}

	/**
	 * A task already marked stopped, such as one that has just fired, is left in place; the next
	 * start simply replaces the references.
	 */
	private void stopSendRequestTimeOutTimer()
	{
		Log.d("SendQueue","Stopped Request timeoutTimer");
		if(mSendRequestTimeoutTask != null && !mSendRequestTimeoutTask.isStopped())	
		{
			mSendRequestTimeoutTask.stopTimerTask();	
			mSendRequestTimeoutTask.cancel();
			mSendRequestTimeoutTimer.cancel();
			mSendRequestTimeoutTask = null;
			mSendRequestTimeoutTimer = null;			
		}
	}


	public void run()
	{				
		synchronized (this) 
		{						
			while(!mIsStopped)
			{	
				// Wait releases the lock so producers, acknowledgements and the timer can run; a
				// notify from any of them wakes it, and the checks below are repeated.
				if((requestVector.size()<= 0 || !mIsResponseReceived))
				{
					try
					{
						wait();
					} 
					catch(InterruptedException e)
					{
						e.printStackTrace();
					}
				}

				// Stop may have caused the wakeup.
				if(!mIsStopped)
				{
					//Check if a response to the previously sent request has been received
					if(mIsResponseReceived && requestVector.size() > 0 && mMatch != null)
					{
						final JSONObject jsonSendRequest = requestVector.get(0);
						final int actionID = (int) jsonSendRequest.get("actionID") ;
						// PlayerID is dropped from the head before broadcast, so resends go
						// without it too.
						jsonSendRequest.remove("playerID") ;//remove playerID				
						Log.d("Service Send Queue", "Sending Card Action Type : " + (int) jsonSendRequest.get("actionID"));					

						/*Requests that carry the card's front picture get a thumbnail of it
						 * encoded in place of the bitmap before being broadcast*/
						if(MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE == actionID || 
								MatchClientService.ACTION_ADD_CARD == actionID)
						{
							Bitmap bmpFrontImage = (Bitmap) jsonSendRequest.get("picture");
							if(!bmpFrontImage.isRecycled())
							{		
								addFrontImgThumbnail(jsonSendRequest, bmpFrontImage);								
								mIsResponseReceived = false;
								mMatch.broadcastMessage(jsonSendRequest);
								startSendRequestTimeoutTimer();//Start the Retry Timers for sending the request again
								mRetryCount = 1;
							}
							else
							{
								//Just delete the request object from the vector
								requestVector.remove(0);								
							}
						}
						else
						{
							mIsResponseReceived = false;
							mMatch.broadcastMessage(jsonSendRequest);
							startSendRequestTimeoutTimer();//Start the Retry Timers for sending the request again
							mRetryCount = 1;
						}

						// Also reset when a recycled request is dropped, so the count always
						// belongs to the current head.
						resposeReceivedCount = 0;//Set Response Received Count to Zero

					}	
				}
			}
		}
		doCleanUp();
		Log.d("Thread Exit", "Exiting SendQueue Thread");
	}

	/**
	 * Its stop flag is read and set under the queue's lock. stopTimerTask sets it, so a task that
	 * fires after the head was acknowledged does nothing.
	 */
	class SendRequestTimeoutTask extends TimerTask 
	{
		private boolean isStopped = false;
		public void run() 
		{				
			// Under the queue's lock: an acknowledgement that removed the head stopped this task
			// first, so it resends nothing.
			synchronized (SendDetailQueue.this)
			{
				if(isStopped)
				{
					return;
				}
				isStopped = true;
				// This run is the timer's last; the resend starts a new timer.
				mSendRequestTimeoutTimer.cancel();
				reSendRequest();
			}
		}

		public boolean isStopped()
		{
			return isStopped;
		}
		public void stopTimerTask()
		{
			isStopped = true;
		}
	}

	/**
	 * Input to addCardActionDetail. ActionType picks the case; curCard supplies the ID, position,
	 * face, rotation and front bitmap; removedCardIDS is read only for remove-all; playerID is
	 * copied in and later stripped by run.
	 */
	public static class SendCardDetails
	{
		public int actionType;
		public CurrentCard curCard;
		public String playerID;
		public Vector<CurrentCard> dealtCardDetails;
		public String removedCardIDS;
		public int diceNo;
		public PlayerDetail playerDetails;
	}

}
