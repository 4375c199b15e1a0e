/*
 * Shows one card image on an ImageView and lets the user drag, scale and rotate it with touch
 * gestures, then converts its placement to and from a saved Matrix. Touch events go to a
 * MultiTouchController built with this view as its canvas. The controller's callbacks read and
 * write the inner CardImage's centre, scales and angle, and each accepted change redraws the view.
 * Every draw rebuilds cardImageMatrix from that state, and getCardImageMatrix reads whatever the
 * last draw or setCardImageMatrix left there. The offsets and the 320x480-based ratio are fixed by
 * the screen size given to the constructor.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.activity.editcardresource.MultiTouchController.MultiTouchObjectCanvas;
import au.net.obnomex.pokemaker.activity.editcardresource.MultiTouchController.PointInfo;
import au.net.obnomex.pokemaker.activity.editcardresource.MultiTouchController.PositionAndScale;

public class MultiTouchCardImageView extends ImageView implements MultiTouchObjectCanvas<MultiTouchCardImageView.CardImage>
{
	/**
	 * The single image shown; every touch moves this object.
	 */
	private CardImage crdImg;

	/**
	 * cardImageMatrix is replaced, not changed, on each draw. oldImageMatrix keeps the one first
	 * seen by onTouchEvent, so later touches can tell whether the image moved.
	 */
	private Matrix cardImageMatrix, oldImageMatrix;
	private PointInfo currTouchPoint = new PointInfo();
	/**
	 * Bit flags: the default 1 means rotation with one uniform scale, and bit 2 would switch to
	 * separate X and Y scales.
	 */
	private int mUIMode = 1;
	private static final int UI_MODE_ROTATE = 1, UI_MODE_ANISOTROPIC_SCALE = 2;
	/**
	 * Per-resolution offsets set by initTranslationFactors. The POKEMUNITY pair converts between
	 * the saved matrix's translation and screen space; the LOCAL pair is added to the kept matrix
	 * in draw and taken off again in setCardImageMatrix.
	 */
	public float POKEMUNITY_TRANSLATION_FACTOR_X, POKEMUNITY_TRANSLATION_FACTOR_Y;
	public float LOCAL_TRANSLATION_FACTOR_X, LOCAL_TRANSLATION_FACTOR_Y;

	private int actualScreenWidth, actualScreenHeight;
	/**
	 * Screen scale against a 320x480 base, using the smaller axis ratio; for 480x800 it is
	 * min(1.5, 1.667) = 1.5.
	 */
	private float ratio;

	/**
	 * Created during field initialisation, before the constructor body runs, with this view as the
	 * canvas whose callbacks it calls.
	 */
	private MultiTouchController<CardImage> multiTouchController = new MultiTouchController<CardImage>(this);

	public MultiTouchCardImageView(Context context, int width, int height)
	{
		super(context, null, 0);
		// The sizes must be set before the CardImage below is built, because its constructor reads
		// them as its display size.
		actualScreenWidth = width;
		actualScreenHeight = height;
		ratio = Math.min(width/320.0f, height/480.0f);
		// The template drawable must be a BitmapDrawable, since CardImage casts it to read its
		// size; this first image is not scaled by ratio.
		crdImg = new CardImage(context.getResources().getDrawable(R.drawable.icon_template));

		// The MATRIX scale type makes the ImageView apply the matrix given to setImageMatrix
		// instead of fitting the image to the view.
		setScaleType(ImageView.ScaleType.MATRIX);
		initTranslationFactors();
	}

	/**
	 * Swaps in a new bitmap, sizes its box by ratio and resets it to the default spot: centred
	 * horizontally, one eighth down, unscaled and unrotated. For example, a 100x140 bitmap on
	 * 480x800 (ratio 1.5) gets a 150x210 box.
	 */
	public void setDrawableUsingBitmap(BitmapDrawable bitmapdrawable)
	{
		crdImg.mIcon = bitmapdrawable;
		crdImg.width = (int) (bitmapdrawable.getBitmap().getWidth() * ratio);
		crdImg.height = (int) (bitmapdrawable.getBitmap().getHeight() * ratio);
		crdImg.setPos(crdImg.displayWidth/2, crdImg.displayHeight/8, 1.0f, 1.0f, 0.0f);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// On the first touch, remember the current matrix as the starting placement.
		if (oldImageMatrix == null)
		{
			oldImageMatrix = cardImageMatrix;
		}

		// Marks the card modified once a later draw has put in a matrix with different values;
		// this check runs even when editing is off.
		if (!cardImageMatrix.equals(oldImageMatrix))
		{
			CardResourceViewActivity.isModified = true;
		}

		// Returning false leaves the event unconsumed, so no gesture starts.
		if (!(CardResourceViewActivity.canEdit))
			return false;

		return multiTouchController.onTouchEvent(event);
	}


	/**
	 * Holds the image's placement (centre, per-axis scale, angle in radians) and the unrotated box
	 * those values give.
	 */
	public class CardImage
	{
		public Drawable mIcon;
		public int width, height, displayWidth, displayHeight;
		public float centerX, centerY, scaleX, scaleY, angle;
		private float minX, maxX, minY, maxY;
		static private final float SCREEN_MARGIN = 0;

		public CardImage(Drawable drawable)
		{
			mIcon = drawable;
			displayWidth = actualScreenWidth;
			displayHeight = actualScreenHeight;
			width = ((BitmapDrawable) mIcon).getBitmap().getWidth();
			height = ((BitmapDrawable) mIcon).getBitmap().getHeight();
			setPos(displayWidth / 2, displayHeight / 8, 1.0f, 1.0f, 0.0f);
		}

		public boolean setPos(PositionAndScale newImgPosAndScale)
		{
			// In the default mode the controller's single scale is used for both axes, so any
			// earlier difference between scaleX and scaleY is lost.
			return setPos(newImgPosAndScale.getXOff(), newImgPosAndScale.getYOff(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleX() : newImgPosAndScale.getScale(), (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0 ? newImgPosAndScale.getScaleY() : newImgPosAndScale.getScale(), newImgPosAndScale.getAngle());
		}

		/**
		 * Builds the unrotated box around the centre and stores the values only if part of the box
		 * stays on the display; a rejected move leaves the state unchanged and returns false.
		 * Integer division halves width first. A 200x100 image at scale 1.5 centred at (160, 60)
		 * gives a box from 10 to 310 by -15 to 135, which overlaps a 320x480 display and is
		 * accepted.
		 */
		private boolean setPos(float centerX, float centerY, float scaleX, float scaleY, float angle)
		{
			float ws = (width / 2) * scaleX;
			float hs = (height / 2) * scaleY;
			float newMinX = centerX - ws;
			float newMinY = centerY - hs;
			float newMaxX = centerX + ws;
			float newMaxY = centerY + hs;

			// Reject positions that would move the image completely off screen
			if (newMinX > displayWidth - SCREEN_MARGIN || newMaxX < SCREEN_MARGIN || newMinY > displayHeight - SCREEN_MARGIN || newMaxY < SCREEN_MARGIN)
			{
				return false;
			}
			else
			{
				this.centerX = centerX;
				this.centerY = centerY;
				this.scaleX = scaleX;
				this.scaleY = scaleY;
				this.angle = angle;
				this.minX = newMinX;
				this.minY = newMinY;
				this.maxX = newMaxX;
				this.maxY = newMaxY;
				return true;
			}
		}

		/**
		 * Puts the scale into the drawable bounds and the rotation on the canvas about the box
		 * centre, then records the matching matrix for getCardImageMatrix.
		 */
		public void draw(Canvas canvas)
		{

			// save and restore keep the rotation from affecting anything drawn after the image.
			canvas.save();
			float pivotX = (maxX + minX) / 2;
			float pivotY = (maxY + minY) / 2;
			// Scale goes into the bounds, not the canvas, so the matrix kept below holds only the
			// centre translation and rotation.
			mIcon.setBounds((int) minX, (int) minY, (int) maxX, (int) maxY);

			// Rotate around the image centre
			canvas.translate(pivotX, pivotY);
			// angle is kept in radians, but Canvas.rotate takes degrees.
			canvas.rotate(angle * 180.0f / (float) Math.PI);


			//Keep track of the canvas matrix. The canvas's own matrix is not to be relied on (it
			// lacks this translation when drawn off screen or by hardware), so it is kept from the
			// image's own state, at the view's offset on screen that setCardImageMatrix takes off.
			cardImageMatrix = new Matrix();
			cardImageMatrix.setRotate(angle * 180.0f / (float) Math.PI);
			cardImageMatrix.postTranslate(pivotX + LOCAL_TRANSLATION_FACTOR_X, pivotY + LOCAL_TRANSLATION_FACTOR_Y);

			//Translate back to original position to draw the image.
			canvas.translate(-pivotX, -pivotY);
			mIcon.draw(canvas);

			canvas.restore();
		}


	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		// ImageView's own drawing comes first, so the card image sits on top of it.
		super.onDraw(canvas);
		crdImg.draw(canvas);
	}


	/**
	 * Turns the kept matrix into the saved form: translation (pivot + LOCAL - POKEMUNITY) / ratio,
	 * then scale, then rotation, so the result is T*S*R. On 320x480 (ratio 1), a pivot of (160,
	 * 60) gives (167, 143) in the kept matrix and (10, -32) here.
	 */
	public Matrix getCardImageMatrix()
	{
		// Scaled to the actual matrix without the distortion due to translation factors.
		float[] matrixValues = new float[9];
		// Indexes 2 and 5 hold the X and Y translation.
		cardImageMatrix.getValues(matrixValues);

		Matrix resizedMatrix = new Matrix();
		resizedMatrix.preTranslate((matrixValues[2] - POKEMUNITY_TRANSLATION_FACTOR_X) / ratio, (matrixValues[5] - POKEMUNITY_TRANSLATION_FACTOR_Y) / ratio);
		resizedMatrix.preScale(crdImg.scaleX, crdImg.scaleY);
		resizedMatrix.preRotate(crdImg.angle * 180.0f / (float) Math.PI);
		return resizedMatrix;
	}

	// Scale the matrix saved to the actual matrix with the distortion due to translation factors.
	public void setCardImageMatrix(Matrix matrix)
	{
		// Reverses getCardImageMatrix. With M = T*S*R, indexes 0 and 1 are sx*cos and -sx*sin, and
		// indexes 3 and 4 are sy*sin and sy*cos, so the square roots give the scales and atan2 of
		// 3 and 4 gives the angle. The centre is translation * ratio + POKEMUNITY - LOCAL.
		Log.d("MultiTouchCardImageView", "Recalled matrix : " + matrix.toShortString());
		float[] matrixValues = new float[9];
		// Bitmap size is scaled by ratio, as in setDrawableUsingBitmap.
		crdImg.width = (int) (((BitmapDrawable) crdImg.mIcon).getBitmap().getWidth() * ratio);
		crdImg.height = (int) (((BitmapDrawable) crdImg.mIcon).getBitmap().getHeight() * ratio);

		// The caller's matrix object itself is kept until the next draw replaces it.
		cardImageMatrix = matrix;

		cardImageMatrix.getValues(matrixValues);

		this.setImageMatrix(cardImageMatrix);

		// If the placement would lie wholly off screen, setPos rejects it and the previous
		// placement stays.
		crdImg.setPos(matrixValues[2] * ratio + POKEMUNITY_TRANSLATION_FACTOR_X - LOCAL_TRANSLATION_FACTOR_X, matrixValues[5] * ratio + POKEMUNITY_TRANSLATION_FACTOR_Y - LOCAL_TRANSLATION_FACTOR_Y, (float) Math.sqrt(matrixValues[0] * matrixValues[0] + matrixValues[1] * matrixValues[1]), (float) Math.sqrt(matrixValues[4] * matrixValues[4] + matrixValues[3] * matrixValues[3]), (float) Math.atan2(matrixValues[3], matrixValues[4]));

		invalidate();
	}

	@Override
	public CardImage getDraggableObjectAtPoint(PointInfo touchPoint)
	{
		// Any touch point picks the one image, so a drag can start anywhere on the view.
		return crdImg;
	}

	@Override
	public void getPositionAndScale(CardImage obj, PositionAndScale objPosAndScaleOut)
	{
		// Reports the average of the two scales as the uniform scale; for example, 1.2 and 0.8
		// give 1.0. With mode 1, the flags ask for uniform scale and rotation, not separate axes.
		objPosAndScaleOut.set(crdImg.centerX, crdImg.centerY, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) == 0, (crdImg.scaleX + crdImg.scaleY) / 2, (mUIMode & UI_MODE_ANISOTROPIC_SCALE) != 0, crdImg.scaleX, crdImg.scaleY, (mUIMode & UI_MODE_ROTATE) != 0, crdImg.angle);
	}

	@Override
	public boolean setPositionAndScale(CardImage obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint)
	{
		currTouchPoint.set(touchPoint);
		// The obj argument is ignored because crdImg is the only object. The view redraws only on
		// an accepted move, and the result tells the controller whether the move was taken.
		boolean ok = crdImg.setPos(newObjPosAndScale);

		if (ok)
		{
			invalidate();
		}
		return ok;
	}

	@Override
	public void selectObject(CardImage obj, PointInfo touchPoint)
	{
		currTouchPoint.set(touchPoint);
		invalidate();
	}

	/**
	 * Fills the offsets for a few known screen sizes, and any other size gets the 540x960 values.
	 * It must run after the screen size fields are set.
	 */
	public void initTranslationFactors()
	{
		if (actualScreenWidth == 320 && actualScreenHeight == 480)
		{
			POKEMUNITY_TRANSLATION_FACTOR_X = 157;
			POKEMUNITY_TRANSLATION_FACTOR_Y = 175;
			LOCAL_TRANSLATION_FACTOR_X = 7;
			LOCAL_TRANSLATION_FACTOR_Y = 83;
		}
		else if (actualScreenWidth == 240 && actualScreenHeight == 320)
		{
			POKEMUNITY_TRANSLATION_FACTOR_X = 119;
			POKEMUNITY_TRANSLATION_FACTOR_Y = 118;
			LOCAL_TRANSLATION_FACTOR_X = 18;
			LOCAL_TRANSLATION_FACTOR_Y = 57;
		}
		else if (actualScreenWidth == 240 && actualScreenHeight == 400)
		{
			POKEMUNITY_TRANSLATION_FACTOR_X = 117;
			POKEMUNITY_TRANSLATION_FACTOR_Y = 149;
			LOCAL_TRANSLATION_FACTOR_X = 5;
			LOCAL_TRANSLATION_FACTOR_Y = 81;

		}
		else if (actualScreenWidth == 240 && actualScreenHeight == 432)
		{
			POKEMUNITY_TRANSLATION_FACTOR_X = 119;
			POKEMUNITY_TRANSLATION_FACTOR_Y = 163;
			LOCAL_TRANSLATION_FACTOR_X = 5;
			LOCAL_TRANSLATION_FACTOR_Y = 94;
		}
		else if (actualScreenWidth == 480 && actualScreenHeight == 800)
		{
			POKEMUNITY_TRANSLATION_FACTOR_X = 236;
			POKEMUNITY_TRANSLATION_FACTOR_Y = 300;
			LOCAL_TRANSLATION_FACTOR_X = 10;
			LOCAL_TRANSLATION_FACTOR_Y = 163;
		}
		else if (actualScreenWidth == 480 && actualScreenHeight == 854)
		{
			POKEMUNITY_TRANSLATION_FACTOR_X = 235;
			POKEMUNITY_TRANSLATION_FACTOR_Y = 326;
			LOCAL_TRANSLATION_FACTOR_X = 10;
			LOCAL_TRANSLATION_FACTOR_Y = 187;
		}
		else if (actualScreenWidth == 540 && actualScreenHeight == 960)
		{
			POKEMUNITY_TRANSLATION_FACTOR_X = 264;
			POKEMUNITY_TRANSLATION_FACTOR_Y = 360;
			LOCAL_TRANSLATION_FACTOR_X = 11;
			LOCAL_TRANSLATION_FACTOR_Y = 206;
		}
		else
		{
			POKEMUNITY_TRANSLATION_FACTOR_X = 264;
			POKEMUNITY_TRANSLATION_FACTOR_Y = 360;
			LOCAL_TRANSLATION_FACTOR_X = 11;
			LOCAL_TRANSLATION_FACTOR_Y = 206;
		}

	}
}
