package au.net.obnomex.pokemaker.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 
 * Helper method for applying Font
 * 
 *
 */
public class FontHelper {
	public static final String CUSTOM_FONT = "FreeSans.ttf";
	private static final String TAG = FontHelper.class.getSimpleName();

	/**
	 * Apply Fonts to all children view of the parent
	 * 
	 * @param context
	 * @param parent
	 * @param fontPath
	 */
	public static void applyFont(Context context, View parent, String fontPath) {
		Typeface customFontFace = Typeface.createFromAsset(context.getAssets(), fontPath);
		try {
			// if parameter is not a view group, do an early return after changing the font
			if (!(parent instanceof ViewGroup)) {
				if (parent instanceof TextView) {
					((TextView) parent).setTypeface(customFontFace);
					Log.d("Font Helper","Font Applied to TextView : "+((TextView) parent).getText());
				}
				return;
			}
			
			ViewGroup viewGroup = (ViewGroup) parent;
			
			int childCount = viewGroup.getChildCount();
			// Only direct children are visited. Nested ViewGroups other than LinearLayout are left
			// unchanged.
			for (int i = 0; i < childCount; i++) {
				View childView = viewGroup.getChildAt(i);
				// check if the view is linear layout, if yes, change its child view
				if (childView instanceof LinearLayout) {
					// only the first child of the linear layout is considered
					View linearLayoutChild = ((LinearLayout) childView).getChildAt(0);
					// change font of the linear layout's child view
					if (linearLayoutChild instanceof Button) {
						((Button) linearLayoutChild).setTypeface(customFontFace);
						Log.d("Font Helper","Font Applied to Button : "+((Button) linearLayoutChild).getText());
					} else if (linearLayoutChild instanceof TextView) {
						((TextView) linearLayoutChild).setTypeface(customFontFace);
						Log.d("Font Helper","Font Applied to TextView : "+((TextView) linearLayoutChild).getText());
					}
				} else {
					// check if the view is button or text view, if yes, change the text font
					if (childView instanceof Button) {
						((Button) childView).setTypeface(customFontFace);
						Log.d("Font Helper","Font Applied to Button : "+((Button) childView).getText());
					} else if (childView instanceof TextView) {
						((TextView) childView).setTypeface(customFontFace);
						Log.d("Font Helper","Font Applied to TextView : "+((TextView) childView).getText());
					}
				}

			}
		} catch (Exception e) {
			Log.e(TAG, String.format("Error occured when trying to apply %s font for %s view", fontPath, parent));
			e.printStackTrace();
		}
	}
}
