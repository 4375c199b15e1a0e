package au.net.obnomex.pokemaker.gametable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;

import java.util.Random;

/*
 * 
 * This Class basically is responsible for manipulating current state and position of cards.
 */

public class CurrentCard {
	
	public static int CARD_WIDTH 		  = 0;
	public static int CARD_HEIGHT 		  = 0;
	public static int CARD_ZOOM_WIDTH  	  = 0;
	public static int CARD_ZOOM_HEIGHT 	  = 0;
	
	public CardImageView currentImgView 	 = null;
	public Bitmap bmpCardBack   		 = null;
	public Bitmap bmpCardFront     		 = null;
	
	Rect rOriginalPosition 				 = null;
	Rect rMovePosition		 			 = null;	// Mainly used at the start of the game. It defines the position where
													// animation should complete.
	Rect rCardPosition 					 = null;	// Generic rect for card position. It is updated when user drags card
	PokeMakerDatabaseAdapter mDatabaseAdapter = null;
	public String mcardName 			 = null;
	public String mplayerID				 = null;
	
	int cardFrontImgResID 			 = 0;
	int cardBackImgResID  			 = 0;
	
	int curAnimationType			 = FlipCard3D.ANIMATION_NONE;
	public int mCardHeight 			 = 0;
	public int mCardWidth  			 = 0;
	public int cardID 				 = 0;
	public int rotationDegree		 = 0;
	
	public int imgViewX				 = 0;
	public int imgViewY 			 = 0;
	
	private boolean IsCardFacingFront    = false;
	boolean IsMyCard = false;
	
	boolean shouldRemove = false;
	
	
	/**
	 * One card on the table, holding both faces, its tilt, its positions and the view that shows
	 * it. cardFrontImgData must not be null, since its length is read.
	 */
	public CurrentCard(Context context, Bitmap bmpBackImage, byte[] cardFrontImgData, boolean IsCardFacingFront, int rotationAngle, boolean IsMyCard)
	{		
		synchronized (this) 
		{
		Random rand = new Random();
		
		this.IsCardFacingFront = IsCardFacingFront;
		this.IsMyCard = IsMyCard;
		
		bmpCardBack = bmpBackImage;
		
		mCardHeight = GameTableActivity.mOffScreenBmpHeight;
		mCardWidth 	= GameTableActivity.mOffScreenBmpWidth;
		Runtime.getRuntime().gc();
				
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inScaled = false;
		// Decodes at half width and half height, so a quarter of the pixels. A 400x560 image
		// decodes to 200x280.
		option.inSampleSize = 2;
		bmpCardFront = BitmapFactory.decodeByteArray(cardFrontImgData, 0,
				cardFrontImgData.length, option);
		
		/*
		 * Note :  If a card IsMyCard, it means it is my card. because other player can also play his card on the table.
		 * My cards get a small random tilt, other player's cards are turned to face us.
		 */
		rotationDegree = IsMyCard ? rand.nextInt(5): (180 - rotationAngle);
		// Own cards tilt by 0 to 4 degrees, negated half the time, so the range is -4 to 4.
		// Another player's card is turned to 180 minus their angle, so an angle of 30 gives 150.
		if(IsMyCard && rand.nextBoolean())
			rotationDegree *= -1;
		
		Log.d("CurrentCard", "IsMy Card : " + IsMyCard + " Rotatation Degree : " + rotationDegree + " Rotation Angle : " + rotationAngle);
		
		// The view keeps a reference back to this card so that its onDraw can read the face and
		// rotation.
		currentImgView 				= new CardImageView(context);
		currentImgView.setCardDetails(this);
		currentImgView.setImageBitmap(bmpCardFront);
		
		}
		
	}
	
