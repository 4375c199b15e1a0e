/*
 * Runs as a bound Android service that links the game table activity to an online match. The
 * activity sends request codes through the Messenger returned by onBind, and the service joins the
 * match, cancels it or feeds actions into it. Joining runs on a short-lived background thread that
 * builds the matchmaker, auto-joins a two-player match and reports the result with
 * ACTION_CONNECTED. Outgoing card, dice and player actions go to a SendDetailQueue. Incoming
 * opponent data arrives through the MatchmakerClient callbacks, is acknowledged, and is passed to
 * a ReceiveDetailQueue thread that forwards it to the activity. mMatch, mMatchMaker and the
 * activity Messenger are shared between the handler, the join thread and these callbacks.
 */
package au.net.obnomex.pokemaker.service.gametable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import au.net.obnomex.match.api.Match;
import au.net.obnomex.match.api.Matchmaker;
import au.net.obnomex.match.api.MatchmakerClient;
import au.net.obnomex.pokemaker.gametable.CurrentCard;
import au.net.obnomex.pokemaker.matchapi.AndroidMatchmaker;

import java.util.Vector;

import org.json.simple.JSONObject;

public class MatchClientService extends Service implements MatchmakerClient {
	
	//Actions which activity can take
	public static final int SET_ACTIVITY_HANDLER = 1;
	public static final int REQUEST_CONNECT = 2;
	public static final int REQUEST_DISCONNECT = 3;
	public static final int REQUEST_SEND_CARD_DETAIL = 4;
	
	//Actions which are sent to the activity or exchanged with the opponent
	public static final int ACTION_ROLL_DICE = 120;
	/**
	 * These codes are used both as the JSON actionID exchanged with the opponent and as msg.what
	 * on messages sent to the activity; ACTION_RESPONSE is only an acknowledgement and is not
	 * forwarded by the receive path.
	 */
	public static final int ACTION_REMOVE_CARD = 121;
	public static final int ACTION_FLIP_CARD = 122;
	public static final int ACTION_MOVE_CARD = 123;
	public static final int ACTION_ADD_CARD = 124;
	public static final int ACTION_PLAYER_DETAIL = 125;
	public static final int ACTION_CONNECTED = 126;
	public static final int ACTION_PLAYER_JOINED = 127;
	public static final int ACTION_PLAYER_LEFT = 128;
	public static final int ACTION_STOP_GAME  = 129;
	public static final int ACTION_RESPONSE = 130;
	public static final int ACTION_REMOVE_ALL_CARDS = 131;
	public static final int ACTION_SHARE_INITIAL_GAME_TABLE = 132;
	public static final int ACTION_MATCH_CONNECTION_LOST = 133;
	

	//Tokens for Receiving Detail from Opponent 
	final static public String TOKEN_ACTION_ID = "actionID";
	/**
	 * Keys in the JSON exchanged with the opponent; ReceiveDetailQueue reads the X and Y values as
	 * percentages and the picture as Base64 text.
	 */
	final static public String TOKEN_DICE_NUMBER = "diceNumber";
	final static public String TOKEN_CARD_BITMAP = "picture";
	final static public String TOKEN_CARD_ID = "cardID";
	final static public String TOKEN_CARD_IS_FACE_UP = "isFaceUp";
	final static public String TOKEN_CARD_X_POS = "xCoord";
	final static public String TOKEN_CARD_Y_POS = "yCoord";
	final static public String TOKEN_CARD_ROTATATION_ANGLE = "rotationAngle";
	final static public String TOKEN_PLAYER_ID = "playerID";
	final static public String TOKEN_PLAYER_NAME = "playerName";
	
	
	//Service and Game Table Activity Handlers
	Messenger mMsgMatchClientHandler = null;
	/**
	 * Set by SET_ACTIVITY_HANDLER; each send to the activity in this class checks it for null
	 * first, so nothing is delivered until it arrives.
	 */
	Messenger mMsgGameTableActivityHandler = null;
	//Message Queues For Sending and Receiving Card Detail
	SendDetailQueue sendRequestQueue = null;
	/**
	 * Both queues are created lazily on first use with the match and activity Messenger held at
	 * that moment, and are stopped in onDestroy.
	 */
	ReceiveDetailQueue receiveDetailQueue = null;
	//Players detail
	public static String opponentPlayerID = null;
	
