/*
 * Runs the card game table screen: it deals cards from the local database onto a shared layout and
 * keeps them in step with a remote opponent through a bound MatchClientService. Local gestures
 * come in through ImageMoveListener callbacks and button clicks, and are sent to the service as
 * SendCardDetails messages. Animation events from FlipCard3D and ManageCards, and opponent actions
 * from the service, all arrive on one Handler, so every change to the views runs on the UI thread.
 * Card sizes and a shared off-screen resize bitmap live in static fields. They are computed once
 * in onCreate and released in doCleanUp.
 */
package au.net.obnomex.pokemaker.gametable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.activity.editcardresource.CardResourceOptionsActivity;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.gameboard.ChangeTagResourceActivity;
import au.net.obnomex.pokemaker.gameboard.SearchForCardResourceActivity;
import au.net.obnomex.pokemaker.service.gametable.MatchClientService;
import au.net.obnomex.pokemaker.service.gametable.ReceiveDetailQueue;
import au.net.obnomex.pokemaker.service.gametable.SendDetailQueue;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

public class GameTableActivity extends Activity implements View.OnClickListener, ServiceConnection {
	/**
	 * Used twice: as the number of card rows that fit in the available height, and as the rotation
	 * in degrees applied when sizing the off-screen bitmap.
	 */
	static final int MAX_CARD_ROTATION		= 5;
	public static final int HANDLE_FLIP_ANIMATION = 1;
	public static final int HANDLE_ZOOM_IN_ANIMATION = 2;
	public static final int HANDLE_ZOOM_OUT_ANIMATION = 3;
	public static final int HANDLE_ZOOM_IN_COMPLETE = 4;
	public static final int HANDLE_ZOOM_IN_INTERRUPTED = 5;
	public static final int HANDLE_ZOOM_OUT_INTERRUPTED = 6;
	public static final int HANDLE_ZOOM_OUT_COMPLETE = 7;
	public static final int HANDLE_ADD_CARD_ANIMATION_COMPLETE = 8;
	public static final int HANDLE_REMOVE_CARD_ANIMATION_COMPLETE = 9;
	public static final int HANDLE_SHOW_DIALOG = 10;
	/**
	 * Public, unlike the other dialog IDs, so that code outside this class can ask for it through
	 * a HANDLE_SHOW_DIALOG message.
	 */
	public static final int SHOW_DECK_EMPTY_DIALOG = 3;
	/**
	 * Joins card IDs in the removal message built in sendCardDetailToOpponent. The handler splits
	 * received IDs on it again.
	 */
	public static final char REMOVED_CARD_ID_SEPERATOR	= ',';
	/**
	 * Static so that setDiceAndImgTitleBarOnTop can restack these views without an instance. They
	 * are assigned in onCreate.
	 */
	static RelativeLayout layoutGameTableTitleBar = null;
	static ImageView btnImgDice	= null;
	public static int screenWidth = 0;
	public static int screenHeight = 0;
	public static int gameTableTitleBarHeight = 0;

	//Used for re-sizing
	private static Bitmap	mBmpOffscreen = null;
	/**
	 * Identity of the last source bitmap drawn into mBmpOffscreen. A repeat call with the same
	 * object skips the redraw.
	 */
	private static Bitmap	mBmpResizedLast = null;
	private static Canvas	mCanvasOffScreen = null;
	/**
	 * Sized to the bounding box of a card rotated by MAX_CARD_ROTATION degrees, not to the bare
	 * card size. ADD_CARD_ANIMATION_COMPLETE uses the same width and height for the view.
	 */
	public static Matrix	mMatrixOffScreenBitmap = null;
	public static Paint		mPaintClearBitmap = null;
	public static Paint		mPaintFineEdgeBitmap = null;
	public static int		mOffScreenBmpHeight = 0;
	public static int		mOffScreenBmpWidth = 0;
	RelativeLayout			parentLayout = null;

	PokeMakerDatabaseAdapter	mDatabaseAdapter = null;
	ManageCards			cardManagement = null;
	ImageViewTouchListener imgViewTouchListener = null;
	FlipCard3D			flipCard3D = null;
	CurrentCard 		curCard	= null;
	ImageButton 		btnImgMailCard	= null;
	ImageButton 		btnImgCloseCard	= null;
	Messenger			mMsgServiceHandler = null;
	Messenger			mMsgActivityHandler = null;
	Dialog				mConnectionDialog = null;
	ProgressDialog		mAddCardProgressDialog = null;
	Button				btnConnect = null;

	
	/**
	 * Indexed by a die value from 0 to 5, as returned by Random.nextInt(6) and as received from
	 * the opponent.
	 */
	int[] diceImgID = {R.drawable.dice1, R.drawable.dice2,
						R.drawable.dice3, R.drawable.dice4,
						R.drawable.dice5, R.drawable.dice6};

	private final int CLOSE_MAIL_IMG_WIDTH		= 30;
	private final int CLOSE_MAIL_IMG_HEIGHT		= 30;
	private final int SHOW_DECK_OPTION_DIALOG = 1;
	private final int SHOW_CONNECTING_DIALOG = 2;
	private final int SHOW_MATCH_SERVER_CONNECTION_LOST = 4;
	private final int SHOW_PLAYER_LEFT = 5;
	
	private final int INTENT_LAUNCH_CHANGE_TAG = 1;
	private final int INTENT_LAUNCH_SEARCH_CARDS = 2;

	/**
	 * Starts at 0 while the header label reads All Tags. It changes only when a tag picker result
	 * returns a different ID.
	 */
	int		mCurrentTagID	= 0;
	int		mDiceNo	= 0;
	boolean	mIsFaceUP = false;
	/**
	 * Gates every outgoing send. It is set only by ACTION_PLAYER_JOINED and cleared by stopService
	 * or by a service disconnect.
	 */
	boolean	mIsPlayerConnected = false;
	/**
	 * True between onServiceConnected and stopService. It keeps stopService from unbinding a
	 * service that is not bound.
	 */
	boolean	mIsServiceStarted = false;


