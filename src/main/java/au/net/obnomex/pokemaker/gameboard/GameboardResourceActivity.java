/*
 * Runs a two-player card table. Cards of the selected tag are loaded from the database into an
 * undealt deck, and a touch on a dealt card can drag, flip or zoom it. Dice rolls, deals, drags
 * and flips go to the other player as JSON through the matchmaking Match, with positions as
 * fractions of screen size. Incoming packets pass from dataReceivedFromPlayer through DataQueue to
 * a DataConsumer thread, and handleChunk then posts the changes to mHandler so the views change on
 * the UI thread. A separate Bluetooth path serialises a card with Java serialisation, sends it
 * with BluetoothChatService and reports connection state through the same mHandler.
 */
package au.net.obnomex.pokemaker.gameboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.net.obnomex.match.api.Match;
import au.net.obnomex.match.api.Matchmaker;
import au.net.obnomex.match.api.MatchmakerClient;
import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.GameboardCardResource;
import au.net.obnomex.pokemaker.exchangecards.BluetoothChatService;
import au.net.obnomex.pokemaker.exchangecards.DeviceListActivity;
import au.net.obnomex.pokemaker.gameboard.GameboardResourceFrameLayout.LayoutParams;
import au.net.obnomex.pokemaker.matchapi.AndroidMatchmaker;

import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Set;

import org.json.simple.JSONObject;

/**
 * Acts both as the touch listener for every card view and as the MatchmakerClient that receives
 * match callbacks, so the state below is shared by UI callbacks, the card-loading task and the
 * consumer thread.
 */
