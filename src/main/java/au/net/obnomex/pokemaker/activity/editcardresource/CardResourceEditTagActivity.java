/*
 * Edits the list of tag names attached to a card. On create it loads the card's stored tags (id
 * and name) from the database, then appends names passed in "tagNames" that are not already
 * listed. Tapping a row toggles a deletion mark; the add button looks up an existing tag id by
 * name and appends a new entry. The done button returns the names and ids that were not marked, in
 * parallel extras with result code 17, and removes marked tags from the database for a saved card.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class CardResourceEditTagActivity extends Activity
{
	private PokeMakerDatabaseAdapter databaseAdapter;	
	private CardResourceEditTagAdapter tagAdapter;
	private ListView lvEditTag;
	private ImageButton btnAddTag, btnDoneEditingTag;
	private EditText etAddTag;
	/**
	 * Read from the "cardID" extra and 0 otherwise. Zero means the card is unsaved: adding is
	 * refused and nothing is loaded or deleted.
	 */
	private int cardID;
	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	public static final int SHOW_CARDTAG_REPEAT_WARNING = 1;
	public static final int SAVE_ONCE = 2;
	
	public CardResourceEditTagActivity()
	{
		// Both adapters are built with the activity as context before onCreate runs; the database
		// adapter is only opened in onCreate and closed in onDestroy.
		this.databaseAdapter = new PokeMakerDatabaseAdapter(this);
		this.tagAdapter = new CardResourceEditTagAdapter(this);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); //remove title bar
		setContentView(R.layout.card_resource_edit_tag_view); //set view only after requestWindowFeature has been called
				
		// Opened before the listeners and the extras block, which all query or delete through it.
		this.databaseAdapter.open();
		
		lvEditTag = (ListView)findViewById(R.id.editTagLv);		
		lvEditTag.setAdapter(this.tagAdapter);
		lvEditTag.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				CardResourceEditTagAdapter tagAdap = (CardResourceEditTagAdapter)parent.getAdapter();
				TagResource tagEntry = (TagResource)tagAdap.getItem(pos);
			
				ImageView ivDeleteTag = (ImageView)view.findViewById(R.id.deleteTagIv);
				// The row's delete-icon visibility serves as the toggle state: invisible means
				// unmarked, so a tap marks the entry. The mark only takes effect when done is
				// pressed.
				if (ivDeleteTag.getVisibility() == View.INVISIBLE)
				{
					tagEntry.setDeleted(true);
					ivDeleteTag.setVisibility(View.VISIBLE);
				}
				else
				{
					tagEntry.setDeleted(false);
					ivDeleteTag.setVisibility(View.INVISIBLE);
				}				
			}			
		});
		
		btnDoneEditingTag = (ImageButton)this.findViewById(R.id.doneEditingTagBtn);
		etAddTag = (EditText)this.findViewById(R.id.addTagEt);
		btnAddTag = (ImageButton)this.findViewById(R.id.addTagBtn);
		
		btnAddTag.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{
				// Checked before the text, so an unsaved card always gets the SAVE_ONCE dialog,
				// whose OK closes the activity without setting a result.
				if (cardID == 0) 
				{
					showDialog(SAVE_ONCE);
				}
				else if (!(etAddTag.getText().toString() == null || "".equals(etAddTag.getText().toString().trim())))
				{							
					// A duplicate name shows the warning and clears the field instead of adding.
					if (tagAdapter.isTagAlreadyPresent(etAddTag.getText().toString()))
					{
						showDialog(SHOW_CARDTAG_REPEAT_WARNING);
						etAddTag.setText("");
					}
					else
					{
						TagResource tag = new TagResource();
						// When a stored tag with this name exists, its id is read from column 0;
						// otherwise id 0 marks a tag not yet in the database. startManagingCursor
						// ties the cursor to the activity lifecycle.
						Cursor tagCursor = databaseAdapter.selectTagResource(etAddTag.getText().toString());
						startManagingCursor(tagCursor);
						if (tagCursor.getCount() != 0)
						{
							tag.setTagResourceID(tagCursor.getInt(0));
						}
						else
						{
							tag.setTagResourceID(0);
						}
											
						tag.setCardResource(new CardResource(getIntent().getExtras().getInt("cardID")));						
						tag.setTagName(etAddTag.getText().toString());						
						tagAdapter.addTag(tag);
						etAddTag.setText("");
					}
				}
			}
		});
		
		btnDoneEditingTag.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v)
			{				
				Intent intent = new Intent();			

				ArrayList<String> allTagNames = new ArrayList<String>();
				ArrayList<Integer> allTagIDs = new ArrayList<Integer>();			
				
				// Entries that are not marked go into the result; marked ones are dropped, and for
				// a saved card their link is also deleted from the database.
				for (int i=0; i<tagAdapter.getCount(); i++)
				{
					TagResource tag = (TagResource)tagAdapter.getItem(i);
					if (!tag.isDeleted())
					{			
						allTagNames.add(tag.getTagName());
						allTagIDs.add(tag.getResourceID());
					}
					else // don't save deleted stuff
					{
						if (cardID > 0)
						{
							// delete from db as well. No need to delete if card has not been saved yet
							databaseAdapter.deleteTagResource(cardID, tag.getResourceID());
						}
					}
				}				
				
				// The array is sized from the names list, which grows in step with the ids list,
				// so index i pairs name i with id i.
				int[] arrAllTagIDs = new int[allTagNames.size()];
				for (int i=0; i<allTagNames.size(); i++)
				{
					arrAllTagIDs[i] = allTagIDs.get(i);
				}
			
				System.out.println("All visible tag names: " + allTagNames.toString());
				
				intent.putExtra("allTagIDs", arrAllTagIDs);
				intent.putExtra("allTagNames", allTagNames);

				setResult(17, intent); // tag editing result code
				finish();
			}
		});
		
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// A missing "cardID" key reads as 0, which skips loading entirely.
			cardID = extras.getInt("cardID");
			if (cardID > 0)
			{
				Cursor associatedTags = this.databaseAdapter.selectAllTagResourcesReturnIDAndName(cardID);
				startManagingCursor(associatedTags);
				
				if (associatedTags.getCount() > 0)
				{	
					// The loop advances with moveToNext until the cursor passes its last row,
					// adding one entry per stored tag.
					while (!associatedTags.isAfterLast())
					{
						TagResource tag = new TagResource();
						tag.setCardResource(new CardResource(cardID));
						tag.setTagName(associatedTags.getString(1)); //tag_name
						tag.setTagResourceID(associatedTags.getInt(0)); //tag_resource_id
						tagAdapter.addTag(tag);
						associatedTags.moveToNext();
					}
				}
								
				// Names supplied by the caller that are not yet stored. They are read only for a
				// saved card and are added without an id, and any name already listed is skipped.
				ArrayList<String> tagsNotInDBYet = extras.getStringArrayList("tagNames");
				if (tagsNotInDBYet != null && tagsNotInDBYet.size() > 0)
				{
					int size = tagsNotInDBYet.size();
					for (int i=0; i<size; i++)
					{
						if (!tagAdapter.isTagAlreadyPresent(tagsNotInDBYet.get(i)))
						{
							TagResource tag = new TagResource();
							tag.setCardResource(new CardResource(cardID));						
							tag.setTagName(tagsNotInDBYet.get(i));				
							tagAdapter.addTag(tag);
						}
					}
				}				
			}
		}		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (this.databaseAdapter != null)
		{
			this.databaseAdapter.close();
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id)
	{
        // Builds the dialog for either id and returns null for any other. The repeat warning's OK
        // only dismisses it, while the save-first OK finishes the activity.
        return (id == SHOW_CARDTAG_REPEAT_WARNING)?
        	new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.dialog_title_tag_already_present))                
                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	// User clicked OK so do nothing
                    }
                })
                .create() : 
        (id == SAVE_ONCE)?
        	new AlertDialog.Builder(this)
                .setIcon(R.drawable.icon)
                .setTitle(getString(R.string.dialog_title_save_card_before_tagging))                
                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                    	finish();
                    }
                })
                .create() : null;
    }
	
	@Override
	protected void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
