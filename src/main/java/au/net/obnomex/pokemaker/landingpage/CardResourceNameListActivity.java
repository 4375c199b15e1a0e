/*
 * Landing screen that lists saved cards, loads them from the database on a background task, and
 * sends taps, menu choices and searches to other screens, refreshing its list from what those
 * screens return. onCreate opens the database, sizes the adapter from the display and starts
 * StartLoadingAllNames. That task's onPostExecute fills CardResourceNameAdapter, and because it
 * only appends, every reload clears the adapter first. onActivityResult is the single return path:
 * result codes add, rename or delete one card in place, some request codes trigger full reloads,
 * and an unlock result is saved to the "UNLOCK" preferences. When started with extras, the screen
 * acts as a picker that returns the chosen card to its caller instead of opening it.
 */
package au.net.obnomex.pokemaker.landingpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.SettingsActivity;
import au.net.obnomex.pokemaker.activity.editcardresource.CardResourceViewActivity;
import au.net.obnomex.pokemaker.apppurchase.InAppBilling;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.gametable.GameTableActivity;
import au.net.obnomex.pokemaker.pokemunity.PokemunityActivity;
import au.net.obnomex.pokemaker.pokemunity.PokemunitySearchView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public class CardResourceNameListActivity extends Activity implements View.OnClickListener {

    /**
     * These are compared against resultCode, not requestCode, in onActivityResult, so any launched
     * screen returning these values triggers the matching list update.
     */
    public static final int UPDATE_LANDING_PAGE_ADD_CARD = 1;
    public static final int UPDATE_LANDING_PAGE_MODIFIED_CARD_NAME = 2;
    public static final int UPDATE_LANDING_PAGE_DELETE_CARD = 3;
    /**
     * Request codes for the tag picker and for screens that may add cards; either one triggers a
     * reload only when the result is RESULT_OK.
     */
    public static final int SELECT_NEW_TAG = 4;
    public static final int POTENTIALLY_DOWNLOADED_CARDS = 5;
    /**
     * Used both as the billing screen's request code and as the resultCode that marks a completed
     * unlock.
     */
    public static final int UNLOCKCODE = 19;
    /**
     * Dialog ID handled by onCreateDialog, shown when the unlock placeholder row is tapped.
     */
    public static final int NEED_TO_UNLOCK = 6;
    public static final int FREE_CARD_LIMIT = 20;

    private PokeMakerDatabaseAdapter databaseAdapter = new PokeMakerDatabaseAdapter(this);
    private ListView lvNames;
    private CardResourceNameAdapter nameAdapter = new CardResourceNameAdapter(this);
    private TextView tvSearch;
    private ImageButton btnAddCard;
    /**
     * Card last tapped in the list; it is nulled before adding or viewing by intent, so
     * onActivityResult then looks the card up by the ID in the result.
     */
    private CardResource card;
    private boolean chooseChild;
    /**
     * Resource ID left out of loaded rows; it stays 0 when no extras are passed.
     */
    private int parentID;
    /**
     * Tag filter read by StartLoadingAllNames; 0 loads every card.
     */
    private int currentTagID;
    private ImageButton btnUnlock;
    private LinearLayout llunlockBtn;

    private SimpleCursorAdapter words;
    private SearchManager searchMgr;

    private ImageView ivSearch;
    private LinearLayout llNames;
    private RelativeLayout rlLandingPageBckground;

    /**
     * Static, so it outlives this instance; each load sets it to whether the list was cut at the
     * free limit.
     */
    public static boolean IS_SEARCH_DISABLED = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);


        setContentView(R.layout.card_resource_landingpage_names);
        FlurryAgent.logEvent("Enter Pokemaker");
        tvSearch = (TextView) findViewById(R.id.searchHintTv);

        // Full-size overlay added after the list views so it draws on top; it covers the list
        // while search is open, and the dismiss listener hides it again.
        ivSearch = new ImageView(CardResourceNameListActivity.this);
        ivSearch.setBackgroundColor(getResources().getColor(R.color.light_green));
        ivSearch.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
        ivSearch.setVisibility(View.GONE);

        rlLandingPageBckground = (RelativeLayout) findViewById(R.id.landingpageBackgroundRl);
        rlLandingPageBckground.addView(ivSearch);
        llNames = (LinearLayout) findViewById(R.id.namesLl);

        // Show the unlock button if the user has not purchased the unlock
        SharedPreferences settings = getSharedPreferences("UNLOCK", 0);
        // Defaults to CardResourceViewActivity.DEFAULT_UNLOCK_STATUS here, whereas
        // StartLoadingAllNames reads the same key with a default of false.
        boolean unlockstsPkAct = settings.getBoolean("unlock", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
        if (!unlockstsPkAct) {
            // The add-card icon is only a size reference: the unlock image is scaled to 1.5 times
            // its size, e.g. a 64 x 64 icon gives 96 x 96.
            Bitmap addCardIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.icon_add_card)).getBitmap();

            btnUnlock = new ImageButton(CardResourceNameListActivity.this);
            btnUnlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            btnUnlock.setImageBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_unlock), (int) (addCardIcon.getWidth() * 1.5), (int) (addCardIcon.getHeight() * 1.5), true));
            btnUnlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences settings = getSharedPreferences("UNLOCK", 0);
                    boolean unlockstsPkAct = settings.getBoolean("unlock", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
                    // Re-reads the preference at click time because the unlock may have completed
                    // since the button was created.
                    if (!unlockstsPkAct) {
                        Intent intent = new Intent(CardResourceNameListActivity.this, InAppBilling.class);
                        intent.putExtra("param", "unlock001");
                        startActivityForResult(intent, UNLOCKCODE);
                    } else {
                        Toast.makeText(CardResourceNameListActivity.this, getString(R.string.toast_message_account_already_unlocked), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            btnUnlock.setBackgroundColor(Color.TRANSPARENT);

            llunlockBtn = new LinearLayout(CardResourceNameListActivity.this);
            llunlockBtn.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            // Left and top padding of 83% of width and 85% of height push the button toward the
            // bottom-right corner of a full-screen container.
            llunlockBtn.setPadding((int) (0.83 * getWindowManager().getDefaultDisplay().getWidth()), (int) (0.85 * getWindowManager().getDefaultDisplay().getHeight()), 0, 0);
            llunlockBtn.addView(btnUnlock);
            // Index 0 places this full-screen container first, so it draws beneath the other
            // children.
            rlLandingPageBckground.addView(llunlockBtn, 0);
            // Bottom padding of twice the icon height keeps the last rows clear of the unlock
            // button.
            llNames.setPadding(0, 0, 0, (int) (addCardIcon.getHeight() * 2.0));
        }

        // Must run before the list draws, since every row size is a fraction of these values.
        nameAdapter.setHeight(getWindowManager().getDefaultDisplay().getHeight());
        nameAdapter.setWidth(getWindowManager().getDefaultDisplay().getWidth());

        searchMgr = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        searchMgr.setOnDismissListener(new SearchManager.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivSearch.setVisibility(View.GONE);

            }
        });

        lvNames = (ListView) findViewById(R.id.namesLv);
        lvNames.setAdapter(nameAdapter);
        btnAddCard = (ImageButton) findViewById(R.id.addCardBtn);

        //Intent initialization
        getIntent();
        Bundle extras = getIntent().getExtras();

        // Any extras at all switch the screen into picker mode, hiding the add button and search
        // hint.
        if (extras != null) {
            chooseChild = extras.getBoolean("chooseChild", false);
            parentID = extras.getInt("parentID");
            btnAddCard.setVisibility(View.GONE);
            tvSearch.setVisibility(View.GONE);
        }


        // Opened before the loader runs, since doInBackground queries this adapter; it is closed
        // in onDestroy.
        databaseAdapter.open();
        new StartLoadingAllNames().execute();


        lvNames.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                CardResourceNameAdapter nameAdapter = (CardResourceNameAdapter) parent.getAdapter();
                card = (CardResource) nameAdapter.getItem(pos);
                // -1 is the ID given to the unlock placeholder row in onPostExecute.
                if (card.getResourceID() == -1) {
                    showDialog(NEED_TO_UNLOCK);
                } else {
                    if (chooseChild) {
                        Intent intent = new Intent();
                        intent.putExtra("childID", card.getResourceID());
                        intent.putExtra("childName", card.getCardName());

                        // Result code 23 carries the chosen card's ID and name back to the caller,
                        // and the picker closes.
                        setResult(23, intent);
                        finish();
                    } else {
                        Intent intent = new Intent(CardResourceNameListActivity.this, CardResourceViewActivity.class);
                        intent.putExtra("cardID", card.getResourceID());
                        startActivityForResult(intent, 0);
                    }
                }
            }
        });

        btnAddCard.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cleared so that any card returned from the new-card screen is resolved by its ID
                // rather than by a stale selection.
                card = null;
                Intent intent = new Intent(CardResourceNameListActivity.this, CardResourceViewActivity.class);
                intent.putExtra("cardID", 0);
                startActivityForResult(intent, 0);

            }

        });


    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A VIEW intent opens the card screen with the intent's data; card is cleared so later
        // results are resolved by ID.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            card = null;
            Intent wordIntent = new Intent(this, CardResourceViewActivity.class);
            wordIntent.setData(intent.getData());
            startActivityForResult(wordIntent, 0);
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            // Queries go to PokemunitySearchView under POTENTIALLY_DOWNLOADED_CARDS, so a
            // RESULT_OK return reloads the list.
            Intent searchIntent = new Intent(this, PokemunitySearchView.class);
            searchIntent.putExtra("searchText", query);
            startActivityForResult(searchIntent, POTENTIALLY_DOWNLOADED_CARDS);
        }

        super.onNewIntent(intent);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Flurry analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.landingpage_cards_options_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.gotoSettingsIt){
            Intent settingsIntent = new Intent(getApplicationContext(), SettingsActivity.class);
            startActivity(settingsIntent);
        }

        else if(item.getItemId() == R.id.gotoTableIt){
            Intent tableIntent = new Intent(getApplicationContext(), GameTableActivity.class);
            startActivity(tableIntent);
        }

        else if(item.getItemId() == R.id.gotoPokemunityIt){
            Intent pokemunityIntent = new Intent(getApplicationContext(), PokemunityActivity.class);
            // Pokemunity and the tag list are started for a result so the list can reload
            // afterward; settings and the game table are not.
            startActivityForResult(pokemunityIntent, POTENTIALLY_DOWNLOADED_CARDS);
        } else if (item.getItemId()==R.id.gotoTagsIt) {
            Intent tagsIntent = new Intent(getApplicationContext(), CardResourceTagListActivity.class);
            startActivityForResult(tagsIntent, SELECT_NEW_TAG);
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == POTENTIALLY_DOWNLOADED_CARDS && resultCode == RESULT_OK) {
            // Downloads may have added cards, so the adapter is cleared and fully reloaded;
            // clearing first matters because onPostExecute only appends.
            nameAdapter.removeAllCards();
            new StartLoadingAllNames().execute();
        }

        if (resultCode == UPDATE_LANDING_PAGE_ADD_CARD) {

            // Built from the result extras and then re-sorted into place; with no "newCardID"
            // extra the ID defaults to 0.
            CardResource newCard = new CardResource(data.getIntExtra("newCardID", 0));
            newCard.setCardName(data.getStringExtra("newCardName"));
            newCard.setIcon(data.getStringExtra("newCardIcon"));
            nameAdapter.addCard(newCard);

            nameAdapter.sortCardNameAlphabetically();

            nameAdapter.notifyDataSetChanged();

        }

        if (resultCode == UPDATE_LANDING_PAGE_MODIFIED_CARD_NAME) {
            // card is null when the edit began from the add button or a VIEW intent, so it is
            // found by ID; otherwise the tapped card is reused.
            if(card == null){
                card = nameAdapter.getCard(data.getIntExtra("changedCardID", 0));

            }

            // Changing the object the adapter already holds updates the row without re-adding it,
            // and re-sorting moves it to its new name's position.
            card.setCardName(data.getStringExtra("changedCardName"));
            card.setIcon(data.getStringExtra("changedCardIcon"));
            nameAdapter.sortCardNameAlphabetically();
            nameAdapter.notifyDataSetChanged();
        }

        if (resultCode == UPDATE_LANDING_PAGE_DELETE_CARD) {
            if(card == null){
                card = nameAdapter.getCard(data.getIntExtra("deletedCardID", 0));

            }
            nameAdapter.removeCard(card);
            nameAdapter.notifyDataSetChanged();


        }

        if (requestCode == SELECT_NEW_TAG && resultCode == RESULT_OK) {
            int newTagID = data.getIntExtra("selectedTagID", -1);

            // -1 means no tag was chosen; returning here also skips the unlock check below, which
            // could not match because resultCode is RESULT_OK.
            if (newTagID == -1)
                return;

            // Reloads only when the tag changes, e.g. picking tag 3 while tag 3 is shown does
            // nothing.
            if (currentTagID != newTagID) {
                currentTagID = newTagID;
                nameAdapter.removeAllCards();
                new StartLoadingAllNames().execute();
            }
        }

        // Unlocking the pokemaker
        if (resultCode == UNLOCKCODE) {
            System.out.println("UNLOCKCODECODE=" + UNLOCKCODE);
            // Persists the unlock with a synchronous commit; the list is not reloaded here, so the
            // full set appears on the next load.
            SharedPreferences settings = getSharedPreferences("UNLOCK", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("unlock", true);
            editor.commit();
            FlurryAgent.logEvent("Pokemaker Unlocked");
        }
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (databaseAdapter != null)
            databaseAdapter.close();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id) {
            case NEED_TO_UNLOCK:
                // Managed dialog built once by showDialog; its button re-checks the preference and
                // opens billing only if the app is still locked.
                dialog = new AlertDialog.Builder(CardResourceNameListActivity.this).setIcon(R.drawable.icon).setTitle(getString(R.string.dialog_title_unlock)).setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SharedPreferences settings = getSharedPreferences("UNLOCK", 0);
                        boolean unlockstsCdResNmLstAct = settings.getBoolean("unlock", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
                        if (!unlockstsCdResNmLstAct) {
                            Intent intent = new Intent(CardResourceNameListActivity.this, InAppBilling.class);
                            intent.putExtra("param", "unlock001");
                            startActivityForResult(intent, UNLOCKCODE);
                        } else {
                            Toast.makeText(CardResourceNameListActivity.this, getString(R.string.toast_message_already_unlocked), Toast.LENGTH_SHORT).show();
                        }

                    }
                })
                        .create();
                break;
        }
        return dialog;
    }

    /**
     * Queries off the UI thread into its own list, then hands the rows to the adapter in
     * onPostExecute, so the adapter is only changed on the UI thread.
     */
    private class StartLoadingAllNames extends AsyncTask<Void, Void, Void> {
        ArrayList<CardResource> cards;

        @Override
        protected Void doInBackground(Void... params) {
            Log.d("", "Loading a new set of cards...");

            Cursor allNames;
            // Tag 0 selects every card; any other ID filters by that tag.
            if (currentTagID == 0) {
                allNames = databaseAdapter.selectAllCardResourcesReturnNameAndIDAndIcon();
            } else {
                allNames = databaseAdapter.selectAllCardResourcesReturnNameAndIDAndIcon(currentTagID);
            }

            cards = new ArrayList<CardResource>();
            // Walks from the cursor's current position until past the last row; column 0 is the
            // name, 1 the resource ID and 2 the icon string.
            while (allNames.isAfterLast() == false) {

                // Skips the card whose ID equals parentID, so in picker mode the parent is not
                // offered as its own child.
                if (allNames.getInt(1) != parentID) {
                    CardResource card = new CardResource(allNames.getInt(1));
                    card.setCardName(allNames.getString(0));
                    card.setIcon(allNames.getString(2));
                    cards.add(card);
                }

                allNames.moveToNext();

            }
            allNames.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            boolean unlocksts = getSharedPreferences("UNLOCK", 0).getBoolean("unlock", false);
            if (!unlocksts) {

                //Limit the number of Cards to 20 ONLY
                for (int i = 0; i < Math.min(FREE_CARD_LIMIT, cards.size()); i++) {
                    nameAdapter.addCard(cards.get(i));
                }

                // With 25 cards and no unlock, rows 0 to 19 are added, and since 25 > 20 a
                // placeholder follows with ID -1, the template icon and the name "...unlock"; with
                // exactly 20 cards no placeholder is added.
                if (cards.size() > FREE_CARD_LIMIT) {
                    //Disable the search
                    IS_SEARCH_DISABLED = true;

                    CardResource unlockCard = new CardResource(-1);
                    unlockCard.setIcon("Template");
                    unlockCard.setCardName("...unlock");
                    nameAdapter.addCard(unlockCard);
                }

            } else // Unlock
            {
                // Once unlocked, every card is added and search is re-enabled.
                IS_SEARCH_DISABLED = false;
                for (int i = 0; i < cards.size(); i++) {
                    nameAdapter.addCard(cards.get(i));
                }
            }
            // A single notify after the whole batch, since addCard does not notify.
            nameAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onSearchRequested() {
        ivSearch.setVisibility(View.VISIBLE); //show the background ImageView to hide the listViews

        return super.onSearchRequested(); //Bubble up to super
    }
}
