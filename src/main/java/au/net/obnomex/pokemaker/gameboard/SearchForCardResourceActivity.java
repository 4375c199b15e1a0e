/*
 * Lets the user pick cards from a list of undealt cards passed in by the caller, then returns the
 * picked card IDs. onCreate fills the name adapter from the parallel undealtCardNames and
 * undealtCardIDs extras. Each tap removes that card from the list and appends its resource ID to
 * searchedCards. Both the add-card button and the Back key finish with RESULT_OK and an Intent
 * carrying searchedCards, so even an empty pick returns OK. onActivityResult keeps the list in
 * step when a child activity reports a card added, renamed or deleted.
 */
package au.net.obnomex.pokemaker.gameboard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameAdapter;

import java.util.ArrayList;

public class SearchForCardResourceActivity extends Activity {
	
	private ListView lvNames;
	
	/**
	 * This holds the last card tapped; the rename and delete results in onActivityResult act on
	 * it.
	 */
	private CardResource card;
	
	private CardResourceNameAdapter nameAdapter = new CardResourceNameAdapter(this);
	
	/**
	 * IDs are kept in tap order; a tapped card leaves the list, so the same entry cannot be tapped
	 * twice.
	 */
	private ArrayList<Integer> searchedCards = new ArrayList<Integer>();
	
	private ImageButton btnAddCard;
	
	/**
	 * These result codes let a child activity report how the card list changed; onActivityResult
	 * matches on them.
	 */
	public static final int UPDATE_LANDING_PAGE_ADD_CARD = 1;
	public static final int UPDATE_LANDING_PAGE_MODIFIED_CARD_NAME = 2;
	public static final int UPDATE_LANDING_PAGE_DELETE_CARD = 3;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Any message dismisses progressDialog; the message content is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			progressDialog.dismiss();
		}
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_resource_landingpage_names);
        
        nameAdapter.setHeight(getWindowManager().getDefaultDisplay().getHeight());
		nameAdapter.setWidth(getWindowManager().getDefaultDisplay().getWidth());
				
        Bundle extras = getIntent().getExtras();
	  	 // With extras present, undealtCardNames must exist and undealtCardIDs must be at least as
	  	 // long, since both are read at the same index.
	  	 if(extras !=null)
	  	 {
	  		ArrayList<String> undealtCardNames = extras.getStringArrayList("undealtCardNames");
	  		ArrayList<Integer> undealtCardIDs = extras.getIntegerArrayList("undealtCardIDs");
	  		
	  		 // For example, names [A, B] and IDs [7, 9] give cards (7, A) and (9, B), in that
	  		 // order.
	  		 for(int i = 0; i < undealtCardNames.size(); i++) {
	  			CardResource undealtCard = new CardResource(undealtCardIDs.get(i));
	  			undealtCard.setCardName(undealtCardNames.get(i));
	  			nameAdapter.addCard(undealtCard);
	  		 }
	  		 nameAdapter.notifyDataSetChanged();
	  	}
		
		lvNames = (ListView) findViewById(R.id.namesLv);
		lvNames.setAdapter(nameAdapter);
		
		btnAddCard = (ImageButton) findViewById(R.id.addCardBtn);
		
		lvNames.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				
				CardResourceNameAdapter nameAdapter = (CardResourceNameAdapter) parent.getAdapter();
				card = (CardResource) nameAdapter.getItem(pos);
				// The card stays in the card field after removal from the adapter.
				nameAdapter.removeCard(card);
				
				searchedCards.add(card.getResourceID());
				
				//notifying listview for changes
				nameAdapter.notifyDataSetChanged();
			}
		});
		
		btnAddCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// An ArrayList of Integer is Serializable, so it is stored through the
				// Serializable overload of putExtra.
				intent.putExtra("searchedCards", searchedCards);
				setResult(Activity.RESULT_OK, intent);
	    		finish();
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // Back is intercepted so the picks made so far come back as RESULT_OK rather than the
		 // default cancel; other keys fall through to the default handling.
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 Intent intent = new Intent();
			intent.putExtra("searchedCards", searchedCards);
			setResult(Activity.RESULT_OK, intent);
	    	finish();
			return true;
		 }
		 return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The UPDATE_LANDING_PAGE_* codes differ from RESULT_OK (-1) and RESULT_CANCELED (0).
		if(resultCode == UPDATE_LANDING_PAGE_ADD_CARD) {
			// newCardID falls back to 0 when the extra is absent.
			CardResource newCard = new CardResource(data.getIntExtra("newCardID", 0));
			newCard.setCardName(data.getStringExtra("newCardName"));
			//add new card to list
			nameAdapter.addCard(newCard);
			//sort newly added item alphabetically
			nameAdapter.sortCardNameAlphabetically();
			//notifying listview for changes
			nameAdapter.notifyDataSetChanged();
		}
		
		if(resultCode == UPDATE_LANDING_PAGE_MODIFIED_CARD_NAME) {
			
			//set selected card's new name
			card.setCardName(data.getStringExtra("changedCardName"));
			//sort newly modified item(card's name) alphabetically
			nameAdapter.sortCardNameAlphabetically();
			//notifying listview for changes
			nameAdapter.notifyDataSetChanged();
		}
		
		if(resultCode == UPDATE_LANDING_PAGE_DELETE_CARD) {
			//removing deleted card from list
			nameAdapter.removeCard(card);
			//notifying listview for changes
			nameAdapter.notifyDataSetChanged();
		}
	}
}