public class GameboardResourceActivity extends Activity implements
		OnTouchListener, MatchmakerClient {

	/**
	 * Null until setupMatchmaker runs; every network send checks it and only sends when the match
	 * has exactly one other player.
	 */
	protected Match match;
	protected Matchmaker matchmaker;

	private static final String ALTERNATE_UUID = "22222";

	private static final String THIRD_UUID = "33333";

	/**
	 * The deck: index 0 is the top card that dealTopCard takes, and a card received from the other
	 * player is inserted at index 0 so that it is the next card dealt.
	 */
	private ArrayList<GameboardCardResource> mUndealtCardViews;
	/**
	 * Cards currently on the board; getCard and getGameboardCard find a card by comparing view
	 * identity against this list.
	 */
	private ArrayList<GameboardCardResource> mDealtCardViews;

	private static final boolean DEBUG = true;
	private int mOldX;
	private int mOldY;
	/**
	 * Pixels a finger must move on either axis before a touch becomes a drag; dialog ids and
	 * request codes below share one number space, so each value is distinct.
	 */
	public static final int MOVEMENT_SENSITIVITY = 5;
	public static final int WARN_DECK_FULLY_DEALT = 7;
	public static final int WARN_ALL_CARDS_ON_GAMEBOARD = 8;
	public static final int SEARCH_FOR_CARDS = 11;
	public static final int SHOW_CONNECT_OPTIONS = 10;
	public static final int CHANGE_TAG = 9;
	public static final int SHOW_GAMEBOARD_OPTIONS = 6;
	public static final int SEND_CARDNAME = 14;
	public static final int SEND_CARDHP = 15;
	public static final int SEND_CARDPOKEDEX = 16;
	public static final int SEND_CARDIMAGE = 17;
	private CardResourceDragLayer mDragLayer;
	private Random mRand;
	private DataQueue mDataQueue;
	private DataConsumer mDataConsumer;
	private int mScreenWidth;
	private int mScreenHeight;
	private DragListener mDragListener;
	/**
	 * Card last tapped, which the zoom, remove and Bluetooth send actions all work on.
	 */
	private GameboardCardResource mCurrentMaximisedCard;
	private PokeMakerDatabaseAdapter mDatabaseAdapter;
	private RelativeLayout mGameboardRl;
	/**
	 * Set by the remove button so that, when the reverse zoom ends, the card also slides off the
	 * screen.
	 */
	private boolean shouldDealOut;
	private TextView mCommunicationLogTv;
	private ImageButton mDiceBtn;
	private CardResourceDragController mDragController;
	private ImageButton mGameboardOptionsBtn;
	private Button mCurrentTagBtn;
	private ImageButton mConnectBtn;
	private ArrayAdapter<String> mConversationArrayAdapter;
	private Dialog mConnectDialog;
	private ListView mConversationView;
	private ImageButton mSendCardBtn;
	private ImageButton mRemoveCardBtn;
	/**
	 * This view is used to catch touch events so that we can execute a function
	 * when the user touches anywhere but inside the maximised card.
	 */
	private ImageView mInvisibleIv;
	/**
	 * Zero means no tag is chosen and StartLoadingAllCards loads every card.
	 */
	private int mCurrentTagID;
	/**
	 * Becomes true only when the chat service reports a connected device name;
	 * sendCardOverBluetooth sends directly only after that.
	 */
	public boolean isBluetoothEnabled;
	private String mConnectedDeviceName = null;

	private Bitmap mThumbBm;
	private int mThumbWidth;
	private int mThumbHeight;
	/**
	 * Last rolled value; rollDice sends this field rather than its argument, so both callers set
	 * it before calling.
	 */
	private int mDiceNo;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	// Layout Views
	private Button mSendButton;

	// String buffer for outgoing messages
	private StringBuffer mOutStringBuffer;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter;
	// Member object for the chat services
	private BluetoothChatService mChatService = null;
	private static final String TAG = "BluetoothChat";

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	public static final int REQUEST_ENABLE_BT = 13;
	public static final int REQUEST_CONNECT_DEVICE = 12;

	private AnimationSet mZoomIn;
	private Animation mTranslate;
	private Animation mScale;

	private static final int HVGA_SCREEN_WIDTH = 320;
	private static final int HVGA_SCREEN_HEIGHT = 480;
	/**
	 * True while a card is zoomed in; the invisible view and the zoom listener read it to decide
	 * between showing and hiding the card's action buttons.
	 */
	protected boolean isMax;
	private AsyncTask<Void, Void, Void> mLoadCardsTask;

	// The action listener for the EditText widget, to listen for the return key
	private TextView.OnEditorActionListener mWriteListener = new TextView.OnEditorActionListener() {
		// Returns true for every action, so the editor's default handling never runs; the read
		// message is not used.
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// If the action is a key-up event on the return key, read the
			// message
			if (actionId == EditorInfo.IME_NULL
					&& event.getAction() == KeyEvent.ACTION_UP) {
				String message = view.getText().toString();

			}
			Log.i(TAG, "END onEditorAction");
			return true;
		}
	};

	// The Handler that gets information back from the BluetoothChatService
	private final Handler mHandler = new Handler() {
		// Dispatches on msg.what: connection state changes rewrite the log text, a device name
		// marks Bluetooth as usable, and read bytes are deserialised through toObject to test for
		// a CardResource.
		@Override
		public void handleMessage(Message msg) {
			// Any message makes the communication log visible, so it stays hidden until the first
			// message arrives.
			if (mCommunicationLogTv.getVisibility() == View.GONE) {
				mCommunicationLogTv.setVisibility(View.VISIBLE);
			}
			if (msg.what == MESSAGE_STATE_CHANGE) {
				if (msg.arg1 == BluetoothChatService.STATE_CONNECTED) {
					mCommunicationLogTv.setText(R.string.title_connected_to);
					mCommunicationLogTv.append(mConnectedDeviceName);
				} else if (msg.arg1 == BluetoothChatService.STATE_CONNECTING) {
					mCommunicationLogTv.setText(R.string.title_connecting);
				} else if (msg.arg1 == BluetoothChatService.STATE_LISTEN
						|| msg.arg1 == BluetoothChatService.STATE_NONE) {
					mCommunicationLogTv
							.setText(R.string.title_not_connected);
				}
			} else if (msg.what == SEND_CARDNAME) {

				// construct a string from the buffer
				byte[] writeBuf = (byte[]) msg.obj;
				// Decodes with the platform default charset and appends to the log without a
				// separator.
				String writeMessage = new String(writeBuf);

				mCommunicationLogTv.append(writeMessage);

				System.out.println("MESSAAGE name " + writeMessage);
			} else if (msg.what == MESSAGE_WRITE) {
				// written messages are not shown
			} else if (msg.what == MESSAGE_DEVICE_NAME) {
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				isBluetoothEnabled = true;
			} else if (msg.what == MESSAGE_READ) {
				byte[] readBuf = (byte[]) msg.obj;

				// construct a string from the valid bytes in the buffer
				String readMessage = new String(readBuf, 0, msg.arg1);

				// The whole buffer is deserialised, not just its first arg1 bytes; toObject
				// returns null for data it cannot read, which fails the instanceof test.
				Object deserialisedObject = toObject(readBuf);
				System.out.println("MESSAGE_READ:  " + readMessage);
				if (deserialisedObject instanceof CardResource) {
					Toast.makeText(GameboardResourceActivity.this,
							"voila!", Toast.LENGTH_SHORT).show();
				}

			} else if (msg.what == MESSAGE_TOAST) {
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
			}

		}
	};

	/**
	 * Builds the table: sizes from the display, the dice, invisible catcher, send and remove
	 * buttons, drag wiring and the first card-loading task. The drag controller is created before
	 * setContentView because the drag layer found afterwards is attached to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(this.toString(), "onCreate entered");

		mRand = new Random();
		mScreenWidth = getWindowManager().getDefaultDisplay().getWidth();
		mScreenHeight = getWindowManager().getDefaultDisplay().getHeight();
		mDragController = new CardResourceDragController(
				GameboardResourceActivity.this);
		setContentView(R.layout.gameboard_resource);
		mUndealtCardViews = new ArrayList<GameboardCardResource>();
		mDealtCardViews = new ArrayList<GameboardCardResource>();
		// Thumbnails take a quarter of the screen width with a 1.43 aspect ratio; for a 320 pixel
		// wide screen, 320 / 4 = 80 wide and (int)(80 * 1.43) = 114 high.
		mThumbWidth = mScreenWidth / 4;
		mThumbHeight = (int) (((mScreenWidth / 4) * 1.43));

		mInvisibleIv = new ImageView(this);
		mDiceBtn = new ImageButton(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Pins the dice to the right edge by its image width and at 40 percent of the height; on a
		// 480 pixel high screen the top margin is 192.
		params.setMargins(mScreenWidth
				- getResources().getDrawable(R.drawable.dice5)
						.getIntrinsicWidth(), (int) (0.4 * mScreenHeight), 0, 0);
		mDiceBtn.setLayoutParams(params);
		mDiceBtn.setBackgroundColor(Color.TRANSPARENT);
		mDiceBtn.setImageResource(R.drawable.dice5);

		mDiceBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				Random rand = new Random();

				// nextInt(6) gives 0 to 5, so the roll is 1 to 6, matching the cases in rollDice.
				mDiceNo = rand.nextInt(6) + 1;
				rollDice(mDiceNo, true);
			}
		});

		mInvisibleIv.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT));

		mDatabaseAdapter = new PokeMakerDatabaseAdapter(this);
		mDatabaseAdapter.open();

		// Starts the load only once per activity instance; dealTopCard and dealRandomCard read
		// this task's status to decide whether an empty deck is final.
		if (mLoadCardsTask == null) {
			mLoadCardsTask = new StartLoadingAllCards().execute();
		}

		mDragLayer = (CardResourceDragLayer) findViewById(R.id.gameboard_resource_drag_layer);
		mDragLayer.setDragController(mDragController);
		mDragController.addDropTarget(mDragLayer);

		mDragListener = new DragListener() {
			public void onDragStart(CardResourceDragSource source, Object info,
					int dragAction) {

			}

			public void onDragEnd() {

				// Captures the card's final drop position; the previous new position becomes the
				// old one so the receiver can animate from where it last placed the card.
				LayoutParams cardThumbParam = (LayoutParams) mTouchedCard.cardView
						.getLayoutParams();

				mTouchedCard.xOld = mTouchedCard.xNew;
				mTouchedCard.yOld = mTouchedCard.yNew;
				mTouchedCard.xNew = cardThumbParam.x;
				mTouchedCard.yNew = cardThumbParam.y;

				// The drop position is sent as fractions of this screen, for example x = 160 on a
				// 320 wide screen becomes 0.5, so a device with another size can scale it.
				if (match != null && mTouchedCard != null) {
					Set<String> players = match.getPlayers();
					if (players.size() == 1) {
						mDragLayer.getDropOffsetCoords();
						JSONObject message = new JSONObject();

						message.put("xScaledOld", (double) mTouchedCard.xOld
								/ mScreenWidth);
						message.put("xScaledNew", (double) mTouchedCard.xNew
								/ mScreenWidth);
						message.put("yScaledOld", (double) mTouchedCard.yOld
								/ mScreenHeight);
						message.put("yScaledNew", (double) mTouchedCard.yNew
								/ mScreenHeight);

						message.put("cardID",
								mTouchedCard.card.getResourceID());

						match.sendMessageToPlayer(message,
								(String) players.toArray()[0]);

					}
				}
			}
		};
		mDragController.setDragListener(mDragListener);

		mCommunicationLogTv = (TextView) findViewById(R.id.communicationLogTv);

		mGameboardRl = (RelativeLayout) findViewById(R.id.gameboardRl);

		// The invisible view is added before the dice so the dice stays above it; it is hidden
		// until a card is zoomed in.
		mGameboardRl.addView(mInvisibleIv);
		mGameboardRl.addView(mDiceBtn);
		mInvisibleIv.setVisibility(View.GONE);

		mInvisibleIv.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (isMax) {
					isMax = false;
					// Playing the same zoom set with ReverseInterpolator runs it backwards,
					// returning the card to its thumbnail position and size.
					mZoomIn.setInterpolator(new ReverseInterpolator());
					mCurrentMaximisedCard.cardView.startAnimation(mZoomIn);
					mInvisibleIv.setVisibility(View.GONE);
				}

			}
		});

		mCurrentTagBtn = (Button) findViewById(R.id.currentTagBtn);
		mCurrentTagBtn.setText("All Tags");
		mCurrentTagBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				clearTable();
				Intent intent = new Intent(GameboardResourceActivity.this,
						ChangeTagResourceActivity.class);

				startActivityForResult(intent, CHANGE_TAG);

			}
		});

		mConnectBtn = (ImageButton) findViewById(R.id.connectBtn);
		mConnectBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showDialog(SHOW_CONNECT_OPTIONS);
			}
		});

		mGameboardOptionsBtn = (ImageButton) findViewById(R.id.gameboardOptionsBtn);
		mGameboardOptionsBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				showDialog(SHOW_GAMEBOARD_OPTIONS);
			}
		});

		mSendCardBtn = new ImageButton(this);
		RelativeLayout.LayoutParams sendCardParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Places the mail icon at seven eighths of the width, 280 on a 320 wide screen, sized to a
		// tenth of the width.
		sendCardParams.setMargins((mScreenWidth * 7) / 8, 0, 0, 0);
		mSendCardBtn.setLayoutParams(sendCardParams);
		mSendCardBtn.setImageBitmap(Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_mail), mScreenWidth / 10,
				mScreenWidth / 10, true));
		mSendCardBtn.setBackgroundColor(Color.TRANSPARENT);
		mGameboardRl.addView(mSendCardBtn);

		mSendCardBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
			}
		});

		mRemoveCardBtn = new ImageButton(this);
		RelativeLayout.LayoutParams removeCardParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		removeCardParams.setMargins(0, 5, 0, 0);
		mRemoveCardBtn.setLayoutParams(removeCardParams);
		mRemoveCardBtn.setImageBitmap(Bitmap.createScaledBitmap(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_cross), mScreenWidth / 11,
				mScreenWidth / 11, true));
		mRemoveCardBtn.setBackgroundColor(Color.TRANSPARENT);
		mGameboardRl.addView(mRemoveCardBtn);

		mRemoveCardBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// Order matters: the flag is set before the click so that the reverse zoom's end
				// listener sees it, then the card goes back to the end of the deck and its view is
				// taken off the drag layer.
				shouldDealOut = true;
				mInvisibleIv.performClick();
				mDealtCardViews.remove(mCurrentMaximisedCard);
				mUndealtCardViews.add(mCurrentMaximisedCard);
				// Compares by view identity; every child that matches is removed.
				for (int i = 0; i < mDragLayer.getChildCount(); i++) {
					if (mDragLayer.getChildAt(i) == mCurrentMaximisedCard.cardView) {
						mDragLayer.removeViewAt(i);
					}
				}
				mDragLayer.invalidate();
			}
		});
		mRemoveCardBtn.setVisibility(View.GONE);
		mSendCardBtn.setVisibility(View.GONE);

	}

	/**
	 * Synchronized because it is called both from the dice button and from a runnable posted by
	 * handleChunk. Values outside 1 to 6 leave the image unchanged; a remote roll passes false so
	 * it is not sent back.
	 */
	protected synchronized void rollDice(int dice, boolean allowNetworkSend) {
		System.out.println("Rolled number : " + dice);
		switch (dice) {
		case 1:
			mDiceBtn.setImageResource(R.drawable.dice1);
			break;
		case 2:
			mDiceBtn.setImageResource(R.drawable.dice2);
			break;
		case 3:
			mDiceBtn.setImageResource(R.drawable.dice3);
			break;
		case 4:
			mDiceBtn.setImageResource(R.drawable.dice4);
			break;
		case 5:
			mDiceBtn.setImageResource(R.drawable.dice5);
			break;
		case 6:
			mDiceBtn.setImageResource(R.drawable.dice6);
			break;
		}
		// Only a match with exactly one other player receives the roll; with no match or another
		// player count nothing is sent.
		if (allowNetworkSend) {
			if (match != null) {
				Set<String> players = match.getPlayers();
				if (players.size() == 1) {
					Log.d("GameboardResourceActivity",
							"Sending packet to player : "
									+ players.toArray()[0]);
					JSONObject message = new JSONObject();
					message.put("mDiceNo", mDiceNo);
					match.sendMessageToPlayer(message,
							(String) players.toArray()[0]);
				}
			}
		}
	}

	// touch method for drag source
	public boolean onTouch(View v, MotionEvent event) {

		// Stores the touched card in a field read later by onDragEnd and by the long-click flip
		// message; it is null for views that are not dealt cards.
		mTouchedCard = getGameboardCard(v);
		// touches on the other player's cards are consumed without any action
		boolean consume = true;

		// With a match running, touches on the other player's cards skip this block and are
		// consumed; without a match every card can be moved.
		if (match == null || mTouchedCard == null || mTouchedCard.isMyCard) {
			int x = (int) event.getX();
			int y = (int) event.getY();

			// Returning false on down and up lets the click and long-click listeners on the card
			// still fire.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mOldX = x;
				mOldY = y;
				consume = false;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE
					&& (Math.abs(mOldX - x) > MOVEMENT_SENSITIVITY
					|| Math.abs(mOldY - y) > MOVEMENT_SENSITIVITY)) {
				// A drag starts only after a move beyond the threshold: down at (100,100) and move
				// to (103,107) gives a y change of 7, above 5, so the drag begins.
				if (v.isInTouchMode()) {
					v.bringToFront();

					consume = startDrag(v); // modified to pass clicked view

				} else {
					consume = false;
					toast("isInTouchMode returned false. Try touching the view again.");
				}

			} else {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					System.out.println("Get new coords and transmit.");
				}
				consume = false;
			}
		}
		return consume;
	}

	private GameboardCardResource mTouchedCard;

	/**
	 * Linear search of the dealt cards by view identity; returns null when the view is not on the
	 * board.
	 */
	private GameboardCardResource getGameboardCard(View touchedView) {
		if (mDealtCardViews != null) {
			for (GameboardCardResource g : mDealtCardViews) {
				System.out.println("g.isMyCard " + g.isMyCard);
				if (g.cardView == touchedView) {
					return g;
				}
			}
		}
		return null;
	}

	/**
	 * The first call only prepares the adapter and asks for discoverability; a card is sent only
	 * once a device connection has set isBluetoothEnabled.
	 */
	public void sendCardOverBluetooth(CardResource c) {
		if (!isBluetoothEnabled) {
			setupBluetooth();
			ensureDiscoverable();
		} else {
			sendCard();
		}
	}

	/**
	 * On a device without Bluetooth the activity is closed and mBluetoothAdapter stays null.
	 */
	public void setupBluetooth() {
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		Log.e(TAG, "+ ON RESUME +");

		// Restarts the chat service only when it exists and is idle; before setupChat runs there
		// is nothing to start.
		if (mChatService != null) {
			// Only if the state is STATE_NONE, do we know that we haven't
			// started already
			if (mChatService.getState() == BluetoothChatService.STATE_NONE) {
				// Start the Bluetooth chat services
				mChatService.start();
			}
		}
	}

	/**
	 * Creates the chat service bound to mHandler, so its state, read and device-name messages
	 * arrive in handleMessage.
	 */
	private void setupChat() {
		Log.d(TAG, "setupChat()");

		// Initialize the BluetoothChatService to perform bluetooth connections
		mChatService = new BluetoothChatService(this, mHandler);

		// Initialize the buffer for outgoing messages
		mOutStringBuffer = new StringBuffer("");
	}

	@Override
	public synchronized void onPause() {
		super.onPause();
		if (DEBUG)
			Log.e(TAG, "- ON PAUSE -");
	}

	@Override
	public void onStop() {
		super.onStop();

		// Ends the analytics session that onStart opens.
		FlurryAgent.onEndSession(this);

		if (DEBUG)
			Log.e(TAG, "-- ON STOP --");
	}

	/**
	 * Asks the user for 300 seconds of discoverability unless the adapter is already connectable
	 * and discoverable; mBluetoothAdapter must be set by setupBluetooth first.
	 */
	private void ensureDiscoverable() {
		if (DEBUG)
			Log.d(TAG, "ensure discoverable");
		if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION,
					300);
			startActivity(discoverableIntent);
		}
	}

	private void sendCardImage() {
	}

	/**
	 * Sends the zoomed card as Java-serialised bytes; the receiver reads them with toObject.
	 * Nothing is sent unless the chat service reports STATE_CONNECTED.
	 */
	private void sendCard() {
		// Check that we're actually connected before trying anything
		if (mChatService.getState() != BluetoothChatService.STATE_CONNECTED) {
			Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Check that there's actually something to send
		CardResource cardToSend = mCurrentMaximisedCard.card;
		if (cardToSend != null) {
			System.out.println("SEND CARD");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ObjectOutput out = null;
			try {
				out = new ObjectOutputStream(bos);
				out.writeObject(cardToSend);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					out.close();
				} catch (IOException ex) {
					// ignore close exception
					ex.printStackTrace();
				}
				try {
					bos.close();
				} catch (IOException ex) {
					ex.printStackTrace();
					// ignore close exception
				}
			}

			// the stream is closed first so that all serialised bytes are
			// flushed
			byte[] yourBytes = bos.toByteArray();
			mChatService.write(yourBytes);

			// Reset out string buffer to zero and clear the log text
			mOutStringBuffer.setLength(0);
			mCommunicationLogTv.setText(mOutStringBuffer);
		}
	}

	/**
	 * Returns null when serialisation throws, so callers must handle a null array.
	 */
	public byte[] toByteArray(Object obj) {
		byte[] bytes = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(bos);
			oos.writeObject(obj);
			oos.flush();
			oos.close();
			bos.close();
			bytes = bos.toByteArray();
		} catch (IOException ex) {
			// TODO: Handle the exception
		}
		return bytes;
	}

	/**
	 * Returns null on any read failure or refused class instead of throwing.
	 */
	public Object toObject(byte[] bytes) {
		Object obj = null;
		try {
			ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
			// the bytes come from the other device: only the classes a sent card is made of are
			// read
			ObjectInputStream ois = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					// Only classes under the datastructures package, ArrayList, HashMap and byte
					// arrays ("[B" is the JVM name of byte[]) are resolved; any other class in the
					// stream throws InvalidClassException, which the outer catch turns into a null
					// result.
					String name = desc.getName();
					if (name.startsWith("au.net.obnomex.pokemaker.datastructures.")
							|| name.equals("java.util.ArrayList")
							|| name.equals("java.util.HashMap") || name.equals("[B")) {
						return super.resolveClass(desc);
					}
					throw new InvalidClassException(name, "not part of a card");
				}
			};
			obj = ois.readObject();
		} catch (IOException ex) {
			// TODO: Handle the exception
		} catch (ClassNotFoundException ex) {
			// TODO: Handle the exception
		}
		return obj;
	}

	// the method to start the Dragging for the source
	public boolean startDrag(View v) {
		// The dragged view is also passed as the drag info object, and every drag uses move, not
		// copy.
		View dragInfo = v;
		mDragController.startDrag(v, mDragLayer, dragInfo,
				CardResourceDragController.DRAG_ACTION_MOVE);
		return true;
	}

	public void toast(String s) {
		Toast.makeText(getApplicationContext(), s, Toast.LENGTH_SHORT).show();
	}

	public void trace(String s) {
		Log.d("DragActivity", s);
		toast(s);

	}

	/**
	 * Slides a newly dealt card in from the bottom-right over 500 ms; the layout params are set to
	 * the final position first, so the animation runs from an offset of (screen width, screen
	 * height) back to zero.
	 */
	public void dealCardAnimation(GameboardCardResource mCurrentDrawnCard,
			int dropX, int dropY) {

		TranslateAnimation translate = new TranslateAnimation(
				AnimationSet.ABSOLUTE, mScreenWidth, AnimationSet.ABSOLUTE,
				0.0f, AnimationSet.ABSOLUTE, mScreenHeight,
				AnimationSet.ABSOLUTE, 0.0f);

		translate.setDuration(500);
		LayoutParams lp;

		// set new layout details first then animate
		lp = new LayoutParams(mThumbWidth,
				mThumbHeight, dropX, dropY);
		// Old and new positions both start at the drop point, so the first drag reports a move
		// from where the card was dealt.
		mCurrentDrawnCard.xOld = dropX;
		mCurrentDrawnCard.yOld = dropY;
		mCurrentDrawnCard.xNew = dropX;
		mCurrentDrawnCard.yNew = dropY;
		mCurrentDrawnCard.cardView.setLayoutParams(lp);
		mCurrentDrawnCard.cardView.startAnimation(translate);

	}

	/**
	 * Builds a card view and wires its three gestures: tap zooms or flips face up, long press
	 * flips and tells the other player, and touch drags through onTouch. It also stores the
	 * decoded thumbnail in mThumbBm, which later code uses to size the card back.
	 */
	private ImageView constructCardView(CardResource c) {
		mThumbBm = getBitmapFromBytes(c.getCardThumbnail());
		ImageView thisCard = new ImageView(this);
		thisCard.setImageBitmap(mThumbBm);
		thisCard.setAdjustViewBounds(true);
		thisCard.setOnTouchListener(this);
		thisCard.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				mCurrentMaximisedCard = getCard((ImageView) v);
				// A face-down card is first flipped, with the flip animation told to maximise
				// afterwards, instead of zooming straight away.
				if (!mCurrentMaximisedCard.isFacingFront) {
					mCurrentMaximisedCard.cardFlipAnimation
							.shouldMaximizeAfterFlip(true);
					mCurrentMaximisedCard.cardFlipAnimation.applyRotation(
							mCurrentMaximisedCard.isFacingFront, 0, 90);
					mCurrentMaximisedCard.isFacingFront = true;
				} else {
					isMax = true;
					mZoomIn = new AnimationSet(true);
					int[] pos = getAdjustedCoords();
					// The scale factor is an integer division, 320 / 80 = 4, and the translation
					// is divided by the same factor; a card at x = 100 moves by -25.
					mTranslate = new TranslateAnimation(
							AnimationSet.ABSOLUTE,
							0.0f,
							AnimationSet.ABSOLUTE,
							-pos[0]
									/ (mScreenWidth / mThumbWidth),
							AnimationSet.ABSOLUTE,
							0.0f,
							AnimationSet.ABSOLUTE,
							-pos[1]
									/ (mScreenWidth / mThumbWidth)
									);

					mTranslate.setDuration(200);
					// Scales from the top-left corner by the same factor, so the thumbnail grows
					// to about the full screen width.
					mScale = new ScaleAnimation(1.0f, mScreenWidth
							/ mThumbWidth, 1.0f, mScreenWidth
							/ mThumbWidth);
					mScale.setDuration(200);
					mZoomIn.addAnimation(mTranslate);
					mZoomIn.addAnimation(mScale);
					mZoomIn.setFillAfter(true);
					mZoomIn.setFillEnabled(true);
					mCurrentMaximisedCard.cardView.startAnimation(mZoomIn);
					mZoomIn
							.setAnimationListener(new Animation.AnimationListener() {

								public void onAnimationStart(Animation animation) {
									mCurrentMaximisedCard.cardView
											.bringToFront();

								}

								public void onAnimationRepeat(Animation animation) {
								}

								// Shows or hides the send and remove buttons and the touch catcher
								// according to isMax; the same listener runs for zooming in and
								// for the reversed zoom out.
								public void onAnimationEnd(Animation animation) {
									if (isMax) {
										mRemoveCardBtn
												.setVisibility(View.VISIBLE);
										mSendCardBtn
												.setVisibility(View.VISIBLE);
										mRemoveCardBtn.bringToFront();
										mSendCardBtn.bringToFront();
										mInvisibleIv.setVisibility(View.VISIBLE);
									} else {
										mRemoveCardBtn.setVisibility(View.GONE);
										mSendCardBtn.setVisibility(View.GONE);
										mInvisibleIv.setVisibility(View.GONE);
									}
									// Reached after the remove button's reverse zoom; the card
									// slides toward the bottom-right over 500 ms and the flag is
									// cleared so later zooms do not repeat it.
									if (shouldDealOut) {
										shouldDealOut = false;
										TranslateAnimation translate = new TranslateAnimation(
												AnimationSet.ABSOLUTE,
												0.0f,
												AnimationSet.ABSOLUTE,
												mScreenWidth,
												AnimationSet.ABSOLUTE,
												0.0f, AnimationSet.ABSOLUTE,
												mScreenHeight);

										translate.setDuration(500);
										mCurrentMaximisedCard.cardView.startAnimation(translate);
									}
								}
							});

				}
			}
		});
		thisCard.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View v) {
				v.bringToFront();
				GameboardCardResource thisCard = getCard((ImageView) v);
				// Flips from the current face and then inverts isFacingFront, so the stored face
				// always matches what is shown after the rotation.
				thisCard.cardFlipAnimation.applyRotation(
						thisCard.isFacingFront, 0, 90);
				thisCard.isFacingFront = !thisCard.isFacingFront;

				if (match != null) {
					Set<String> players = match.getPlayers();
					if (players.size() == 1) {
						Log.d("GameboardResourceActivity",
								"Sending packet to player : "
										+ players.toArray()[0]);
						JSONObject message = new JSONObject();
						// The receiver matches the card by resource id and flips only its copy of
						// the other player's card.
						message.put("shouldFlip", true);
						message.put("cardID",
								mTouchedCard.card.getResourceID());

						match.sendMessageToPlayer(message,
								(String) players.toArray()[0]);
					}
				}
				return true;
			}
		});
		return thisCard;
	}

	/**
	 * Converts the card's window position into content-view coordinates by removing the status bar
	 * and the title bar; with window y = 300, status bar top 25 and content top 50, the title bar
	 * is 25 and y becomes 250.
	 */
	protected int[] getAdjustedCoords() {
		int[] location = new int[2];
		mCurrentMaximisedCard.cardView.getLocationInWindow(location);
		Rect rectgle = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int StatusBarHeight = rectgle.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT)
				.getTop();
		int TitleBarHeight = contentViewTop - StatusBarHeight;
		// The x coordinate is left unchanged; only y is adjusted.
		location[1] -= StatusBarHeight;
		location[1] -= TitleBarHeight;
		return location;
	}

	/**
	 * Same identity search as getGameboardCard; returns null for views not on the board.
	 */
	protected GameboardCardResource getCard(ImageView v) {
		for (int i = 0; i < mDealtCardViews.size(); i++) {
			if (mDealtCardViews.get(i).cardView == v) {
				return mDealtCardViews.get(i);
			}
		}
		return null;
	}

	/**
	 * Decodes the stored thumbnail bytes again on every call rather than reading the view's
	 * bitmap.
	 */
	protected Bitmap getThumbnail(ImageView v) {
		for (int i = 0; i < mDealtCardViews.size(); i++) {
			if (mDealtCardViews.get(i).cardView == v) {
				return getBitmapFromBytes(mDealtCardViews.get(i).card
						.getCardThumbnail());
			}
		}
		return null;
	}

	public byte[] getBytesFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument 0 is ignored by the platform.
		bitmap.compress(CompressFormat.PNG, 0, stream);

		return stream.toByteArray();
	}

	/**
	 * Decodes the whole array; BitmapFactory returns null when the bytes are not an image.
	 */
	public Bitmap getBitmapFromBytes(byte[] image) {
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	/**
	 * Maps t to |t - 1|, so 0 becomes 1, 0.25 becomes 0.75 and 1 becomes 0, which plays an
	 * animation backwards.
	 */
	public class ReverseInterpolator implements Interpolator {
		public float getInterpolation(float paramFloat) {
			return Math.abs(paramFloat - 1.0f);
		}
	}

	/**
	 * Builds the board options, the two warnings and the connect dialog by id; the activity caches
	 * each dialog after its first creation, so these listeners are attached only once.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == SHOW_GAMEBOARD_OPTIONS) {
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.gameboard_resource_custom_dialog);
			dialog.setTitle("Gameboard");

			Button btnTopCard = (Button) dialog.findViewById(R.id.topCardBtn);
			btnTopCard.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dealTopCard(true);
				}
			});

			Button btnClearTable = (Button) dialog
					.findViewById(R.id.clearTableBtn);
			btnClearTable.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					clearTable();
				}
			});

			Button btnShuffle = (Button) dialog.findViewById(R.id.shuffleBtn);
			btnShuffle.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					Collections.shuffle(mUndealtCardViews);
				}
			});

			Button btnRandomCard = (Button) dialog
					.findViewById(R.id.randomCardBtn);
			btnRandomCard.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					dealRandomCard();
				}
			});

			Button btnTagChange = (Button) dialog
					.findViewById(R.id.tagChangeBtn);
			btnTagChange.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					clearTable();
					Intent intent = new Intent(GameboardResourceActivity.this,
							ChangeTagResourceActivity.class);
					startActivityForResult(intent, CHANGE_TAG);
				}
			});

			Button btnSearchCard = (Button) dialog
					.findViewById(R.id.searchCardBtn);
			btnSearchCard.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// The search screen receives parallel lists of names and ids of undealt cards
					// and returns the chosen ids under "searchedCards".
					if (mUndealtCardViews.size() != 0
							&& mUndealtCardViews != null) {
						ArrayList<String> undealtCardNames = new ArrayList<String>();
						ArrayList<Integer> undealtCardIDs = new ArrayList<Integer>();
						for (int i = 0; i < mUndealtCardViews.size(); i++) {
							undealtCardNames.add(mUndealtCardViews.get(i).card
									.getCardName());
							undealtCardIDs
									.add(mUndealtCardViews.get(i).card
											.getResourceID());
						}
						Intent intent = new Intent(
								GameboardResourceActivity.this,
								SearchForCardResourceActivity.class);
						intent.putExtra("undealtCardNames", undealtCardNames);
						intent.putExtra("undealtCardIDs", undealtCardIDs);
						startActivityForResult(intent, SEARCH_FOR_CARDS);
					} else {
						showDialog(WARN_ALL_CARDS_ON_GAMEBOARD);
					}
				}
			});
		} else if (id == WARN_DECK_FULLY_DEALT) {
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle("Your deck is empty!")
					.setNeutralButton("Ok!",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		} else if (id == WARN_ALL_CARDS_ON_GAMEBOARD) {
			dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.icon)
					.setTitle("All cards are already on the board!")
					.setNeutralButton("Ok!",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		} else if (id == SHOW_CONNECT_OPTIONS) {
			// Kept in a field so playerJoined can dismiss it once another player connects.
			mConnectDialog = new Dialog(this);
			mConnectDialog.setContentView(R.layout.bluetooth_custom_dialog);
			mConnectDialog.setTitle("Connect");
			dialog = mConnectDialog;

			Button btnMatch = (Button) mConnectDialog
					.findViewById(R.id.matchBtn);
			btnMatch.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					// Sets up the matchmaker only when there is no matchmaker or no match yet, so
					// repeated taps do not join again.
					if (matchmaker == null || match == null) {
						setupMatchmaker();
					}
				}
			});
		}
		return dialog;
	}

	/**
	 * The match service URL is set as a system property before AndroidMatchmaker is created, which
	 * must come first for it to take effect. autoJoinMatch asks for a two-player match and its
	 * result becomes the match every send checks.
	 */
	protected void setupMatchmaker() {
		System.setProperty("au.net.obnomex.match.url",
				"http://match.example:44444/ap/");
		System.out.println("Setting up matchmaker/joining match");
		matchmaker = new AndroidMatchmaker(
				(TelephonyManager) getBaseContext().getSystemService(
						Context.TELEPHONY_SERVICE),
				"YOUR_MATCH_GAME_ID",
				"YOUR_MATCH_API_KEY", this);
		match = matchmaker.autoJoinMatch(2, true);
	}

	/**
	 * Moves the first undealt card whose resource id equals x onto the board without an animation
	 * or network message; an id not in the deck does nothing.
	 */
	public void dealSpecificCard(int x) {
		for (int i = 0; i < mUndealtCardViews.size(); i++) {
			if (mUndealtCardViews.get(i).card.getResourceID() == x) {
				GameboardCardResource newCardView = mUndealtCardViews.remove(i);
				mDealtCardViews.add(newCardView);
				mDragLayer.addView(newCardView.cardView);
				mDragLayer.invalidate();
				break;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Deals each chosen card in the order returned by the search screen.
		if (requestCode == SEARCH_FOR_CARDS && resultCode == RESULT_OK) {
			ArrayList<Integer> searchedCards = data
					.getIntegerArrayListExtra("searchedCards");
			for (int i = 0; i < searchedCards.size(); i++) {
				dealSpecificCard(searchedCards.get(i));
			}
		}

		if (requestCode == CHANGE_TAG && resultCode == RESULT_OK) {
			mCurrentTagBtn.setText(data.getStringExtra("changedTagName"));
			// The label is updated first; a missing tag id (-1) leaves the cards as they are.
			int newTagID = data.getIntExtra("changedTagID", -1);
			if (newTagID == -1) {
				return;
			}
			if (mCurrentTagID != newTagID) {
				mCurrentTagID = newTagID;
				// Both lists are emptied before a new load task refills the deck for the new tag.
				mDealtCardViews.removeAll(mDealtCardViews);
				mUndealtCardViews.removeAll(mUndealtCardViews);
				new StartLoadingAllCards().execute();
			}
		}

		if (requestCode == REQUEST_CONNECT_DEVICE) {
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				setupBluetooth();
				Bundle extras = data.getExtras();
				String address = extras
						.getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// A returned value equal to this text is not a device address, so nothing is
				// connected.
				if ("have been paired".equals(address.trim())) {
					return;
				}
				System.out.println("address " + address);
				// Get the BluetoothDevice object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);

				if (!mBluetoothAdapter.isEnabled()) {
					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
					// no chat service until Bluetooth is on; the device is picked again then
					return;
				} else if (mChatService == null) {
					setupChat();
				}
				// Attempt to connect to the device
				mChatService.connect(device);
			}

		}
		// A refusal to enable Bluetooth closes the whole activity, not just the connection
		// attempt.
		if (requestCode == REQUEST_ENABLE_BT) {
			// When the request to enable Bluetooth returns
			if (resultCode == Activity.RESULT_OK) {
				// Bluetooth is now enabled, so set up a chat session
				setupChat();
			} else {
				// User did not enable Bluetooth or an error occurred
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Returns every dealt card to the end of the deck and removes every child of the drag layer
	 * except the options button; the index steps back after each removal because the following
	 * children shift down by one.
	 */
	private void clearTable() {
		mUndealtCardViews.addAll(mDealtCardViews);
		mDealtCardViews.removeAll(mDealtCardViews);
		for (int i = 0; i < mDragLayer.getChildCount(); i++) {
			if (mDragLayer.getChildAt(i) != mGameboardOptionsBtn) {
				mDragLayer.removeViewAt(i);
				i--;
			}
		}
		mDragLayer.invalidate();
	}

	/**
	 * Deals the top card, optionally at coordinates passed by a remote deal. With allowNetworkSend
	 * true the position is random and the deal is sent; with false it uses exactly two transmitted
	 * coordinates when given.
	 */
	private void dealTopCard(boolean allowNetworkSend, int... transmittedCoords) {
		if (mUndealtCardViews.size() > 0) {
			GameboardCardResource newCardView = mUndealtCardViews.remove(0);
			mDealtCardViews.add(newCardView);
			mDragLayer.addView(newCardView.cardView);
			mDragLayer.invalidate();

			// Used only when a remote deal passes other than exactly two coordinates.
			int xOffset = 50; // default position when no coordinates are given
			int yOffset = 50;
			// The random offset keeps the card in the upper-left part of the screen; on a 320 wide
			// screen x is 32 plus 0 to 159, so 32 to 191.
			if (allowNetworkSend) {
				xOffset = (mScreenWidth / 10)
						+ mRand.nextInt(mScreenWidth / 2);
				yOffset = (mScreenHeight / 10)
						+ mRand.nextInt(mScreenHeight / 2);
			} else {
				if (transmittedCoords != null && transmittedCoords.length == 2) {
					xOffset = transmittedCoords[0];
					yOffset = transmittedCoords[1];
				}
			}
			dealCardAnimation(newCardView, xOffset, yOffset);
			if (allowNetworkSend) {
				if (match != null) {
					Set<String> players = match.getPlayers();
					if (players.size() == 1) {
						Log.d("GameboardResourceActivity",
								"Sending packet to player : "
										+ players.toArray()[0]);
						JSONObject message = new JSONObject();

						Gson g = new Gson();

						// The whole card, thumbnail bytes included, is sent as Gson JSON with its
						// position as fractions of this screen.
						message.put("mSentCard", g.toJson(newCardView.card));
						message.put("xScaledOffset", (double) (xOffset)
								/ mScreenWidth);
						message.put("yScaledOffset", (double) (yOffset)
								/ mScreenHeight);
						message.put("mScreenWidth", mScreenWidth);
						message.put("mScreenHeight", mScreenHeight);
						match.sendMessageToPlayer(message,
								(String) players.toArray()[0]);
					}
				}
			}

		} else {
			// While the load task is still running an empty deck only means cards are still
			// arriving, so the warning is shown only after it stops.
			if (mLoadCardsTask.getStatus() != AsyncTask.Status.RUNNING) {
				showDialog(WARN_DECK_FULLY_DEALT);
			}
		}
	}

	private void dealRandomCard() {
		if (mUndealtCardViews.size() == 0) {
			if (mLoadCardsTask.getStatus() != AsyncTask.Status.RUNNING) {
				showDialog(WARN_DECK_FULLY_DEALT);
			}
		} else if (mUndealtCardViews.size() == 1) {
			// A single remaining card goes through dealTopCard, which animates and sends it.
			dealTopCard(true);
		} else {
			// With two or more cards a random one is placed on the board at its current layout
			// position, with no deal animation and no network message.
			Random generator = new Random();
			GameboardCardResource newCardView = mUndealtCardViews
					.remove(generator.nextInt(mUndealtCardViews.size()));

			mDealtCardViews.add(newCardView);
			mDragLayer.addView(newCardView.cardView);
			mDragLayer.invalidate();
		}
	}

	/**
	 * Cancels this player's match so the service does not keep it open, and closes the database
	 * opened in onCreate.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (matchmaker != null) {
			if (match != null) {
				matchmaker.cancelMatch(match);
			}
		}

		if (mDatabaseAdapter != null) {
			mDatabaseAdapter.close();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session closed in onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * One received packet with the id of the player who sent it.
	 */
	public class DataChunk {
		private String playerID;
		private JSONObject jsonObj;

		public DataChunk(String pID, JSONObject j) {
			this.playerID = pID;
			this.jsonObj = j;
		}

		public String getPlayerID() {
			return this.playerID;
		}

		public JSONObject getPacket() {
			return this.jsonObj;
		}

	}

	/**
	 * Unbounded first-in first-out queue guarded by its own monitor; the match callback thread
	 * puts packets and the consumer thread removes them.
	 */
	public class DataQueue {

		private ArrayList<DataChunk> queue;

		public DataQueue() {
			queue = new ArrayList<DataChunk>();
		}

		/**
		 * Blocks until a packet is present and always returns the oldest one.
		 */
		public synchronized DataChunk removeData() {
			while (queue.size() == 0) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
			// Wakes other waiters; the consumer's own wait is on the DataConsumer monitor and is
			// woken separately by dataReceivedFromPlayer.
			notifyAll();
			return queue.remove(0);
		}

		public synchronized void putData(DataChunk data) {
			queue.add(data);
			notifyAll();
		}

		public boolean isEmpty() {
			return queue.isEmpty();
		}

	}

	/**
	 * Loop run on its own thread that hands each packet to handleChunk in arrival order.
	 */
	public class DataConsumer implements Runnable {

		private DataQueue queue;

		public DataConsumer(DataQueue queue) {
			this.queue = queue;
		}

		/**
		 * Keeps running while a match exists and it has one other player; otherwise the loop ends
		 * and the thread finishes.
		 */
		public void run() {
			while (match != null) {
				if (match.getPlayers().size() == 1) {
					synchronized (this) {
						// Waits on its own monitor while the queue is empty;
						// dataReceivedFromPlayer notifies this monitor after every put.
						while (queue.isEmpty()) {
							try {
								wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}

						// Called while holding this monitor, so packets are handled one at a time.
						handleChunk(queue.removeData());
					}
				} else {
					break;
				}
			}
		}
	}

	/**
	 * Picks the action from which keys the packet holds: a dice value, a move with old and new
	 * scaled positions, a dealt card with its scaled offset, or a flip. View changes are posted to
	 * mHandler so they run on the UI thread.
	 */
	protected synchronized void handleChunk(DataChunk data) {
		final String playerId = data.getPlayerID();
		final JSONObject packet = data.getPacket();
		if (packet.get("mDiceNo") != null) {
			mHandler.post(new Runnable() {
				public void run() {

					// The cast shows numbers arrive as Long; a remote roll is shown without being
					// sent back.
					mDiceNo = ((Long) packet.get("mDiceNo")).intValue();
					rollDice(mDiceNo,  false);

				}
			});

		} else if (packet.get("xScaledOld") != null
				&& packet.get("xScaledNew") != null
				&& packet.get("yScaledOld") != null
				&& packet.get("yScaledNew") != null
				&& packet.get("cardID") != null) {
			// Only the other player's copy of the card with the matching id is moved.
			mHandler.post(new Runnable() {
				public void run() {
					for (GameboardCardResource g : mDealtCardViews) {
						if (!g.isMyCard
								&& g.card.getResourceID() == ((Long) packet
										.get("cardID")).intValue()) {
							// The card's bitmap size is used to centre the mirrored position, as
							// the deal code does.
							Drawable d = g.cardView.getDrawable();
							Bitmap b = ((BitmapDrawable) d).getBitmap();
							// coordinates are mirrored, the other player sits
							// opposite
							int xOld = mScreenWidth
									- (int) ((Double) packet
											.get("xScaledOld") * mScreenWidth)
									- b.getWidth() / 4;
							int xNew = mScreenWidth
									- (int) ((Double) packet
											.get("xScaledNew") * mScreenWidth)
									- b.getWidth() / 4;
							int yOld = mScreenHeight
									- (int) ((Double) packet
											.get("yScaledOld") * mScreenHeight)
									- b.getHeight() / 4;
							int yNew = mScreenHeight
									- (int) ((Double) packet
											.get("yScaledNew") * mScreenHeight)
									- b.getHeight() / 4;
							// Animates by the difference between the mirrored positions and, when
							// the animation ends, moves the layout to the new position so the card
							// stays there.
							TranslateAnimation t = new TranslateAnimation(
									Animation.ABSOLUTE, 0, Animation.ABSOLUTE,
									xNew - xOld, Animation.ABSOLUTE, 0,
									Animation.ABSOLUTE, yNew - yOld);
							t.setDuration(500);
							t.setAnimationListener(new AnimationListener() {

								public void onAnimationStart(Animation animation) {

								}

								public void onAnimationRepeat(Animation animation) {

								}

								public void onAnimationEnd(Animation animation) {
									g.cardView.setLayoutParams(new LayoutParams(
											mThumbWidth, mThumbHeight, xNew,
											yNew));
								}
							});
							g.cardView.startAnimation(t);
						}
					}

				}
			});

		} else if (packet.get("mSentCard") != null
				&& packet.get("xScaledOffset") != null
				&& packet.get("yScaledOffset") != null) {
			// Rebuilds the card from its Gson JSON and gives it a full card view, then marks it as
			// the other player's card so local touches cannot move it.
			Gson g = new Gson();
			System.out.println("mSentCard " + playerId + ", sentcard="
					+ packet.get("mSentCard"));
			final GameboardCardResource newGamboardCardView = new GameboardCardResource();

			newGamboardCardView.card = g.fromJson((String) packet
					.get("mSentCard"), CardResource.class);

			newGamboardCardView.cardView = constructCardView(newGamboardCardView.card);
			Drawable cardDrawable = newGamboardCardView.cardView.getDrawable();
			Bitmap b = ((BitmapDrawable) cardDrawable).getBitmap();
			// the other player's cards are shown upside down
			Matrix m = new Matrix();
			m.preRotate(180);
			Bitmap bRotated = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b
					.getHeight(), m, true);
			newGamboardCardView.cardView.setImageBitmap(bRotated);
			newGamboardCardView.isFacingFront = true;
			newGamboardCardView.isMyCard = false;
			// The flip shows the received thumbnail on one side and the card back scaled to a
			// quarter of mThumbBm on the other, so mThumbBm must have been set by an earlier
			// constructCardView.
			newGamboardCardView.cardFlipAnimation = new CardResourceFlipAnimation(
					newGamboardCardView.cardView, getBitmapFromBytes(newGamboardCardView.card.getCardThumbnail()), Bitmap
							.createScaledBitmap(BitmapFactory.decodeResource(
									getResources(),
									R.drawable.gameboard_resource_card_resource_back), mThumbBm
									.getWidth() / 4,
									mThumbBm
											.getHeight() / 4, true),
											mThumbBm.getWidth() / 8,
											mThumbBm.getHeight() / 8);
			// Putting the card at index 0 makes dealTopCard deal it next, at the mirrored offset.
			mHandler.post(new Runnable() {
				public void run() {
					// added on the UI thread, which deals and shuffles the same list
					mUndealtCardViews.add(0, newGamboardCardView);
					// Mirrors the sender's position for the player opposite; with a 480 wide
					// screen, fraction 0.25 and a 320 wide bitmap, x = 480 - 120 - 80 = 280.
					double xOffset = ((Double) packet.get("xScaledOffset") * mScreenWidth);
					double yOffset = ((Double) packet.get("yScaledOffset") * mScreenHeight);
					dealTopCard(
							false,
							mScreenWidth - (int) xOffset - b.getWidth() / 4,
							mScreenHeight - (int) yOffset - b.getHeight() / 4);
				}
			});

		} else if (packet.get("shouldFlip") != null
				&& packet.get("cardID") != null) {
			mHandler.post(new Runnable() {
				public void run() {
					for (GameboardCardResource g : mDealtCardViews) {
						if (!g.isMyCard
								&& g.card.getResourceID() == ((Long) packet
										.get("cardID")).intValue()) {
							g.cardView.bringToFront();
							g.cardFlipAnimation.applyRotation(g.isFacingFront,
									0, 90);
							g.isFacingFront = !g.isFacingFront;
						}
					}

				}
			});
		}

	}

	/**
	 * The first packet creates the queue and starts one consumer thread; later packets are queued
	 * and the consumer is notified under its monitor.
	 */
	public void dataReceivedFromPlayer(String playerId, JSONObject packet) {
		System.out.println("Got packet:  sender=" + playerId + ", data="
				+ packet.toJSONString());
		if (mDataQueue == null) {
			mDataQueue = new DataQueue();
			mDataQueue.putData(new DataChunk(playerId, packet));
			mDataConsumer = new DataConsumer(mDataQueue);
			new Thread(mDataConsumer).start();
		} else {
			mDataQueue.putData(new DataChunk(playerId, packet));
			synchronized (mDataConsumer) {
				mDataConsumer.notifyAll();
			}
		}
	}

	/**
	 * Sends no player details when joining a match.
	 */
	public JSONObject getPlayerDetails() {
		System.out.println("Sending empty player details");
		return null; // send empty info on
		// match
	}

	/**
	 * The toast and dialog dismissal go through mHandler so they run on the UI thread where
	 * mHandler was created.
	 */
	public void playerJoined(String playerId,
			@SuppressWarnings("unchecked") JSONObject playerDetails) {
		mHandler.post(new Runnable() {
			public void run() {
				Toast.makeText(GameboardResourceActivity.this,
						"Connected to : " + playerId, Toast.LENGTH_LONG).show();
				if (mConnectDialog != null) {
					mConnectDialog.dismiss();
				}

			}
		});

		// Only the server side starts the match once a player joins.
		if (match != null && match.amITheServer()) {
			matchmaker.startMatch(match);
		}

	}

	public void playerLeft(String playerId) {
		System.out.println("Player disconnected:  id=" + playerId);

	}

	/**
	 * Every join request is accepted; the details are only logged.
	 */
	public boolean shouldAcceptJoinFromPlayer(String playerId,
			@SuppressWarnings("unchecked") JSONObject playerDetails) {
		System.out.println("Player wants to join:  id=" + playerId + ", info="
				+ playerDetails.toJSONString());
		return true;
	}

	/**
	 * Loads the cards of the current tag in the background and appends each one to the deck as a
	 * face-up card with its view and flip animation.
	 */
	private class StartLoadingAllCards extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			Cursor cardCursor;
			Log.d("", "Loading a new set of cards...");
			// Tag id 0 selects every card; any other value filters by that tag.
			if (mCurrentTagID == 0) {
				cardCursor = mDatabaseAdapter
						.selectAllCardResourcesReturnNameAndIDAndIcon();
			} else {
				cardCursor = mDatabaseAdapter
						.selectAllCardResourcesReturnNameAndIDAndIcon(mCurrentTagID);
			}
			// The cursors are handed to the activity, which manages their lifetime instead of
			// closing them here.
			startManagingCursor(cardCursor);

			// Reading starts at the cursor's current row, so the query is expected to leave it on
			// the first row.
			while (!cardCursor.isAfterLast()) {
				// Column 1 holds the resource id and column 0 the name.
				CardResource card = new CardResource(cardCursor.getInt(1));
				card.setCardName(cardCursor.getString(0));
				Cursor thumbCursor = mDatabaseAdapter
						.selectAllCardViewThumbnail(cardCursor.getInt(1));
				startManagingCursor(thumbCursor);
				// The thumbnail is read from the first column of the thumbnail cursor's current
				// row.
				card.setCardThumbnail(thumbCursor.getBlob(0));
				GameboardCardResource galleryCardView = new GameboardCardResource();
				galleryCardView.card = card;
				galleryCardView.cardView = constructCardView(card);
				galleryCardView.isFacingFront = true;
				// The card back is scaled from mThumbBm, which constructCardView has just set to
				// this card's thumbnail.
				galleryCardView.cardFlipAnimation = new CardResourceFlipAnimation(
						galleryCardView.cardView, getBitmapFromBytes(galleryCardView.card.getCardThumbnail()), Bitmap
								.createScaledBitmap(BitmapFactory.decodeResource(
										getResources(),
										R.drawable.gameboard_resource_card_resource_back), mThumbBm
										.getWidth() / 4,
										mThumbBm
												.getHeight() / 4, true),
												mThumbBm.getWidth() / 8,
												mThumbBm.getHeight() / 8);
				mUndealtCardViews.add(galleryCardView);
				cardCursor.moveToNext();
			}

			return null;
		}

	}
}
