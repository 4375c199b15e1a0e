/*
 * Activity that runs the text search passed in its starting intent and shows the matching cards in
 * a list. On create, an AsyncTask shows a cancelable progress dialog. On a worker thread,
 * getCardsSearchList asks the search endpoint for matching node ids, and getCardResourceSearch
 * fetches and parses the full card data for those ids; each CardResource is then wrapped in a
 * Tweet. Back on the UI thread, a non-empty result is bound to the ListView through
 * searchCardsList, while an empty or null result shows an alert whose OK button closes the
 * activity. The noSrcResults flag, set during the background search, picks that alert's message.
 */
package au.net.obnomex.pokemaker.pokemunity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.datastructures.attributes.AttackAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.CardAttribute;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PokemunitySearchView extends Activity {

	private ProgressDialog srLstProgDiag;
	private ArrayList<Tweet> searchCardsList;
	String searchUrl = "http://cards.example/search.php?text=a&offset=0";
	public Bitmap placeholder;
	/**
	 * Set on the worker thread when the server answers with status ERR_OUT_OF_RANGE. onPostExecute
	 * reads it to pick the alert text, then resets it to false so the next search starts clear.
	 */
	private boolean noSrcResults = false;

	String imageUrl = "http://cards.example/getPicture.php?nid=";

	private ArrayList<CardResource> cards = new ArrayList<CardResource>();
	/**
	 * Search text from the "searchText" extra. getCardsSearchList reads it on the worker thread,
	 * so it must be set before the task starts, as onCreate does.
	 */
	String txt;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pokemunitysearchlist);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			txt = extras.getString("searchText");
			System.out.println("txt=======" + txt);
		}

		// The task starts only after txt has been read above, because doInBackground uses it; the
		// string argument passed here is ignored by doInBackground.
		new JSONSearchCards().execute("");
	}

	/**
	 * Called from onPostExecute on the UI thread with a non-empty list. It dismisses the progress
	 * dialog that onPreExecute opened, so it can only run after that task has started.
	 */
	public void searchCardsList(ArrayList<Tweet> res) {
		this.searchCardsList = res;
		srLstProgDiag.dismiss();
		ListView listView = (ListView) findViewById(R.id.ListViewId);
		// Attach the search results adapter to the ListView
		listView.setAdapter(new PokemunitySearchItemAdapter(this,
				R.layout.pokemunitylistitem, searchCardsList, true));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				System.out.println("nid clicked in listview=");

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The bottom is reached when the first visible index plus the visible count equals
				// the total, e.g. first 10 with 5 visible and 15 items gives 15 == 15; an empty
				// list (0 + 0 == 0) also matches.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				if ((lastInScreen == totalItemCount)) {
					// Now your listview has hit the bottom
					System.out.println("OnScrollListener");
				}
			}
		});
	}

	/**
	 * The result is null only when the card-data request fails; otherwise an empty list means no
	 * cards were parsed. Both cases lead to the alert in onPostExecute.
	 */
	class JSONSearchCards extends AsyncTask<String, Void, ArrayList<Tweet>> {

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			srLstProgDiag = ProgressDialog.show(PokemunitySearchView.this,
					"Loading Search Results", "Please wait...", true);
			// Cancelable lets the user dismiss the dialog with back, but no cancel listener is
			// attached, so the task keeps running and its result is still delivered.
			srLstProgDiag.setCancelable(true);

		}

		@Override
		protected ArrayList<Tweet> doInBackground(String... strData) {

			return getCardsSearchList();
		}

		@Override
		protected void onPostExecute(ArrayList<Tweet> res) {
			// A non-null, non-empty list goes to the ListView; anything else ends the screen
			// through the alert below.
			if (res != null && res.size() > 0) {
				searchCardsList(res);
			} else {
				// A failed request or an unreadable answer ends here too, with its own message.
				AlertDialog alertDialog = new AlertDialog.Builder(
						PokemunitySearchView.this).create();
				alertDialog.setTitle("Alert");
				alertDialog.setMessage(noSrcResults ? "No Search results" : getString(R.string.dialog_message_network_unreachable));
				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								
								// OK both closes the dialog and finishes the activity, so the user
								// goes back to the previous screen.
								alertDialog.cancel();
								finish();
							}
						});
				
				alertDialog.setIcon(R.drawable.icon);
				alertDialog.show();
				// The progress dialog is dismissed here on the failure path, as searchCardsList
				// does on the success path.
				srLstProgDiag.dismiss();
				noSrcResults = false;
			}
		}
	}

	/**
	 * Get results based on user entered search query.
	 */
	public ArrayList<Tweet> getCardsSearchList() {

		// Runs on the worker thread. Every failure after this point is caught and logged, so the
		// caller gets this list empty rather than null, unless the card fetch itself returned
		// null.
		ArrayList<Tweet> tweets = new ArrayList<Tweet>();

		// Create a new HttpClient and GET request
		HttpClient httpclient = new DefaultHttpClient();
		// The search text is URL-encoded so spaces and symbols survive in the query string.
		HttpGet httpget = new HttpGet("http://cards.example/search.php?text="
				+ Uri.encode(txt));

		System.out.println("searchURL=" + httpget);

		// Response handler
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String responseBody = null;
		try {
			// BasicResponseHandler throws on a status of 300 or more, leaving responseBody null.
			// The parse below then fails, jObj stays null, and the get on it later lands in the
			// outer catch, giving an empty list.
			responseBody = httpclient.execute(httpget, responseHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Parsing the JSON response and storing it in JSONObject
		JSONObject jObj = null;
		JSONParser parser = new JSONParser();
		try {
			Object obj = parser.parse(responseBody);
			jObj = (JSONObject) obj;
			System.out.println("JSONRESPONSE=" + jObj);
		} catch (Exception ex) {
			Log.v("TEST in getCardsSearchList", "Exception: " + ex.getMessage());
		}

		ArrayList<Long> tempNids = null;
		try {
			// A present "cards" object means there are hits; without it, the "status" field tells
			// an out-of-range search apart from other errors.
			Object j = jObj.get("cards");
			if (j != null) {
				System.out.println("JSONOBJECT=" + j);

				JSONObject JSONnids = (JSONObject) j;
				// Get an array of JSONObjects disguised as ArrayList and
				// inturn get nid data
				tempNids = (ArrayList<Long>) JSONnids.get("nids");
				System.out.println("Nids =" + tempNids.toString());

				// Cleanup and rearranging the nid data
				StringBuffer sb = new StringBuffer(tempNids.toString());
				sb.deleteCharAt(tempNids.toString().length() - 1);
				sb.deleteCharAt(0);
				String nidsList = sb.toString().trim();

				System.out.println("nidsList=" + nidsList);

				// A null here means the HTTP call failed, and null is returned so onPostExecute
				// shows the alert.
				ArrayList<CardResource> cards = getCardResourceSearch(nidsList);
				if (cards != null) {
					for (int i = 0; i < cards.size(); i++) {

						Tweet tweet = new Tweet(cards.get(i));
						tweets.add(tweet);
						System.out.println("tweets.get(i)"
								+ tweets.get(i).cardName);
						System.out.println("tweets.get(i)"
								+ tweets.get(i).cardRating);
					}
					System.out.println(tempNids.toString());
				} else
					tweets = null;
			} else {
				Object sts = jObj.get("status");
				System.out.println("status=" + sts);
				// Putting the constant first keeps a missing status (null) from throwing.
				if ("ERR_OUT_OF_RANGE".equals(sts))
					noSrcResults = true;
			}
		} catch (Exception ex) {
			Log.v("TEST22", "Exception: " + ex.getMessage());
		}
		return tweets;
	}

	/**
	 * Fetches full card records for a comma-separated id list and maps each JSON card to a
	 * CardResource. It returns null only if the HTTP call throws. A parse failure leaves jObj
	 * null, so the first get throws and an empty list comes back. Any exception inside the loop
	 * stops it but keeps the cards already added.
	 */
	public ArrayList<CardResource> getCardResourceSearch(String nidsList) {
		ArrayList<CardResource> getCardRes = new ArrayList<CardResource>();
		String getCardsURL = "http://cards.example/getCards.php?nids="
				+ nidsList;

		System.out.println("getCardsURL=" + getCardsURL);

		// Create a new HttpClient and GET request
		HttpClient getCardDataclient = new DefaultHttpClient();
		HttpGet httpGetCardData = new HttpGet(getCardsURL);
		ResponseHandler<String> getCardDataresponseHandler = new BasicResponseHandler();
		String getCardDataResponseBody = null;

		try {
			getCardDataResponseBody = getCardDataclient.execute(
					httpGetCardData, getCardDataresponseHandler);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// Parsing the JSON response and storing it in JSONObject
		JSONObject jObj = null;
		JSONParser parser = new JSONParser();
		try {
			Object obj = parser.parse(getCardDataResponseBody);
			System.out.println("obj2=" + obj);
			jObj = (JSONObject) obj;
			System.out.println("getCards() Response=" + jObj);
		} catch (Exception ex) {
			Log.v("JSON Parser Exception", "Exception: " + ex.getMessage());
		}

		// Casting the values inside the JSONObject to CardResource
		try {
			JSONArray cardsJSONArray = (JSONArray) jObj.get("cards");

			for (int i = 0; i < cardsJSONArray.size(); i++) {

				JSONObject cardObj = (JSONObject) cardsJSONArray.get(i);
				JSONObject cc = (JSONObject) cardObj.get("card");
				System.out.println("cards.name=" + cc.get("name"));
				System.out.println("cards.nid=" + cc.get("nid"));

				// JSON integers arrive as Long, so the nid is narrowed to int for the resource id.
				CardResource crdRes = new CardResource(((Long) cc.get("nid"))
						.intValue());
				crdRes.setCardName((String) cc.get("name"));
				crdRes.setCardTinyURL((String) cc.get("tinyURL"));

				// The rating's runtime class picks the conversion below. For example, a Double of
				// 90.0 gives 90 / 100 * 5 = 4.5, which the long cast truncates to 4, while a Long
				// is stored as is. A missing rating throws here and drops this card and all later
				// ones.
				System.out.println("Rating class="
						+ cc.get("rating").getClass().getName());

				/*
				 * A Double rating is a percentage and is scaled to five
				 * stars; otherwise the rating is taken as a Long
				 */
				if(cc.get("rating").getClass().getName().equals("java.lang.Double"))
					crdRes.setCardRating((long)(((Double)cc.get("rating")/ 100) * 5));
				else
					crdRes.setCardRating((Long) cc.get("rating"));

				// parsing & set respective data type
				crdRes.setCardFlavor((String) cc.get("flavor"));
				crdRes.setCardHP((String) cc.get("hp"));
				crdRes.setCardResistance((String) cc.get("resistance"));
				crdRes.setCardResistanceSuffix((String) cc
						.get("resistanceSuffix"));
				crdRes.setCardWeakness((String) cc.get("weakness"));
				crdRes.setCardWeaknessSuffix((String) cc.get("weaknessSuffix"));
				crdRes.setCardPokedex((String) cc.get("pokedex"));
				crdRes.setCardRetreat((String) cc.get("retreat"));
				crdRes.setCardLanguage((String) cc.get("language"));
				crdRes.setCardThumbURL((String) cc.get("thumbURL"));

				// tag-resource
				ArrayList<TagResource> tgRes = new ArrayList<TagResource>();
				// Tags are optional: with no "tags" array the resource's tag list is left unset.
				JSONArray tg = (JSONArray) cc.get("tags");
				if (tg != null) {
					TagResource[] arrTg = new TagResource[tg.size()];
					for (int h = 0; h < tg.size(); h++) {
						arrTg[h] = new TagResource();// create instance
						arrTg[h].setTagName((String) tg.get(h));// set tgs in
																// instance
						tgRes.add(arrTg[h]);// add to list
					}
					// finally set to resource
					crdRes.setTagResources(tgRes);
				}

				// pokeStage
				HashMap<String, String> pokeStage = new HashMap<String, String>();
				// Unlike tags and attacks, pokeStage is required. If it is absent, j is null, the
				// get throws, and this card and all later ones are skipped.
				JSONObject j = (JSONObject) cc.get("pokeStage");
				String stage = (String) j.get("stage");
				pokeStage.put("stage", stage);
				String type = (String) j.get("type");
				pokeStage.put("type", type);
				String element = (String) j.get("element");
				pokeStage.put("element", element);
				String style = (String) j.get("style");
				pokeStage.put("style", style);
				String country = (String) j.get("country");
				pokeStage.put("country", country);

				crdRes.setCardPokeStage(pokeStage);

				// save attributes
				ArrayList<CardAttribute> cardAttrb = new ArrayList<CardAttribute>();
				JSONArray jAttk = (JSONArray) cc.get("attacks");
				if (jAttk != null) {
					for (int m = 0; m < jAttk.size(); m++) {
						JSONObject jsonAttack = (JSONObject) jAttk.get(m);
						AttackAttribute attackAttribute = new AttackAttribute();
						attackAttribute.setAttackName((String) jsonAttack.get("name"));
						attackAttribute.setAttackDescription((String) jsonAttack.get("descr"));
						attackAttribute.setAttributeValue((String) jsonAttack.get("damage"));
						// energy
						ArrayList<String> arrListEnergies = new ArrayList<String>();
						String energies = (String) jsonAttack.get("energy");
						// A missing energy ends up as an empty list, since the null set first is
						// replaced at once. Otherwise the string is split on the pipe, e.g.
						// "Fire|Water" becomes [Fire, Water].
						if (energies == null) {
							attackAttribute.setEnergies(null);
							attackAttribute.setEnergies(arrListEnergies);
						} else {
							String[] ar = energies.split("\\|");
							arrListEnergies = new ArrayList<String>(Arrays.asList(ar));
							attackAttribute.setEnergies(arrListEnergies);
						}
						cardAttrb.add(attackAttribute);
					}
				}
				// addAttributes runs even when there are no attacks, with an empty list.
				crdRes.addAttributes(cardAttrb);
				getCardRes.add(crdRes);
			}

		} catch (Exception e) {
			Log.v("CardResource Exception", "Exception: " + e.getMessage());
		}
		return getCardRes;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop, so it follows the activity's visibility.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean onKeyDownBoolean = false;

		// Back is handled here: RESULT_OK with an empty intent is returned to the caller and the
		// event is consumed. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
			finish();
			onKeyDownBoolean = true;

		} else {
			onKeyDownBoolean = super.onKeyDown(keyCode, event);
		}
		return onKeyDownBoolean;
	}

}
