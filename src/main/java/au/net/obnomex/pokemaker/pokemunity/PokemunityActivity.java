/*
 * Shows community-shared cards on three tabs (tags, recent cards and top-rated cards), fetched as
 * JSON over HTTP and cached in a local database. Each tab button first checks connectivity and
 * shows the shared pgDiagTabUI dialog. It then builds its list from cached rows, or starts an
 * AsyncTask whose background step calls a fetch method and whose onPostExecute passes the result
 * to a method that hides the other lists, installs a fresh adapter and wires click and scroll
 * listeners. The recent and top-rated fetches compare the server's nids and change stamps with
 * cached rows, and request full card details only for new or changed cards. Scrolling to the end
 * of a list loads the next page on a plain thread and posts the shared returnRes runnable back to
 * the UI thread. The database adapter opened in onCreate is read by the tab handlers and by the
 * tag, recent and top-rated fetches, so it stays open until onDestroy.
 */
package au.net.obnomex.pokemaker.pokemunity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.attributes.AttackAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.CardAttribute;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Keeps the state of all three tabs in fields shared between the UI thread and background work:
 * the current page of each list, the adapters, the loading and end-of-list flags, and the
 * returnRes runnable that the scroll loaders post.
 */
public class PokemunityActivity extends Activity
{

	public Button btnTopRated;
	public Button btnTags;
	public Button btnRecents;
	/**
	 * Remembers which tab was tapped last, so the refresh button reloads that tab; it is compared
	 * by reference against the three tab buttons, and it starts on btnTags.
	 */
	private Button btnCurrentTabClicked;
	/**
	 * One progress dialog shared by every tab load; each load replaces it, and recentsPostExecute,
	 * topRatedPostExecute and JSONCallTags.onPostExecute dismiss it once their adapter is in
	 * place.
	 */
	public  ProgressDialog pgDiagTabUI;
	/**
	 * Shown when a tag in the tag list is tapped, and dismissed at the end of
	 * JSONCallCardsFromTags.onPostExecute.
	 */
	public  ProgressDialog pgDiagTag;
	/**
	 * Shown when a tag entry inside a cards-from-tags result is tapped; the next result closes it
	 * only if it is still showing.
	 */
	public  ProgressDialog pgDiagTagFrmTag;
	private ListView tagsListView;
	private ListView recentsListView;
	private ListView topRatedListView;
	private ImageButton btnRefresh;
	/**
	 * Request URLs. The three ending in '=' get an integer appended: a tag ID for the tag search,
	 * or a row offset for the recent and top-rated pages.
	 */
	String getTagsURL = "http://www.cardshare.example/searchTags.php";
	String getCardsFromTIDURL = "http://www.cardshare.example/searchTags.php?tids=";
	String getRecentURL = "http://www.cardshare.example/getRecent.php?offset=";
	String getTopRatedURL = "http://www.cardshare.example/getTopRated.php?offset=";
	/**
	 * Opened in onCreate and closed in onDestroy; it holds the cached tags row, the recent cards
	 * and the top-rated cards.
	 */
	private PokeMakerDatabaseAdapter databaseAdapter;
	// Used to indicate the listviews still have more items to retrieve from
	// server to avoid a server call to take place if no more results
	boolean loadingMore = false;
	/**
	 * Stops the recents list from starting a second page load while one is running; the scroll
	 * listener sets it and returnRes clears it on the UI thread.
	 */
	boolean loadingRecents = false;
	/**
	 * The matching flag for the cards-from-tags list, cleared by the runnable that list posts.
	 */
	boolean loadingCdsFromTags = false;
	/**
	 * Set by getTopRatedList when the server answers with ERR_OUT_OF_RANGE. It is shown as an
	 * end-of-list alert on the next touch scroll, and cleared when that alert's OK is pressed.
	 */
	boolean noMoreTopRatedCds = false;
	/**
	 * The recents counterpart of noMoreTopRatedCds. It is set by getRecentCardsList and shown from
	 * returnRes when a page arrives, not from a scroll-state change.
	 */
	boolean noMoreRecentCds = false;
	// Cache size for updating
	public int COUNT_SIZE_FOR_UPDATING_CACHE = 25;
										
	/**
	 * Each adapter is rebuilt whenever its list is shown. The click handlers and returnRes read
	 * these fields at the time they run, so they reach the adapter currently installed.
	 */
	public PokemunitySearchItemAdapter recentCardsAdapter;
	public PokemunitySearchItemAdapter topCardsAdapter;
	public PokemunitySearchItemAdapter cardsFromTagsAdapter;

	// Posted to the UI thread after more cards have been loaded
	Runnable returnRes;
	// Cards objects obtained from query

	private ArrayList<TagResource> tagsList;
	/**
	 * The last page fetched for each list. The scroll loader threads overwrite these before
	 * posting returnRes, which then hands the page to the adapter.
	 */
	private ArrayList<Tweet> recentCards;
	private ArrayList<Tweet> topRatedCards;
	private ArrayList<Tweet> tagsCardsList;

	/**
	 * Holds the last tags task started; the tags tab and the refresh button each replace it with a
	 * new one.
	 */
	protected AsyncTask<String, Void, ArrayList<TagResource>> tagsTask;

	/**
	 * Sets up the window, the database and the four button listeners, then clicks the tags tab so
	 * the activity opens with the tag list loading.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tabbuttons);
		
		//#Database
		databaseAdapter = new PokeMakerDatabaseAdapter(this);
		// The database must be open before any click, because the recents and top-rated tab
		// handlers query it directly on the UI thread.
		databaseAdapter.open();

		btnTags = (Button)findViewById(R.id.tags);
		btnRecents = (Button)findViewById(R.id.recents);
		btnTopRated = (Button)findViewById(R.id.toprated);
		btnRefresh = (ImageButton)findViewById(R.id.refresh);
		
		/**
		 * Set listener on each button(Tags, Recents, TopRated, Refresh) to perform operation on tap event
		 */
		btnCurrentTabClicked = btnTags; // By default tags button is clicked
		// Tags tab. With no connection only an alert appears and nothing loads; otherwise
		// JSONCallTags decides in the background between the cached tags and a server fetch.
		btnTags.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				btnCurrentTabClicked = btnTags;

