/*
 * Draws an image under a transform built from two layers: an intrinsic scale derived from the view
 * and screen size relative to a fixed reference size (plus an optional fit-to-view factor), and a
 * user rotation, scale and translation that touch gestures change. Layout and drawable changes
 * feed computeIntrinsicMatrix, touch events update the user fields, and onDraw combines both with
 * lastExplicitMatrix and a centring offset to paint the drawable itself. setImageMatrix breaks an
 * incoming matrix down into the user fields instead of keeping it, and getCombinedMatrix builds a
 * matrix from those fields again for callers.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

/**
 * Scale type is MATRIX, but onDraw never calls the superclass, so ImageView's own matrix drawing
 * is bypassed and the drawable is painted here.
 */
public class ImageTransformView extends ImageView
{
    /**
     * Marks an empty finger slot; Android pointer ids are non-negative, so -1 never matches a real
     * pointer.
     */
    private static final int NO_POINTER = -1;

    /**
     * onDraw recomputes both offsets on every frame, so only intrinsicScaleXY carries over between
     * calls.
     */
    private float intrinsicTranslateX, intrinsicTranslateY;
    private float intrinsicScaleXY;

    /**
     * The old* copies hold the values captured when a gesture began, so each move event applies
     * its total offset to that snapshot rather than adding to the previous event's result.
     */
    private float userRotationDegrees, oldUserRotationDegrees;
    private float userTranslateX, userTranslateY;
    float oldUserTranslateX, oldUserTranslateY;
    private float userScaleXY;
    float oldUserScaleXY;

    /**
     * constrainedScale applies these bounds to both the per-gesture distance ratio and the
     * resulting userScaleXY.
     */
    private float maximumUserScale, minimumUserScale;

    /**
     * When false, getIphoneRelativeScale returns 1 and the intrinsic scale depends on aspectScale
     * alone.
     */
    private boolean normalizeToIphoneResolution;

    /**
     * aspectScale multiplies in the smaller of the view/image ratios so the whole image fits;
     * center makes onDraw place the scaled image in the middle of the view.
     */
    private boolean aspectScale;
    private boolean center;

    /**
     * Base matrix that onDraw and getCombinedMatrix start from; setImageMatrix replaces it with
     * identity after folding the incoming matrix into the user fields.
     */
    private Matrix lastExplicitMatrix;

    /**
     * Two finger slots, each holding a pointer id and the position where that finger started; all
     * movement is measured from these start points.
     */
    private int firstPointerId;
    private float firstPointerStartX;
    private float firstPointerStartY;
    private int secondPointerId;
    private float secondPointerStartX;
    private float secondPointerStartY;

    /**
     * Set when an event with more than one pointer arrives and cleared only when the last finger
     * lifts or the gesture is cancelled, so a finger left down after a pinch cannot drag the
     * image.
     */
    private boolean trackingMultiTouch;

    /**
     * Display size in pixels, read once in init and compared exactly against the reference
     * dimensions below.
     */
    private float deviceWidth;
    private float deviceHeight;

    /**
     * Reference screen and image-view dimensions, used as denominators for the normalization
     * ratios.
     */
    private static final float IPHONE_WIDTH = 320.0F;

    private static final float IPHONE_HEIGHT = 480.0F;

    private static final float IPHONE_IMAGEVIEW_WIDTH = 259.0F;

    private static final float IPHONE_IMAGEVIEW_HEIGHT = 186.0F;

    private static class InvalidateThread extends Thread
    {
        private ImageTransformView view;

        public InvalidateThread(ImageTransformView view)
        {
            this.view = view;
        }

        @Override public void run()
        {
            while (true)
            {
                view.userRotationDegrees = view.userRotationDegrees + 1.0F;
                view.postInvalidate();
                try
                {
                    Thread.sleep(100L);
                }
                catch (Exception ignored) { ignored.printStackTrace();}
            }
        }
    }

    public ImageTransformView(Context context)
    {
        super(context);
        init();
    }