	/**
	 * Reports finished local gestures to the opponent. A flip or drag end sends the card, and a
	 * drag start sends nothing.
	 */
	ImageMoveListener imgMoveListener = new ImageMoveListener() {
		
		public void onFlip(CurrentCard curCard) {
			//Send details to Match Server
			Log.d("Image Movement Listener", "OnFlip Called");
			sendCardDetailToOpponent(MatchClientService.ACTION_FLIP_CARD, 0, curCard);			
		}
		
		public void onDragStop(CurrentCard curCard) {
			//Send details to Match Server
			Log.d("Image Movement Listener", "OnDragStop Called");
			sendCardDetailToOpponent(MatchClientService.ACTION_MOVE_CARD, 0, curCard);			
		}
		
		public void onDragStart(CurrentCard curCard) {
		}
	};

    /**
     * One queue for two kinds of messages: HANDLE_* codes posted by the animation and card
     * classes, and MatchClientService.ACTION_* codes delivered through mMsgActivityHandler. Each
     * case stores the card it acts on in curCard.
     */
    Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		case HANDLE_FLIP_ANIMATION:
    			curCard = (CurrentCard) msg.obj;
				flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_FLIP_CARD);
				break;
    		case HANDLE_ZOOM_IN_ANIMATION:
    		case HANDLE_ZOOM_OUT_ANIMATION:
    			// The mail and close buttons belong to the zoomed card. They are hidden while a
    			// zoom runs and brought back by HANDLE_ZOOM_IN_COMPLETE.
    			if (btnImgMailCard.getVisibility() != View.GONE) {
    				showZoomImgTitleBar(null, false);
    			}
    			curCard = (CurrentCard) msg.obj;
    			// rMovePosition keeps left and top as a position, but right and bottom as the
    			// current width and height. That is why they go into the constructor as the view
    			// size.
    			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(curCard.rMovePosition.right, curCard.rMovePosition.bottom);
    			lp.leftMargin = curCard.rMovePosition.left;
    			lp.topMargin = curCard.rMovePosition.top;
    			
    			// The width is added to left here to test whether the card runs past the right
    			// screen edge. Only then is a right margin set, and the same rule applies to
    			// the height below.
    			if ((curCard.rMovePosition.left + curCard.rMovePosition.right) > screenWidth) {
    				lp.rightMargin = curCard.rMovePosition.right;
    			}
    			
    			if ((curCard.rMovePosition.top + curCard.rMovePosition.bottom) > screenHeight) {
    				lp.bottomMargin = curCard.rMovePosition.bottom;
    			}
    			
    			curCard.currentImgView.setLayoutParams(lp);
    			break;
    		case HANDLE_ZOOM_IN_COMPLETE:
    			curCard = (CurrentCard) msg.obj;
    			// The mail and close bar appears only on the local player's own cards, and only
    			// when the finished animation was a zoom-in.
    			if (curCard.IsMyCard && curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN) {
    				showZoomImgTitleBar(curCard, true);
    			}
				break;
    		case HANDLE_ZOOM_OUT_COMPLETE:
    			curCard = (CurrentCard) msg.obj;
    			curCard.curAnimationType = FlipCard3D.ANIMATION_NONE;
        		// shouldRemove is set before a zoom-out by the remove button or by an opponent
        		// removal. Removal waits until here so that the zoomed card shrinks back first.
        		if (curCard.shouldRemove) {
        			curCard.setIsCardFacingFront(true);
        			cardManagement.removeCurrentCard(curCard);
        		}
        		else {
    				// A card that was turned to its back while zoomed, for example by an opponent
    				// flip, returns with ANIMATION_ZOOM_OUT_FLIP. A card still facing front is
    				// only redrawn.
    				if (!curCard.IsCardFacingFront()) {
    					flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT_FLIP);
    				}
    				else {
    					curCard.setIsCardFacingFront(true);
    					curCard.currentImgView.invalidate();
    				}
        		}
    			break;
    		case HANDLE_ADD_CARD_ANIMATION_COMPLETE:
    			curCard = (CurrentCard) msg.obj;
        		if (curCard != null && curCard.currentImgView != null) {
        			curCard.currentImgView.clearAnimation();
        			// The view is sized to the rotated off-screen bitmap, with its position taken
        			// from rOriginalPosition. The width and height from mCardWidth and mCardHeight
        			// are used only for the edge tests below.
        			RelativeLayout.LayoutParams lParams	= new RelativeLayout.LayoutParams(mOffScreenBmpWidth, mOffScreenBmpHeight);
        			lParams.leftMargin	= curCard.rOriginalPosition.left;
        			lParams.topMargin = curCard.rOriginalPosition.top;
        			curCard.currentImgView.setLayoutParams(lParams);
        			
        			if ((curCard.rOriginalPosition.left + curCard.mCardWidth) > screenWidth) {
        				lParams.rightMargin	= curCard.rOriginalPosition.right;
        			}
        			
        			if ((curCard.rOriginalPosition.top + curCard.mCardHeight) > screenHeight) {
        				lParams.bottomMargin = curCard.rOriginalPosition.bottom;
        			}
        			
        			// Opponent cards also finish this animation after an opponent move. Only cards
        			// flagged IsMyCard record their final spot and announce it, so an echo is not
        			// sent back.
        			if (curCard.IsMyCard) {
        				curCard.imgViewX = curCard.rOriginalPosition.left; 
	    				curCard.imgViewY = curCard.rOriginalPosition.top;
	    				sendCardDetailToOpponent(MatchClientService.ACTION_ADD_CARD, 0, curCard);
	    			}			
        		}
        		break;
    		case HANDLE_REMOVE_CARD_ANIMATION_COMPLETE:
    			curCard = (CurrentCard) msg.obj;
    			parentLayout.removeView(curCard.currentImgView);
    			curCard.destroy();
				// Explicit collection after destroy frees the card's bitmaps sooner, on a screen
				// that holds many of them.
				Runtime.getRuntime().gc();
    			break;
    		case HANDLE_SHOW_DIALOG:
    			showDialog((Integer)msg.obj);
    			break;
    		case MatchClientService.ACTION_FLIP_CARD:
    			// Opponent flipped a card
    			ReceiveDetailQueue.ReceiveDetails receivedCard = (ReceiveDetailQueue.ReceiveDetails) msg.obj;
    			curCard = cardManagement.findCurrentCardByID(Integer.parseInt(receivedCard.cardID), false);
        		if (curCard != null) {
        			// A card the local player has zoomed in is zoomed out with its face set to
        			// back. HANDLE_ZOOM_OUT_COMPLETE then sees the back and runs the zoom-out
        			// flip, so the flip is not lost.
        			if (curCard.IsCardFacingFront() && curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN) {
        				curCard.setIsCardFacingFront(false);
        				flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT);
        			}
        			else {
        				curCard.setIsCardFacingFront(receivedCard.isFaceUp);
        				flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_FLIP_CARD);
        			}
        		}
    			break;
    		case MatchClientService.ACTION_REMOVE_CARD:
    		case MatchClientService.ACTION_REMOVE_ALL_CARDS:
    			// Opponent removed one or more cards from the table
    			receivedCard = (ReceiveDetailQueue.ReceiveDetails) msg.obj;
    			// The pattern becomes "[,]+", so runs of commas count as one separator. For
    			// example "12,7,30" gives the IDs 12, 7 and 30.
    			String delim = "[" + REMOVED_CARD_ID_SEPERATOR + "]+";
    			String[] removedCardIDS = receivedCard.cardID.split(delim);
    			for (int i = 0; i < removedCardIDS.length; i++) {
    				curCard = cardManagement.findCurrentCardByID(Integer.parseInt(removedCardIDS[i]), false);

	        		if (curCard != null) {
	        			// A zoomed card is marked and zoomed out, and removal follows in
	        			// HANDLE_ZOOM_OUT_COMPLETE. Any other card slides off with
	        			// REMOVE_CARD_ANIMATION.
	        			if (curCard.IsCardFacingFront() && curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN) {
	        				curCard.shouldRemove = true;
	        				flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT);
	        			}
	        			else {
	        				cardManagement.startMoveAnimation(curCard, ManageCards.REMOVE_CARD_ANIMATION);
	        			}
	    			}
    			}
    			
    			break;
    		case MatchClientService.ACTION_MOVE_CARD:
    			// Opponent stopped dragging a card
    			receivedCard = (ReceiveDetailQueue.ReceiveDetails) msg.obj;
    			curCard = cardManagement.findCurrentCardByID(Integer.parseInt(receivedCard.cardID), false);
    			
    			if (curCard != null) {
	    			// A drag by the opponent cancels a local zoom at once. The view snaps back to
	    			// its unzoomed layout and face, so the move can start from the normal card
	    			// position.
	    			if (curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN) {
	    				curCard.curAnimationType = FlipCard3D.ANIMATION_NONE;
	    				curCard.setIsCardFacingFront(true);
	    				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(curCard.rOriginalPosition.right, curCard.rOriginalPosition.bottom);
	    				param.leftMargin = curCard.rOriginalPosition.left;
	    				param.topMargin = curCard.rOriginalPosition.top;
	        			curCard.currentImgView.setLayoutParams(param);
	    				curCard.rMovePosition.left	= curCard.rOriginalPosition.left;
	    				curCard.rMovePosition.top = curCard.rOriginalPosition.top;
	    			}
	    			else {
	    				// The view's present left and top become the start point of the move
	    				// animation.
	    				curCard.rMovePosition.left = curCard.currentImgView.getLeft();
	    				curCard.rMovePosition.top = curCard.currentImgView.getTop();
	    			}
	    			// rOriginalPosition becomes the target: left and top come from the opponent,
	    			// while right and bottom hold the card width and height. rCardPosition is kept
	    			// equal to it.
	    			curCard.rOriginalPosition.left = (int)receivedCard.xCoOrd;
	    			curCard.rOriginalPosition.top  = (int)receivedCard.yCoOrd;
	    			curCard.rOriginalPosition.right = curCard.mCardWidth;
	    			curCard.rOriginalPosition.bottom = curCard.mCardHeight;
	    			
	    			curCard.rCardPosition.set(curCard.rOriginalPosition);
    				cardManagement.startMoveAnimation(curCard, ManageCards.ADD_CARD_ANIMATION);
    			}
    			break;
    		case MatchClientService.ACTION_ADD_CARD:
    			// Opponent added a card to the table
    			curCard = imgViewTouchListener.getCurrentCard();
    			receivedCard = (ReceiveDetailQueue.ReceiveDetails) msg.obj;
    			cardManagement.addOpponentCard(receivedCard, imgViewTouchListener);
    			
    			if (curCard != null && curCard.currentImgView != null) {
        			curCard.currentImgView.bringToFront();
        			if (curCard.IsMyCard) {
        				if (curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN) {
        					showZoomImgTitleBar(curCard, true);
                   	    }
        			}
        		}
    			
    			btnImgDice.bringToFront();
    			break;
    		case MatchClientService.ACTION_ROLL_DICE:
    			// Opponent rolled the dice
    			receivedCard = (ReceiveDetailQueue.ReceiveDetails) msg.obj;
    			// An out-of-range die value from the network is ignored rather than used as an
    			// index into diceImgID.
    			if (receivedCard.diceNo >= 0 && receivedCard.diceNo < diceImgID.length) {
    				btnImgDice.setImageResource(diceImgID[receivedCard.diceNo]);
    			}
    			break;
    		case MatchClientService.ACTION_PLAYER_LEFT:
    			if (mIsPlayerConnected) {
    				String playerLeft = (String) getResources().getText(R.string.server_player_left);
    				//Remove Cards for player
    				if (msg.arg1 > 0) {
    					if (cardManagement.removeOpponentCards((String) msg.obj)) {
    						playerLeft += (String) getResources().getText(R.string.server_player_left_cards_removed);
    					}
    				}
    				else {
    					// Otherwise everyone has gone: the service is dropped, all opponent cards
    					// are cleared, and the button returns to its connect label.
    					playerLeft = (String) getResources().getText(R.string.server_all_players_left);
    					stopService();
    					cardManagement.removeOpponentCards(null);
    					btnConnect.setText(getResources().getText(R.string.server_connect_btn));
    				}
    				
            		if (mConnectionDialog.isShowing()) {
    					mConnectionDialog.dismiss();
    				}
    				
            		Toast toastPlayerLeft = Toast.makeText(getApplicationContext(), playerLeft, Toast.LENGTH_LONG);
    				toastPlayerLeft.setGravity(Gravity.CENTER, 0, 0);
    				toastPlayerLeft.show();
    			}
    			break;
    		case MatchClientService.ACTION_CONNECTED:
    			// Connection status reported by the service
            	if ((Boolean) msg.obj) {
            		if (!mIsPlayerConnected) {
            			((TextView) mConnectionDialog.findViewById(R.id.connectStatus)).setText(getResources().getText(R.string.server_connected));
            		}
            	}
            	else {
            		// On failure the cancel button gets the OK label. In onClick, that label with
            		// no player connected stops the service and closes the dialog.
            		stopService();
            		
            		((ProgressBar) mConnectionDialog.findViewById(R.id.connect_progress)).setVisibility(View.GONE);
            		((TextView) mConnectionDialog.findViewById(R.id.connectStatus)).setText(getResources().getText(R.string.server_connection_failed));
            		((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).setText(getResources().getText(R.string.server_connected_ok_btn));
            	}
    			break;
    		case MatchClientService.ACTION_MATCH_CONNECTION_LOST:
    			// Connection to the match maker server was lost
    			if (mConnectionDialog.isShowing()) {
    				mConnectionDialog.dismiss();
    			}
    			stopService();
    			cardManagement.removeOpponentCards(null);
    			btnConnect.setText(getResources().getText(R.string.server_connect_btn));
    			showDialog(SHOW_MATCH_SERVER_CONNECTION_LOST);
    			break;
    		case MatchClientService.ACTION_PLAYER_JOINED:
    			mIsPlayerConnected = true;
    			String playerID = (String) msg.obj;
    			
    			((ProgressBar) mConnectionDialog.findViewById(R.id.connect_progress)).setVisibility(View.GONE);
        		((TextView) mConnectionDialog.findViewById(R.id.connectStatus)).setText(getResources().getText(R.string.server_connected_player) + "\n" + playerID);
        		
        		// The label given to connect_cancel here decides what onClick does with it. With
        		// cards already dealt, the user can share the table or clear it. With an empty
        		// table, only OK is offered.
        		if (cardManagement.getDealtCardsVector().size() > 0) {
        			btnConnect.setText(getResources().getText(R.string.server_disconnect_btn));
        			((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).setText(getResources().getText(R.string.server_connected_share_table_btn));
        			((Button) mConnectionDialog.findViewById(R.id.btnClear_Table)).setVisibility(View.VISIBLE);
        		}
        		else {
        			((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).setText(getResources().getText(R.string.server_connected_ok_btn));
        		}
    			break;
    		case MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE:
    			// Sharing the game table has finished
    			if (mConnectionDialog.isShowing()) {
    				((ProgressBar) mConnectionDialog.findViewById(R.id.connect_progress)).setVisibility(View.GONE);
            		((TextView) mConnectionDialog.findViewById(R.id.connectStatus)).setText(getResources().getText(R.string.server_share_game_table_done));
            		((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).setVisibility(View.VISIBLE);
            		((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).setText(getResources().getText(R.string.server_connected_ok_btn));
            		((Button) mConnectionDialog.findViewById(R.id.btnClear_Table)).setVisibility(View.GONE);
    			}
    			else {
    				Toast.makeText(getApplicationContext(), getResources().getText(R.string.server_share_game_table_done), Toast.LENGTH_LONG).show();
    			}
    			break;
    		}
    	}	
    };	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The window title is removed before setContentView, since window features cannot be
		// requested after content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.tablegame_design);
		layoutGameTableTitleBar = (RelativeLayout) findViewById(R.id.game_table_header);
		
		parentLayout 		= (RelativeLayout) findViewById(R.id.tableGame);
		btnImgCloseCard 	= (ImageButton) findViewById(R.id.removeCard);
		btnImgMailCard 		= (ImageButton) findViewById(R.id.mailCard);
		btnImgDice	 		= (ImageView) findViewById(R.id.btnDice);
		btnConnect			= (Button)	findViewById(R.id.connect);
		
		btnImgDice.setAlpha(175);
				
		((TextView) findViewById(R.id.txtTagName)).setText("All Tags");
		
		// The mail and close buttons start hidden, because no card is zoomed yet.
		showZoomImgTitleBar(null, false);
		
		// Read from the layout params rather than the measured height, because no layout pass has
		// run yet in onCreate.
		gameTableTitleBarHeight = layoutGameTableTitleBar.getLayoutParams().height;
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels;
		
		// The order matters. FlipCard3D and ManageCards post to mHandler, ImageViewTouchListener
		// needs both, and ManageCards must then get the listener back.
		flipCard3D = new FlipCard3D(mHandler);
		cardManagement = new ManageCards(this, flipCard3D, parentLayout, mHandler, this);
		imgViewTouchListener = new ImageViewTouchListener(flipCard3D, cardManagement, mHandler);
		imgViewTouchListener.setImageMoveListener(imgMoveListener);
		cardManagement.setTouchListener(imgViewTouchListener);
		
		mDatabaseAdapter = new PokeMakerDatabaseAdapter(this);
		cardManagement.loadCardsByTagID(mDatabaseAdapter, mCurrentTagID);
		
		int[] buttonIDS = {R.id.deck, R.id.done};
		for (int i = 0; i < buttonIDS.length; i++) {
			Button btnSetListener = (Button) findViewById(buttonIDS[i]);
			btnSetListener.setOnClickListener(this);	
		}
		btnConnect.setOnClickListener(this);
		btnImgMailCard.setOnClickListener(this);
		btnImgCloseCard.setOnClickListener(this);
		btnImgDice.setOnClickListener(this);
		
		// Shows a random die face from the start. It is not sent, because no service is bound yet.
		mDiceNo	= new Random().nextInt(6);
		btnImgDice.setImageResource(diceImgID[mDiceNo]);
		
		parentLayout.setOnClickListener(this);
		
		// Runs last because it needs the screen size, the title bar height, the dice view and
		// ManageCards' back-card bitmap.
		calculateCardHeightAndWidth();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// doCleanUp can run more than once, from the done button, back press and onDestroy. Its
		// null checks and stopService's mIsServiceStarted flag let later calls pass.
		doCleanUp();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		doCleanUp();
	}
	
	/**
	 * Releases the static bitmap, canvas and paints as well, since static fields outlive this
	 * activity instance. stopService runs first, while mMsgServiceHandler is still set.
	 */
	private void doCleanUp() {
		
		Log.d("Test", "doCleanUp() Called");
		stopService();
		if (mBmpOffscreen != null) {
			mBmpOffscreen.recycle();
			mBmpOffscreen = null;
		}
		mCanvasOffScreen = null;
		mMatrixOffScreenBitmap = null;
		
		mPaintClearBitmap = null;

		mPaintFineEdgeBitmap = null;
		
		if (cardManagement != null) {
			cardManagement.destroy();
			 cardManagement = null;
		}
		
		mDatabaseAdapter = null;
		flipCard3D = null;
		curCard = null;
		mMsgServiceHandler = null;
		mMsgActivityHandler = null;
		mConnectionDialog	= null;
		System.gc();
	}
	
	
	/**
	 * Returns the one shared mBmpOffscreen buffer, not a new bitmap, so each call with a different
	 * source overwrites what earlier callers got. A null or recycled source gives null. It needs
	 * calculateCardHeightAndWidth to have run first.
	 */
	public static Bitmap getResizeBitmap(Bitmap bmpSrc) {
		Bitmap bmpResized = null;
		
		if (bmpSrc != null && !bmpSrc.isRecycled()) {
			if (mBmpResizedLast == bmpSrc) {
				bmpResized = mBmpOffscreen;
			}
			else {
				// Otherwise the buffer is cleared to transparent and the source is drawn at the
				// top left, scaled to CARD_WIDTH by CARD_HEIGHT. The rest of the rotated-size
				// buffer stays empty.
				mBmpResizedLast = bmpSrc;
				//Clear background
				mCanvasOffScreen.drawPaint(mPaintClearBitmap);
				
				mMatrixOffScreenBitmap.reset();
				// Scale it to the card size
				mMatrixOffScreenBitmap.preScale((float) CurrentCard.CARD_WIDTH/bmpSrc.getWidth(),
						(float) CurrentCard.CARD_HEIGHT/bmpSrc.getHeight());
				
				//Draw The Source Bitmap
				mCanvasOffScreen.drawBitmap(bmpSrc, mMatrixOffScreenBitmap, mPaintFineEdgeBitmap);
				// Resets the shared matrix to identity for the next call.
				mMatrixOffScreenBitmap.set(null);
				bmpResized = mBmpOffscreen;	
			}
		}
		return bmpResized;
	}
    
	/**
	 * curCard must be non-null when show is true. The mail button sits 5 pixels inside the card's
	 * top left. The close button sits 10 pixels in from the right edge, for example left 40 and
	 * width 360 give 40+360-30-10 = 360.
	 */
	public void showZoomImgTitleBar(CurrentCard curCard, boolean show) {
		if (!show) {
			btnImgMailCard.setVisibility(View.GONE);
			btnImgCloseCard.setVisibility(View.GONE);
		}
		else {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(CLOSE_MAIL_IMG_WIDTH, CLOSE_MAIL_IMG_HEIGHT);
			btnImgMailCard.setVisibility(View.VISIBLE);
			lp.leftMargin = curCard.rMovePosition.left + 5;
			lp.topMargin = curCard.rMovePosition.top + 5;
			
			Log.d("Title Position:", "x: " + lp.leftMargin + "y :" + lp.topMargin + "w: " + lp.width + "h: " + lp.width);
			
			btnImgMailCard.setLayoutParams(lp);
			btnImgMailCard.bringToFront();
    		
    		btnImgCloseCard.setVisibility(View.VISIBLE);
    		RelativeLayout.LayoutParams lpImgClose = new RelativeLayout.LayoutParams(CLOSE_MAIL_IMG_WIDTH, CLOSE_MAIL_IMG_HEIGHT);
    		lpImgClose.leftMargin = curCard.rMovePosition.left + curCard.rMovePosition.right - CLOSE_MAIL_IMG_WIDTH - 10;
    		lpImgClose.topMargin = curCard.rMovePosition.top + 5;

    		Log.d("Title Position:", "x: " + lpImgClose.leftMargin + "y :" + lpImgClose.topMargin + "w: " + lpImgClose.width + "h: " + lpImgClose.width);
			
    		btnImgCloseCard.setLayoutParams(lpImgClose);
			btnImgCloseCard.bringToFront();
		}  				
	}	

	
	/**
	 * For example, with an 800 pixel tall screen and a 50 pixel title bar, the available height is
	 * 750, so the card is 150 high. A 480 pixel wide screen makes it 120 wide. The zoomed size is
	 * then 150+450 = 600 high and 120+240 = 360 wide.
	 */
	private void calculateCardHeightAndWidth() {
		int availableScreenHeight = screenHeight - gameTableTitleBarHeight;
		
		CurrentCard.CARD_HEIGHT = availableScreenHeight/MAX_CARD_ROTATION;
		CurrentCard.CARD_WIDTH = screenWidth/4;
		
		CurrentCard.CARD_ZOOM_HEIGHT = CurrentCard.CARD_HEIGHT + ((CurrentCard.CARD_HEIGHT * 300/100));
		CurrentCard.CARD_ZOOM_WIDTH  = CurrentCard.CARD_WIDTH + ((CurrentCard.CARD_WIDTH * 200/100));
		
		Log.d("Card Details : ", "Card Width : " + CurrentCard.CARD_WIDTH + " Card Height : " + CurrentCard.CARD_HEIGHT);
		
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)btnImgDice.getLayoutParams();
		// The die image is drawn a little smaller than a card, by 20 pixels in height and 10 in
		// width.
		lp.height = CurrentCard.CARD_HEIGHT - 20;
		lp.width = CurrentCard.CARD_WIDTH - 10;
		
		btnImgDice.setLayoutParams(lp);

		//Initialise Off-Screen Bitmap to resize
		Matrix rotateMatrix	= new Matrix();
		// The back card is scaled to card size and rotated by MAX_CARD_ROTATION degrees.
		// createBitmap then returns its bounding box, which is wider and taller than the card.
		// That box sets the off-screen buffer size, so a rotated card is not clipped.
		rotateMatrix.postRotate(MAX_CARD_ROTATION);
		rotateMatrix.preScale((float) CurrentCard.CARD_WIDTH/cardManagement.mBmpBackCard.getWidth(),
						            (float) CurrentCard.CARD_HEIGHT/cardManagement.mBmpBackCard.getHeight());
		
		Bitmap bmp1 = Bitmap.createBitmap(cardManagement.mBmpBackCard, 0, 0, cardManagement.mBmpBackCard.getWidth(), cardManagement.mBmpBackCard.getHeight(), rotateMatrix, true);
		mOffScreenBmpHeight = bmp1.getHeight();
		mOffScreenBmpWidth = bmp1.getWidth();
		
		rotateMatrix.set(null);
		bmp1.recycle();
		
		//Set Off screen Buffer
		mBmpOffscreen = Bitmap.createBitmap(mOffScreenBmpWidth, mOffScreenBmpHeight, Bitmap.Config.ARGB_8888);
		mCanvasOffScreen = new Canvas(mBmpOffscreen);
		mMatrixOffScreenBitmap = new Matrix();
		
		mPaintClearBitmap = new Paint();
		mPaintClearBitmap.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

		mPaintFineEdgeBitmap = new Paint();
		mPaintFineEdgeBitmap.setFilterBitmap(true);		
	}
	

	
	/**
	 * The height below the title bar, which is the same value used to size the cards.
	 */
	public static int getAvailableScreenHeight() {
		return screenHeight - gameTableTitleBarHeight;
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogID) {
		Dialog dlg = null;
		switch (dialogID) {
		case SHOW_DECK_OPTION_DIALOG:
			dlg = createDeckOptionsDialog();
			break;
		case SHOW_DECK_EMPTY_DIALOG:
			AlertDialog dlgNoCardsAvailable = new AlertDialog.Builder(this).create();
			dlgNoCardsAvailable.setTitle("Empty");
			dlgNoCardsAvailable.setMessage(getResources().getString(R.string.gametable_no_cards_available) + "\n" + getResources().getString(R.string.gametable_empty_deck));
			
			dlgNoCardsAvailable.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} 
			});
			dlg = dlgNoCardsAvailable;
			break;
		case SHOW_CONNECTING_DIALOG:
			// The reference is kept in a field, because service messages and button clicks update
			// this dialog's status text, progress bar and buttons long after it is created.
			mConnectionDialog = new Dialog(this);
			mConnectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mConnectionDialog.setContentView(R.layout.gametable_server_connecting_screen);
			((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).setOnClickListener(this);
			((Button) mConnectionDialog.findViewById(R.id.btnClear_Table)).setOnClickListener(this);
			((Button) mConnectionDialog.findViewById(R.id.btnClear_Table)).setVisibility(View.GONE);
			// Not cancelable, so the user must choose one of its buttons. That keeps the service
			// state and the button labels in step.
			mConnectionDialog.setCancelable(false);
			
			dlg = mConnectionDialog;
			break;
		case SHOW_MATCH_SERVER_CONNECTION_LOST:
		// The player-left ID shows the same connection-lost text.
		case SHOW_PLAYER_LEFT:
			if (mConnectionDialog.isShowing()) {
				mConnectionDialog.dismiss();
			}
			
			AlertDialog dlgMatchMakerServerConnectionLost = new AlertDialog.Builder(this).create();
			
			dlgMatchMakerServerConnectionLost.setTitle("Info");
			dlgMatchMakerServerConnectionLost.setMessage(getResources().getString(R.string.server_matchmaker_connection_lost));
			
			dlgMatchMakerServerConnectionLost.setButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				} 
			});
			dlg = dlgMatchMakerServerConnectionLost;
			break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int dialogID, Dialog dialog) {
		switch (dialogID) {
		case SHOW_CONNECTING_DIALOG:
			// Setting the content view again resets the status text, progress bar and buttons to
			// the layout defaults on every showing. The click listeners must then be attached
			// again to the new views.
			dialog.setContentView(R.layout.gametable_server_connecting_screen);
			mConnectionDialog.setCancelable(false);
			((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).setOnClickListener(this);
			((Button) mConnectionDialog.findViewById(R.id.btnClear_Table)).setOnClickListener(this);
			((Button) mConnectionDialog.findViewById(R.id.btnClear_Table)).setVisibility(View.GONE);
			break;
		}
	}
	
	public void onClick(View v) {
		// A tap on the empty table zooms out whichever card is zoomed in.
		if (v.getId() == R.id.tableGame) {
			curCard = imgViewTouchListener.getCurrentCard();
			if (curCard != null) {
				if (curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN) {
					  flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT);
				}
			}
		} else if (v.getId() == R.id.deck) {
			showDialog(SHOW_DECK_OPTION_DIALOG);
			btnImgDice.bringToFront();
		}
		else if (v.getId() == R.id.connect) {
			ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conManager.getActiveNetworkInfo();
			if ((netInfo != null) && netInfo.isConnected()) {
					// The connect button's current label decides the action. Both here and in the
					// handler the label is read from the same string resource, so the comparison
					// follows resource changes.
					if (((String) btnConnect.getText()).equalsIgnoreCase((String) getResources().getText(R.string.server_disconnect_btn))) {
					stopService();
					cardManagement.removeOpponentCards(null);
					btnConnect.setText(getResources().getText(R.string.server_connect_btn));
				}
				else {
					// The service is bound on the application context, and stopService unbinds on
					// that same context. onServiceConnected then sends the connect request.
					getApplicationContext().bindService(new Intent(this, MatchClientService.class), this, Context.BIND_AUTO_CREATE);
					showDialog(SHOW_CONNECTING_DIALOG);
				}	
			}
			else {
				Toast.makeText(this, getResources().getText(R.string.server_net_connection_disabled), 2000).show();
			}
		}
		else if (v.getId() == R.id.done) {
			doCleanUp();
			finish();
		}
		else if (v.getId() == R.id.btnDice) {
			// Rolls 0 to 5 locally, then sends the index so that the opponent shows the same face.
			mDiceNo	= new Random().nextInt(6);
			btnImgDice.setImageResource(diceImgID[mDiceNo]);
			Log.d("Dice Button", "Dice Height : " + btnImgDice.getHeight() + "Dice Width : " + btnImgDice.getWidth());
			sendCardDetailToOpponent(MatchClientService.ACTION_ROLL_DICE, mDiceNo, null);
		}
		else if (v.getId() == R.id.removeCard) {
			showZoomImgTitleBar(null, false);
			curCard = imgViewTouchListener.getCurrentCard();
			// The card is marked for removal, and HANDLE_ZOOM_OUT_COMPLETE removes it once the
			// zoom-out ends. The opponent is told at once.
			flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT);
			curCard.shouldRemove = true;
			sendCardDetailToOpponent(MatchClientService.ACTION_REMOVE_CARD, 0, curCard);
		}
		else if (v.getId() == R.id.mailCard) {
			curCard = imgViewTouchListener.getCurrentCard();
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("image/png");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] {});
			i.putExtra(Intent.EXTRA_SUBJECT, curCard.mcardName);
			// insertImage stores the card's front bitmap in the device image store. The returned
			// content URI is then attached for the share chooser.
			i.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), curCard.bmpCardFront, "emailImage", null)));
			i.putExtra(Intent.EXTRA_TEXT, CardResourceOptionsActivity.EMAIL_TEXT);
			startActivity(Intent.createChooser(i, ""));
		}
		else if (v.getId() == R.id.connect_cancel) {
			// The three labels this button can carry, set by the handler, select three actions: OK
			// closes the dialog, share table sends the dealt cards, and any other label cancels
			// the connection.
			if (((String) ((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).getText()).equalsIgnoreCase((String) getResources().getText(R.string.server_connected_ok_btn))) {
				if (!mIsPlayerConnected) {
					stopService();
					mConnectionDialog.dismiss();
				}
				else {
					btnConnect.setText(getResources().getText(R.string.server_disconnect_btn));
					mConnectionDialog.dismiss();
				}
			}
			else if (((String) ((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).getText()).equalsIgnoreCase((String) getResources().getText(R.string.server_connected_share_table_btn))) {
				((ProgressBar) mConnectionDialog.findViewById(R.id.connect_progress)).setVisibility(View.VISIBLE);
        		((TextView) mConnectionDialog.findViewById(R.id.connectStatus)).setText(getResources().getText(R.string.server_share_game_table));
        		((Button) mConnectionDialog.findViewById(R.id.connect_cancel)).setVisibility(View.GONE);
        		((Button) mConnectionDialog.findViewById(R.id.btnClear_Table)).setVisibility(View.GONE);
        		// The dialog becomes cancelable while sharing runs, because its only buttons are
        		// hidden. ACTION_SHARE_INITIAL_GAME_TABLE later shows OK again.
        		mConnectionDialog.setCancelable(true);
				sendCardDetailToOpponent(cardManagement.getDealtCardsVector());
			}
			else {
				stopService();
				mConnectionDialog.dismiss();
			}
		}
		else if (v.getId() == R.id.btnClear_Table) {
			cardManagement.clearTable();
			mConnectionDialog.dismiss();
		}
		else if (v.getId() == R.id.faceUpOrDown) {
			// Flips the stored face choice on each toggle click. It applies to cards dealt
			// afterward.
			mIsFaceUP = !mIsFaceUP;
		} 
		else if (v.getId() == R.id.topCardBtn)	 {
			cardManagement.addCardToGameTable(mIsFaceUP, true, ManageCards.ADD_TOP_CARD, imgViewTouchListener);
		}
		else if (v.getId() == R.id.randomCardBtn) {
			cardManagement.addCardToGameTable(mIsFaceUP, true, ManageCards.ADD_RANDOM_CARD, imgViewTouchListener);
		}
		else if (v.getId() == R.id.shuffleBtn) {
			cardManagement.shuffleUnDealtCards();
		}
		else if (v.getId() == R.id.clearTableBtn) {
			//Send message to remove all cards from the opponents phone/tablet
			sendCardDetailToOpponent(MatchClientService.ACTION_REMOVE_ALL_CARDS, 0, null);
			cardManagement.clearTable();
		}
		else if (v.getId() == R.id.tagChangeBtn) {
			showZoomImgTitleBar(null, false);
			// Sent before removeDealtCardsFromGame for the same reason as with clearing the table.
			sendCardDetailToOpponent(MatchClientService.ACTION_REMOVE_ALL_CARDS, 0, null);
			cardManagement.removeDealtCardsFromGame();
			Intent intent = new Intent(this, ChangeTagResourceActivity.class);
			startActivityForResult(intent, INTENT_LAUNCH_CHANGE_TAG);
		}
		else if (v.getId() == R.id.searchCardBtn) {
			curCard = imgViewTouchListener.getCurrentCard();
			if (curCard != null) {
				if (curCard.curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN) {
					  flipCard3D.startAnimation(curCard, FlipCard3D.ANIMATION_ZOOM_OUT);
				}
			}
			if (cardManagement.isUnDealtCardsAvailable()) {
				// Two parallel lists, where index i of the names matches index i of the IDs. They
				// are filled from the undealt cards in their current order.
				ArrayList<String> undealtCardNames = new ArrayList<String>();
				ArrayList<Integer> undealtCardIDs = new ArrayList<Integer>();
				for (int i = 0; i < cardManagement.getUnDealtCardsCount(); i++) {
					undealtCardNames.add(cardManagement.getUnDealtCardAT(i).cardName);
					undealtCardIDs.add(cardManagement.getUnDealtCardAT(i).cardID);
				}
				Intent intent = new Intent(this, SearchForCardResourceActivity.class);
				intent.putExtra("undealtCardNames", undealtCardNames);
				intent.putExtra("undealtCardIDs", undealtCardIDs);
				startActivityForResult(intent, INTENT_LAUNCH_SEARCH_CARDS);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case INTENT_LAUNCH_CHANGE_TAG:
			if (resultCode == Activity.RESULT_OK) {
				((TextView) findViewById(R.id.txtTagName)).setText(data.getStringExtra("changedTagName"));
				int newTagID = data.getIntExtra("changedTagID", -1);
				if (newTagID != -1 && mCurrentTagID != newTagID) {
					showZoomImgTitleBar(null, false);
					mCurrentTagID = newTagID;
					cardManagement.loadCardsByTagID(mDatabaseAdapter, newTagID);
				}
			}
			break;
		case INTENT_LAUNCH_SEARCH_CARDS:
			if (resultCode == Activity.RESULT_OK) {
				ArrayList<Integer> searchedCards = data.getIntegerArrayListExtra("searchedCards");
				// The search screen returns card IDs. ManageCards deals them with the current face
				// choice, then the die is raised above them.
				cardManagement.addSearchedCardsToGameTable(searchedCards, mIsFaceUP, imgViewTouchListener);
				btnImgDice.bringToFront();
			}
			break;	
		}
	}
	
	/**
	 * Sends the whole dealt vector as one ACTION_SHARE_INITIAL_GAME_TABLE request. It is used by
	 * the share button after a player joins.
	 */
	public void sendCardDetailToOpponent(Vector<CurrentCard> dealtCardsDetail) {
		// Nothing is sent unless a player is connected. REQUEST_SEND_CARD_DETAIL carries the detail
		// to the service.
		if (mIsPlayerConnected) {
			SendDetailQueue.SendCardDetails cardDetail = new SendDetailQueue.SendCardDetails();
			cardDetail.actionType = MatchClientService.ACTION_SHARE_INITIAL_GAME_TABLE;
			cardDetail.dealtCardDetails = dealtCardsDetail;
			
			Message msg = Message.obtain();
			msg.what = MatchClientService.REQUEST_SEND_CARD_DETAIL;
			msg.obj = cardDetail;
			try {
				// mMsgServiceHandler is set by then, because mIsPlayerConnected only becomes true
				// after the service has connected.
				mMsgServiceHandler.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Builds one SendCardDetails whose content depends on actionType: a die value, a card, or a
	 * comma-joined ID list. It then hands the details to the service. Nothing is sent while no
	 * player is connected.
	 */
	public void sendCardDetailToOpponent(int actionType, int diceNo, CurrentCard curCard) {
		if (mIsPlayerConnected) {
			SendDetailQueue.SendCardDetails cardDetail = new SendDetailQueue.SendCardDetails();
			cardDetail.actionType = actionType;
			Vector<RawCardDetail> dealtCardsVector;
			StringBuffer sb;
			switch (actionType) {
			case MatchClientService.ACTION_ROLL_DICE:
				cardDetail.diceNo = diceNo;
				break;
			case MatchClientService.ACTION_MOVE_CARD:
				// A move records the view's final left and top on the card before attaching it, so
				// the opponent gets the spot where the drag ended.
				curCard.imgViewX = curCard.currentImgView.getLeft();
				curCard.imgViewY = curCard.currentImgView.getTop();
				// falls through to attach the card
			case MatchClientService.ACTION_REMOVE_CARD:
			case MatchClientService.ACTION_FLIP_CARD:
			case MatchClientService.ACTION_ADD_CARD:
				cardDetail.curCard = curCard;
				break;
			case MatchClientService.ACTION_REMOVE_ALL_CARDS:
				dealtCardsVector = cardManagement.getDealtCardDetails();
				if (dealtCardsVector.size() > 0) {
					sb = new StringBuffer();
					for (int i = 0; i < dealtCardsVector.size(); i++) {
						sb.append(dealtCardsVector.get(i).cardID);
						sb.append(GameTableActivity.REMOVED_CARD_ID_SEPERATOR);
					}
					
					// Drops the separator after the last ID, so that 12, 7 and 30 give "12,7,30".
					sb.deleteCharAt(sb.length() - 1);
					
					cardDetail.removedCardIDS = sb.toString();
				}
				else {
					// With no dealt cards there is nothing to remove, so no message is sent.
					return;
				}
				
				break;
			}
			
			Message msg = Message.obtain();
			msg.what = MatchClientService.REQUEST_SEND_CARD_DETAIL;
			msg.obj = cardDetail;
			try {
				mMsgServiceHandler.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * Builds the deck menu with its six action buttons and the face toggle, all routed to this
	 * activity's onClick. The window background is made transparent so that only the custom layout
	 * shows.
	 */
	private Dialog createDeckOptionsDialog() {
		Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.gameboard_resource_custom_dialog);
		Button dlgButton;
		int[] buttonIDS = {R.id.topCardBtn, R.id.randomCardBtn, R.id.searchCardBtn, R.id.clearTableBtn, R.id.shuffleBtn,
				R.id.tagChangeBtn};
		for (int i = 0; i < buttonIDS.length; i++) {
			dlgButton = (Button)dlg.findViewById(buttonIDS[i]);
			dlgButton.setOnClickListener(this);
		}
		ToggleButton tglbtnFaceUpOrDown = (ToggleButton)dlg.findViewById(R.id.faceUpOrDown);
		tglbtnFaceUpOrDown.setOnClickListener(this);
		
		dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		return dlg;
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		// The activity's own Messenger is registered first, so that the service has somewhere to
		// report once REQUEST_CONNECT starts the connection.
		mMsgServiceHandler = new Messenger(service);
		mMsgActivityHandler = new Messenger(mHandler);
		mIsServiceStarted = true;
		try {
			// Hand the activity's messenger to the service, then ask it to connect
			Message msg = Message.obtain();
			msg.what = MatchClientService.SET_ACTIVITY_HANDLER;
			msg.obj = mMsgActivityHandler;
			mMsgServiceHandler.send(msg);
			
			msg = Message.obtain();
			msg.what = MatchClientService.REQUEST_CONNECT;
			mMsgServiceHandler.send(msg);

		} catch (RemoteException e) {
		}	
	}

	/**
	 * Called when the service process goes away unexpectedly. Clearing both flags stops further
	 * sends, and stops stopService from trying to unbind.
	 */
	public void onServiceDisconnected(ComponentName name) {
		mMsgServiceHandler = null;
		mIsServiceStarted = false;
		mIsPlayerConnected = false;
	}

	/**
	 * Restacks the dragged card, then the die, then the title bar, so that the die and the header
	 * stay above any card.
	 */
	public static void setDiceAndImgTitleBarOnTop(CurrentCard curCard) {
		curCard.currentImgView.bringToFront();
		btnImgDice.bringToFront();
		layoutGameTableTitleBar.bringToFront();
	}
	
	/**
	 * REQUEST_DISCONNECT is sent before unbinding, while the messenger still reaches the service.
	 * mIsPlayerConnected is cleared in every case, so later sends stop.
	 */
	private void stopService() {
		if (mIsServiceStarted) {
			// Ask the service to close its connection
			Message msg = Message.obtain();
			msg.what = MatchClientService.REQUEST_DISCONNECT;
			try {
				mMsgServiceHandler.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			getApplicationContext().unbindService(this);
			mIsServiceStarted = false;
		}
		mIsPlayerConnected = false;
	}
}
