package au.net.obnomex.pokemaker.gametable;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.service.gametable.MatchClientService;
import au.net.obnomex.pokemaker.service.gametable.ReceiveDetailQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

/**
 *  Manages all the cards present in the game i.e. 
 *  game table cards and opponent hand cards and their animations. 
 */
public class ManageCards
{
	/**
	 * Values for addCardOption. Any other value matches no case, so index 0 is used, the same as
	 * ADD_TOP_CARD.
	 */
	public static final int ADD_TOP_CARD		= 1;
	public static final int ADD_RANDOM_CARD		= 2;
	
	/**
	 * Values for moveAnimationType in startMoveAnimation. They choose between sliding a card onto
	 * the table and sliding it off.
	 */
	public static final int ADD_CARD_ANIMATION 		= 1;
	public static final int REMOVE_CARD_ANIMATION 	= 2;
	
	Context mContext																			= null;						// Needed to find necessary resource of the Game Table 
	FlipCard3D mFlipCard3D																		= null;						// For flip card 3D 
	RelativeLayout parentLayout																	= null;						// Layout the card views are added to.
	Handler mHandler																			= null;						// To send the messages to parent class 
	PokeMakerDatabaseAdapter mDatabaseAdapter													= null;						// Database adapter 
	
	Bitmap mBmpBackCard																			= null;						// Backside of card resource.
	AsyncTask<Void, Void, Void> mLoadCardsTask													= null;						// To load cards from Database 
	ImageViewTouchListener mTouchListener														= null;						// Touch listener on all card ImageViews.  
	Vector<CurrentCard> cardsVector																= null;						// Vector array to hold all cards in the game which are presently active in the game.  
	/**
	 * A RawCardDetail moves between rawCardVector and dealtCardVector. Dealing moves it to
	 * dealtCardVector, and removal or removeDealtCardsFromGame moves it back.
	 */
	Vector<RawCardDetail> rawCardVector															= null;						// To hold the details of all the cards available in this tag and which are yet not dealt in the game. 
	Vector<RawCardDetail> dealtCardVector														= null;						// To hold the details of all the cards available in this tag and which are already dealt in the game. 
	GameTableActivity mGameTableActivity														= null;						// Used to send card details to the opponent. 
	
	/**
	 * -1 never equals a tag ID, so the first loadCardsByTagID always loads. Tag 0 loads every
	 * card.
	 */
	int mCurrentTagID = -1;
	
	public ManageCards(Context context, FlipCard3D flipCard3D, RelativeLayout layout, Handler handler, GameTableActivity gameTableActivity)
	{
		mContext = context;
		mFlipCard3D = flipCard3D;
		parentLayout = layout;
		mHandler = handler;
		mGameTableActivity = gameTableActivity;
		
		cardsVector = new Vector<CurrentCard>();
		rawCardVector = new Vector<RawCardDetail>();
		dealtCardVector = new Vector<RawCardDetail>();
		
		// Decoded once here and passed to every CurrentCard as its back face.
		mBmpBackCard = BitmapFactory.decodeResource(context.getResources(), (R.drawable.gameboard_resource_card_resource_back));
	}

	/** To collect the free memory from heap */
	public synchronized void destroy()
	{
		// A load that has not run is cancelled; one that runs holds this object's lock until done.
		if(mLoadCardsTask != null)
		{
			mLoadCardsTask.cancel(false);
		}
		mContext = null;
		mFlipCard3D = null;
		parentLayout = null;
		mHandler = null;
		mDatabaseAdapter = null;
		mLoadCardsTask = null;
		mGameTableActivity = null;
		
		// After this call all three vectors are null, so every other method of this instance would
		// throw.
		int i = 0;
		CurrentCard curCard = null;
		for(i=0; i < cardsVector.size(); i++)
		{
			curCard = cardsVector.get(i);
			curCard.destroy();
		}
		cardsVector.removeAllElements();
		
		for(i = 0; i < dealtCardVector.size(); i++)
		{
			dealtCardVector.get(i).destroy();
		}
		dealtCardVector.removeAllElements();
		
		for(i = 0; i < rawCardVector.size(); i++)
		{
			rawCardVector.get(i).destroy();
		}
		rawCardVector.removeAllElements();
		
		cardsVector = null;
		rawCardVector = null;
		dealtCardVector = null;
	}
	