				if (!isOnline()) {
					// The OK listener is empty, so pressing it only closes the alert and leaves
					// the current list as it was.
					final AlertDialog alertDialog = new AlertDialog.Builder(PokemunityActivity.this).create();
					alertDialog.setMessage(getString(R.string.dialog_message_no_connectivity));
					alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				} else {
					// The dialog can be cancelled by the user, but the task keeps running, and its
					// onPostExecute still fills the list and calls dismiss.
					pgDiagTabUI = ProgressDialog.show(PokemunityActivity.this, getString(R.string.loading_tags),getString(R.string.please_wait), true);
					pgDiagTabUI.setCancelable(true);
					tagsTask = new JSONCallTags().execute("");
				}

			}
		}); // ======End of btnTags Click
		
		// Recents tab. Cached rows, when there are any, are shown at once without any network
		// call; only an empty cache starts JSONCallRecents. Refresh is the path that always asks
		// the server.
		btnRecents.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				btnCurrentTabClicked = btnRecents;

				if (!isOnline()) {
					final AlertDialog alertDialog = new AlertDialog.Builder(PokemunityActivity.this).create();
					alertDialog.setTitle(getString(R.string.alert));
					alertDialog.setMessage(getString(R.string.dialog_message_no_connectivity));
					alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				} else {
					pgDiagTabUI = ProgressDialog.show(PokemunityActivity.this, getString(R.string.loading_recent_cards),getString(R.string.please_wait), true);
					pgDiagTabUI.setCancelable(true);
					PokemunitySearchItemAdapter.IS_TOP_RATED = false; // Top Rated is false as it is only Recent Cards
					ArrayList<Tweet> tt = new ArrayList<Tweet>();
					// Cached row layout read below: column 0 is the nid, 1 the change stamp, 2 the
					// name, 3 the rating, 4 the tiny URL and 5 the thumb URL. The top-rated tab
					// and both fetch methods read rows the same way.
					Cursor c = databaseAdapter.selectPokemunityRecents();
					// Hands the cursor to the activity so that its lifecycle follows the
					// activity's; it is not closed here.
					startManagingCursor(c);
						if(c!= null)
						{
							if (c.getCount() > 0)
							{			
								CardResource c2;
								Tweet tw;
								// Rows are read from the cursor's current position, and the loop
								// does not move to the first row, so the query result must already
								// be positioned there.
								while(!c.isAfterLast())
								{
									// Fill data to card,tweet objects
									c2 = new CardResource(c.getInt(0));
									c2.setNid(c.getInt(0));
									c2.setCardChanged(c.getLong(1));
									c2.setCardName(c.getString(2));
									c2.setCardRating(c.getLong(3));
									c2.setCardTinyURL(c.getString(4));
									c2.setCardThumbURL(c.getString(5));
									tw = new Tweet(c2);
									// Every cached card is marked with shouldDownload, the same
									// flag the fetch methods set on cache hits they reuse.
									tw.shouldDownload = true;
									tt.add(tw);
									c.moveToNext();
								}
								/**
								 *  A comparator to sort the cached Recent Cards from database in descending order by nid
								 */
								Collections.sort(tt, new Comparator<Tweet>()
								{
									public int compare(Tweet object1,
											Tweet object2) {
										// nid is compared as a number, newest (highest) first.
										return -Long.valueOf(object1.nid).compareTo(Long.valueOf(object2.nid));
									}
								});
								// recentsPostExecute dismisses pgDiagTabUI, so this path closes
								// the dialog without any task having run.
								recentsPostExecute(tt); // pass the cards obtained by querying database
							} else
							{
								// if there are no cached recent cards in database then simply perform the network operation
								new JSONCallRecents().execute("");
							}
						}
						
				}
			}
		}); // ======End of btnRecents Click

		// Top-rated tab. It mirrors the recents tab, but sets IS_TOP_RATED to true, reads the
		// top-rated table and sorts by rating.
		btnTopRated.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				btnCurrentTabClicked = btnTopRated;
				if (!isOnline()) {
					final AlertDialog alertDialog = new AlertDialog.Builder(PokemunityActivity.this).create();
					alertDialog.setTitle(getString(R.string.alert));
					alertDialog.setMessage(getString(R.string.dialog_message_no_connectivity));
					alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{

						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				} else {
					pgDiagTabUI = ProgressDialog.show(PokemunityActivity.this, getString(R.string.loading_top_rated_cards), getString(R.string.please_wait), true);
					pgDiagTabUI.setCancelable(true);
					// This is a static flag on the adapter class and is set before this tab's
					// adapter is built; getRecentCardsList and getTopRatedList set it again each
					// time they run.
					PokemunitySearchItemAdapter.IS_TOP_RATED = true;
					ArrayList<Tweet> tt = new ArrayList<Tweet>();
					Cursor c = databaseAdapter.selectPokemunityTopRated();
					startManagingCursor(c);
					if(c != null)
					{
						if(c.getCount() > 0)
						{
							CardResource c2;
							Tweet tw;
							while(!c.isAfterLast())
							{
								c2 = new CardResource(c.getInt(0));
								c2.setNid(c.getInt(0));
								c2.setCardChanged(c.getLong(1));
								c2.setCardName(c.getString(2));
								c2.setCardRating(c.getLong(3));
								c2.setCardTinyURL(c.getString(4));
								c2.setCardThumbURL(c.getString(5));
								tw = new Tweet(c2);
								tw.shouldDownload = true;
								tt.add(tw);
								c.moveToNext();
							}
							Collections.sort(tt, new Comparator<Tweet>()
									{

									public int compare(Tweet object1,
											Tweet object2) {
										// Highest rating comes first, and equal ratings fall back
										// to ascending name. For example (5,'Beta'), (3,'Zed'),
										// (5,'Alpha') sorts to Alpha, Beta, Zed. JSONCallTopRated
										// sorts server results the same way.
										return object1.cardRating>object2.cardRating?-1:(object1.cardRating<object2.cardRating?1:object1.cardName.compareTo(object2.cardName));
									}
								});
							
								topRatedPostExecute(tt); // pass the results of top rated query to the method for advance processing
							}
							else
							{
								// If there are no cached top rated cards then simply perform the network operation
								new JSONCallTopRated().execute("");
							}
					}
				}
			}
		}); // ======End of btnTopRated Click

		// Refresh always asks the server for the current tab, while the recents and top-rated tab
		// buttons prefer cached rows.
		btnRefresh.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				if (!isOnline()) {
					final AlertDialog alertDialog = new AlertDialog.Builder(PokemunityActivity.this).create();
					alertDialog.setTitle(getString(R.string.alert));
					alertDialog.setMessage(getString(R.string.dialog_message_no_connectivity));
					alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{

						}
					});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				} else if (btnCurrentTabClicked == btnRecents) {
					pgDiagTabUI = ProgressDialog.show(PokemunityActivity.this,getString(R.string.loading_recent_cards),getString(R.string.please_wait), true);
					pgDiagTabUI.setCancelable(true);
					// A recents cache holding CACHE_SIZE or more rows is cleared before the fetch.
					// A smaller cache is kept, so getRecentCardsList can reuse its unchanged rows
					// instead of requesting them again.
					if(databaseAdapter.getRecentCardsCount() >= PokemunitySearchItemAdapter.CACHE_SIZE)
					{
						databaseAdapter.deleteFromPokemunityRecents();
					}
					new JSONCallRecents().execute("");

				} else if (btnCurrentTabClicked == btnTopRated) {
					pgDiagTabUI = ProgressDialog.show(PokemunityActivity.this,getString(R.string.loading_top_rated_cards),getString(R.string.please_wait), true);
					pgDiagTabUI.setCancelable(true);
					// Same size rule for the top-rated cache ahead of getTopRatedList.
					if(databaseAdapter.getTopRatedCardsCount() >= PokemunitySearchItemAdapter.CACHE_SIZE){
						databaseAdapter.deleteFromPokemunityTopRated();
					}
					new JSONCallTopRated().execute("");

				} else if (btnCurrentTabClicked == btnTags) {
					pgDiagTabUI = ProgressDialog.show(PokemunityActivity.this,getString(R.string.loading_tags),getString(R.string.please_wait), true);
					pgDiagTabUI.setCancelable(true);
					// A tags refresh still goes through JSONCallTags, so the cached tags are used
					// unless the stored count has reached COUNT_SIZE_FOR_UPDATING_CACHE.
					tagsTask = new JSONCallTags().execute("");
				}

			}
		}); // ======End of btnRefresh Click
		// Runs the tags handler above, including its connectivity check, just as a tap on the tab
		// would.
		btnTags.performClick();
	}
	// Overriden method - For Closing the database
	@Override
		protected void onDestroy()
		{
			// Closes the database opened in onCreate.
			super.onDestroy();
			databaseAdapter.close();
		}
	// Method to check if device is connected to any network
	public boolean isOnline()
	{
		// Returns true when an active network exists and is connected or still connecting. No
		// active network, where getActiveNetworkInfo returns null, counts as offline. Only the
		// device's link is checked, not whether the card server answers.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting())
		{
			return true;
		}
		return false;
	}
	// Method to get the tags from the server and save the results in database
	public synchronized ArrayList<TagResource> nonCachedOperation()
	{
		// Fetches the tag ID list, resolves the names through getTagResources, and stores both in
		// the tags table as comma-separated strings. The method is synchronized on the activity,
		// like getTagsCardsList, so those two never run at once. Failures are logged, and the
		// method returns what it has: null if the first request or parse failed, otherwise the
		// list from getTagResources, which may be empty.
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(getTagsURL);

		// Create a response handler
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		// This stays null when the request fails. Parsing null then throws and is logged,
		// jsonObject stays null, the next block throws as well, and the method returns null.
		String responseBody = null;

		try
		{
			responseBody = client.execute(get, responseHandler);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
		JSONObject jsonObject = null;
		// Parser
		JSONParser parser = new JSONParser();
		try
		{
			// This is what we get as a Response in a String object
				Object obj = parser.parse(responseBody);

				jsonObject = (JSONObject) obj;
				System.out.println("JSONRESPONSE=" + jsonObject);

			} catch (Exception ex)
			{
				Log.v("getTagsCardsList()", "Exception: " + ex.getMessage());
			}

			ArrayList<TagResource> tags = null;
			try
			{
				Object j = jsonObject.get("tags");
				System.out.println("JSONOBJECT=" + j);
				// The 'tags' value must be a JSON array of numeric tag IDs, because
				// getTagResources casts its entries to Long and pairs them with names by index.
				JSONArray tids = (JSONArray) j;

				System.out.println("JSONRRAY=" + tids);
				// JSONArray.toString gives JSON text such as [3,7,12]; removing the last character
				// and then the first leaves '3,7,12', which is what gets posted as 'tids'. The
				// last character goes first because deleting index 0 first would shift every index
				// and put the original last index past the end.
				StringBuffer sb = new StringBuffer(tids.toString());
				sb.deleteCharAt(tids.toString().length() - 1);
				sb.deleteCharAt(0);
				String tidsList = sb.toString().trim();
				System.out.println("tidsList=" + tidsList);
				tags = getTagResources(tidsList, tids);
				System.out.println(tids.toString());
				if(tags!=null)
				{
					if (tags.size() > 0)
					{
						// Store tags in DB as CSV
						
						StringBuffer tagNames = new StringBuffer();
						StringBuffer tagIDs = new StringBuffer();
						// Take all the tag names and ID in comma separated Values
						for(int i =0; i< tags.size()-1;i++)
						{
							tagNames.append(tags.get(i).getTagName() + ", ");
							tagIDs.append(tags.get(i).getResourceID() + ", ");
						}
						// Every tag except the last was appended with ', ' after it, and the last
						// is appended bare. For example, tags A(3) and B(7) give the names 'A, B'
						// and the IDs '3, 7'.
						tagNames.append(tags.get(tags.size()-1).getTagName());
						tagIDs.append(tags.get(tags.size()-1).getResourceID());
						
						// Update the stored tags if a row exists, otherwise insert them
						Cursor c = databaseAdapter.selectPokemunityTags();
						startManagingCursor(c);
						// The tags table is treated as a single row: an existing row is updated
						// and handed its own count from column 2, and otherwise a new row is
						// inserted.
						if(c!=null && c.getCount() > 0)
						{
							databaseAdapter.updatePokemunityTags(tagNames.toString(), tagIDs.toString(), c.getInt(2) );
						}
						else
						{
							databaseAdapter.insertPokemunityTags(tagNames.toString(), tagIDs.toString()); // insert tags is a different method than update tags
						}
					}
				}
			} catch (Exception ex)
			{
				Log.v("getTagsCardsList", "Exception: " + ex.getMessage());
			}
			// Logs a 'Tags' analytics event on every call, whether or not the fetch succeeded.
			FlurryAgent.logEvent("Tags");
			return tags;
		}
	//Method to display the recent cards which have been downloaded from network
	public void recentsPostExecute(ArrayList<Tweet> res)
	{
		// Must run on the UI thread. It swaps the visible list, builds a fresh adapter over res,
		// dismisses pgDiagTabUI and installs the click and paging listeners. It is called by the
		// recents tab with cached rows and by JSONCallRecents with server rows.
		recentCards = res;

		recentsListView = (ListView) this.findViewById(R.id.lstViewRecents);
		if (tagsListView != null && tagsListView.getVisibility() != View.GONE)
		{
			System.out.println("listView1 gone");
			tagsListView.setVisibility(View.GONE);
		}
		if (topRatedListView != null && topRatedListView.getVisibility() != View.GONE)
		{
			System.out.println("listView3 gone");
			topRatedListView.setVisibility(View.GONE);
		}
		// Only one of the three lists is visible at a time; a list that has never been shown is
		// still null and is skipped by the checks above.
		recentsListView.setVisibility(View.VISIBLE);
		// A new adapter replaces the old one, so any pages added earlier by scrolling are dropped
		// and paging continues from the rows in res.
		recentCardsAdapter = new PokemunitySearchItemAdapter(this,R.layout.pokemunitylistitem, recentCards);
		recentsListView.setAdapter(recentCardsAdapter);
		// pgDiagTabUI has always been shown before this call, because the recents tab and the
		// refresh handler show it before either path leads here.
		pgDiagTabUI.dismiss();

		// Tapping a card shows its thumbnail in a preview dialog; the Download button passes the
		// same item to the adapter's downloadCard.
		recentsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,final int position, long id)
			{
				// Captured in a final local, so the dialog's button acts on the adapter that was
				// current when the row was tapped.
				final PokemunitySearchItemAdapter pkRecentsAdp = recentCardsAdapter;
				String nid = pkRecentsAdp.getItem(position).nid;
				int tgID = (int) pkRecentsAdp.getItem(position).tid;
				System.out.println("nid clicked in listView2=" + nid);
				System.out.println("TagsFromTags Clicked=" + tgID);
				String ThmUrl = pkRecentsAdp.getItem(position).cardThumbURL;
				System.out.println("ThmUrl======" + ThmUrl);
				// The thumbnail is fetched inside the click handler, so the preview appears only
				// after downloadThumbImage returns. A null result builds the BitmapDrawable
				// without a bitmap, which leaves the preview blank.
				byte[] ThumbImg = PokemunitySearchItemAdapter.downloadThumbImage(ThmUrl);
				// here this shows popup image window.
				AlertDialog.Builder imageDialog = new AlertDialog.Builder(PokemunityActivity.this);
				LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				View layout1 = inflater.inflate(R.layout.previewimg, null);
				ImageView image = (ImageView) layout1.findViewById(R.id.preimgvw);
				Drawable drawable = new BitmapDrawable(
						ThumbImg == null ? null : BitmapFactory.decodeByteArray(ThumbImg, 0,
								ThumbImg.length));
				image.setImageDrawable(drawable);
				imageDialog.setView(layout1);
				imageDialog.setPositiveButton(getString(R.string.download),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								pkRecentsAdp.downloadCard((pkRecentsAdp.getItem(position)));
								dialog.dismiss();
							}
						});
				imageDialog.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog,
									int which)
							{
								dialog.dismiss();
							}
						});
				imageDialog.create();
				imageDialog.show(); // and image code ends here.
			}
		});
		// Pages in more recent cards when the last row comes into view.
		recentsListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{

			}
			public void onScroll(AbsListView view, final int first,final int visible, final int total)
			{
				// last is one past the last visible position, so it equals total exactly when the
				// final row is on screen. For example, first 12 and visible 8 give last 20, which
				// matches a total of 20.
				int last = first + visible;
				System.out.println("last= " + last);
				System.out.println("total= " + total);
				if (view.getAdapter() != null
						&& last == total && !loadingRecents)
				{
					// Set before the thread starts, so the scroll events that follow start no
					// second load of the same page.
					loadingRecents = true;
					new Thread(new Runnable()
					{
						public void run()
						{
							// The next page is requested at total + 1, so after 20 rows the
							// request asks for offset 21. The page replaces recentCards, and
							// returnRes then adds it to the adapter.
							recentCards = getRecentCardsList(total + 1);
							try
							{
								// Waits one second before posting to the UI thread; an interrupt
								// just ends the wait early.
								Thread.sleep(1000);
							} catch (InterruptedException e) 
							{
								
							}
							runOnUiThread(returnRes);
						}
					}).start();
				}
				// Rebuilt on every scroll event. The loader thread posts whatever returnRes holds
				// when it finishes, and the same field serves all three lists. The page joins the
				// adapter here, on the UI thread.
				returnRes = new Runnable()
				{
					public void run()
					{
						recentCardsAdapter.addCardsRecents(recentCards);
						recentCardsAdapter.notifyDataSetChanged();
						// noMoreRecentCds is set by getRecentCardsList on "ERR_OUT_OF_RANGE". OK
						// clears it so the alert is shown once.
						if (noMoreRecentCds)
						{
							final AlertDialog alertDialog = new AlertDialog.Builder(
									PokemunityActivity.this).create();
							alertDialog.setTitle(getString(R.string.alert));
							alertDialog.setMessage(getString(R.string.dialog_message_end_of_list));
							alertDialog.setButton(getString(R.string.ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											noMoreRecentCds = false;
											alertDialog.cancel();
										}
									});
							alertDialog.setIcon(R.drawable.icon);
							alertDialog.show();
						}
						// Cleared only here, after the page is in the adapter, so the scroll
						// listener starts no new load until then.
						loadingRecents = false;
					}
				};
			}
		});
	}
	// Method to process top rated cards
		public void topRatedPostExecute(ArrayList<Tweet> result)
		{
			// Top-rated counterpart of recentsPostExecute. It places a footer row under the list,
			// counts pages from the adapter, and ties the end-of-list alert to a touch scroll
			// rather than to the arrival of a page.
			topRatedCards = result;

			topRatedListView = (ListView) this.findViewById(R.id.lstViewTopRated);
			if (tagsListView != null && tagsListView.getVisibility() != View.GONE)
			{
				System.out.println("listView1 gone");
				tagsListView.setVisibility(View.GONE);
			}
			if (recentsListView != null && recentsListView.getVisibility() != View.GONE)
			{
				System.out.println("listView2 gone");
				recentsListView.setVisibility(View.GONE);
			}
			topRatedListView.setVisibility(View.VISIBLE);
			topCardsAdapter = new PokemunitySearchItemAdapter(this,R.layout.pokemunitylistitem, topRatedCards);
			LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
			// The footer is inflated on every call but attached only while the list has none.
			View footerView = inflater.inflate(R.layout.listfooter, null, true);

			// On older ListView versions addFooterView must come before setAdapter. The footer is
			// not a card: it is added once and takes no clicks.
			if (topRatedListView.getFooterViewsCount() == 0)
				topRatedListView.addFooterView(footerView, null, false);
			topRatedListView.setAdapter(topCardsAdapter);
			pgDiagTabUI.dismiss();

			topRatedListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view,final int position, long id)
				{

					// Captured in a final local so the dialog's Download button uses the adapter
					// that was current at the time of the click.
					final PokemunitySearchItemAdapter pokeSearchAdapter = topCardsAdapter;
					String nid = pokeSearchAdapter.getItem(position).nid;
					int tgID = (int) pokeSearchAdapter.getItem(position).tid;
					System.out.println("nid clicked in listView3=" + nid);
					System.out.println("TagsFromTags Clicked=" + tgID);
					String ThmUrl = pokeSearchAdapter.getItem(position).cardThumbURL;
					System.out.println("ThmUrl======" + ThmUrl);
					byte[] ThumbImg = PokemunitySearchItemAdapter.downloadThumbImage(ThmUrl);
					AlertDialog.Builder imageDialog = new AlertDialog.Builder(PokemunityActivity.this);
					LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
					View layout1 = inflater.inflate(R.layout.previewimg, (ViewGroup) findViewById(R.id.layout_root));
					ImageView image = (ImageView) layout1.findViewById(R.id.preimgvw);
					Drawable drawable = new BitmapDrawable(ThumbImg == null ? null : BitmapFactory.decodeByteArray(ThumbImg, 0,ThumbImg.length));
					image.setImageDrawable(drawable);
					imageDialog.setView(layout1);
					imageDialog.setPositiveButton(getString(R.string.download),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									pokeSearchAdapter.downloadCard((pokeSearchAdapter.getItem(position)));
									dialog.dismiss();
								}
							});
					imageDialog.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog,
										int which)
								{
									dialog.dismiss();
								}
							});
					imageDialog.create();
					imageDialog.show();

				}
			});
			topRatedListView.setOnScrollListener(new AbsListView.OnScrollListener()
			{
				public void onScroll(AbsListView view, final int first,
						final int visible, final int total)
				{
					int last = first + visible;
					System.out.println("last= " + last);
					// The footer counts as a row, so the load starts once the footer itself is
					// visible. With 20 cards, total is 21 and the trigger is last == 21, while the
					// request asks for offset 21 through the adapter's count.
					if (view.getAdapter() != null
							&& last == total && !loadingMore)
					{
						// As for recents: set before the thread starts, and the page joins the
						// adapter on the UI thread.
						loadingMore = true;
						new Thread(new Runnable()
						{
							public void run()
							{
								// The footer row is in total, so the next card's position is counted
								// from the adapter.
								topRatedCards = getTopRatedList(topCardsAdapter.getCount() + 1);
								try
								{
									Thread.sleep(1000);
								} catch (InterruptedException e)
								{
								}
								runOnUiThread(returnRes);
							}
						}).start();
					}
					returnRes = new Runnable()
					{
						public void run()
						{
							topCardsAdapter
									.addCardsTopRated(topRatedCards);
							topCardsAdapter.notifyDataSetChanged();
							loadingMore = false;
						}
					};

				}

				public void onScrollStateChanged(AbsListView view,
						int scrollState)
				{
					// The end-of-list alert waits until the user starts a touch scroll after
					// getTopRatedList has set noMoreTopRatedCds. Pressing OK clears the flag, so
					// later touch scrolls show nothing more.
					if (scrollState == SCROLL_STATE_TOUCH_SCROLL)
					{
						if (noMoreTopRatedCds)
						{
							final AlertDialog alertDialog = new AlertDialog.Builder(
									PokemunityActivity.this).create();
							alertDialog.setTitle(getString(R.string.alert));
							alertDialog.setMessage(getString(R.string.dialog_message_end_of_list));
							alertDialog.setButton(getString(R.string.ok),
									new DialogInterface.OnClickListener()
									{
										public void onClick(
												DialogInterface dialog,
												int which)
										{
											alertDialog.cancel();
											noMoreTopRatedCds = false;
										}
									});
							alertDialog.setIcon(R.drawable.icon);
							alertDialog.show();
						}
					}
				}
			});
		}
	//Method to include the cached tags results and some neccessary work to generate the results properly to pass to a custom adapter
		public synchronized ArrayList<TagResource> getTagsCardsList()
		{
			// Runs the same cached-or-fetch logic as JSONCallTags.doInBackground, but
			// synchronously and with a limit of 5 for the stored count instead of
			// COUNT_SIZE_FOR_UPDATING_CACHE. If the cache has no row, or its strings cannot be
			// read, it falls back to nonCachedOperation.
			ArrayList<TagResource> tags = new ArrayList<TagResource>();
			/*Selecting tags from database instead from server*/
			Cursor pokeTags = databaseAdapter.selectPokemunityTags();
			startManagingCursor(pokeTags);			
			if(pokeTags!=null && pokeTags.getCount() > 0)
			{	
				// Column 2 of the tags row holds a count. When it equals 5, the tags come from the
				// server; any other value reads the cached strings and passes the count to
				// updatePokemunityTags.
				int count = pokeTags.getInt(2);
				
				if(count == 5) // Refresh the tags from the server once the update count reaches 5
				{
					System.out.println("count "+ count);
					tags = nonCachedOperation(); // Send request to serve for the updated tags
				}
				else
				{
					System.out.println("countzzz "+ count);
					databaseAdapter.updatePokemunityTags(count);
					String[] allTagIDs; 
					String[] allTagNames;
					try
					{
						// Any failure reading or splitting the stored strings, for example a null
						// column, returns a full server fetch instead.
						allTagIDs = pokeTags.getString(0).split(",");
						allTagNames = pokeTags.getString(1).split(",");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						tags = nonCachedOperation();
						return tags;
					}
					
					for(int i =0; i< allTagNames.length;i++)
					{
						TagResource tag = new TagResource();
						tag.setTagName(allTagNames[i]);
						// The IDs were stored joined with ', ', so each piece is trimmed before
						// parseInt: '3, 7' splits into '3' and ' 7'. The loop runs over the names,
						// so the two stored lists must have the same length.
						tag.setTagResourceID(Integer.parseInt(allTagIDs[i].trim()));
						tags.add(tag);
					}
				}
			}
			else
			// if tags list is null or contains nothing then it means there are no tags in database and neccessary to make a network call
			{
				tags = nonCachedOperation();			
			}			
			return tags;
		}
		// method to get tags resources using tags ids as the parameter for queiries
		public ArrayList<TagResource> getTagResources(String tidsList,JSONArray tids)
		{
			// Posts tidsList as the form field 'tids' and reads back a 'names' array. Name k is
			// paired with entry k of tids, so both arrays must be in the same order, and every
			// tids entry must be a Long. On any failure the list holds the tags built up to that
			// point, possibly none.
			ArrayList<TagResource> allTags = new ArrayList<TagResource>();
			String tidURL = "http://www.cardshare.example/getTags.php";
			System.out.println("tidURL=" + tidURL);
			HttpClient postCardDataClient = new DefaultHttpClient();

			HttpPost httpPostCardData = new HttpPost(tidURL);
			String getTagsResp = null;
			try {
				// Add your data
				// Set tid list in php array and then json

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// tidsList is sent exactly as the caller passed it; nonCachedOperation strips the
				// brackets, while getCardsFromTagNames passes a list's toString with its brackets.
				nameValuePairs.add(new BasicNameValuePair("tids", new StringBuilder().append(tidsList).toString()));
				httpPostCardData.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = postCardDataClient.execute(httpPostCardData);

				// Protocol and I/O errors are swallowed and leave getTagsResp null. The parse
				// below then fails, jsonObject2 stays null, and the method returns an empty list.
				getTagsResp = EntityUtils.toString(response.getEntity());
				System.out.println("POST response=" + getTagsResp);
			} catch (ClientProtocolException e)
			{
			} catch (IOException e1)
			{

			}
			JSONObject jsonObject2 = null;
			JSONParser parser2 = new JSONParser();
			try
			{
				Object obj2 = parser2.parse(getTagsResp);
				System.out.println("obj2=" + obj2);
				jsonObject2 = (JSONObject) obj2;
				JSONArray jarr = (JSONArray) jsonObject2.get("names");
				System.out.println("getNames=" + jarr);

			} catch (Exception ex)
			{
				Log.v("JSON Parser Exception  getTagResources",
						"Exception: " + ex.getMessage());
			}
			try
			{
				JSONArray cards = (JSONArray) jsonObject2.get("names");
				// If tids has fewer entries than names, tids.get(k) throws, and the tags added
				// before that point are kept.
				for (int k = 0; k < cards.size(); k++)
				{
					TagResource tag = new TagResource();
					tag.setTagName((String) cards.get(k));
					Long tagID = (Long) tids.get(k);
					tag.setTagResourceID(tagID.intValue());
					allTags.add(tag);
				}
			} catch (Exception ex)
			{
				Log.v("getTagResources Exception", "Exception: " + ex.getMessage());
			}
			return allTags;
		}
		// method To get Cards from tag names when the user clicks on tag name
		public ArrayList<Tweet> getCardsFromTagNames(int tID)
		{
			// Builds one mixed list for a tag search: one entry per related tag, with isTag true
			// and tid set, followed by one entry per card. The response gives card nids under
			// 'cards' and tag IDs under 'tags'; the names come from getTagResources and the full
			// cards from getCardResourceFromTagID. Any exception stops the build, and the method
			// returns whatever was added so far, possibly nothing.
			ArrayList<Tweet> tweets = new ArrayList<Tweet>();
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(getCardsFromTIDURL + Integer.toString(tID));
			System.out.println("getCardsFromTIDURL="+getCardsFromTIDURL+Integer.toString(tID));
			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;

			try
			{
				responseBody = client.execute(get, responseHandler);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			JSONObject jsonObject = null;
			JSONParser parser = new JSONParser();
			try
			{
				// This is what we get as a Response in a String object
					Object obj = parser.parse(responseBody);

					jsonObject = (JSONObject) obj;
					System.out.println("JSONRESPONSE getCardsFromTagNames="+ jsonObject);

				} catch (Exception ex)
				{
					Log.v("TEST", "Exception: " + ex.getMessage());
				}
				ArrayList<CardResource> cards = new ArrayList<CardResource>();
				ArrayList<TagResource> tagsname;
				ArrayList<Long> taID = new ArrayList<Long>();
				try
				{
					Object j = jsonObject.get("cards");
					System.out.println("cards=" + j);
					JSONObject jObj = (JSONObject) j;
					Object jTags = jsonObject.get("tags");
					JSONArray jTg = (JSONArray) jTags;
					System.out.println("tags =" + jTg);
					for (int n = 0; n < jTg.size(); n++)
					{
						// Copies the tag IDs into a Long list; its toString, such as '[3, 7]', is
						// the tidsList that getTagResources posts.
						taID.add((Long) jTg.get(n));
						System.out.println("jTg.get(n)=" + jTg.get(n));
					}
					System.out.println("taID.toString() =" + taID.toString());
					tagsname = getTagResources(taID.toString(), jTg);
					System.out.println("tagsname ="+ tagsname);

					ArrayList<Tweet> tagTweets = new ArrayList<Tweet>();
					System.out.println("tagsname.size()="+tagsname.size());
					if(tagsname!=null)
					{
						if (tagsname.size() > 0)
						{
							for(int i =0;i<tagsname.size();i++)
							{
								TagResource t = tagsname.get(i);
								Tweet t2 = new Tweet();
								t2.tagNameFromTag = t.getTagName(); // Set the tag name to tweet object
								t2.tid = t.getResourceID(); //Set the Tags ID
								// isTag decides where SortTagsComparator places the entry. tid is
								// what the result list's click handler checks: 0 opens a card
								// preview, and any other value starts a search for that tag.
								t2.isTag = true;
								tagTweets.add(t2);
							}
						}
					}
					tweets.addAll(tagTweets);
					ArrayList<Long> nids = (ArrayList<Long>) jObj.get("nids");
					System.out.println("Nids ="+ nids.toString());
					ArrayList<Long> changed = (ArrayList<Long>) jObj.get("changed");

					// Turns the nid list '[12, 15]' into '12, 15', the comma-separated form that
					// getCardResourceFromTagID puts into its query.
					StringBuffer sb = new StringBuffer(nids.toString());
					sb.deleteCharAt(nids.toString().length()-1);
					sb.deleteCharAt(0);
					String nidsList = sb.toString().trim();
					System.out.println("nidsList=" + nidsList);
					cards = getCardResourceFromTagID(nidsList);
					System.out.println("cards"+cards);
					Tweet tweet;
					System.out.println("nids.size()" + nids.size());
					// Cards are paired with nids by position, so there must be at least one card
					// per nid; if fewer come back, cards.get(i) throws and the build stops with
					// the entries added so far.
					for (int i = 0; i < nids.size(); i++)
					{
						tweet = new Tweet(cards.get(i));
						System.out.println("tweets.get(i)" + tweet.nid);
						System.out.println("tweets.get(i)" + tweet.cardName);
						System.out.println("cards.get(i)" + String.valueOf(cards.get(i)));
						tweets.add(tweet);
						System.out.println("tweets.get(i)" + tweets.get(i).tagNameFromTag);
						System.out.println("tweets.get(i)" + tweets.get(i).cardName);
						System.out.println("tweets.get(i)" + tweets.get(i).cardRating);
					}

					System.out.println("nids from getCardsFromTagNames" + nids.toString());
					System.out.println("changed from getCardsFromTagNames" + changed.toString());
				} catch (Exception ex)
				{
					Log.v("getCardsFromTagNames", "Exception: " + ex.getMessage());
				}
			return tweets;
		}
		// Method to get card resources from tag IDs
		public ArrayList<CardResource> getCardResourceFromTagID(String nidsList)
		{
			// The nidsList argument is pasted into the query as is, so it must already be a
			// comma-separated nid list.
			ArrayList<CardResource> allCards = new ArrayList<CardResource>();
			// Requests the card details for nidsList and turns each cards[k].card object into a
			// CardResource with its tags, pokeStage map and attacks. A failed request or parse
			// leaves an empty list; a failure part way through returns the cards converted before
			// it.
			String getCardstidURL = "http://www.cardshare.example/getCards.php?nids=" + nidsList;
			System.out.println("getCardstidURL=" + getCardstidURL);
			HttpClient getCardDataClient = new DefaultHttpClient();
			HttpGet httpGetCardData = new HttpGet(getCardstidURL);
			// Create a response handler
			ResponseHandler<String> getCardDataresponseHandler = new BasicResponseHandler();
			String getCardDataResponseBody = null;

			try
			{
				getCardDataResponseBody = getCardDataClient.execute(httpGetCardData, getCardDataresponseHandler);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			JSONObject jsonObject2 = null;
			JSONParser parser2 = new JSONParser();

			try
			{
				Object obj2 = parser2.parse(getCardDataResponseBody);
				System.out.println("obj2=" + obj2);
				jsonObject2 = (JSONObject) obj2;
				System.out.println("getCards() Response getCardResourceFromTagID ="
								+ jsonObject2);

			} catch (Exception ex)
			{
				Log.v("JSON Parser Exception getCardResourceFromTagID","Exception: " + ex.getMessage());
			}

			try
			{
				JSONArray cards = (JSONArray) jsonObject2.get("cards");
				for (int k = 0; k < cards.size(); k++)
				{
					JSONObject card = (JSONObject) cards.get(k);
					JSONObject cc = (JSONObject) card.get("card");
					System.out.println("cards.name=" + String.valueOf(cc.get("name")));
					System.out.println("cards.nid=" + String.valueOf(cc.get("nid")));
					System.out.println("cards.changed=" + String.valueOf(cc.get("changed")));
					// Set Card Resource fields from each properties for a card
					// coming from server

					CardResource crdRes = new CardResource(((Long) cc.get("nid")).intValue());
					crdRes.setCardName((String) cc.get("name"));
					crdRes.setCardTinyURL((String) cc.get("tinyURL"));
					crdRes.setCardThumbURL((String) cc.get("thumbURL"));
					crdRes.setCardChanged((Long) cc.get("changed"));
					System.out.println("Rating class=" + cc.get("rating").getClass().getName());
					// A Double rating is scaled as (rating / 100) * 5 and truncated by the cast,
					// so 90.0 gives 4.5 and is stored as 4. A whole-number rating arrives as a
					// Long and is stored unchanged.
					if(cc.get("rating").getClass().getName().equals("java.lang.Double"))
					{
						crdRes.setCardRating((long) (((Double)cc.get("rating") / 100) * 5));
					}
					else
					{
						crdRes.setCardRating((Long) cc.get("rating"));
					}
					crdRes.setCardFlavor((String) cc.get("flavor"));
					crdRes.setCardHP((String) cc.get("hp"));
					crdRes.setCardResistance((String) cc
							.get("resistance"));
					crdRes.setCardResistanceSuffix((String) cc
							.get("resistanceSuffix"));
					crdRes.setCardWeakness((String) cc.get("weakness"));
					crdRes.setCardWeaknessSuffix((String) cc
							.get("weaknessSuffix"));
					crdRes.setCardPokedex((String) cc.get("pokedex"));
					crdRes.setCardRetreat((String) cc.get("retreat"));
					crdRes.setCardLanguage((String) cc.get("language"));
					crdRes.setCardThumbURL((String) cc.get("thumbURL"));
					ArrayList<TagResource> tgRes = new ArrayList<TagResource>();
					TagResource tag;
					JSONArray tg = (JSONArray) cc.get("tags");
					if (tg != null)
					{
						for (int h = 0; h < tg.size(); h++)
						{
							tag = new TagResource();
							tag.setTagName((String) tg.get(h));
							tgRes.add(tag);
						}
						// Only tag names are taken from a card's 'tags'; no IDs are set. When the
						// array is missing, setTagResources is not called at all.
						crdRes.setTagResources(tgRes);
					}

					// Getting Poke Stage associated with card 
					HashMap<String, String> pokeStage = new HashMap<String, String>();
					// A 'pokeStage' object is required; if it is missing, j.get throws and the
					// conversion stops at this card.
					JSONObject j = (JSONObject) cc.get("pokeStage");
					pokeStage.put("stage", (String) j.get("stage"));
					pokeStage.put("type", (String) j.get("type"));
					pokeStage.put("element", (String) j.get("element"));
					pokeStage.put("style", (String) j.get("style"));
					pokeStage.put("country", (String) j.get("country"));
					crdRes.setCardPokeStage(pokeStage);
					// Getting array of attacks associated with each card
					ArrayList<CardAttribute> cardAttrb = new ArrayList<CardAttribute>();
					AttackAttribute attackAttribute;
					JSONArray jAttk = (JSONArray) cc.get("attacks");
					if (jAttk != null)
					{
						for (int m = 0; m < jAttk.size(); m++)
						{
							JSONObject jsonAttack = (JSONObject) jAttk.get(m);
							attackAttribute = new AttackAttribute();
							attackAttribute.setAttackName((String) jsonAttack
									.get("name"));
							attackAttribute
									.setAttackDescription((String) jsonAttack
											.get("descr"));
							attackAttribute
									.setAttributeValue((String) jsonAttack
											.get("damage"));
							ArrayList<String> arrListEnergies = new ArrayList<String>();
							// Energies arrive as one '|'-separated string, so 'fire|water' becomes
							// [fire, water]. A missing value ends up as an empty list, because the
							// second setEnergies call replaces the null.
							String energies = (String) jsonAttack.get("energy");
							if (energies == null)
							{
								attackAttribute.setEnergies(null);
								attackAttribute.setEnergies(arrListEnergies);
							} else
							{

								attackAttribute.setEnergies(new ArrayList<String>(
										Arrays.asList(energies.split("\\|"))));

							}
							cardAttrb.add(attackAttribute);
						}

					}
					// Adding all the attributes to the cards
					crdRes.addAttributes(cardAttrb);
					allCards.add(crdRes);
				}
				return allCards;
			} catch (Exception e)
			{
				Log.v("getCardResourceFromTagID",
						"Exception: " + e.getMessage());
			}
			return allCards;
		}
		// Method to get Recent cards Resources list
		public ArrayList<Tweet> getRecentCardsList(int offset)
		{
			// Fetches one page of recent cards starting at offset. Cached recents whose change
			// stamp matches the server's are reused; only new or changed nids are fetched through
			// getRecentCardResource. The result lists cached hits first, in server order, then the
			// fetched cards. null means the card details could not be parsed, and an empty list
			// can mean the page was out of range. It runs off the UI thread, from JSONCallRecents
			// and from the scroll loader.
			ArrayList<Tweet> tweets = new ArrayList<Tweet>();
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(getRecentURL+ Integer.toString(offset));
			System.out.println("getRecentURL="+getRecentURL+ Integer.toString(offset));
			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;

			try
			{
				responseBody = client.execute(get, responseHandler);
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
			JSONObject jsonObject = null;
			JSONParser parser = new JSONParser();
			try
			{
				// This is what we get as a Response in a String object
				Object obj = parser.parse(responseBody);

				jsonObject = (JSONObject) obj;
				System.out.println("JSONRESPONSE=" + jsonObject);
				// An "ERR_NO" status shows the no-results alert, on the UI thread since this runs
				// off it. The method still goes on to read "cards" and returns whatever it gathers.
				if("ERR_NO".equals(jsonObject.get("status").toString()))
				{
					System.out.println("ERROR RESPONSE="+jsonObject.get("status").toString());
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							new AlertDialog.Builder(PokemunityActivity.this).setTitle(getString(R.string.alert))
									.setMessage(getString(R.string.dialog_message_no_results))
									.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which){}
									}).show();
						}
					});
				}

			} catch (Exception ex)
			{
				Log.v("TEST in getRecentCardsList", "Exception: "+ ex.getMessage());
			}
			ArrayList<CardResource> cards = new ArrayList<CardResource>();
			try
			{
				Object j = jsonObject.get("cards");
				if(j!=null)
				{
					System.out.println("JSONOBJECT=" + j);

					JSONObject jObj = (JSONObject) j;
					// 'nids' and 'changed' are parallel arrays: changed.get(i) is the change stamp
					// of nids.get(i).
					ArrayList<Long> nids = (ArrayList<Long>) jObj.get("nids");
					ArrayList<Long> changed = (ArrayList<Long>) jObj.get("changed");

					PokemunitySearchItemAdapter.IS_TOP_RATED = false;
					// Maps each cached nid to a Tweet built from its row. The map is read fresh
					// from the database on every call, so a refresh that cleared the table makes
					// every nid a download.
					HashMap<Integer,Tweet> cache = new HashMap<Integer, Tweet>();
					Cursor c = databaseAdapter.selectPokemunityRecents();
					startManagingCursor(c);
					if(c!=null && c.getCount() > 0)
					{			
						CardResource c2;
						Tweet tw;
						while(!c.isAfterLast())
						{
							// Fill data to card,tweet objects
							c2 = new CardResource(c.getInt(0));
							c2.setNid(c.getInt(0));
							c2.setCardChanged(c.getLong(1));
							c2.setCardName(c.getString(2));
							c2.setCardRating(c.getLong(3));
							c2.setCardTinyURL(c.getString(4));
							c2.setCardThumbURL(c.getString(5));
							tw = new Tweet(c2);
							cache.put(c.getInt(0),tw);
							c.moveToNext();
						}
					}
					ArrayList<Long> cacheIDsWhichAreUsed = new ArrayList<Long>();
					ArrayList<Long> needToDownload = new ArrayList<Long>(); // Those ids which need to return to server side to get latest results
					// Example: the server sends nids [10, 11, 12] with changed [500, 600, 700],
					// and the cache holds 10 at 500 and 11 at 550. Card 10 is reused; 11 (stamp
					// differs) and 12 (not cached) go to needToDownload.
					for(int i =0;i<nids.size();i++)
					{
						if(cache.get(nids.get(i).intValue())==null)
						{
							needToDownload.add(nids.get(i));
						}
						else
							if(cache.get(nids.get(i).intValue()).changed != changed.get(i).longValue())
							{
								needToDownload.add(nids.get(i));
							}
							else
							{
								// This is the element which is obtained from the cache and will be used
								cacheIDsWhichAreUsed.add(nids.get(i));
								// Tweet is allowed to be downloaded
								cache.get(nids.get(i).intValue()).shouldDownload = true;
								tweets.add(cache.get(nids.get(i).intValue()));
							}
					}
					System.out.println("cacheIDsWhichAreUsed "+cacheIDsWhichAreUsed.toString());
					// Remove all nids and place only those which need to modify from server side
					nids.removeAll(nids);
					// nids was just emptied, and refilling it from needToDownload leaves only the
					// cards to fetch: [11, 12] in the example above.
					nids.addAll(needToDownload);
					// When every card was a cache hit, no details request is made; the tab dialog
					// is dismissed and the cached hits are returned.
					if(nids.size() == 0) { pgDiagTabUI.dismiss(); return tweets; } // All nids have already cache, no need to send them
					System.out.println("Nids =" + nids.toString());
					// Strips the brackets, so '[11, 12]' becomes '11, 12', the form
					// getRecentCardResource appends to its query.
					StringBuffer sb = new StringBuffer(nids.toString());
					sb.deleteCharAt(nids.toString().length() - 1);
					sb.deleteCharAt(0);
					String nidsList = sb.toString().trim();
					System.out.println("nidsList=" + nidsList);
					// getRecentCardResource returns null only when the details response cannot be
					// parsed; passing null up makes JSONCallRecents show the network alert.
					cards = getRecentCardResource(nidsList);
					if (cards == null)
					{
						return null;
					}
					Tweet tweet;
					// getRecentCardResource leaves out entries with status ERR_NOT_CONVERTED, so
					// this loop runs over the returned cards, not over the requested nids.
					for (int i = 0; i < cards.size(); i++)
					{
						tweet = new Tweet(cards.get(i));
						tweets.add(tweet);
						System.out.println("tweets.get(i)"+ tweets.get(i).cardName);
						System.out.println("tweets.get(i)"+ tweets.get(i).cardRating);
					}

					System.out.println(nids.toString());
					}
					else
					{
						// With no 'cards' key, the status explains why. ERR_OUT_OF_RANGE means the
						// offset is past the end: it sets noMoreRecentCds and leaves the page
						// empty.
						Object sts = jsonObject.get("status");
						
						System.out.println("status=" + sts);
						if("ERR_OUT_OF_RANGE".equals(sts))
						{
							noMoreRecentCds = true;	
						}				
					}

				} catch (Exception ex)
				{
					Log.v("getRecentCardsList", "Exception: " + ex.getMessage());
				}
				// Logs a 'Recent Cards' analytics event for every completed call except the two
				// early returns above.
				FlurryAgent.logEvent("Recent Cards");
				return tweets;

			}
		// Method to get Recent cards resources list
		public ArrayList<CardResource> getRecentCardResource(String nidsList)
		{
			// Works like getCardResourceFromTagID, but returns null when the response cannot be
			// parsed, and skips any entry whose status is ERR_NOT_CONVERTED, so it can return
			// fewer cards than nids requested.
			ArrayList<CardResource> allCards = new ArrayList<CardResource>();
			String nidURL = "http://www.cardshare.example/getCards.php?nids="+ nidsList;
			System.out.println("nidURL=" + nidURL);
			HttpClient getCardDataClient = new DefaultHttpClient();
			HttpGet httpGetCardData = new HttpGet(nidURL);
			// Create a response handler
			ResponseHandler<String> getCardDataresponseHandler = new BasicResponseHandler();
			String getCardDataResponseBody = null;

			try
			{
				getCardDataResponseBody = getCardDataClient.execute(httpGetCardData, getCardDataresponseHandler);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			JSONObject jsonObject2 = null;
			JSONParser parser2 = new JSONParser();
			try
			{
				Object obj2 = parser2.parse(getCardDataResponseBody);
				System.out.println("obj2=" + obj2);
				jsonObject2 = (JSONObject) obj2;
				System.out.println("getCards() Response getRecentCardResource="+ jsonObject2);
				} catch (Exception ex)
				{
					Log.v("JSON Parser Exception getRecentCardResource()","Exception: " + ex.getMessage());
					return null;
				}
				try
				{
					JSONArray cards = (JSONArray) jsonObject2.get("cards");
					for (int k = 0; k < cards.size(); k++)
					{
						JSONObject card = (JSONObject) cards.get(k);
						String stsCode = (String)card.get("status");
						System.out.println("stsCode="+stsCode);
						// Each entry in 'cards' carries its own status string, and only entries
						// not marked ERR_NOT_CONVERTED are converted and added.
						if(!"ERR_NOT_CONVERTED".equals(stsCode.toString()))
						{
							JSONObject cc = (JSONObject) card.get("card");
							System.out.println("cards.name=" + String.valueOf(cc.get("name")));
							System.out.println("cards.nid=" + String.valueOf(cc.get("nid")));
							System.out.println("cards.changed=" + String.valueOf(cc.get("changed")));
				
							CardResource crdRes = new CardResource(((Long)cc.get("nid")).intValue());
							crdRes.setCardName((String) cc.get("name"));
							crdRes.setCardTinyURL((String) cc.get("tinyURL"));
							crdRes.setCardThumbURL((String) cc.get("thumbURL"));
							crdRes.setCardChanged((Long) cc.get("changed"));
							System.out.println("Rating class=" + cc.get("rating").getClass().getName());
							// Same rating rule as in getCardResourceFromTagID: a Double such as
							// 90.0 is stored as 4, and a Long is stored as it is.
							if(cc.get("rating").getClass().getName().equals("java.lang.Double"))
							{
								crdRes.setCardRating((long) (((Double)cc.get("rating") / 100) * 5));
							}
							else
							{
								crdRes.setCardRating((Long) cc.get("rating"));
							}
							crdRes.setCardFlavor((String) cc.get("flavor"));
							crdRes.setCardHP((String) cc.get("hp"));
							crdRes.setCardResistance((String) cc.get("resistance"));
							crdRes.setCardResistanceSuffix((String) cc.get("resistanceSuffix"));
							crdRes.setCardWeakness((String) cc.get("weakness"));
							crdRes.setCardWeaknessSuffix((String) cc.get("weaknessSuffix"));
							crdRes.setCardPokedex((String) cc.get("pokedex"));
							crdRes.setCardRetreat((String) cc.get("retreat"));
							crdRes.setCardLanguage((String) cc.get("language"));
							crdRes.setCardThumbURL((String) cc.get("thumbURL"));
							ArrayList<TagResource> tgRes = new ArrayList<TagResource>();
							TagResource tag;
							JSONArray tg = (JSONArray) cc.get("tags");
	
							if (tg != null)
							{
								for (int h = 0; h < tg.size(); h++)
								{
									tag = new TagResource();
									tag.setTagName((String) tg.get(h));
									tgRes.add(tag);
								}
								crdRes.setTagResources(tgRes);
							}
							HashMap<String, String> pokeStage = new HashMap<String, String>();
							JSONObject j = (JSONObject) cc.get("pokeStage");
							pokeStage.put("stage", (String) j.get("stage"));
							pokeStage.put("type", (String) j.get("type"));
							pokeStage.put("element", (String) j.get("element"));
							pokeStage.put("style", (String) j.get("style"));
							pokeStage.put("country", (String) j.get("country"));
							crdRes.setCardPokeStage(pokeStage);
							ArrayList<CardAttribute> cardAttrb = new ArrayList<CardAttribute>();
							AttackAttribute attackAttribute;
							JSONArray jAttk = (JSONArray) cc.get("attacks");
							if (jAttk != null)
							{
								for (int m = 0; m < jAttk.size(); m++)
								{
									JSONObject jsonAttack = (JSONObject) jAttk.get(m);
							
									attackAttribute = new AttackAttribute();
									attackAttribute.setAttackName((String) jsonAttack.get("name"));
									attackAttribute.setAttackDescription((String) jsonAttack.get("descr"));
									attackAttribute.setAttributeValue((String) jsonAttack.get("damage"));
									ArrayList<String> arrListEnergies = new ArrayList<String>();
									String energies = (String) jsonAttack.get("energy");
									if (energies == null) {
										attackAttribute.setEnergies(null);
										attackAttribute.setEnergies(arrListEnergies);
									} else {
										attackAttribute.setEnergies(new ArrayList<String>(
												Arrays.asList(energies.split("\\|"))));
							
									}
									cardAttrb.add(attackAttribute);
								}

							}
							crdRes.addAttributes(cardAttrb);
							allCards.add(crdRes);
						}
					}
					return allCards;
					} catch (Exception e)
					{
						Log.v("CardResource Exception", "Exception: "+ e.getMessage());
					}
					return allCards;
		}
		// Method to get TopRated card resource list
		public ArrayList<Tweet> getTopRatedList(int offset)
		{
			// Top-rated counterpart of getRecentCardsList, using the top-rated cache. Unlike the
			// recents fetch, a failed first request returns null at once, and the fetched cards
			// are paired by position with the nids that were requested.
			System.out.println("PokemunityGetTopRatedPokemunityGetTopRated");
			ArrayList<Tweet> tweets = new ArrayList<Tweet>();
			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(getTopRatedURL + Integer.toString(offset));
			System.out.println("getTopRatedURL="+getTopRatedURL+Integer.toString(offset));

			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String responseBody = null;

			try
			{
				responseBody = client.execute(get, responseHandler);
			} catch (Exception ex)
			{
				ex.printStackTrace();
				System.out.println("ex.getCause()="+ex.getCause());
				// null makes JSONCallTopRated show the network alert and close the activity on OK.
				return null;
			}
			JSONObject jsonObject = null;
			JSONParser parser = new JSONParser();
			try
			{
				// This is what we get as a Response in a String object
				Object obj = parser.parse(responseBody);
				// A body that parses to JSON null leaves jsonObject null; reading 'cards' below
				// then throws, is logged, and the call returns an empty list.
				if(obj!=null)
				{
					jsonObject = (JSONObject) obj;
					System.out.println("JSONRESPONSE=" + jsonObject);
				}
			else
			{
				System.out.println("nullnullnullnullnullnull=");
				
			}

			} catch (Exception ex)
			{
				Log.v("TEST", "Exception: " + ex.getMessage());
			}
			ArrayList<CardResource> cards = new ArrayList<CardResource>();
			try
			{
			
			Object j = jsonObject.get("cards");
			if(j!=null)
			{
				System.out.println("cards=" + j);

				JSONObject jObj = (JSONObject) j;
				ArrayList<Long> nids = (ArrayList<Long>) jObj.get("nids");
				System.out.println("Nids =" + nids.toString());
				ArrayList<Long> changed = (ArrayList<Long>) jObj.get("changed");
				// Set again on each page fetch, before any new page reaches the adapter.
				PokemunitySearchItemAdapter.IS_TOP_RATED = true;
				HashMap<Integer,Tweet> cache = new HashMap<Integer, Tweet>();
				Cursor c = databaseAdapter.selectPokemunityTopRated();
				startManagingCursor(c);
				if(c!=null && c.getCount() > 0)
				{			
					CardResource c2;
					Tweet tw;
					while(!c.isAfterLast())
					{
						// Fill data to card,tweet objects
						c2 = new CardResource(c.getInt(0));
						c2.setNid(c.getInt(0));
						c2.setCardChanged(c.getLong(1));
						c2.setCardName(c.getString(2));
						c2.setCardRating(c.getLong(3));
						c2.setCardTinyURL(c.getString(4));
						c2.setCardThumbURL(c.getString(5));
						tw = new Tweet(c2);
						cache.put(c.getInt(0),tw);
						c.moveToNext();
					}
				}
				ArrayList<Long> cacheIDsWhichAreUsed = new ArrayList<Long>();
				ArrayList<Long> needToDownload = new ArrayList<Long>(); // Those ids which need to return to server side to get latest results

				for(int i =0;i<nids.size();i++)
				{
					if(cache.get(nids.get(i).intValue())==null)
					{
						needToDownload.add(nids.get(i));
					}
					else
						if(cache.get(nids.get(i).intValue()).changed != changed.get(i).longValue())
						{
							needToDownload.add(nids.get(i));
						}
						else
						{
							// This is the element which is obtained from the cache and will be used
							cacheIDsWhichAreUsed.add(nids.get(i));
							// Tweet is allowed to be downloaded
							cache.get(nids.get(i).intValue()).shouldDownload = true;
							tweets.add(cache.get(nids.get(i).intValue()));
						}
				}
				System.out.println("cacheIDsWhichAreUsed "+cacheIDsWhichAreUsed.toString());
				// Remove all nids and place only those which need to modify from server side
				nids.removeAll(nids);
				nids.addAll(needToDownload);
				// When every nid was a cache hit, no details request is made; the tab dialog is
				// dismissed and the reused cards are returned.
				if(nids.size() == 0) { pgDiagTabUI.dismiss(); return tweets; } // All nids have already cache, no need to send them
				StringBuffer sb = new StringBuffer(nids.toString());
				sb.deleteCharAt(nids.toString().length() - 1);
				sb.deleteCharAt(0);
				String nidsList = sb.toString().trim();
				System.out.println("nidsList=" + nidsList);
				cards = getTopRatedCardResource(nidsList);
				// null when the cards could not be fetched from the server
				if (cards == null)
				{
					return null;
				}
				Tweet tweet;
				// Fetched cards are paired with the remaining nids by position.
				// getTopRatedCardResource converts every entry it receives, so the counts match
				// when the server returns one card per requested nid, in order.
				for (int i = 0; i < nids.size(); i++)
				{
					tweet = new Tweet(cards.get(i));
					tweets.add(tweet);
					System.out.println("tweets.get(i)" + tweets.get(i).cardName);
					System.out.println("tweets.get(i)" + tweets.get(i).cardRating);
					System.out.println("tweets.changed(i)" + tweets.get(i).changed);
				}

				System.out.println("nids.toString()=" + nids.toString());
				System.out.println("changed.toString()=" + changed.toString());
				}
				else
				{
					// ERR_OUT_OF_RANGE sets noMoreTopRatedCds, and the alert waits for the next
					// touch scroll on the top-rated list.
					Object sts = jsonObject.get("status");
					System.out.println("status=" + sts);
					if("ERR_OUT_OF_RANGE".equals(sts))
					{
						noMoreTopRatedCds = true;						
					}
				}

			} catch (Exception ex)
			{
				Log.v("getTopRatedList", "Exception: " + ex.getMessage());
			}
			FlurryAgent.logEvent("Top Rated Cards");
			return tweets;
		}
		// Method to get TopRated card resources for the given nids
		public static ArrayList<CardResource> getTopRatedCardResource(String nidsList)
		{
			// Static, and uses no activity state. A failed request returns null. A parse failure
			// instead gives an empty list, because jsonObject2 stays null and the conversion
			// block's exception is caught.
			ArrayList<CardResource> allCards = new ArrayList<CardResource>();
			String nidURL = "http://www.cardshare.example/getCards.php?nids="+ nidsList;
			System.out.println("nidURL=" + nidURL);
			HttpClient getCardDataClient = new DefaultHttpClient();
			HttpGet httpGetCardData = new HttpGet(nidURL);
			// Create a response handler
			ResponseHandler<String> getCardDataresponseHandler = new BasicResponseHandler();
			String getCardDataResponseBody = null;

			try
			{
				getCardDataResponseBody = getCardDataClient.execute(httpGetCardData, getCardDataresponseHandler);
			} catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			JSONObject jsonObject2 = null;
			JSONParser parser2 = new JSONParser();
			try
			{
				Object obj2 = parser2.parse(getCardDataResponseBody);
				System.out.println("obj2=" + obj2);
				jsonObject2 = (JSONObject) obj2;
				System.out.println("getCards() Response getTopRatedCardResource ="+ jsonObject2);
			} catch (Exception ex)
			{
				Log.v("JSON Parser Exception getTopRatedCardResource","Exception: " + ex.getMessage());
			}

			try
			{
				// Each entry's 'card' object is converted with the same field rules as in the
				// other two detail fetches, including the rating scaling and the '|' split of
				// energies.
				JSONArray cards = (JSONArray) jsonObject2.get("cards");
				for (int k = 0; k < cards.size(); k++)
				{
					JSONObject card = (JSONObject) cards.get(k);
					JSONObject cc = (JSONObject) card.get("card");
					System.out.println("cards.name=" + String.valueOf(cc.get("name")));
					System.out.println("cards.nid=" + String.valueOf(cc.get("nid")));
					System.out.println("cards.changed=" + String.valueOf(cc.get("changed")));
		
					CardResource crdRes = new CardResource(((Long)cc.get("nid")).intValue());
					crdRes.setCardName((String) cc.get("name"));
					crdRes.setCardTinyURL((String) cc.get("tinyURL"));
					crdRes.setCardThumbURL((String) cc.get("thumbURL"));
					crdRes.setCardChanged((Long) cc.get("changed"));
					System.out.println("Rating class=" + cc.get("rating").getClass().getName());
					if(cc.get("rating").getClass().getName().equals("java.lang.Double"))
					{
						crdRes.setCardRating((long) (((Double)cc.get("rating") / 100) * 5));
					}
					else
					{
						crdRes.setCardRating((Long) cc.get("rating"));
					}
					crdRes.setCardFlavor((String) cc.get("flavor"));
					crdRes.setCardHP((String) cc.get("hp"));
					crdRes.setCardLanguage((String) cc.get("language"));
					crdRes.setCardResistance((String) cc.get("resistance"));
					crdRes.setCardResistanceSuffix((String) cc.get("resistanceSuffix"));
					crdRes.setCardWeakness((String) cc.get("weakness"));
					crdRes.setCardWeaknessSuffix((String) cc.get("weaknessSuffix"));
					crdRes.setCardPokedex((String) cc.get("pokedex"));
					crdRes.setCardRetreat((String) cc.get("retreat"));
					crdRes.setCardThumbURL((String) cc.get("thumbURL"));
					ArrayList<TagResource> tgRes = new ArrayList<TagResource>();
					TagResource tag;
					JSONArray tg = (JSONArray) cc.get("tags");
					if (tg != null)
					{
						for (int h = 0; h < tg.size(); h++)
						{
							tag = new TagResource();
							tag.setTagName((String) tg.get(h));
							tgRes.add(tag);
						}
						crdRes.setTagResources(tgRes);
					}
					HashMap<String, String> pokeStage = new HashMap<String, String>();
					JSONObject j = (JSONObject) cc.get("pokeStage");
					pokeStage.put("stage", (String) j.get("stage"));
					pokeStage.put("type", (String) j.get("type"));
					pokeStage.put("element", (String) j.get("element"));
					pokeStage.put("style", (String) j.get("style"));
					pokeStage.put("country", (String) j.get("country"));
					crdRes.setCardPokeStage(pokeStage);
					ArrayList<CardAttribute> cardAttrb = new ArrayList<CardAttribute>();
					AttackAttribute attackAttribute;
					JSONArray jAttk = (JSONArray) cc.get("attacks");
					if (jAttk != null)
					{
						for (int m = 0; m < jAttk.size(); m++)
						{
							JSONObject jsonAttack = (JSONObject) jAttk.get(m);

							attackAttribute = new AttackAttribute();
							attackAttribute.setAttackName((String) jsonAttack.get("name"));
							attackAttribute.setAttackDescription((String) jsonAttack.get("descr"));
							attackAttribute.setAttributeValue((String) jsonAttack.get("damage"));
							ArrayList<String> arrListEnergies = new ArrayList<String>();
							String energies = (String) jsonAttack.get("energy");
							if (energies == null)
							{
								attackAttribute.setEnergies(null);
								attackAttribute.setEnergies(arrListEnergies);
							} else
							{
								attackAttribute.setEnergies(new ArrayList<String>(Arrays.asList(energies.split("\\|"))));
							}
							cardAttrb.add(attackAttribute);
						}
					}
					crdRes.addAttributes(cardAttrb);
					allCards.add(crdRes);
				}
				return allCards;
			} catch (Exception e)
			{
				Log.v("getTopRated Exception",	"Exception: " + e.getMessage());
			}
			return allCards;
		}

		/**
		 * Finish the activity with RESULT_OK when the back key is pressed
		 */
		public boolean onKeyDown(int keyCode, KeyEvent event)
		{
			// Returning true consumes the back key, so the default back handling does not also
			// run; all other keys go to the superclass.
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				return true;
			}
			return super.onKeyDown(keyCode, event);
		}
		
		// =========================Flurry Analytics
		protected void onStart()
		{
			// Opens an analytics session each time the activity becomes visible; onStop closes it,
			// so every start is paired with an end.
			super.onStart();
			FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		}

		protected void onStop()
		{
			super.onStop();
			FlurryAgent.onEndSession(this);
		}
		
		// =============== AsyncTask's AREA
		class JSONCallTags extends AsyncTask<String, Void, ArrayList<TagResource>>
		{
			/**
			 * Reads the tags in the background from the cache or the server, then on the UI thread
			 * shows them in the tags list, with a click listener that starts JSONCallCardsFromTags
			 * for the tapped tag.
			 */
			@Override
			protected ArrayList<TagResource>doInBackground(String... strData)
			{
				ArrayList<TagResource> tags = new ArrayList<TagResource>();
				/*Selecting tags from database instead from server*/
				Cursor pokeTags = databaseAdapter.selectPokemunityTags();
				startManagingCursor(pokeTags);
				if(pokeTags!=null && pokeTags.getCount() > 0)
				{
					int count = pokeTags.getInt(2);

					// When the stored count equals COUNT_SIZE_FOR_UPDATING_CACHE (25), the tags
					// come from nonCachedOperation. Any other count reads the cached strings and
					// passes the count to updatePokemunityTags.
					if(count == COUNT_SIZE_FOR_UPDATING_CACHE) // Refresh the tags from the server once the update count reaches the limit
					{
						tags = nonCachedOperation();
					}
					else
					{
						databaseAdapter.updatePokemunityTags(count);
						String[] allTagIDs;
						String[] allTagNames;
						try
						{
							allTagIDs = pokeTags.getString(0).split(",");
							allTagNames = pokeTags.getString(1).split(",");
						}
						catch(Exception ex)
						{
							ex.printStackTrace();
							tags = nonCachedOperation();
							return tags;
						}

						for(int i =0; i< allTagNames.length;i++)
						{
							TagResource tag = new TagResource();
							tag.setTagName(allTagNames[i]);
							tag.setTagResourceID(Integer.parseInt(allTagIDs[i].trim()));
							tags.add(tag);
						}
					}
				}
				else
				// no tags in database, so a network call is necessary
				{
					tags = nonCachedOperation();
				}
				return tags;
			}

			@Override
			protected void onPostExecute(ArrayList<TagResource> result)
			{
				// The result replaces tagsList and becomes the data of a new tags adapter, so the
				// list shows exactly what doInBackground returned.
				tagsList = result;
				tagsListView = (ListView) findViewById(R.id.ListViewTags);
				// Hide the other listviews and show only listview with Pokemunity Tags Array
				if (recentsListView != null && recentsListView.getVisibility() != View.GONE)
				{
					System.out.println("listView2 gone");
					recentsListView.setVisibility(View.GONE);
				}
				if (topRatedListView != null && topRatedListView.getVisibility() != View.GONE)
				{
					System.out.println("listView3 gone");
					topRatedListView.setVisibility(View.GONE);
				}
				tagsListView.setVisibility(View.VISIBLE);
				tagsListView.setFastScrollEnabled(true);
				
				// Kept here for the clicks: once a card list has added its footer, the list hands out
				// a footer-wrapping adapter.
				final PokemunityCardsTagsAdapter tagsAdapter = new PokemunityCardsTagsAdapter(PokemunityActivity.this,R.layout.pokemunitytagslist, tagsList);
				tagsListView.setAdapter(tagsAdapter);
				pgDiagTabUI.dismiss();
				tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view,int position, long id)
					{
						System.out.println("nid clicked in listview1=");
						// A new pgDiagTag for each tap; JSONCallCardsFromTags.onPostExecute
						// dismisses it once the result is on screen.
						pgDiagTag = ProgressDialog.show(PokemunityActivity.this,getString(R.string.loading_cards_from_tags),getString(R.string.please_wait), true);
						pgDiagTag.setCancelable(true);
						// The tag's resource ID is what the search task appends to the tag-search
						// URL.
						int tgID = tagsAdapter.getItem(position).getResourceID();
						System.out.println("Tagslistview Clicked=" + tgID);
						new JSONCallCardsFromTags().execute(tgID);
					}
				});
			}
		}
		//  Task to perform the async of recent cards
		class JSONCallRecents extends AsyncTask<String, Void, ArrayList<Tweet>>
		{
			@Override
			protected ArrayList<Tweet> doInBackground(String... strData)
			{
					// The first page always starts at offset 0; later pages come from the scroll
					// listener in recentsPostExecute.
					return getRecentCardsList(0);
			}

			@Override
			protected void onPostExecute(ArrayList<Tweet> res)
			{
				// A null or empty page counts as a failure. Its alert's OK also finishes the
				// activity, so an empty recents list is never shown from this path.
				if (res!=null&& res.size() > 0)
				{
					Collections.sort(res, new Comparator<Tweet>()
							{

							public int compare(Tweet object1, Tweet object2) {
								// Same descending order by nid as the cached recents path.
								return -Long.valueOf(object1.nid).compareTo(Long.valueOf(object2.nid));
							}
						});
					recentsPostExecute(res);
				} else
				{
					final AlertDialog alertDialog = new AlertDialog.Builder(PokemunityActivity.this).create();
					alertDialog.setTitle(getString(R.string.alert));
					alertDialog.setMessage(getString(R.string.dialog_message_network_unreachable));
					alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							alertDialog.cancel();
							finish();
						}
					});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				}

			}

		}
		// Task to perform the async of top rated cards
		class JSONCallTopRated extends
				AsyncTask<String, Void, ArrayList<Tweet>>
		{
			@Override
			protected ArrayList<Tweet> doInBackground(String... strData)
			{
				// The first page always starts at offset 0; later pages come from the scroll
				// listener in topRatedPostExecute.
				return getTopRatedList(0);
			}

			@Override
			protected void onPostExecute(ArrayList<Tweet> result)
			{
				// Unlike JSONCallRecents, an empty list is still shown here; only null leads to
				// the network alert and to finishing the activity on OK.
				if (result != null)
				{
					Collections.sort(result, new Comparator<Tweet>()
							{
	
								public int compare(Tweet object1,
										Tweet object2) {
									return object1.cardRating>object2.cardRating?-1:(object1.cardRating<object2.cardRating?1:object1.cardName.compareTo(object2.cardName));
								}
							});
					topRatedPostExecute(result);

				} else
				{
					final AlertDialog alertDialog = new AlertDialog.Builder(PokemunityActivity.this).create();
					alertDialog.setTitle(getString(R.string.alert));
					alertDialog.setMessage(getString(R.string.dialog_message_network_unreachable));
					alertDialog.setButton(getString(R.string.ok),
							new DialogInterface.OnClickListener()
							{
	
								public void onClick(DialogInterface dialog,
										int which)
								{
									alertDialog.cancel();
									finish();
								}
							});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				}
		
			}
		}
		// Task to perform the async of cards from tags
		class JSONCallCardsFromTags extends AsyncTask<Integer, Void, ArrayList<Tweet>>
		{
			@Override
			protected ArrayList<Tweet> doInBackground(Integer... tgID)
			{
				// Runs the tag search for one tag ID. The click handlers pass exactly one ID, and
				// only tgID[0] is read.
				return getCardsFromTagNames(tgID[0]);
			}
		
			@Override
			protected void onPostExecute(ArrayList<Tweet> result)
			{
				tagsCardsList = result;
				// Reuses the tags ListView, so this result replaces the tag list that was on
				// screen.
				tagsListView = (ListView) findViewById(R.id.ListViewTags);
				// Hide the other listviews and show only listview with cards results from Pokemunity
				if (recentsListView != null && recentsListView.getVisibility() != View.GONE)
				{
					System.out.println("listView2 gone");
					recentsListView.setVisibility(View.GONE);
				}
				if (topRatedListView != null && topRatedListView.getVisibility() != View.GONE)
				{
					System.out.println("listView3 gone");
					topRatedListView.setVisibility(View.GONE);
				}
				tagsListView.setVisibility(View.VISIBLE);
				// Cards come first, then tag entries. The sort is stable, so each group keeps the
				// order in which getCardsFromTagNames built it.
				Collections.sort(tagsCardsList, new SortTagsComparator());
				// Pass tagged cards list to the adapter. The clicks use it as made, since the list
				// hands out a footer-wrapping adapter once the footer is added.
				final PokemunitySearchItemAdapter tagCardsAdapter = new PokemunitySearchItemAdapter(PokemunityActivity.this, R.layout.pokemunitylistitem, tagsCardsList, true);
				tagsListView.setAdapter(tagCardsAdapter);
				cardsFromTagsAdapter = tagCardsAdapter;
				// An empty result shows an alert, but the empty list still replaces what was on
				// screen.
				if(tagCardsAdapter.getCount() == 0)
				{
					final AlertDialog alertDialog = new AlertDialog.Builder(PokemunityActivity.this).create();
					alertDialog.setTitle(getString(R.string.alert));
					alertDialog.setMessage(getString(R.string.dialog_message_no_cards));
					alertDialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which){}
					});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				}
				tagsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
				{
					public void onItemClick(AdapterView<?> parent, View view,final int position, long id)
					{
						// Each result list sets this listener again, so a click goes to whichever
						// adapter is current.
						int tgID = (int) tagCardsAdapter.getItem(position).tid;
						System.out.println("TagsFromTags Clicked="+ tgID);
						Tweet t = new Tweet();
						System.out.println("t.isTag=" + t.isTag);
						// Check if condition for it is card then view the image in bigger image than the thumbnail
						if (tgID == 0)
						{
							System.out.println("cardclicked");
							String nid = tagCardsAdapter.getItem(position).nid;
							System.out.println("nid clicked in listView2="+ nid);
							System.out.println("TagsFromTags Clicked="+ tgID);
							String ThmUrl = tagCardsAdapter.getItem(position).cardThumbURL;
							System.out.println("ThmUrl======" + ThmUrl);
							byte[] ThumbImg = PokemunitySearchItemAdapter.downloadThumbImage(ThmUrl);
							// here this shows popup image window.
							AlertDialog.Builder imageDialog = new AlertDialog.Builder(PokemunityActivity.this);
							LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
							View layout1 = inflater.inflate(R.layout.previewimg, null);
							ImageView image = (ImageView) layout1.findViewById(R.id.preimgvw);
							Drawable drawable = new BitmapDrawable(ThumbImg == null ? null : BitmapFactory.decodeByteArray(ThumbImg, 0,ThumbImg.length));
							image.setImageDrawable(drawable);
							imageDialog.setView(layout1);
							imageDialog.setPositiveButton(getString(R.string.download),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog, int which)
										{
											tagCardsAdapter.downloadCard((tagCardsAdapter.getItem(position)));
											dialog.dismiss();
										}
									});
							imageDialog.setNegativeButton(getString(R.string.cancel),
									new DialogInterface.OnClickListener()
									{
										public void onClick(DialogInterface dialog,int which)
										{
											dialog.dismiss();
										}
									});
							imageDialog.create();
							imageDialog.show();
							// and image code ends here.
							tagsListView.setClickable(false);
							// With more than 5 items, a footer is attached, the same adapter is
							// set again, and a scroll listener is installed. That listener only
							// asks the adapter to refresh, because nothing new is added.
							if(tagCardsAdapter.getCount() > 5)
							{
								View footerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listfooter, null, true);
								// The footer is added before the adapter is set again because
								// older ListView versions accept footers only before setAdapter.
								// As on Top Rated, it is not a card: added once, it takes no clicks.
								if (tagsListView.getFooterViewsCount() == 0)
									tagsListView.addFooterView(footerView, null, false);
								tagsListView.setAdapter(tagCardsAdapter);
								tagsListView.setOnScrollListener(new AbsListView.OnScrollListener()
								{
									public void onScrollStateChanged(AbsListView view, int scrollState)
									{

									}
									public void onScroll(AbsListView view, final int first,final int visible, final int total)
									{
										int last = first + visible;
										System.out.println("last= " + last);
										if (view.getAdapter() != null&& last == total && !loadingCdsFromTags)
										{
											new Thread(new Runnable()
											{
												public void run()
												{
													loadingCdsFromTags = true;
													// The tag request returns all of a tag's cards at once: there is no further page to add.
													try
													{
														Thread.sleep(1000);
													} catch (InterruptedException e) 
													{
														
													}
													runOnUiThread(returnRes);
												}
											}).start();
										}
										returnRes = new Runnable()
										{
											public void run()
											{
												cardsFromTagsAdapter.notifyDataSetChanged();
												loadingCdsFromTags = false;
											}
										};
									}
								});
							}
						}	
						else
						{
							// else a tag is clicked, hence perform the task to get the Tagged cards
							pgDiagTagFrmTag = ProgressDialog.show(PokemunityActivity.this,getString(R.string.loading_cards_from_tags),getString(R.string.please_wait),true);
							pgDiagTagFrmTag.setCancelable(true);
							// Starts a fresh search for the tapped tag entry; when it finishes,
							// its result replaces this list.
							new JSONCallCardsFromTags().execute(tgID);
						}
					}	
				});
				// close the dialog that you see
				pgDiagTag.dismiss();
				// pgDiagTag is dismissed on every result, while pgDiagTagFrmTag, set only by a tag
				// entry inside a result, is closed only if it is still showing.
				if(pgDiagTagFrmTag!= null && pgDiagTagFrmTag.isShowing())
				{
					pgDiagTagFrmTag.dismiss();
				}
			}
		}
		/**
		 * Places card entries before tag entries and treats two entries of the same kind as equal:
		 * (tag, card) gives 1, (card, tag) gives -1, and any other pair gives 0.
		 */
		class SortTagsComparator implements Comparator<Tweet>
		{
			public int compare(Tweet lhs,Tweet rhs) 
			{
				return lhs.isTag && !rhs.isTag?1:!lhs.isTag && rhs.isTag?-1:0;
			}
		}

	}