	/**
	 * After this the card must not be drawn or used. Only the front bitmap is recycled; the back
	 * bitmap comes in through the constructor and is only dropped.
	 */
	public void destroy()
	{

		// Detach the bitmap from the view before recycling it, so the view never holds a recycled
		// bitmap.
		currentImgView.setImageBitmap(null);
		
		
		if(bmpCardFront != null)
		{
			bmpCardFront.recycle();
			bmpCardFront = null;
		}
		
		currentImgView = null;
		bmpCardBack = bmpCardFront   = null;
		rOriginalPosition			 = null;
		rMovePosition       		 = null;
		rCardPosition       		 = null;
		mcardName   				 = null;
		mplayerID  				 	 = null;
	}
	
		
	/**
	 * In these rects right and bottom hold the card width and height, not edge coordinates.
	 */
	public void calculateInitialPosition()
	{
		Random randomPosition = new Random();
		/*Original Position*/
		if(rOriginalPosition == null)
			rOriginalPosition = new Rect();
		
		// nextInt needs a positive bound, so the screen must be wider than the card, or
		// IllegalArgumentException is thrown.
		rOriginalPosition.left   = randomPosition.nextInt(GameTableActivity.screenWidth - mCardWidth);
		// Top lies in a band starting at mid-screen. With height 800 and card 200 it is 400 plus
		// 0..65. screenHeight / 3 must exceed mCardHeight.
		rOriginalPosition.top    = (GameTableActivity.screenHeight / 2) + randomPosition.nextInt((GameTableActivity.screenHeight / 3) - mCardHeight );
		rOriginalPosition.right  = mCardWidth;
		rOriginalPosition.bottom = mCardHeight;
		
		Log.d("Initial Original Position", "x: " + rOriginalPosition.left + "y: " + rOriginalPosition.top + "dx: " + rOriginalPosition.right + "dy: " + rOriginalPosition.bottom);
		
		// Seeded only once, so later calls leave a dragged position untouched.
		if(rCardPosition == null)
		{
			rCardPosition = new Rect();
			rCardPosition.set(rOriginalPosition);
		}
		
		if(rMovePosition == null)
		rMovePosition = new Rect();
		
		/* Move position: random x, just above the game table title bar at the bottom of the screen. */
		rMovePosition.left 	  = (randomPosition.nextInt(GameTableActivity.screenWidth - mCardWidth));
		// With screen 800, card 200 and title bar 50, top is 550.
		rMovePosition.top 	  =  GameTableActivity.screenHeight - mCardHeight - GameTableActivity.gameTableTitleBarHeight;
		rMovePosition.right   =  mCardWidth;
		rMovePosition.bottom  =  mCardHeight;

		Log.d("Initial Move Position", "x: " + rMovePosition.left + "y: " + rMovePosition.top + "dx: " + rMovePosition.right + "dy: " + rMovePosition.bottom);
		
	}
	
	/*
	 * 
	 * As part of game layout, cards are created at the start and added to game table.
	 * 
	 */
	
	public void addCardToGame(int cardID, RelativeLayout parentLayout, View.OnTouchListener touchListener)
	{
		// calculateInitialPosition must have run first, because rMovePosition is read here.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(GameTableActivity.mOffScreenBmpWidth,
				GameTableActivity.mOffScreenBmpHeight);
		lp.leftMargin = rMovePosition.left;
		lp.topMargin = rMovePosition.top;
		
		if(IsMyCard)
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		else
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		
		currentImgView.setLayoutParams(lp);
		// The view id equals the card id.
		currentImgView.setId(cardID);
		currentImgView.setAdjustViewBounds(true);
		currentImgView.setScaleType(ImageView.ScaleType.FIT_XY);
		currentImgView.setOnTouchListener(touchListener);
		parentLayout.addView(currentImgView);
		
		GameTableActivity.setDiceAndImgTitleBarOnTop(this);
		
		this.cardID = cardID;
	}
	
	/**
	 * The back is shown only when the card faces back and a back bitmap exists. Otherwise the
	 * front is shown, or null once the front is gone after destroy.
	 */
	public Bitmap getCardCurrentStateBitmap()
	{
		if(!IsCardFacingFront && bmpCardBack != null)
			return GameTableActivity.getResizeBitmap(bmpCardBack);
		else if(bmpCardFront != null)
			return GameTableActivity.getResizeBitmap(bmpCardFront);
		else
			return null;
	}
	/**
	 * Both time when Fronting face becomes Back face and when Back face becomes front face
	 * flip the value.
	 */	
	public void flipCard()
	{
		IsCardFacingFront = !IsCardFacingFront;
	}
	
	/*
	 * Sets whether the card is in front flipped mode or in back flipped mode.
	 */
	public void setIsCardFacingFront(boolean IsCardFacingFront)
	{
		this.IsCardFacingFront = IsCardFacingFront;
	}

	
	public void setAnimationType(int animationType)
	{
		curAnimationType = animationType;
	}
	
	public void setIsMyCard(boolean isMyCard)
	{
		IsMyCard = isMyCard;
	}
	
	public void setCardName(String cardName)
	{
		mcardName = cardName;
	}
	
	public void setPlayerID(String playerID)
	{
		mplayerID = playerID;
	}
	
	public String getPlayerID()
	{
		return mplayerID;
	}
	
	public void setDatabaseAdapter(PokeMakerDatabaseAdapter databaseAdapter)
	{
		mDatabaseAdapter = databaseAdapter;
	}
	
	public boolean IsCardFacingFront()
	{
		return IsCardFacingFront;
	}
	
	public boolean IsMyCard()
	{
		return IsMyCard;
	}
}
