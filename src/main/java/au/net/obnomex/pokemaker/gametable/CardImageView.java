/*
 * Draws a game card: outside the zoom-in and zoom-out animations it paints the card's visible
 * face, rotated by rotationDegree about the center of the off-screen bitmap size and inset 5
 * pixels; during those zooms ImageView draws instead. setCardDetails must run before the first
 * draw, since onDraw reads the card unchecked.
 */
package au.net.obnomex.pokemaker.gametable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CardImageView extends ImageView {

	Context mContext = null;
	CurrentCard mCardDetails = null;
	
	boolean mIsFrontImgSet = false;
	
	int LOADED_FRONT_IMAGE = 1;
	int LOADED_BACK_IMAGE  = 1;
	
	Matrix mScaleMatrix = new Matrix();
	Rect mRectZoom = null;
	Paint mScalePaint = new Paint();
	Bitmap mBmpCurrrentImage  = null;
	
	public CardImageView(Context context) {
		super(context);
		mContext = context;
		mScalePaint.setFilterBitmap(true);
	}

	public CardImageView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
		mScalePaint.setFilterBitmap(true);
	}

	public void setCardDetails(CurrentCard curCard)
	{
		mCardDetails = curCard;
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		
		if((mCardDetails.curAnimationType != FlipCard3D.ANIMATION_ZOOM_IN)
				&& (mCardDetails.curAnimationType != FlipCard3D.ANIMATION_ZOOM_OUT))
		{
			// Saving and restoring keeps the rotation from carrying over into later drawing on
			// this canvas.
			canvas.save();
			mBmpCurrrentImage = mCardDetails.getCardCurrentStateBitmap();
			if(mBmpCurrrentImage != null)
			{
			canvas.rotate(mCardDetails.rotationDegree, GameTableActivity.mOffScreenBmpWidth >> 1,
					GameTableActivity.mOffScreenBmpHeight >> 1);
			
			canvas.drawBitmap(mBmpCurrrentImage, 5, 5, mScalePaint);
			}
			canvas.restore();
		}
		else
			super.onDraw(canvas);
	}
}
