/*
 * Runs a consumer thread that turns opponent JSON messages into ReceiveDetails and forwards each
 * one in its own Message to the game table activity. MatchClientService calls
 * parseAndAddToReceiveQueue, which checks the fields each action needs, converts percentage
 * positions to local screen pixels, appends the result and notifies the thread. run waits on the
 * same monitor while the list is empty, then removes the oldest entry and sends it with msg.what
 * set to its action code. Stop sets a flag and wakes the thread, which then clears the list and
 * exits.
 */
package au.net.obnomex.pokemaker.service.gametable;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import au.net.obnomex.match.api.Match;
import au.net.obnomex.pokemaker.gametable.CurrentCard;
import au.net.obnomex.pokemaker.gametable.GameTableActivity;

import java.util.Vector;

import org.json.simple.JSONObject;

public class ReceiveDetailQueue extends Thread {
	
	/**
	 * One parsed opponent action; which fields are filled depends on actionType, and the others
	 * keep their defaults of null, 0 or false.
	 */
	public static class ReceiveDetails{
		public int actionType;
		public String cardID;
		public String playerID;
		public int rotation;
		/**
		 * Screen pixels after conversion, not the percentages that arrive.
		 */
		public long xCoOrd;
		public long yCoOrd;
		public boolean isFaceUp;
		/**
		 * Card front image decoded from Base64.
		 */
		public byte[] cardFrontByteData;
		public int diceNo;
	}
	
	Vector<ReceiveDetails> mReceiveVector = null;
	Messenger mMsgActivityHandler = null; 
	Match mMatch = null;
	/**
	 * Read and written only while holding this object's monitor.
	 */
	boolean mIsStopped = false;
	
	public ReceiveDetailQueue(Messenger messenger, Match match){
		this.mMsgActivityHandler = messenger;
		mReceiveVector = new Vector<ReceiveDetails>();
		this.mMatch = match;
	}
	
