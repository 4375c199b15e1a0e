/*
 * Backs the tag editor's list. It keeps tags in the order they were added, and each row shows a
 * tag's name, with the delete mark visible only while that tag reports itself deleted.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;

import java.util.ArrayList;

/**
 * Rows of the tag editor: one tag name each, with the delete mark shown while the tag is marked
 * deleted.
 */
public class CardResourceEditTagAdapter extends BaseAdapter
{
	private Context context;
	/**
	 * Kept in insertion order: a row's position is its index here and also its item id.
	 */
	private ArrayList<TagResource> tags = new ArrayList<TagResource>();

	public CardResourceEditTagAdapter(Context c)
	{
		this.context = c;
	}

	public void addTag(TagResource tag)
	{
		// notifyDataSetChanged makes the list redraw, so the new row shows at once.
		tags.add(tag);
		notifyDataSetChanged();
	}

	/**
	 * Tag names are matched as the database matches them, exactly.
	 */
	public boolean isTagAlreadyPresent(String tagName)
	{
		for (int i = 0; i < tags.size(); i++)
		{
			// A tag without a name never matches, and a null tagName matches no tag, since equals
			// is false for null.
			if (tags.get(i).getTagName() != null && tags.get(i).getTagName().equals(tagName))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int getCount()
	{
		return tags.size();
	}

	@Override
	public Object getItem(int position)
	{
		return tags.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			// Inflated only when no row is handed back for reuse. A reused row keeps its old
			// views, so both the text and the mark are set on every call.
			row = LayoutInflater.from(context).inflate(R.layout.card_resource_edit_tag_list, parent, false);
		}
		TagResource tag = tags.get(position);
		((TextView) row.findViewById(R.id.editTagTv)).setText(tag.getTagName());
		((ImageView) row.findViewById(R.id.deleteTagIv)).setVisibility(tag.isDeleted() ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
