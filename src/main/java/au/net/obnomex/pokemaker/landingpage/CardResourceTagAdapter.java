/*
 * Adapter that shows each stored tag name as a centred white rounded box, sized from screen
 * dimensions the caller sets before the list draws.
 */
package au.net.obnomex.pokemaker.landingpage;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;

import java.util.ArrayList;

public class CardResourceTagAdapter extends BaseAdapter {

    ArrayList<TagResource> tags;
    Context context;
    /**
     * Both stay 0 until setHeight and setWidth are called, which would give rows of no size.
     */
    int screenHeight;
    int screenWidth;

    public CardResourceTagAdapter(Context c) {
        context = c;
        tags = new ArrayList<TagResource>();
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int position) {
        return tags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is ignored, so each call builds a new row.
        TagResource tag = tags.get(position);

        final LinearLayout llTag = new LinearLayout(context);
        llTag.setLayoutParams(new AbsListView.LayoutParams(screenWidth, (int) (0.085 * screenHeight)));
        llTag.setGravity(Gravity.CENTER);

        final TextView tvTag = new TextView(context);
        tvTag.setText(tag.getTagName());
        // Sizes scale with the screen: a 480 by 800 screen gives rows 480 by 68, boxes 432 by 64
        // and a text size of 24.
        tvTag.setTextSize((int) (0.05 * screenWidth));
        tvTag.setTextColor(Color.BLACK);
        tvTag.setGravity(Gravity.CENTER);
        tvTag.setBackgroundResource(R.drawable.rounded_white_rectangle);
        tvTag.setLayoutParams(new LinearLayout.LayoutParams((int) (0.9 * screenWidth), (int) (0.08 * screenHeight)));
        tvTag.setSingleLine();

        llTag.addView(tvTag);
        return llTag;
    }

    /**
     * Does not refresh the list; the caller calls notifyDataSetChanged after adding.
     */
    public void addTag(TagResource tag) {
        tags.add(tag);
    }

    public void setHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }
}
