/*
 * Shows the stored tags so the user can pick one, and returns the pick to the calling activity.
 * onCreate sizes the adapter from the display, opens the database adapter and starts
 * StartLoadingAllTags. That task reads ID and name rows on a background thread into its own list,
 * headed by an "All Tags" entry. onPostExecute then copies the list into the adapter on the UI
 * thread. A tap puts the tag's name and ID into the result as changedTagName and changedTagID with
 * RESULT_OK and finishes. The database adapter stays open until onDestroy closes it.
 */
package au.net.obnomex.pokemaker.gameboard;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;
import au.net.obnomex.pokemaker.landingpage.CardResourceTagAdapter;

import java.util.ArrayList;

public class ChangeTagResourceActivity extends Activity {
	
	private ListView lvTags;
	
	private TagResource tag;
	
	/**
	 * Both adapters are built with the activity as context when the instance is created, before
	 * onCreate runs.
	 */
	private PokeMakerDatabaseAdapter databaseAdapter = new PokeMakerDatabaseAdapter(this);
	private CardResourceTagAdapter tagAdapter = new CardResourceTagAdapter(this);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.card_resource_landingpage_tags);
		Log.d("ChangeTagResourceActivity", "onCreate entered");
		
		tagAdapter.setHeight(getWindowManager().getDefaultDisplay().getHeight());
		tagAdapter.setWidth(getWindowManager().getDefaultDisplay().getWidth());
		
		lvTags = (ListView) findViewById(R.id.tagsLv);
		
		lvTags.setAdapter(tagAdapter);
		
		// The database must be open before the background task below queries it.
		databaseAdapter.open();
		
		new StartLoadingAllTags().execute();
		
		lvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				CardResourceTagAdapter tagAdapter = (CardResourceTagAdapter) parent.getAdapter();
				// The tapped position indexes straight into the adapter's items, so position 0 is
				// the "All Tags" entry.
				tag = (TagResource) tagAdapter.getItem(pos);
				
				//return the selected tag to the caller
				Intent intent = new Intent();
		        intent.putExtra("changedTagName", tag.getTagName());
		        intent.putExtra("changedTagID", tag.getResourceID());
		    	setResult(Activity.RESULT_OK, intent);
				finish();
			}
			
		});
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
    	if(databaseAdapter != null)
    		databaseAdapter.close();
    }
    
    public void onClick(View v) {
    	
    }
    
	/**
	 * The tag field is shared with the click listener and is overwritten here on the background
	 * thread while the list is built.
	 */
	private class StartLoadingAllTags extends AsyncTask<Void, Void, Void> {
		
		private ArrayList<TagResource> tags = new ArrayList<TagResource>();
		
		@Override
	    protected Void doInBackground(Void... params) {
	        
			// Column 0 is read as the tag ID and column 1 as the name. The loop reads from the
			// current position without moving to the first row, so it relies on the cursor already
			// being on its first row.
			Cursor c = databaseAdapter.selectAllTagResourcesReturnIDAndName();
			
			// The activity takes over the cursor's lifecycle, so it is not closed here.
			startManagingCursor(c);
			
			// The first entry is built here rather than read from the database: tag resource ID 0,
			// named "All Tags".
			tag = new TagResource();
			tag.setTagResourceID(0);
			tag.setTagName("All Tags");
			tags.add(tag);
			
			while (c.isAfterLast() == false) {
				
				tag = new TagResource();
				tag.setTagResourceID(c.getInt(0));
				System.out.println("Tag name " + c.getString(1));
				tag.setTagName(c.getString(1));
				tags.add(tag);
		      	c.moveToNext();
		    }
			
			return null;
	     }
	     
		@Override
	    protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// The adapter is changed only here on the UI thread, and the loaded tags are appended
			// after any it already holds.
			for(TagResource t : tags) {
				tagAdapter.addTag(t);
			}
			
			tagAdapter.notifyDataSetChanged();
		}
	}
}
