/*
 * Array adapter over the given tag list that reuses recycled rows and only sets the tag name text.
 */
package au.net.obnomex.pokemaker.pokemunity;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;

import java.util.ArrayList;

/**
 * The community's tags, one row each (layout given by the caller, a TextView
 * pokemunityTagNameTv); getItem is the TagResource whose id loads that tag's cards.
 */
public class PokemunityCardsTagsAdapter extends ArrayAdapter<TagResource> {

	private final Activity activity;
	private final int layout;

	public PokemunityCardsTagsAdapter(Activity activity, int layout, ArrayList<TagResource> tags) {
		super(activity, layout, tags);
		this.activity = activity;
		this.layout = layout;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflating with the parent but not attaching gives the row the parent's layout
			// params; the list adds the row itself.
			convertView = LayoutInflater.from(activity).inflate(layout, parent, false);
		}
		// The row layout must contain pokemunityTagNameTv, or setText runs on null and throws.
		TextView name = (TextView) convertView.findViewById(R.id.pokemunityTagNameTv);
		name.setText(getItem(position).getTagName());
		return convertView;
	}
}