    public ImageTransformView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ImageTransformView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The display size is read only here, so the normalization ratios do not follow later display
     * changes.
     */
    private void init()
    {
        this.resetUserMatrix();
        this.setScaleType(ImageView.ScaleType.MATRIX);

        intrinsicTranslateX = 0F;
        intrinsicTranslateY = 0F;
        intrinsicScaleXY = 1.0F;

        aspectScale = false;
        center = true;

        normalizeToIphoneResolution = true;

        maximumUserScale = 10F;
        minimumUserScale = 0.25F;

        lastExplicitMatrix = new Matrix();

        trackingMultiTouch = false;
        firstPointerId = NO_POINTER;
        secondPointerId = NO_POINTER;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        deviceWidth = display.getWidth();
        deviceHeight = display.getHeight();
    }

    /**
     * Builds the user transform alone: a point is rotated about the view's centre, then scaled
     * about the origin, then translated; intrinsic scale and centring are not included.
     */
    public Matrix getUserMatrix()
    {
        Matrix m = new Matrix();

        m.preRotate(userRotationDegrees, this.getWidth() / 2F, this.getHeight() / 2F);
        m.postScale(userScaleXY, userScaleXY);
        m.postTranslate(userTranslateX, userTranslateY);

        return m;
    }

    /**
     * Applies the rotation first, then lastExplicitMatrix, then the user scale and translation.
     * Unlike onDraw, it rotates about the origin and leaves out the intrinsic scale, centring
     * offset and screen location.
     */
    public Matrix getCombinedMatrix()
    {
        // Also wraps the stored angle into [0, 360) as a side effect.
        this.normalizeDegrees();

        Matrix m = new Matrix(lastExplicitMatrix);

        m.preRotate(userRotationDegrees);
        m.postScale(userScaleXY, userScaleXY);
        m.postTranslate(userTranslateX, userTranslateY);

        return m;
    }

    /**
     * Subtracts whole turns using floor, so negative angles wrap upward: -30 gives floor(-0.083) =
     * -1, so -30 + 360 = 330; 725 gives floor(2.01) = 2, so 725 - 720 = 5.
     */
    private void normalizeDegrees()
    {
        userRotationDegrees = userRotationDegrees - ((float)Math.floor(userRotationDegrees / 360.0D) * 360.0F);
    }

    public void resetUserMatrix()
    {
    }

    public boolean isAspectScale()
    {
        return aspectScale;
    }

    /**
     * Recomputing also invalidates the view, so the new sizing is drawn right away.
     */
    public void setAspectScale(boolean aspectScale)
    {
        this.aspectScale = aspectScale;
        computeIntrinsicMatrix();
    }

    public boolean isCenter()
    {
        return center;
    }

    /**
     * center is read only in onDraw; the recompute is what triggers the invalidate that redraws
     * with the new choice.
     */
    public void setCenter(boolean center)
    {
        this.center = center;
        computeIntrinsicMatrix();
    }

    public float getMinimumUserScale()
    {
        return minimumUserScale;
    }

    /**
     * Takes effect on the next two-finger move; the current userScaleXY is not re-clamped here.
     */
    public void setMinimumUserScale(float minimumUserScale)
    {
        this.minimumUserScale = minimumUserScale;
    }

    public float getMaximumUserScale()
    {
        return maximumUserScale;
    }

    public void setMaximumUserScale(float maximumUserScale)
    {
        this.maximumUserScale = maximumUserScale;
    }

    public boolean isNormalizeToIphoneResolution()
    {
        return normalizeToIphoneResolution;
    }

    /**
     * Read only inside computeIntrinsicMatrix, which this setter does not call, so the change
     * shows after the next frame or drawable change.
     */
    public void setNormalizeToIphoneResolution(boolean normalizeToIphoneResolution)
    {
        this.normalizeToIphoneResolution = normalizeToIphoneResolution;
    }