	/**
	 * Lets an absent card ID pass while rejecting a value of any other type.
	 */
	private static boolean isStringOrNull(Object value){
		return value == null || value instanceof String;
	}
	
	
	/**
	 * Runs on the caller's thread. A missing or wrongly typed field drops the whole message
	 * without queueing part of it, and unknown codes, including ACTION_RESPONSE, are dropped too.
	 * Because run holds this monitor except while in wait(), this synchronized method can only
	 * enter while the consumer is waiting.
	 */
	public synchronized void parseAndAddToReceiveQueue(JSONObject jsonReceived){
		if(jsonReceived == null || !(jsonReceived.get(MatchClientService.TOKEN_ACTION_ID) instanceof Number)){
			return;
		}
		int actionType = ((Number)jsonReceived.get(MatchClientService.TOKEN_ACTION_ID)).intValue();
		ReceiveDetails cardDetail = new ReceiveDetails();
		cardDetail.actionType = actionType;
		switch(actionType){
		case MatchClientService.ACTION_ADD_CARD:
		case MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE:
			// An initial table share is queued as an ordinary add, so the activity handles both
			// the same way.
			if(actionType == MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE){
				cardDetail.actionType = MatchClientService.ACTION_ADD_CARD;
			}
			if(!(jsonReceived.get(MatchClientService.TOKEN_CARD_BITMAP) instanceof String)
					|| !(jsonReceived.get(MatchClientService.TOKEN_CARD_X_POS) instanceof Number)
					|| !(jsonReceived.get(MatchClientService.TOKEN_CARD_Y_POS) instanceof Number)
					|| !(jsonReceived.get(MatchClientService.TOKEN_CARD_ROTATATION_ANGLE) instanceof Number)
					|| !(jsonReceived.get(MatchClientService.TOKEN_CARD_IS_FACE_UP) instanceof Boolean)
					|| !isStringOrNull(jsonReceived.get(MatchClientService.TOKEN_CARD_ID))){
				return;
			}
			try {
				// android.util.Base64 throws IllegalArgumentException on malformed text; such a
				// card is dropped.
				cardDetail.cardFrontByteData = Base64.decode((String)jsonReceived.get(MatchClientService.TOKEN_CARD_BITMAP), Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				return;
			}
			// The owner is the sender most recently recorded by the service.
			cardDetail.playerID = MatchClientService.opponentPlayerID;
			double cardXPositionPercentage = ((Number)jsonReceived.get(MatchClientService.TOKEN_CARD_X_POS)).doubleValue();
			double cardYPositionPercentage = ((Number)jsonReceived.get(MatchClientService.TOKEN_CARD_Y_POS)).doubleValue();
			//Convert the received position percentages to screen coordinates
			int screenHeight = GameTableActivity.getAvailableScreenHeight();
			// Y spans 0 to 200 over the whole available height and increases upward: 0 to 100
			// covers the lower half, 100 to 200 the upper half. With a height of 1000, 30 gives
			// 500 - 150 + 500 = 850, and 130 becomes 70, giving 350; both then subtract
			// CARD_HEIGHT. The branch is chosen on the rounded value, and screenHeight/2 is
			// integer division.
			long roundOf = Math.round(cardYPositionPercentage);
			
			if(roundOf > 100){
				cardYPositionPercentage = 100 - (cardYPositionPercentage - 100);
				cardDetail.yCoOrd = Math.round(((screenHeight/2) * cardYPositionPercentage)/100);
				cardDetail.yCoOrd -= (CurrentCard.CARD_HEIGHT);
			}
			else{
				cardDetail.yCoOrd = (screenHeight/2) - (Math.round(((screenHeight/2) * cardYPositionPercentage)/100));
				cardDetail.yCoOrd -= (CurrentCard.CARD_HEIGHT);
				cardDetail.yCoOrd += (screenHeight/2);
			}

			// X is a plain percentage of screenWidth: 25 on an 800-pixel width gives 200.
			cardDetail.xCoOrd = Math.round((GameTableActivity.screenWidth * cardXPositionPercentage)/100);
			
			Log.d("Receive Queue", "RoundOf % : " + roundOf + " Y % : " + cardYPositionPercentage + 
					" X% : "+ cardXPositionPercentage + "cardX : " + cardDetail.xCoOrd + "cardY : " + 
					cardDetail.yCoOrd);
			cardDetail.cardID = (String)jsonReceived.get(MatchClientService.TOKEN_CARD_ID);
			cardDetail.rotation = ((Number)jsonReceived.get(MatchClientService.TOKEN_CARD_ROTATATION_ANGLE)).intValue();
			cardDetail.isFaceUp = (Boolean)jsonReceived.get(MatchClientService.TOKEN_CARD_IS_FACE_UP);
			break;
		case MatchClientService.ACTION_REMOVE_CARD:
		case MatchClientService.ACTION_REMOVE_ALL_CARDS:
			if(!isStringOrNull(jsonReceived.get(MatchClientService.TOKEN_CARD_ID))){
				return;
			}
			cardDetail.cardID = (String)jsonReceived.get(MatchClientService.TOKEN_CARD_ID);
			break;
		case MatchClientService.ACTION_MOVE_CARD:
			// Same checks and conversion as an add, without image, rotation or face state.
			if(!(jsonReceived.get(MatchClientService.TOKEN_CARD_X_POS) instanceof Number)
					|| !(jsonReceived.get(MatchClientService.TOKEN_CARD_Y_POS) instanceof Number)
					|| !isStringOrNull(jsonReceived.get(MatchClientService.TOKEN_CARD_ID))){
				return;
			}
			double cardXPositionPercentage1 = ((Number)jsonReceived.get(MatchClientService.TOKEN_CARD_X_POS)).doubleValue();
			double cardYPositionPercentage1 = ((Number)jsonReceived.get(MatchClientService.TOKEN_CARD_Y_POS)).doubleValue();
			//Convert the received position percentages to screen coordinates
			int screenHeight1 = GameTableActivity.getAvailableScreenHeight();
			long roundOf1 = Math.round(cardYPositionPercentage1);
			if(roundOf1 > 100){
				cardYPositionPercentage1 = 100 - (cardYPositionPercentage1 - 100);
				cardDetail.yCoOrd = Math.round(((screenHeight1/2) * cardYPositionPercentage1)/100);
				cardDetail.yCoOrd -= (CurrentCard.CARD_HEIGHT);
			}
			else{
			cardDetail.yCoOrd = (screenHeight1/2) - (Math.round(((screenHeight1/2) * cardYPositionPercentage1)/100));
			cardDetail.yCoOrd -= (CurrentCard.CARD_HEIGHT);
			cardDetail.yCoOrd += ((screenHeight1/2));
			}
			
			cardDetail.xCoOrd = Math.round((GameTableActivity.screenWidth * cardXPositionPercentage1)/100);
			
			Log.d("Receive Queue", "RoundOf % : " + roundOf1 + " Y % : " + cardYPositionPercentage1 + 
					" X% : "+ cardXPositionPercentage1 + "cardX : " + cardDetail.xCoOrd + "cardY : " + 
					cardDetail.yCoOrd);
			
			cardDetail.cardID = (String)jsonReceived.get(MatchClientService.TOKEN_CARD_ID);
			break;
		case MatchClientService.ACTION_FLIP_CARD:
			if(!isStringOrNull(jsonReceived.get(MatchClientService.TOKEN_CARD_ID))
					|| !(jsonReceived.get(MatchClientService.TOKEN_CARD_IS_FACE_UP) instanceof Boolean)){
				return;
			}
			cardDetail.cardID = (String)jsonReceived.get(MatchClientService.TOKEN_CARD_ID);
			cardDetail.isFaceUp = (Boolean)jsonReceived.get(MatchClientService.TOKEN_CARD_IS_FACE_UP);
			break;
		case MatchClientService.ACTION_ROLL_DICE:
			if(!(jsonReceived.get(MatchClientService.TOKEN_DICE_NUMBER) instanceof Number)){
				return;
			}
			cardDetail.diceNo = ((Number)jsonReceived.get(MatchClientService.TOKEN_DICE_NUMBER)).intValue();
			break;
		case MatchClientService.ACTION_PLAYER_DETAIL:
			// Player detail is queued with only its action code; no other fields are read.
			break;
		default:
			return;
		}
		
		synchronized (mReceiveVector) {
			mReceiveVector.add(cardDetail);
		}
		
		 // notify needs this object's monitor, which the synchronized method holds; it wakes run
		 // if it is waiting.
		 this.notify();
	}
	
	public void Stop(){
		synchronized (ReceiveDetailQueue.this) {
			// The flag is set under the monitor and followed by notify, so a thread in wait()
			// wakes up and sees it.
			mIsStopped = true;
			ReceiveDetailQueue.this.notify();
		}
	}
	
	@Override
	public void run() {
		synchronized (ReceiveDetailQueue.this) {
			while(!mIsStopped){
				// wait can return because of Stop, an add, an interrupt or a spurious wakeup; the
				// size check below makes sure nothing is taken unless an entry is actually there.
				if(mReceiveVector.size() <= 0){
					try {
						wait();
					} catch (InterruptedException e) {}
				}
				if(!mIsStopped && mMsgActivityHandler != null && mReceiveVector.size() > 0){
					// Oldest first, so actions reach the activity in the order they arrived.
					ReceiveDetails cardDetail = mReceiveVector.get(0);
					mReceiveVector.remove(0);
					
					Message msg = Message.obtain();
					msg.what = cardDetail.actionType; 
					msg.obj = cardDetail;
					try {
						Log.d("Service Receive Queue", "Sending Action : " + cardDetail.actionType + " To Activity Card ID : " + cardDetail.cardID);
						// A RemoteException is swallowed, and that entry is lost.
						mMsgActivityHandler.send(msg);
					} catch (RemoteException e) {
					}
				}
			}
		}
		
		// Runs after the monitor is released, once Stop has been seen.
		mReceiveVector.removeAllElements();
		mReceiveVector = null;
		Log.d("Thread Exit", "Exiting Receive Thread");
	}
}