	/**
	 * To add a card to the table, taken either from the top of the unDealtCard vector or from a random position 
	 * in it, depending upon addCardOption. The added card is always animated onto the table.
	 * 
	 * Usage :
	 * 
	 * To add one card to the game table
	 * addCardToGameTable(true, true, ADD_TOP_CARD, touchListener);
	 * 
	 * @param isFacingFront Determines whether the card should be facing face or not  
	 * @param isMyCard Specifies whether the card is from opponent hand or by player itself. 
	 * @param addCardOption	Adds card from top of undealt card vector or from random cards in the vector.
	 * @param touchListener Touch listener for the card's ImageView.
	 */
	public void addCardToGameTable(boolean isFacingFront, boolean isMyCard, int addCardOption, View.OnTouchListener touchListener)
	{
		// When the pile is empty this also posts HANDLE_SHOW_DIALOG to the handler, so nothing is
		// dealt and the parent is told.
		if(isUnDealtCardsAvailable())
		{
			CurrentCard curCard = null;
			RawCardDetail rawCard = null;
			int randomNumber 	= 0;
			
			switch(addCardOption)
			{
			case ADD_TOP_CARD:
				randomNumber = 0;
				break;
				
			case ADD_RANDOM_CARD:
				// The size is at least 1 after the check above, so the index falls in [0, size).
				Random rand = new Random();
				randomNumber = rand.nextInt(rawCardVector.size());
				break;
			}
			
			rawCard = rawCardVector.get(randomNumber);
			// By default imgData is not populated due to high cost of memory for cards, populate only before using this data. Remember to nullify it. 
			rawCard.imgData = getImageDataByCardID(rawCard.cardID);
			
			curCard = createAndAddCardToGameTable(rawCard, isFacingFront, isMyCard, touchListener);
			
			startMoveAnimation(curCard, ADD_CARD_ANIMATION);
			dealtCardVector.add(rawCard);
			
			// Removed by the same index read above, because nothing changes rawCardVector in
			// between.
			rawCardVector.remove(randomNumber);
			
			rawCard.imgData = null;
		}
	}

	/**
	 * Places the undealt cards with the given IDs on the game table and sends their details to the opponent.
	 */
	public void addSearchedCardsToGameTable(ArrayList<Integer> listSearchedCards, boolean isFacingFront, View.OnTouchListener touchlistener)
	{
		CurrentCard curCard = null;
		RawCardDetail rawCard = null;
		
		// An ID not among the undealt cards is skipped. A repeated ID places a second card only if
		// rawCardVector holds that ID twice.
		for (int i = 0; i<listSearchedCards.size(); i++)
		{
			int j = 0;
			while (j < rawCardVector.size()) 
			{
				rawCard = rawCardVector.get(j);
				// cardID is an int, so the Integer is unboxed and the values are compared, not the
				// references.
				if (rawCard.cardID != listSearchedCards.get(i))
				{
					j++;
					continue;
				}
				
				// By default imgData is not populated due to high cost of memory for cards, populate only before using this data. Remember to nullify it. 
				rawCard.imgData = getImageDataByCardID(rawCard.cardID);
				
				curCard = createAndAddCardToGameTable(rawCard, isFacingFront, true, touchlistener);
				
				// rOriginalPosition.right and bottom hold the width and height, not edges, as the
				// zoom code also treats them.
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(curCard.rOriginalPosition.right, curCard.rOriginalPosition.bottom);
				lp.leftMargin = curCard.rOriginalPosition.left;
				lp.topMargin = curCard.rOriginalPosition.top;
				// Searched cards are placed straight at their position, with no add animation.
				curCard.currentImgView.setLayoutParams(lp);
				curCard.imgViewX = curCard.rOriginalPosition.left;
				curCard.imgViewY = curCard.rOriginalPosition.top;
				
				mGameTableActivity.sendCardDetailToOpponent(MatchClientService.ACTION_ADD_CARD, 0, curCard);
				
				// Moved from the undealt pile to the dealt pile. The break then ends the scan for
				// this ID.
				rawCardVector.remove(j);
				dealtCardVector.add(rawCard);
				
				rawCard.imgData = null;
				break;
			}
		}
		
		Runtime.getRuntime().gc();
	}
	