    /**
     * The ImageView gets an identity matrix, and the given matrix is reduced to scale, rotation
     * and translation by reading only its first column and translation, so any skew or unequal
     * axis scale is dropped.
     */
    @Override public void setImageMatrix(Matrix matrix)
    {
        float[]v=new float[9];

        matrix.getValues(v);

        lastExplicitMatrix = new Matrix();
        super.setImageMatrix(new Matrix());

        // For rotation θ and scale s the first column is (s·cosθ, s·sinθ), so its length is s and
        // atan2 gives θ. Example: a 90° rotation with scale 2 has MSCALE_X 0 and MSKEW_Y 2, giving
        // scale 2 and 90°.
        userScaleXY = (float) Math.sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y]);
        userTranslateX = v[Matrix.MTRANS_X];
        userTranslateY = v[Matrix.MTRANS_Y];

        userRotationDegrees = radiansToDegrees(Math.atan2(v[Matrix.MSKEW_Y], v[Matrix.MSCALE_X]));
        // Kept for getResolutionSpecificTranslation, which onDraw adds while centring.
        originalTranslateY = userTranslateY;
    }

    /**
     * A point is rotated about the drawable's centre, passed through lastExplicitMatrix, scaled by
     * intrinsic times user scale, then moved by the centring offset, the user translation and the
     * view's on-screen location.
     */
    @Override protected void onDraw(Canvas canvas)
    {
        if (getDrawable() == null)
            return;

        canvas.save();
        Matrix original = canvas.getMatrix();
        Matrix m = new Matrix(lastExplicitMatrix);
        int[] coordinates = new int[2];

        // Screen coordinates go into the translation because setMatrix replaces the canvas's whole
        // transform rather than adding to it.
        this.getLocationOnScreen(coordinates);

        intrinsicTranslateX = 0.0F;
        intrinsicTranslateY = 0.0F;

        // Centring uses the unrotated scaled size: with the view 300 wide, the drawable 100 wide
        // and total scale 2, the image is drawn 200 wide and offset by (300 - 200) / 2 = 50.
        // Without center the offsets stay 0.
        if (center)
        {
            float totalScale = intrinsicScaleXY * userScaleXY;
            float drawableWidth = getDrawable().getIntrinsicWidth() * totalScale;
            float drawableHeight = getDrawable().getIntrinsicHeight() * totalScale;
            intrinsicTranslateX = (this.getWidth() - drawableWidth) / 2.0F;
            intrinsicTranslateY = (this.getHeight() - drawableHeight) / 2.0F;

            // This fixed upward shift grows with the screen height ratio.
            intrinsicTranslateY -= 12F * getIphoneScreenScaleY();

            intrinsicTranslateY += getResolutionSpecificTranslation(totalScale, originalTranslateY);
        } // end if

        // Pivots on the drawable's centre in its own unscaled coordinates, so rotating leaves that
        // centre in place.
        m.preRotate(userRotationDegrees, getDrawable().getIntrinsicWidth() / 2F,
                                        getDrawable().getIntrinsicHeight() / 2F);

        m.postScale(intrinsicScaleXY * userScaleXY, intrinsicScaleXY * userScaleXY);
        m.postTranslate(intrinsicTranslateX + userTranslateX + coordinates[0],
                        intrinsicTranslateY + userTranslateY + coordinates[1]);

        canvas.setMatrix(m);

        if (getDrawable() != null)
            getDrawable().draw(canvas);

        // Puts back the canvas transform so drawing after this view is not affected.
        canvas.setMatrix(original);
        canvas.restore();


    }

    /**
     * Last vertical translation passed to setImageMatrix; dragging does not change it.
     */
    private float originalTranslateY;

    /**
     * Example on a 480×800 screen: the ratio is 800 / 480 ≈ 1.667, so with total scale 2 and an
     * offset of 30 the result is (2 - 1) × 30 / 1.667 × 0.85 = 15.3. At total scale 1 the result
     * is 0.
     */
    private float getResolutionSpecificTranslation(float totalScale, float matrixTransY)
    {
        // No adjustment on an iPhone-height screen or for small offsets
        if (getIphoneScreenScaleY() == 1.0F || (Math.abs(matrixTransY) < 10.0F))
            return 0.0F;

        // Adjust the translation by the screen's height ratio to the iPhone screen
        return getIphoneScreenScaleY() < 1.0F ? (totalScale - 1.0F) * matrixTransY *
                                                    getIphoneScreenScaleY()
                                              : (totalScale - 1.0F) * matrixTransY /
                                                    getIphoneScreenScaleY() *
                                                    iPhoneScaleAdjustmentFactor();
    }

    /**
     * Runs when layout assigns new bounds; the intrinsic scale depends on the view size, so it is
     * recomputed after the superclass has stored them.
     */
    @Override protected boolean setFrame(int left, int top, int right, int bottom)
    {
        boolean result = super.setFrame(left, top, right, bottom);

        computeIntrinsicMatrix();
        return result;
    }

    /**
     * The intrinsic scale depends on the drawable's intrinsic size, so a new drawable triggers a
     * recompute; with a null drawable the old scale stays.
     */
    @Override public void setImageDrawable(Drawable drawable)
    {
        super.setImageDrawable(drawable);

        computeIntrinsicMatrix();
    }

    /**
     * Example with aspectScale: a 300×200 view and a 600×200 image give ratios 0.5 and 1, and the
     * smaller, 0.5, fits the width. Before layout the view size is 0, which makes that factor 0
     * until setFrame recomputes it.
     */
    private void computeIntrinsicMatrix()
    {
        if (this.getDrawable() == null)
            return;

        float viewWidth =  this.getWidth();
        float viewHeight = this.getHeight();
        float imageHeight = this.getDrawable().getIntrinsicHeight();
        float imageWidth = this.getDrawable().getIntrinsicWidth();

        float scaleX = viewWidth / imageWidth;
        float scaleY = viewHeight / imageHeight;
        float scale = getIphoneRelativeScale();
        if (aspectScale)
            scale *= (scaleX >= scaleY) ? scaleY : scaleX;

        intrinsicScaleXY = scale;
        intrinsicTranslateX = 0;
        intrinsicTranslateY = 0;

        this.invalidate();
    }

    /**
     * Layout ratios use the current view size, while screen ratios use the size read in init.
     */
    private float getIphoneLayoutScaleX()
    {
        return getWidth() / IPHONE_IMAGEVIEW_WIDTH;
    }

    private float getIphoneLayoutScaleY()
    {
        return getHeight() / IPHONE_IMAGEVIEW_HEIGHT;
    }

    private float getIphoneScreenScaleX()
    {
        return deviceWidth / IPHONE_WIDTH;
    }

    private float getIphoneScreenScaleY()
    {
        return (deviceHeight / IPHONE_HEIGHT);
    }

    /**
     * Per axis this multiplies the screen ratio, the view ratio and the adjustment, then takes the
     * smaller so both axes fit. Example: 480×800 screen, 518×372 view: X = 1.5 × 2 × 0.85 = 2.55,
     * Y ≈ 1.667 × 2 × 0.85 ≈ 2.83, result 2.55.
     */
    private float getIphoneRelativeScale()
    {
        if (!normalizeToIphoneResolution || (deviceWidth == IPHONE_WIDTH && deviceHeight == IPHONE_HEIGHT))
            return 1.0F;

        float scaleX = (deviceWidth / IPHONE_WIDTH);
        float scaleY = (deviceHeight / IPHONE_HEIGHT);

        scaleX *= (getIphoneLayoutScaleX() * iPhoneScaleAdjustmentFactor());
        scaleY *= (getIphoneLayoutScaleY() * iPhoneScaleAdjustmentFactor());

        return (scaleX < scaleY) ? scaleX : scaleY;
    }

    /**
     * Gives 0.85 only for a screen of exactly 480×800 and 1 for every other size.
     */
    private float iPhoneScaleAdjustmentFactor()
    {
        float result = 1.0F;
        if ((deviceWidth == 240.0F) && (deviceHeight == 320.0F))
        {
            // No adjustment
        }
        else if ((deviceWidth == IPHONE_WIDTH) && (deviceHeight == IPHONE_HEIGHT))
        {
            // No adjustment
        }
        else if ((deviceWidth == 480.0F) && (deviceHeight == 800.0F))
            result = 0.85F;

        return result;
    }

    /**
     * Snapshots the transform when two-finger tracking starts or restarts, so later moves apply
     * their deltas to these values.
     */
    private void cacheUserSettings()
    {
        oldUserScaleXY = userScaleXY;
        oldUserRotationDegrees = userRotationDegrees;
        oldUserTranslateX = userTranslateX;
        oldUserTranslateY = userTranslateY;
    }

    private void printTouchPoints(MotionEvent event)
    {
        if (firstPointerId != NO_POINTER)
        {
            System.out.println("First touch started at (" + firstPointerStartX + ", " + firstPointerStartY + ") and is now at (" + event.getX(event.findPointerIndex(firstPointerId)) + ", " + event.getY(event.findPointerIndex(firstPointerId)));
        }

        if (secondPointerId != NO_POINTER)
        {
            System.out.println("Second touch started at (" + secondPointerStartX + ", " + secondPointerStartX + ") and is now at (" + event.getX(event.findPointerIndex(secondPointerId)) + ", " + event.getY(event.findPointerIndex(firstPointerId)));
        } // end if
    }

    /**
     * Events with one pointer drive dragging; events with more drive pinch, rotate and pan
     * together. Returns true on every event so the view keeps receiving the rest of the gesture.
     */
    @Override public boolean onTouchEvent(MotionEvent event)
    {
        if (event.getPointerCount() == 1) // Single touch
        {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
            {
                firstPointerId = event.getPointerId(0);
                firstPointerStartX = event.getX();
                firstPointerStartY = event.getY();

                // Each move sets the translation to this base plus the total finger offset, so the
                // steps never add up rounding.
                oldUserTranslateX = userTranslateX;
                oldUserTranslateY = userTranslateY;
            } // end if

            // Once a second finger has touched, the remaining finger cannot drag, since no start
            // point or base translation was recorded for it.
            if (!trackingMultiTouch && (event.getActionMasked() == MotionEvent.ACTION_MOVE))
            {
                // Sets the static isModified flag of CardResourceViewActivity.
                CardResourceViewActivity.isModified = true;
                userTranslateX = oldUserTranslateX + (event.getX() - firstPointerStartX);
                userTranslateY = oldUserTranslateY + (event.getY() - firstPointerStartY);
            } // end if

            if ((event.getActionMasked() == MotionEvent.ACTION_UP) || (event.getActionMasked() == MotionEvent.ACTION_CANCEL))
            {
                // A release applies the final position like one last move; a cancel skips that
                // update.
                if (!trackingMultiTouch && (event.getActionMasked() != MotionEvent.ACTION_CANCEL))
                {
                    userTranslateX = oldUserTranslateX + (event.getX() - firstPointerStartX);
                    userTranslateY = oldUserTranslateY + (event.getY() - firstPointerStartY);
                } // end if

                // Apart from a multi-pointer cancel, this is the only place the slots and the
                // multi-touch flag are cleared.
                firstPointerId = NO_POINTER;
                secondPointerId = NO_POINTER;

                trackingMultiTouch = false;
            }
        }
        else // Multi touch
        {
            if (!trackingMultiTouch)
                trackingMultiTouch = true;

            // Handle the first and second finger going down
            if ((event.getActionMasked() == MotionEvent.ACTION_DOWN) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN))
            {
                // When the second slot is free and the first is too, the finger at index 0 or 1
                // that did not just go down takes the first slot. Both start points are taken and
                // settings cached so the gesture is measured from now; a third finger with both
                // slots held changes nothing.
                if (secondPointerId == NO_POINTER)
                {
                    // With both tracked fingers lifted, a finger still down takes the first slot.
                    if (firstPointerId == NO_POINTER)
                        firstPointerId = event.getPointerId(event.getActionIndex() == 0 ? 1 : 0);
                    secondPointerId = event.getPointerId(event.getActionIndex());
                    firstPointerStartX = event.getX(event.findPointerIndex(firstPointerId));
                    firstPointerStartY = event.getY(event.findPointerIndex(firstPointerId));
                    secondPointerStartX = event.getX(event.findPointerIndex(secondPointerId));
                    secondPointerStartY = event.getY(event.findPointerIndex(secondPointerId));

                    cacheUserSettings();
                } // end if
                else if (firstPointerId == NO_POINTER)
                {
                    // The new finger fills the first slot when only the second remained, and both
                    // measurements restart.
                    firstPointerId = event.getPointerId(event.getActionIndex());
                    firstPointerStartX = event.getX(event.findPointerIndex(firstPointerId));
                    firstPointerStartY = event.getY(event.findPointerIndex(firstPointerId));
                    secondPointerStartX = event.getX(event.findPointerIndex(secondPointerId));
                    secondPointerStartY = event.getY(event.findPointerIndex(secondPointerId));

                    cacheUserSettings();
                } // end if
            } // end if

            if ((event.getActionMasked() == MotionEvent.ACTION_MOVE) && (firstPointerId != NO_POINTER) && (secondPointerId != NO_POINTER))
            {
                CardResourceViewActivity.isModified = true;

                int firstPointerIndex = event.findPointerIndex(firstPointerId);
                int secondPointerIndex = event.findPointerIndex(secondPointerId);

                // Determine if scale has changed
                float originalLength = lineDistance(firstPointerStartX, secondPointerStartX, firstPointerStartY, secondPointerStartY);
                float newLength = lineDistance(event.getX(firstPointerIndex), event.getX(secondPointerIndex), event.getY(firstPointerIndex), event.getY(secondPointerIndex));
                // The distance ratio is clamped, then added as a delta: with an old scale of 2 and
                // fingers moving from 100 to 150 apart, the ratio is 1.5 and the new scale is 2 +
                // 0.5 = 2.5, clamped again to the limits.
                float scale = newLength / originalLength;
                scale = constrainedScale(scale);
                userScaleXY = constrainedScale(oldUserScaleXY + (scale - 1.0F));

                // Determine if a translation has changed: the image follows the fingers' midpoint
                float translateX = (((event.getX(firstPointerIndex) - firstPointerStartX)) + ((event.getX(secondPointerIndex) - secondPointerStartX))) / 2;
                float translateY = (((event.getY(firstPointerIndex) - firstPointerStartY)) + ((event.getY(secondPointerIndex) - secondPointerStartY))) / 2;
                userTranslateX = oldUserTranslateX + translateX;
                userTranslateY = oldUserTranslateY + translateY;

                // Determine if a rotation has changed
                double originalTheta = Math.atan2((firstPointerStartY - secondPointerStartY), (firstPointerStartX - secondPointerStartX));
                double newTheta = Math.atan2((event.getY(firstPointerIndex) - event.getY(secondPointerIndex)), (event.getX(firstPointerIndex) - event.getX(secondPointerIndex)));
                // The angle of the line from the second finger to the first, minus its starting
                // angle. Crossing the ±180° line makes the difference off by 360°, which draws the
                // same.
                double rotation = newTheta - originalTheta;

                float rotationInDegrees = this.radiansToDegrees(rotation);
                userRotationDegrees = oldUserRotationDegrees + rotationInDegrees;
            } // end if

            // Handle the first and second finger being lifted
            if ((event.getActionMasked() == MotionEvent.ACTION_UP) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP))
            {
                // Only the lifted finger's slot is cleared; trackingMultiTouch stays set until the
                // final single-pointer release or a cancel.
                if (firstPointerId == event.getPointerId(event.getActionIndex()))
                    firstPointerId = NO_POINTER;

                if (secondPointerId == event.getPointerId(event.getActionIndex()))
                    secondPointerId = NO_POINTER;
            } // end if

            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
            {
                firstPointerId = NO_POINTER;
                secondPointerId = NO_POINTER;
                trackingMultiTouch = false;
            } // end if
        } // end if

        this.invalidate();
        return true;
    }

    private float radiansToDegrees(double radians)
    {
        double result = (180.0D * radians) / Math.PI;
        return (float) result;
    }

    /**
     * The maximum is checked before the minimum, so if the limits are crossed the minimum wins.
     */
    private float constrainedScale(float scale)
    {
        if (scale > maximumUserScale)
            scale = maximumUserScale;

        if (scale < minimumUserScale)
            scale = minimumUserScale;

        return scale;
    }

    /**
     * Parameters are grouped as both x values, then both y values; callers pass them in that
     * order.
     */
    private float lineDistance(float xStart, float xEnd, float yStart, float yEnd)
    {
        double a = Math.pow((xEnd - xStart), 2);
        double b = Math.pow((yEnd - yStart), 2);

        return(float) Math.sqrt(a + b);
    }

} // end ImageTransformView