	@Override
	public void onCreate() {
		
		// The Handler binds to the Looper of the thread running onCreate, which for a service is
		// the main thread, so all requests are handled there one at a time.
		mMsgMatchClientHandler = new Messenger(new MatchClientHandler());
	}
	
	/**
	 * Passed to autoJoinMatch as the match size.
	 */
	public final static int NUM_PLAYERS = 2;
	/**
	 * Written by the join thread and cleared by REQUEST_DISCONNECT; read by the handler and the
	 * matchmaker callbacks.
	 */
	Match mMatch = null;
	Matchmaker mMatchMaker = null;
	//Thread for joining match
	Thread mThreadJoinMatch = null;
	
	class MatchClientHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// SET_ACTIVITY_HANDLER carries the activity's own Messenger in msg.obj and should be
			// sent before any other request that expects a reply.
			case SET_ACTIVITY_HANDLER:
				mMsgGameTableActivityHandler = (Messenger)msg.obj;
				break;
			case REQUEST_CONNECT:
				//Connect with opponent
				if(mThreadJoinMatch == null){
					// The null check allows only one join attempt at a time; the thread clears
					// mThreadJoinMatch when it finishes, so a later REQUEST_CONNECT can try again.
					mThreadJoinMatch = new Thread() {
						public void run() { 
							  System.setProperty("au.net.obnomex.match.url", "http://match.example:44444/ap/");
							  // The service passes itself as the MatchmakerClient, so opponent
							  // data and join or leave events come back through
							  // dataReceivedFromPlayer, playerJoined and playerLeft.
							  mMatchMaker = new AndroidMatchmaker((TelephonyManager) MatchClientService.this.getBaseContext().getSystemService(TELEPHONY_SERVICE), "YOUR_APP_ID", "YOUR_API_KEY", MatchClientService.this);
							  
							  if (mMatchMaker != null) {
							      // The join runs on this background thread rather than on the
							      // handler's thread; a null result is reported to the activity as
							      // a failed connect.
							      mMatch = mMatchMaker.autoJoinMatch(NUM_PLAYERS, true);
							    }
							  if(mMsgGameTableActivityHandler != null){
								  Message message = Message.obtain();
								  message.what = MatchClientService.ACTION_CONNECTED;
								  // True only when a match was joined.
								  message.obj = mMatch != null;
								  try {
									mMsgGameTableActivityHandler.send(message);
								} catch (RemoteException e) {
								}
							  }
							  
							  mThreadJoinMatch = null;
						}
					};
					mThreadJoinMatch.start();
				}
				break;
			case REQUEST_DISCONNECT:
				// Disconnect does nothing unless both a matchmaker and a match exist; it also
				// drops the activity Messenger, so the activity must send SET_ACTIVITY_HANDLER
				// again before it receives anything more.
				if (mMatchMaker != null && mMatch != null) {
					//Cancel match
					mMatchMaker.cancelMatch(mMatch);
					mMatch = null;
					mMatchMaker = null;
					mMsgGameTableActivityHandler = null;
				}
				break;
			case REQUEST_SEND_CARD_DETAIL:
				if(sendRequestQueue == null){
					sendRequestQueue = new SendDetailQueue(mMatch, mMsgGameTableActivityHandler);
					sendRequestQueue.start();
				}
				SendDetailQueue.SendCardDetails req = (SendDetailQueue.SendCardDetails) msg.obj;
				// Card actions are queued whole; player detail and dice rolls pass only their
				// fields, and action codes not listed here are ignored.
				switch(req.actionType){
				case ACTION_ADD_CARD:
				case ACTION_MOVE_CARD:
				case ACTION_FLIP_CARD:
				case ACTION_REMOVE_CARD:
				case ACTION_REMOVE_ALL_CARDS:
					sendRequestQueue.addCardActionDetail(req);
					break;
				case ACTION_PLAYER_DETAIL:
					sendRequestQueue.addPlayerDetail(req.playerID, req.playerDetails);
					break;
				case ACTION_ROLL_DICE:
					sendRequestQueue.addDiceDetail(req.playerID, req.diceNo);
					break;
				case ACTION_SHARE_INITIAL_GAME_TABLE:
					// The initial table goes out as one queued card action per dealt card: the
					// same request object is passed each time with curCard set to that card, so
					// three dealt cards mean three addCardActionDetail calls.
					Vector<CurrentCard> dealtCardDetails = req.dealtCardDetails;
					req.actionType = ACTION_SHARE_INITIAL_GAME_TABLE;
					for (int i = 0; i < dealtCardDetails.size(); i++) {
						req.curCard = dealtCardDetails.get(i);
						sendRequestQueue.addCardActionDetail(req);
					}
					break;
				}
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("MatchClient Service", "Service Destroy Called");
		// Cancels any live match, stops both queue threads and drops the Messengers, so the null
		// checks then skip further sends to the activity.
		if(mMatchMaker != null && mMatch != null){
			mMatchMaker.cancelMatch(mMatch);
		}
		if(receiveDetailQueue != null){
			receiveDetailQueue.Stop();
			receiveDetailQueue = null;
		}
		if(sendRequestQueue != null){
			sendRequestQueue.Stop();
			sendRequestQueue = null;
		}
		mThreadJoinMatch = null;
		mMsgMatchClientHandler = null;
		mMsgGameTableActivityHandler = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients reach the service only through this Messenger's binder, which delivers to
		// MatchClientHandler.
		return mMsgMatchClientHandler.getBinder();
	}
	
	/**
	 * Handles acknowledgements. An incoming ACTION_RESPONSE sets the send queue's response flag
	 * and returns true, so the caller stops there. Any other message is answered with a bare
	 * ACTION_RESPONSE to its sender and returns false, so the caller still queues it; for example,
	 * an incoming move (123) gets {actionID: 130} back. The caller has already checked that
	 * actionID is a Number, so the cast holds.
	 */
	private boolean sendResponseToOpponent(String playerID, JSONObject jsonReceived){
		int actionType = ((Number)jsonReceived.get(TOKEN_ACTION_ID)).intValue();
		if(actionType == ACTION_RESPONSE && sendRequestQueue != null){
			sendRequestQueue.setResponseReceived(true);
			return true;
		}else{
			if(mMatch != null){
				JSONObject jsonResponseDetail = new JSONObject();
				jsonResponseDetail.put(TOKEN_ACTION_ID, ACTION_RESPONSE);
				mMatch.sendMessageToPlayer(jsonResponseDetail, playerID);
				return false;
			}else{
				return false;
			}
		}
	}

	@Override
	public void dataReceivedFromPlayer(String playerID, JSONObject jsonReceived) {
		Log.d("Service: Data Received", "Receive Queue: " + receiveDetailQueue);
		// Messages without a numeric actionID are dropped before anything else, including the
		// acknowledgement.
		if(jsonReceived == null || !(jsonReceived.get(TOKEN_ACTION_ID) instanceof Number)){
			return;
		}
		// The sender is stored in the static opponentPlayerID, which ReceiveDetailQueue reads as
		// the owner of the cards it adds.
		opponentPlayerID = playerID;
		if(!sendResponseToOpponent(playerID, jsonReceived)){
			// The receive queue starts on the first message that needs forwarding, with the match
			// and activity Messenger held at that time.
			if(receiveDetailQueue == null){
				receiveDetailQueue = new ReceiveDetailQueue(mMsgGameTableActivityHandler, mMatch);
				receiveDetailQueue.start();
			}
			receiveDetailQueue.parseAndAddToReceiveQueue(jsonReceived);
		}
	}

	@Override
	public JSONObject getPlayerDetails() {
		return null;
	}

	@Override
	public void playerJoined(String playerID, JSONObject playerDetails) {
		opponentPlayerID = playerID;
		// Only the side acting as server starts the match, and only while its player list is
		// empty.
		if(mMatch != null && mMatch.amITheServer()){
			if(mMatch.getPlayers().size() < 1){
				Log.d("Service: ", "Player Joined : " + playerID);
				mMatchMaker.startMatch(mMatch);
			}
		}
		if(mMsgGameTableActivityHandler != null){
			Message msg = Message.obtain();
			msg.what = ACTION_PLAYER_JOINED;
			msg.obj = playerID;
			try {
				mMsgGameTableActivityHandler.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public void playerLeft(String playerID) {
		Log.d("Service: ", "Player Left : " + playerID);
		if(mMsgGameTableActivityHandler != null){
			Message msg = Message.obtain();
			msg.what = ACTION_PLAYER_LEFT;
			msg.obj = playerID;
			// arg1 carries the match's current player count.
			msg.arg1 = mMatch.getPlayers().size();
			try {
				mMsgGameTableActivityHandler.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	@Override
	public boolean shouldAcceptJoinFromPlayer(String playerID, JSONObject playerDetails) {
		// Every join request is accepted.
		return true;
	}
	
}
