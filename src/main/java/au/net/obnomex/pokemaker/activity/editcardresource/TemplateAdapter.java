/*
 * Feeds a Gallery with template previews. Each entry becomes a fresh vertical layout holding a
 * downsampled image above a one-line caption parsed from the template's URL data. The list is
 * re-sorted by the full URL-data string on every add, and removeAll swaps in an empty list and
 * notifies observers. Text and view sizes come from setWidth and setHeight, which need calling
 * before views are built, since both fields start at 0.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import au.net.obnomex.pokemaker.datastructures.resources.TemplateResource;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TemplateAdapter extends BaseAdapter
{
	private ArrayList<TemplateResource> templates;
	int mGalleryItemBackground;
	private Context mContext;
	int screenWidth;
	int screenHeight;
	private Comparator<TemplateResource> cardNameComparator;

	public TemplateAdapter(Context context)
	{

		mContext = context;
		templates = new ArrayList<TemplateResource>();
		cardNameComparator = new CardNameComparator();
	}

	//---returns the number of images---
	@Override
	public int getCount()
	{
		return templates.size();
	}

	//---returns the item at a position---
	@Override
	public Object getItem(int position)
	{
		return templates.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	//---returns a layout with the template image and its caption---
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new layout is built on every call; convertView is not reused.
		LinearLayout llTemplate = new LinearLayout(mContext);
		llTemplate.setOrientation(LinearLayout.VERTICAL);
		llTemplate.setGravity(Gravity.CENTER);
		llTemplate.setLayoutParams(new Gallery.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		String url = templates.get(position).getURLData();
		// %20 becomes a space and the string splits on '|'. The caption needs at least five
		// fields; for example, a|b|c|d|e shows as "d e (c)".
		String[] data = url.replace("%20", " ").split("\\|");
		TextView tvTemplates = new TextView(mContext);
		// Text size is 3% of the width, so a width of 480 gives 14 after the int cast.
		tvTemplates.setTextSize((int) (0.03 * screenWidth));
		tvTemplates.setTextColor(Color.BLACK);
		tvTemplates.setGravity(Gravity.CENTER_VERTICAL);
		tvTemplates.setText(data[3] + " " + data[4] + " (" + data[2] + ")");
		tvTemplates.setLayoutParams(new Gallery.LayoutParams((int) (0.7 * screenWidth), (int) (0.08 * screenHeight)));
		tvTemplates.setSingleLine();
		// This later gravity call replaces the CENTER_VERTICAL set above.
		tvTemplates.setGravity(Gravity.CENTER);

		ImageView ivTemplateImage = new ImageView(mContext);
		// The image box is 70% of the screen width by 44% of the height, which is 336x352 on
		// 480x800.
		ivTemplateImage.setLayoutParams(new Gallery.LayoutParams((int) (0.7 * screenWidth), (int) (0.44 * screenHeight)));

		byte[] image = templates.get(position).getBytes();
		
		Bitmap lowResImage = null;

		// A template without bytes shows an empty image.
		if (image != null)
		{
			lowResImage = decodeToLowResImage(image,250,300);
			ivTemplateImage.setImageBitmap(lowResImage);
		}
		
		image = null;
		lowResImage = null;

		llTemplate.addView(ivTemplateImage);
		llTemplate.addView(tvTemplates);
		return llTemplate;
	}

	public void removeAll()
	{
		templates = null;
		templates = new ArrayList<TemplateResource>();
		notifyDataSetChanged();
		return;
	}

	/**
	 * Keeps the list sorted after each add. Duplicates stay, and unlike removeAll this method does
	 * not notify observers.
	 */
	public void addTemplateResource(TemplateResource tempRes)
	{
		templates.add(tempRes);
		Collections.sort(templates,cardNameComparator);
	}

	/**
	 * Decodes in two passes: the first reads only the bounds, and the second samples down by the
	 * largest power of two that keeps both sides at or above 70% of the target. With a 250x300
	 * target (175x210 required), a 1600x1200 image halves to 800x600 and then 400x300, then stops
	 * because 150 is below 210, so it decodes at scale 4.
	 */
	private Bitmap decodeToLowResImage(byte[] data, int width, int height)
	{
		Bitmap bitmap;
		try
		{
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, o);

			// The new size we want to scale to
			final int REQUIRED_SIZE_WIDTH = (int) (width * 0.7);
			final int REQUIRED_SIZE_HEIGHT = (int) (height * 0.7);

			// Find the correct scale value. It should be the power of 2.
			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true)
			{
				if (width_tmp / 2 < REQUIRED_SIZE_WIDTH || height_tmp / 2 < REQUIRED_SIZE_HEIGHT)
				{
					break;
				}
				else
				{
					width_tmp /= 2;
					height_tmp /= 2;
					scale *= 2;
				}
			}

			// Decode with inSampleSize
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, o2);
		}
		catch (OutOfMemoryError ofme)
		{
			// On running out of memory it retries with half the target size, which can allow a
			// larger sample factor.
			Toast.makeText(mContext,"Phone is short of memory. Reducing preview image size.",Toast.LENGTH_LONG).show();
			System.gc();
			bitmap = decodeToLowResImage(data,width/2,height/2);
		}
		return bitmap;
	}

	public void setHeight(int screenHei)
	{
		this.screenHeight = screenHei;
		return;
	}

	public void setWidth(int screenWid)
	{
		this.screenWidth = screenWid;
		return;
	}

	public class CardNameComparator implements Comparator<TemplateResource>
	{
		@Override
		public int compare(TemplateResource o1, TemplateResource o2)
		{
			// Orders by the whole URL-data string, case-sensitively, so the leading fields decide
			// the order rather than the caption fields.
			return o1.getURLData().compareTo(o2.getURLData());
		}
	}
}