	private CurrentCard createAndAddCardToGameTable(RawCardDetail rawCard, boolean isFacingFront, boolean isMyCard, View.OnTouchListener touchlistener)
	{
		CurrentCard curCard = new CurrentCard(mContext, mBmpBackCard, rawCard.imgData, isFacingFront, -1, true);
		curCard.setCardName(rawCard.cardName);
		curCard.calculateInitialPosition();
		curCard.setIsMyCard(isMyCard);
		
		curCard.addCardToGame(rawCard.cardID, parentLayout, touchlistener);
		cardsVector.add(curCard);
		
		return curCard;
	}
	
	/**
	 * Adds a card received from the opponent to the table at the received position and animates it.
	 * 
	 * @param receivedCardDetail Details of the card received from the opponent. 
	 * @param touchListener Touch listener for the card's ImageView.
	 */
	public void addOpponentCard(ReceiveDetailQueue.ReceiveDetails receivedCardDetail, View.OnTouchListener touchListener)
	{
		// Add a card to the game table.
		CurrentCard curCard = new CurrentCard(mContext, mBmpBackCard, receivedCardDetail.cardFrontByteData, receivedCardDetail.isFaceUp, receivedCardDetail.rotation,false);
		
		curCard.calculateInitialPosition();

		// The received float coordinates are truncated, for example 120.7 becomes 120. They
		// override the values from calculateInitialPosition.
		curCard.rOriginalPosition.left = (int) receivedCardDetail.xCoOrd;
		curCard.rOriginalPosition.top = (int) receivedCardDetail.yCoOrd;
		// With rMovePosition.top at 0, the add animation slides the card down by the full received
		// y.
		curCard.rMovePosition.top = 0;
		// rCardPosition is the resting spot that the zoom code reads, so it must match the
		// received position.
		curCard.rCardPosition.set(curCard.rOriginalPosition);
		
		// A cardID that is not numeric throws NumberFormatException here.
		curCard.addCardToGame(Integer.parseInt(receivedCardDetail.cardID), parentLayout, touchListener);
		curCard.setPlayerID(receivedCardDetail.playerID);
		cardsVector.add(curCard);

		// Start the move animation as soon as it is added.
		startMoveAnimation(curCard, ADD_CARD_ANIMATION);
	}
	
	/**
	 * Returns reference to the CurrentCard based on card ID passed.
	 * 
	 * Usage :
	 * CurrentCard curCard = findCurrentCardByID(cardFrontResourceID, true);
	 * 
	 * @param cardFrontResourceID : For which CurrentCard reference is required.
	 * @return Reference to the CurrentCard whose cardID matches with the passed cardFrontResourceID, or null.
	 */
	public CurrentCard findCurrentCardByID(int cardFrontResourceID, boolean isMyCard)
	{
		// Both the ID and the owner must match, because the same ID can be on the table as the
		// player's card and as an opponent's card. The first match wins.
		CurrentCard curCard = null;
		
		for(int i=0; i<cardsVector.size(); i++)
		{
			curCard = cardsVector.get(i);			
			if(curCard.cardID == cardFrontResourceID && curCard.IsMyCard == isMyCard)
			{
				return curCard;	
			}
		}
		
		return null;
	}
	
	/**
	 * Removes the card from the game board which is passed.  
	 *   
	 * @param curCard : Which card need to be removed from the game.
	 */
	public void removeCurrentCard(CurrentCard curCard)
	{
		// The card stays in cardsVector until the remove animation ends.
		startMoveAnimation(curCard, REMOVE_CARD_ANIMATION);
	}
	
