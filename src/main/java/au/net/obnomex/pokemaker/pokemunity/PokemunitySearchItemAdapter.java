/*
 * Displays a list of Tweet items, which are either downloadable cards or tag names, and lets the
 * user save a card into the local databases. Each new batch of tweets is also mirrored into a
 * local cache table, recents or top rated, picked by the static IS_TOP_RATED flag. A row's
 * download button calls downloadCard, which starts DownloadToDB. That task fetches the thumbnail,
 * the picture JSON and, if no stored template matches, a template PNG, then stores the assembled
 * CardResource. The isDownloadComplete flag allows one download at a time. databaseAdapter is
 * opened in onPreExecute and closed in onPostExecute, and mHandler posts toasts from the worker
 * thread to the main thread.
 */
package au.net.obnomex.pokemaker.pokemunity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.database.PokeMakerVirtualDatabaseHelper;
import au.net.obnomex.pokemaker.datastructures.attributes.CardAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.ResistanceAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.RetreatAttribute;
import au.net.obnomex.pokemaker.datastructures.attributes.WeaknessAttribute;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TemplateResource;
import au.net.obnomex.pokemaker.util.AffineMatrix;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class PokemunitySearchItemAdapter extends ArrayAdapter<Tweet> {
	/**
	 * The same list is handed to the ArrayAdapter superclass, and getCount and getItem read this
	 * field directly, so appending to it changes what the list shows.
	 */
	private ArrayList<Tweet> tweets;
	private ProgressDialog pgDiag;
	private Handler mHandler;
	private Activity activity;
	/**
	 * True while no DownloadToDB task is running; downloadCard checks it to ignore taps during a
	 * download.
	 */
	protected boolean isDownloadComplete;
	public ImageManager imageManager;
	/**
	 * Because this flag is static it is shared by every instance, and it must be set before the
	 * first constructor runs, since that constructor calls configureCache straight away.
	 */
	public static boolean IS_TOP_RATED = false; // whether this adapter shows
												// top rated cards rather than
												// recently added ones

	String imageUrl = "http://www.cardshare.example/getPicture.php?nid=";

	/**
	 * Shared between configureCache on the calling thread and the DownloadToDB task; each one
	 * opens and closes it around its own work.
	 */
	private PokeMakerDatabaseAdapter databaseAdapter;
	private PokeMakerVirtualDatabaseHelper virtualDatabaseHelper;

	/**
	 * Holds the most recently started task; doInBackground checks its isCancelled after the
	 * template bytes are read.
	 */
	private AsyncTask<Tweet, Void, Void> downloadToDB;

	/**
	 * Compared with the number of rows the cache query returned before any inserts, so it limits
	 * when inserts start, not how many happen in one call.
	 */
	public static int CACHE_SIZE = 150;

	/**
	 * Besides wiring the adapter, this constructor writes the initial list into the cache table
	 * chosen by IS_TOP_RATED.
	 */
	public PokemunitySearchItemAdapter(Activity c, int textViewResourceId,
			ArrayList<Tweet> tweets) {
		super(c, textViewResourceId, tweets);
		this.tweets = tweets;
		this.activity = c;
		imageManager = new ImageManager(activity.getApplicationContext());
		databaseAdapter = new PokeMakerDatabaseAdapter(activity);
		virtualDatabaseHelper = new PokeMakerVirtualDatabaseHelper(activity);
		// Must come after databaseAdapter is created, because configureCache opens it.
		configureCache(tweets);
		mHandler = new Handler(Looper.getMainLooper());
		isDownloadComplete = true;
	}

	/**
	 * Unlike the first constructor, this one never calls configureCache, so the initial items are
	 * not written to a cache table.
	 */
	public PokemunitySearchItemAdapter(Activity c, int textViewResourceId,
			ArrayList<Tweet> tweets, boolean isTagSearching) {
		super(c, textViewResourceId, tweets);
		this.tweets = tweets;
		this.activity = c;
		imageManager = new ImageManager(activity.getApplicationContext());
		databaseAdapter = new PokeMakerDatabaseAdapter(activity);
		virtualDatabaseHelper = new PokeMakerVirtualDatabaseHelper(activity);
		isDownloadComplete = true;
		mHandler = new Handler(Looper.getMainLooper());
	}

	// Stores new tweets in the local cache table (while it holds fewer than
	// CACHE_SIZE rows) and updates cached ones whose "changed" value differs.
	public void configureCache(ArrayList<Tweet> tweets) {
		Cursor cursor;
		// Maps each cached nid to its stored changed value, and is filled from columns 0 and 1 of
		// the cursor.
		HashMap<Integer, Integer> cache = new HashMap<Integer, Integer>();

		// Opened here and closed at the end of this method, so it is not left open between calls.
		databaseAdapter.open();

		if (IS_TOP_RATED) {
			cursor = databaseAdapter.selectPokemunityTopRatedReturnNidAndChanged();

		} else {
			cursor = databaseAdapter.selectPokemunityRecentsReturnNidAndChanged();
		}

		if (cursor != null) {
			if (cursor.getCount() > 0) {

				while (!cursor.isAfterLast()) {

					cache.put(cursor.getInt(0), cursor.getInt(1));

					cursor.moveToNext();
				}
			}

			System.out.println("cachecache + +++ " + cache);
			// Worked example: the cache holds {12:5} in 3 rows. A tweet with nid "12" and changed
			// 7 is updated, nid "12" with changed 5 is left alone, and nid "13" is inserted
			// because 3 is below CACHE_SIZE. A non-numeric nid makes Integer.parseInt throw
			// NumberFormatException.
			for (int i = 0; i < tweets.size(); i++) {
				Tweet currTweet = tweets.get(i);

				if (cache.get(Integer.parseInt(currTweet.nid)) == null
						&& cursor.getCount() < CACHE_SIZE) {

					if (IS_TOP_RATED) {
						databaseAdapter.insertIntoPokemunityTopRated(
								Integer.parseInt(currTweet.nid),
								currTweet.changed, currTweet.cardName,
								currTweet.cardRating, currTweet.image_url,
								currTweet.cardThumbURL);
					} else {
						databaseAdapter.insertIntoPokemunityRecents(
								Integer.parseInt(currTweet.nid),
								currTweet.changed, currTweet.cardName,
								currTweet.cardRating, currTweet.image_url,
								currTweet.cardThumbURL);
					}

				} else if (cache.get(Integer.parseInt(currTweet.nid)) != null
						&& cache.get(Integer
								.valueOf(Integer.parseInt(currTweet.nid))) != currTweet.changed) {

					if (IS_TOP_RATED) {
						databaseAdapter.updatePokemunityTopRated(
								Integer.parseInt(currTweet.nid),
								currTweet.changed, currTweet.cardName,
								currTweet.cardRating, currTweet.image_url,
								currTweet.cardThumbURL);
					} else {
						databaseAdapter.updatePokemunityRecents(
								Integer.parseInt(currTweet.nid),
								currTweet.changed, currTweet.cardName,
								currTweet.cardRating, currTweet.image_url,
								currTweet.cardThumbURL);
					}

				}

			}

		}
		cursor.close();
		databaseAdapter.close();

	}

	/**
	 * Appends the batch and caches only the new tweets. The table written depends on IS_TOP_RATED,
	 * not on this method's name; addCardsRecents below behaves the same way.
	 */
	public void addCardsTopRated(ArrayList<Tweet> tweets) {

		this.tweets.addAll(tweets);

		configureCache(tweets);
	}

	public void addCardsRecents(ArrayList<Tweet> tweets) {

		this.tweets.addAll(tweets);

		configureCache(tweets);
	}

	/**
	 * Appends without caching. Changing the list directly does not notify the adapter's observers
	 * by itself.
	 */
	public void addCardsFromTags(ArrayList<Tweet> tweets) {

		this.tweets.addAll(tweets);
	}

	/**
	 * Runs in three steps. onPreExecute on the main thread shows the dialog and opens both
	 * databases, doInBackground builds and stores the card, and onPostExecute closes everything
	 * again. A return of null from doInBackground at any point still leads to onPostExecute.
	 */
	public class DownloadToDB extends AsyncTask<Tweet, Void, Void> {

		Cursor pokeStageCursor;
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		@Override
		protected void onPreExecute() {
			pgDiag = ProgressDialog.show(activity, "", activity
					.getString(R.string.dialog_message_downloading_card));
			databaseAdapter.open();
			virtualDatabaseHelper.open();
			// Lets the user dismiss the progress dialog with the back key.
			pgDiag.setCancelable(true);

		}

		@Override
		protected Void doInBackground(Tweet... tw) {
			// Only the first argument is used, and its card field supplies the CardResource that
			// is filled in and stored.
			Tweet t = tw[0];
			CardResource card = t.card;

			System.out.println("t.cardThumbURL" + t.cardThumbURL);

			// Null if the thumbnail can't be fetched or decoded; the card then carries a null
			// thumbnail.
			byte[] dwldTmbImg = downloadThumbImage(t.cardThumbURL);

			System.out.println("dwldTmbImg=" + dwldTmbImg);

			card.setCardThumbnail(dwldTmbImg);

			// Gets a resource ID before anything else, so the final insertCardResource and the
			// name index can both refer to it.
			card.setResourceID((int) databaseAdapter.insertResource("cardResource"));
			// add image;
			JSONObject picInfo = downloadPictureFromCard(imageUrl + t.nid);
			System.out.println("picInfo" + picInfo);

			if (picInfo != null) {
				byte[] cardImage;
				try {
					// Base64.decode throws IllegalArgumentException on malformed input, and the
					// task then ends without storing the card.
					cardImage = Base64.decode(picInfo.get("picture")
							.toString(), Base64.DEFAULT);
					if (cardImage == null) {
						return null;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
					return null;
				}
				
				card.setCardImage(cardImage);
				AffineMatrix matrix;
				// When the reply has no transform, the default AffineMatrix constructor is used.
				if (picInfo.get("pictureTransform") == null) {
					matrix = new AffineMatrix();
				} else {
					matrix = new AffineMatrix(
							(JSONObject) picInfo.get("pictureTransform"));
				}
				card.setCardImageMatrix(matrix);
				Log.w("PokeMunitySearch...", "Got transform for card:  "
						+ picInfo.get("pictureTransform"));
			}

			// The map is changed in place: spaces in "stage" become %20 and spaces in "style" are
			// dropped, so "a b" becomes "a%20b" and "ab". The encoded values are then used for the
			// database lookup, the template URL and insertPokeStage alike.
			HashMap<String, String> pokeStage = card.getCardPokeStage();

			String stageValue = pokeStage.get("stage").replace(" ", "%20");
			String styleValue = pokeStage.get("style").replace(" ", "");

			pokeStage.put("stage", stageValue);
			pokeStage.put("style", styleValue);

			card.setCardLanguage(mapToAndroidCardLanguage(card
					.getCardLanguage()));

			
			CardAttribute weakness = new WeaknessAttribute();
			CardAttribute resistance =new ResistanceAttribute();
			CardAttribute retreat =new RetreatAttribute();
			// Weakness;

			if (t.cardWkness != null) {
				// The pipe is escaped because split takes a regex, where a bare pipe means
				// alternation; "x|y" gives ["x", "y"].
				ArrayList<String> wknessArray= new ArrayList<String>(Arrays.asList(t.cardWkness.split("\\|")));

				weakness.setEnergies(wknessArray);

				weakness.setAttributeValue(t.cardWknessSuffix);

				card.addAttribute(weakness);
			}
			// Resistance;
			if (t.cardRest != null) {
				ArrayList<String> cardRestArray = new ArrayList<String>(Arrays.asList(t.cardRest.split("\\|")));

				resistance.setEnergies(cardRestArray);
				resistance.setAttributeValue(t.cardRestSuffix);
				card.addAttribute(resistance);
			}
			// Retreat:
			if (t.cardRetreat != null) {
				// Retreat gets only energies, with no suffix value, unlike weakness and
				// resistance.
				ArrayList<String> cardRetreatArray = new ArrayList<String>(Arrays.asList(t.cardRetreat.split("\\|")));

				retreat.setEnergies(cardRetreatArray);
				card.addAttribute(retreat);
			}

			// Looks for a template already stored under the same five stage keys. If one is found,
			// its ID is read from column 0 further down and no download is needed.
			pokeStageCursor = databaseAdapter
					.selectPokeStageReturnTemplateIDAndImage(
							pokeStage.get("country"), pokeStage.get("style"),
							pokeStage.get("element"), pokeStage.get("type"),
							pokeStage.get("stage"));
			activity.startManagingCursor(pokeStageCursor);

			// Example: style "s" and element "e" give the icon string "s|e".
			card.setIcon(pokeStage.get("style") + "|" + pokeStage.get("element"));

			// No stored template, so one is fetched. When offline, a toast is shown and the task
			// returns before insertCardResource, so nothing is stored for the card.
			if (pokeStageCursor == null || pokeStageCursor.getCount() == 0) {
				try {
					if (!isOnline()) {
						// A Toast must be shown from the main thread, so it is posted through
						// mHandler instead of being made here on the worker thread.
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								Toast
										.makeText(
												activity,
												activity
														.getString(R.string.toast_message_low_memory),
												Toast.LENGTH_LONG).show();
							}
						});
						return null;
					} else {

						TemplateResource template = new TemplateResource();

						in = new BufferedInputStream(
								(new URL(
										"http://www.cardshare.example/templates2/"
												+ pokeStage.get("country")
												+ "-"
												+ (pokeStage.get("style"))
														.replace(" ", "")
												+ "/a"
												+ pokeStage.get("country")
												+ "-"
												+ (pokeStage.get("style"))
														.replace(" ", "")
												+ "-"
												+ pokeStage.get("element")
												+ "-"
												+ pokeStage.get("type")
												+ "-"
												+ (pokeStage.get("stage"))
														.replace(" ", "%20") + ".png"))
										.openStream(), 1024);
						// The PNG is copied one byte at a time through 1024-byte buffers into
						// memory, so the whole template is held in memory at once.
						ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
						out = new BufferedOutputStream(dataStream, 1024);
						int datum;
						while ((datum = in.read()) != -1) {
							out.write(datum);
						}
						out.flush();
						byte[] data = dataStream.toByteArray();

						template.setBytes(data);

						// Cancellation is checked only after the full download. When cancelled,
						// the streams are closed and the task returns without storing anything.
						if (downloadToDB.isCancelled()) {
							in.close();
							out.close();
							in = null;
							out = null;
							data = null;
							return null;
						}

						if (data != null) {
							// If the adapter reports that the database is closed, the task returns
							// before writing to it.
							if (!databaseAdapter.isDBOpen) {
								return null;
							}
							// The new template ID is linked to both the card and the new pokeStage
							// row, so a later download with the same five keys finds it in the
							// lookup above and skips the network.
							template.setResourceID((int) databaseAdapter
									.insertResource("templateResource"));
							card.setTemplateIDforCard(template.getResourceID());
							databaseAdapter.insertPokeStage(template
									.getResourceID(), data, pokeStage
									.get("country"), pokeStage.get("style"),
									pokeStage.get("element"), pokeStage
											.get("type"), pokeStage
											.get("stage"));
						}

						in.close();
						out.close();
						in = null;
						out = null;
						data = null;

					}

				} catch (OutOfMemoryError e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast
									.makeText(
											activity,
											activity
													.getString(R.string.toast_message_buffer_oom),
											Toast.LENGTH_LONG).show();
						}
					});
				} catch (IllegalStateException e) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(
									activity,
									activity
											.getString(R.string.toast_message_db_not_opened),
									Toast.LENGTH_LONG).show();
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				} finally {
					// The success path sets the streams to null, so this only closes streams left
					// open by an exception.
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			} else {
				card
						.setTemplateIDforCard(pokeStageCursor
								.getInt(0));

			}

			// The card row is written last, along with its name and resource ID in the virtual
			// database, and only once every early return above has been passed.
			databaseAdapter.insertCardResource(card);
			virtualDatabaseHelper.insertCardNameAndID(card.getCardName(),
					card.getResourceID());

			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			// Clears the gate so the next tap can start a download. When the task is cancelled,
			// onCancelled runs instead of this method and only dismisses the dialog.
			isDownloadComplete = true;
			databaseAdapter.close();
			virtualDatabaseHelper.close();
			if(pokeStageCursor !=null)
			{
				pokeStageCursor.close();	
			}
			
			pgDiag.dismiss();

		}

		@Override
		protected void onCancelled() {
			pgDiag.dismiss();
		}
	}

	@Override
	public int getCount() {
		System.out.println("Tweets Size" + tweets.size());
		return tweets.size();
	}

	@Override
	public Tweet getItem(int position) {
		return tweets.get(position);
	}

	/**
	 * Holds the child views looked up once per inflated row, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		public TextView cardname;
		public TextView cdRating;
		public RatingBar ratingbar;
		public ImageView image;
		public ImageView dwListCardBtn;
		public ImageView preVwImg;
		public TextView tgnmFromTags;
		public TextView nid;
	}

	/**
	 * Recycled rows may have shown the other kind of item before, so both branches set the
	 * visibility of every child view.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = inflater.inflate(R.layout.pokemunitylistitem, null);

			holder = new ViewHolder();

			holder.cardname = (TextView) convertView.findViewById(R.id.cdname);
			holder.ratingbar = (RatingBar) convertView.findViewById(R.id.star);
			holder.image = (ImageView) convertView
					.findViewById(R.id.cardimagethumbnail);
			holder.dwListCardBtn = (ImageView) convertView
					.findViewById(R.id.dwnbtn);
			holder.tgnmFromTags = (TextView) convertView
					.findViewById(R.id.tagnmfrmtags);

			holder.preVwImg = (ImageView) convertView
					.findViewById(R.id.preViewImage);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final Tweet tweet = tweets.get(position);

		if (tweet != null) {

			if (tweet.isTag) {
				holder.cardname.setVisibility(View.INVISIBLE);
				holder.ratingbar.setVisibility(View.INVISIBLE);
				holder.image.setVisibility(View.INVISIBLE);
				holder.dwListCardBtn.setVisibility(View.INVISIBLE);

				holder.tgnmFromTags.setVisibility(View.VISIBLE);

				holder.tgnmFromTags.setText(tweet.tagNameFromTag);

				holder.preVwImg.setVisibility(View.GONE);
			}

			else {

				holder.cardname.setVisibility(View.VISIBLE);
				holder.ratingbar.setVisibility(View.VISIBLE);

				holder.image.setVisibility(View.VISIBLE);
				holder.dwListCardBtn.setVisibility(View.VISIBLE);
				holder.tgnmFromTags.setVisibility(View.INVISIBLE);

				holder.cardname.setText(tweet.cardName);
				holder.preVwImg.setVisibility(View.GONE);
				holder.ratingbar.setRating(tweet.cardRating);
				holder.image.setTag(tweet.image_url);
				holder.preVwImg.setTag(tweet.cardThumbURL);

				imageManager.displayImage(tweet.image_url, activity,
						holder.image);

				// The listener captures this row's tweet. Setting it again each time the row is
				// bound replaces the listener left by the row's earlier item.
				holder.dwListCardBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						downloadCard(tweet);

					}

				});

			}
		}
		return (convertView);
	}

	/**
	 * Taps are ignored while isDownloadComplete is false. It is cleared on both paths that start
	 * the task, and set again when the task finishes.
	 */
	protected void downloadCard(Tweet tweet) {

		if (isDownloadComplete) {
			if (tweet.shouldDownload) {
				// When cdList is null, the alert is shown and execution carries on past this
				// block, which then starts the task with the tweet as given.
				ArrayList<CardResource> cdList = PokemunityActivity.getTopRatedCardResource(tweet.nid);
				if (cdList != null) {
					isDownloadComplete = false;
					cdList.get(0);
					// Sends the same picture request on a separate thread. Its result is dropped,
					// so the effect is the request itself and the analytics event logged on
					// success.
					downloadPicThread(tweet.nid);

					downloadToDB = new DownloadToDB().execute(new Tweet(cdList
							.get(0)));
					return;
				} else {

					final AlertDialog alertDialog = new AlertDialog.Builder(
							activity).create();
					alertDialog.setTitle(activity.getString(R.string.alert));
					alertDialog.setMessage(activity
							.getString(R.string.dialog_message_network_unreachable));
					alertDialog.setButton(activity.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									alertDialog.cancel();
								}
							});
					alertDialog.setIcon(R.drawable.icon);
					alertDialog.show();
				}

			}

			System.out.println("Download Clicked=" + tweet.nid);
			System.out.println("Card Changed=" + tweet.changed);
			System.out.println("Card Flavor=" + tweet.cardFlvr);
			System.out.println("Card HP=" + tweet.cardHp);
			System.out.println("Card Resistance=" + tweet.cardRest);
			System.out.println("Card cardRestSuffix=" + tweet.cardRestSuffix);
			System.out.println("Card Weakness=" + tweet.cardWkness);
			System.out
					.println("Card cardWknessSuffix=" + tweet.cardWknessSuffix);
			System.out.println("Card cardThumbURL=" + tweet.cardThumbURL);
			System.out.println("Card cardTinyURL=" + tweet.image_url);
			System.out.println("Card changed=" + tweet.changed);
			System.out.println("Card language=" + tweet.cardLang);
			System.out.println("Card image=" + tweet.cdImg);

			// tweet.pkStage, tweet.tags and tweet.cdAttribute must be non-null here, or these
			// logging loops throw NullPointerException.
			Set<Map.Entry<String, String>> pkStg = tweet.pkStage.entrySet();
			Iterator<Map.Entry<String, String>> it = pkStg.iterator();
			while (it.hasNext()) {
				System.out.println("PokeStage===" + it.next());
				System.out.println("element==="+ tweet.pkStage.get("element"));
				System.out.println("stage==="+ tweet.pkStage.get("stage"));
				System.out.println("type==="+ tweet.pkStage.get("type"));
				System.out.println("style==="+ tweet.pkStage.get("style"));
				System.out.println("country==="+ tweet.pkStage.get("country"));

			}
			for (int i = 0; i < tweet.tags.size(); i++) {
				System.out.println("tags===" + tweet.tags.get(i).getTagName());
			}
			for (int i = 0; i < tweet.cdAttribute.size(); i++) {
				System.out.println("attribute==="
						+ tweet.cdAttribute.get(i));
			}

			// The gate is cleared before execute, so a second tap that arrives before the task
			// starts is still ignored.
			isDownloadComplete = false;
			downloadToDB = new DownloadToDB().execute(tweet);
			downloadPicThread(tweet.nid);
		}

	}

	/**
	 * Sorts by cardName using String.compareTo, which is case-sensitive and compares UTF-16 code
	 * units; a null name throws.
	 */
	public class CardNameComp implements Comparator<Tweet> {
		@Override
		public int compare(Tweet rt1, Tweet rt2) {
			return rt1.cardName.compareTo(rt2.cardName);
		}
	}

	/**
	 * Counts a connection that is still being set up as online; it returns false only when there
	 * is no active network or it is neither connected nor connecting.
	 */
	public boolean isOnline() {        
	    ConnectivityManager cm =
	        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);       
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {         
	        return true;      
	    }      
	    return false;
	}

	/**
	 * A plain thread is used so the network call stays off the main thread; nothing keeps or reads
	 * the returned JSON.
	 */
	public void downloadPicThread(final String nid) {
		Thread t = new Thread() {
			public void run() {
				downloadPictureFromCard(imageUrl + nid);
			}
		};
		t.start();
	}

	/**
	 * Only "it" and "zh" are mapped; any other value, including null, is returned unchanged.
	 */
	public String mapToAndroidCardLanguage(String lang) {
		if ("it".equals(lang)) {
			return "Italian";

		} else if ("zh".equals(lang)) {
			return "Chinese";
		}
		return lang;
	}

	/**
	 * Returns null when the HTTP request fails or gets an error status, or when the reply is not
	 * JSON or has no "card" member. Otherwise it returns the "card" member of the JSON reply, which
	 * carries a Base64 "picture" and an optional "pictureTransform".
	 */
	JSONObject downloadPictureFromCard(final String fileUrl) {

		HttpClient getPictureClient = new DefaultHttpClient();

		HttpGet httpGetPictureData = new HttpGet(fileUrl);

		ResponseHandler<String> getCardDataresponseHandler = new BasicResponseHandler();
		String getCardDataResponseBody = null;

		try {
			// BasicResponseHandler throws for status codes of 300 and above, and that is caught
			// here along with network errors.
			getCardDataResponseBody = getPictureClient.execute(
					httpGetPictureData, getCardDataresponseHandler);
		} catch (Exception e) {
			System.out.println("getCardDataResponseBody=" + e.getMessage());
			return null;
		}

		JSONObject cardResourceDownloaded = null;

		JSONParser parser = new JSONParser();

		try {
			// A top-level JSON array would fail this cast with ClassCastException, which the catch
			// below turns into null.
			cardResourceDownloaded = (JSONObject) parser
					.parse(getCardDataResponseBody);
			System.out.println("getCard() Response=" + cardResourceDownloaded);
		} catch (Exception e) {
			Log.v("getCard()", "Exception: " + e.getMessage());
			return null;
		}
		System.out.println("fileUrl=" + fileUrl);
		JSONObject obj = (JSONObject) cardResourceDownloaded.get("card");
		if (obj == null) {
			return null;
		}
		System.out.println("Card data ==" + obj);
		System.out.println("Picture ==" + obj.get("picture"));
		System.out.println("nid ==" + obj.get("nid"));
		System.out.println("pictureTransform ==" + obj.get("pictureTransform"));
		// Logged only when the reply parsed and contained a "card" object.
		FlurryAgent.logEvent("Card Downloaded");
		return obj;
	}
	
	/**
	 * Decodes the thumbnail and re-encodes it as PNG, or returns null when it can't be read.
	 * Android ignores the quality value of 100 for PNG.
	 */
	public static byte[] downloadThumbImage(String url){
		InputStream in = null;
		try {
			URL myFileUrl = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			in = conn.getInputStream();
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// decodeStream returns null for data it can't decode, and that null is returned after the
		// stream is closed.
		Bitmap bmImg = BitmapFactory.decodeStream(in);
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (bmImg == null) {
			return null;
		}
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Whatever the source format, the stored thumbnail is always PNG bytes.
		bmImg.compress(Bitmap.CompressFormat.PNG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		
		return byteArray;
	}
}