	/**
	 * Starts MoveAnimation for a Card depending upon whether an new card is added of 
	 * card needs to be removed.
	 * 
	 * @param curCard : Card for which Animation needs to be initiated.
	 * @param moveAnimationType : To determine whether Add or remove animation is required for this card.
	 */
	public void startMoveAnimation(final CurrentCard curCard, final int moveAnimationType)
	{
		// To animate card addition to the game we need to translate the image along y-axis of the table.  
		TranslateAnimation an = null;
		if(moveAnimationType == ADD_CARD_ANIMATION)
		{
			// Slides from rMovePosition to rOriginalPosition. For example, move (0,0) and original
			// (120,300) slide 120 px right and 300 px down.
			an = new TranslateAnimation(0, curCard.rOriginalPosition.left - curCard.rMovePosition.left, 0, curCard.rOriginalPosition.top - curCard.rMovePosition.top);
		}
		else if(moveAnimationType == REMOVE_CARD_ANIMATION)
		{
			// Slides the card down until it is past the bottom edge. For example, screenHeight 800
			// and top 300 give 500 px.
			an = new TranslateAnimation(0, 0, 0, GameTableActivity.screenHeight - curCard.currentImgView.getTop());
		}
		an.setDuration(500);
		an.setAnimationListener(new Animation.AnimationListener()
		{
			CurrentCard card = curCard;
			final int animationType = moveAnimationType;
			
			@Override
			public void onAnimationStart(Animation animation){}
			
			@Override
			public void onAnimationRepeat(Animation animation){}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				Message msg = null;
				switch(animationType)
				{
				case ADD_CARD_ANIMATION:
					msg = new Message();
					msg.what = GameTableActivity.HANDLE_ADD_CARD_ANIMATION_COMPLETE;
					msg.obj = card;
					mHandler.sendMessage(msg);
					break;
					
				case REMOVE_CARD_ANIMATION:
					// This does nothing if the caller already took the card out of cardsVector, as
					// clearTable and removeOpponentCards do.
					cardsVector.remove(card);
					
					if(card.IsMyCard)
					{
						// Put the removed card back among the undealt cards.
						RawCardDetail rawCard= null;
						for(int i =0; i< dealtCardVector.size(); i++)
						{
							// Matched on the view's ID, which must equal cardID for the card to
							// return to the undealt pile. If several entries match, the last one
							// found is used.
							if(dealtCardVector.get(i).cardID == card.currentImgView.getId())
							{
								rawCard = dealtCardVector.get(i);
							}
						}
						
						// Opponent cards and unmatched cards are not put back into any pile.
						if(rawCard!=null)
						{
							dealtCardVector.remove(rawCard);
							rawCardVector.add(rawCard);
							rawCard = null;
						}
					}
						
					msg = new Message();
					msg.what = GameTableActivity.HANDLE_REMOVE_CARD_ANIMATION_COMPLETE;
					msg.obj = card;
					mHandler.sendMessage(msg);
					break;
				}
			}
		});
		// Starts slowly and speeds up toward the end of the 500 ms.
		an.setInterpolator(new AccelerateInterpolator());
		curCard.currentImgView.startAnimation(an);
	}
	
	/** 
	 * To shuffle unDealtCard vector. 
	 */
	public synchronized void shuffleUnDealtCards()
	{
		if(isUnDealtCardsAvailable())
		{
			Collections.shuffle(rawCardVector);
		}
	}
	
	/**
	 * To check the availability of cards in the vector which are yet to be dealt.  
	 * 
	 * Usage :
	 * isUnDealtCardsAvailable();
	 * 
	 * @return 	True : If cards are still available and yet to be dealt on the game board.
	 * 			False : All cards from the vector are dealt and now is empty. 
	 */
	public boolean isUnDealtCardsAvailable()
	{
		// Every call on an empty pile posts HANDLE_SHOW_DIALOG with SHOW_DECK_EMPTY_DIALOG,
		// including calls from shuffleUnDealtCards and addCardToGameTable.
		if(rawCardVector.size() <= 0)
		{
			Message msg = Message.obtain();
			msg.what = GameTableActivity.HANDLE_SHOW_DIALOG;
			msg.obj = GameTableActivity.SHOW_DECK_EMPTY_DIALOG;
			mHandler.sendMessage(msg);
			
			return false;
		}
		return true;
	}
	
	/**
	 * Removes dealt cards for current player from the game. 
	 */
	public void removeDealtCardsFromGame()
	{
		// setTouchListener must be called first. The selection is cleared so it does not point at
		// views removed below.
		mTouchListener.setCurrentCard(null);
		
		// i advances only when nothing is removed, because remove shifts the next card into index
		// i.
		for(int i=0; i<cardsVector.size();)
		{
			CurrentCard curCard = cardsVector.get(i);
			if(curCard.IsMyCard)
			{
				parentLayout.removeView(curCard.currentImgView);
				curCard.destroy();
				cardsVector.remove(i);
				continue;
			}
			i++;
		}
		Runtime.getRuntime().gc();
		
		// Every dealt card is appended to the end of the undealt pile without shuffling.
		for(int i = 0; i< dealtCardVector.size(); i++)
		{
			rawCardVector.add(dealtCardVector.get(i));
		}
		dealtCardVector.removeAllElements();		
	}
	
	/** Removes all the current player's cards from the game board. */
	public void clearTable()
	{
		mTouchListener.setCurrentCard(null);
		
		for(int i=0; i<cardsVector.size();)
		{
			if(cardsVector.get(i).IsMyCard)
			{
				// Zoomed in cards go through mFlipCard3D with shouldRemove set, not through the move
				// animation.
				if (cardsVector.get(i).curAnimationType == FlipCard3D.ANIMATION_ZOOM_IN)
				{
					cardsVector.get(i).shouldRemove = true;
					mFlipCard3D.startAnimation(cardsVector.get(i), FlipCard3D.ANIMATION_ZOOM_OUT);
				}
				else
					removeCurrentCard(cardsVector.get(i));
				// Taken out of cardsVector at once. The player's cards still return to the undealt
				// pile when the remove animation ends.
				cardsVector.remove(i);	
			}

			else
				i++;
		}
	}
	
	/**  
	 * Removes dealt cards for opponent player from the game. 
	 * 
	 * @return true if atleast one card was removed successfully. 
	 */
	public boolean removeOpponentCards(String playerID)
	{
		boolean isCardsRemoved = false;
		mTouchListener.setCurrentCard(null);
		for(int i=0; i<cardsVector.size();)
		{
			if(!cardsVector.get(i).IsMyCard)
			{
				// A null playerID removes every opponent card. Otherwise only cards whose player
				// ID matches, ignoring case, are removed.
				if(playerID == null){
					removeCurrentCard(cardsVector.get(i));
					cardsVector.remove(i);
					isCardsRemoved = true;
				}
				else if(playerID != null && cardsVector.get(i).getPlayerID().equalsIgnoreCase(playerID)){
					removeCurrentCard(cardsVector.get(i));
					cardsVector.remove(i);
					isCardsRemoved = true;
				}
				else
					i++;
			}
			
			else
				i++;
		}
		
		return isCardsRemoved;
	}
	
	public CurrentCard getCurrentSelectedCardByImageView(ImageView v)
	{
		for(int i=0;i<cardsVector.size(); i++)
		{
			if(cardsVector.get(i).currentImgView==v)
			{
				return cardsVector.get(i);
			}
		}
		
		return null;
	}
	
	/** Returns number of cards that are yet to be dealt. */
	public int getUnDealtCardsCount()
	{
		return rawCardVector.size();
	}
	
	/** 
	 * Returns the details of the undealt card at the given position in the vector. 
	 */
	public RawCardDetail getUnDealtCardAT(int pos)
	{
		// Throws if pos is outside [0, getUnDealtCardsCount()).
		return rawCardVector.get(pos);
	}
	
	/** Returns vector which contains RawCardDetails for the dealt cards of the current Tag */ 
	public Vector<RawCardDetail> getDealtCardDetails()
	{
		// Returns the internal vector itself, so callers see later deals and removals.
		return dealtCardVector;
	}
	
	/** Returns vector of all cards currently in the game. */
	public Vector<CurrentCard> getDealtCardsVector()
	{
		return cardsVector;
	}
	
	/** 
	 * To receive touch listener of ImageViews reference for randomly added CurrentCards. 
	 * 
	 * @param touchListener : Touch listener for the game.
	 */
	public void setTouchListener(ImageViewTouchListener touchListener)
	{
		mTouchListener = touchListener;
	}
	
	/**
	 * To add card details from database and store the details in vector.  
	 * 
	 * @param cardDetail : Holds the details of card i.e. name and ID of the card.
	 */ 
	public void addCardDetail(Cursor cardDetail)
	{
		RawCardDetail rawCard = new RawCardDetail();
		// Column 0 must be the name and column 1 the ID. The cursor must already be on a row.
		rawCard.cardName = cardDetail.getString(0);
		rawCard.cardID = cardDetail.getInt(1);
		
		rawCardVector.add(rawCard);
	}
	
	/** Returns image byte data array for card front by its card ID */
	public synchronized byte[] getImageDataByCardID(int cardID)
	{
		// The adapter is opened and closed around each lookup. getBlob reads the cursor's current
		// row, so the cursor must already be on the match.
		mDatabaseAdapter.open();
		
		Cursor thumb = mDatabaseAdapter.selectAllCardViewThumbnail(cardID);
		byte[] imgData = thumb.getBlob(0);
		thumb.close();
		
		mDatabaseAdapter.close();
		
		return imgData;
	}
	
	public synchronized void loadCardsByTagID(PokeMakerDatabaseAdapter databaseAdapter, int tagID)
	{
		// Selecting the same tag again keeps both piles as they are.
		if(tagID!=mCurrentTagID)
		{
			// A load that has not run would read the new tag too, so it is cancelled. One that runs
			// holds this object's lock, so its cards are all in the pile and emptied below.
			if(mLoadCardsTask != null)
			{
				mLoadCardsTask.cancel(false);
			}
			// New tag is selected, lets load all cards from new tag.
			// Remove all the available cards from vector.
			if(rawCardVector.size() > 0)
			{
				// Both piles are emptied. Cards already on the table in cardsVector are left
				// alone.
				for(int i = 0; i < rawCardVector.size(); i++)
				{
					rawCardVector.get(i).destroy();
				}
				rawCardVector.removeAllElements();
				dealtCardVector.removeAllElements();
			}
			
			mDatabaseAdapter = databaseAdapter;
			mCurrentTagID = tagID;			
			
			// Cards are appended on a background thread, so rawCardVector fills gradually while
			// callers read it. Shuffles, picture reads and tag changes wait until it is done.
			mLoadCardsTask = new StartLoadingAllCards().execute();
		}
	}
	
	private class StartLoadingAllCards extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// Holds the lock for the whole load: the UI thread's picture reads open and close the
			// same adapter, and a tag change must not empty the piles halfway.
			synchronized (ManageCards.this)
			{
				if(isCancelled())
				{
					return null;
				}
				mDatabaseAdapter.open();
			
				Log.d("", "Loading a new set of cards...");
				Cursor cursor = null;
				if(mCurrentTagID==0)
				{
					// Means all tag is selected.
					cursor = mDatabaseAdapter.selectAllCardResourcesReturnNameAndIDAndIcon();
				}
				else
				{
					// New tag is selected.
					cursor = mDatabaseAdapter.selectAllCardResourcesReturnNameAndIDAndIcon(mCurrentTagID);
				}
				// Reads from the cursor's current position, which must be the first row.
				while(!cursor.isAfterLast())
				{
					addCardDetail(cursor);
					cursor.moveToNext();
				}
				cursor.close();
			
				mDatabaseAdapter.close();
				Runtime.getRuntime().gc();
						
			}
			return null;
		}
	}
}
