/*
 * Shows a list of cards fetched from a web service for one tag. onCreate starts a background task
 * that calls getCardsListFromTags, which passes the tag ID to getCardsFromTagNames. That method
 * requests the card nids for the tag, joins them into a comma-separated string and passes it to
 * getCardResourceFromTagID, which requests those cards and turns each JSON card into a
 * CardResource. Each card is wrapped in a Tweet, and the list goes to PokemunitySearchItemAdapter
 * on the UI thread. A failure at any step is logged and leaves an empty or partial list rather
 * than an error. onStart and onStop open and close an analytics session.
 */
package au.net.obnomex.pokemaker.pokemunity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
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

public class PokemunityGetCardsFromTags extends Activity 
{


	public Bitmap placeholder;
	
	
	/**
	 * Base query for the tag search; getCardsFromTagNames appends the tag ID to it as a decimal
	 * string.
	 */
	String getCardsFromTIDURL="http://cards.example/searchTags.php?tids=";
	private ProgressDialog srLstProgDiag;
	/**
	 * Any message sent to this handler dismisses srLstProgDiag. The handler is created in a field
	 * initializer, so it is bound to the UI thread and the dismissal runs there, whichever thread
	 * sends the message.
	 */
	private Handler hlrGetTopRatedThread= new Handler()
    {
	public void handleMessage(Message msg)
	{
	    super.handleMessage(msg);
	    srLstProgDiag.dismiss();
	}
    };
    
  private ArrayList<CardResource> cards = new ArrayList<CardResource>();		

	
    @Override
	public void onCreate(Bundle savedInstanceState)
		{
		  super.onCreate(savedInstanceState);
		  // The title bar is turned off before setContentView, because Android requires window
		  // features to be requested before the content is set.
		  requestWindowFeature(Window.FEATURE_NO_TITLE);
	      setContentView(R.layout.pokemunitysearchlist);
	      
	      // Fetches off the UI thread, using fixed tag ID 2106, and sets the adapter once the cards
	      // are in. Any failure yields an empty list, not an error.
	      final ListView listView = (ListView) findViewById(R.id.ListViewId);
	      new AsyncTask<Void, Void, ArrayList<Tweet>>()
	      {
	    	  protected ArrayList<Tweet> doInBackground(Void... none)
	    	  {
	    		  return getCardsListFromTags(2106);
	    	  }

	    	  protected void onPostExecute(ArrayList<Tweet> searchCardsList)
	    	  {
	    		  // searchCardsList is never null, because both fetch methods start from an empty
	    		  // list and return it even on failure.
	    		  PokemunitySearchItemAdapter adapter = new PokemunitySearchItemAdapter(PokemunityGetCardsFromTags.this, R.layout.pokemunitylistitem , searchCardsList);
	    		  listView.setAdapter(adapter);
	    	  }
	      }.execute();
          
          
          
          listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
          {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) 
				{
					// Clicks only print a fixed text; position and id are not used.
					System.out.println("nid clicked in listview=");
					
					
				}
        	});
    
	}
		
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Opens the analytics session that onStop closes, so the session spans the activity's
		// visible lifetime.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
    /**
     * Returns whatever getCardsFromTagNames returns; if that call throws, the empty list created
     * here is returned instead.
     */
    public  ArrayList<Tweet> getCardsListFromTags(int tgID)
    {
    	
    	ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		
		
		try
		{	
    		// The tag ID goes to searchTags.php, whose nids are then fetched as cards.
    		tweets = getCardsFromTagNames(tgID);
		}
		catch(Exception ex)
		{
			Log.v("getCardsListFromTags", "Exception: "+ex.getMessage());
		}
		System.out.println("tweetstweetstweets "+tweets);
    	return tweets;
   }
    
    
    
    /**
     * Requests the cards for a comma-separated nid list and builds a CardResource for each one,
     * with its basic fields, rating, tags and stage.
     */
    public ArrayList<CardResource> getCardResourceFromTID(String nidsList)
    {

    	ArrayList<CardResource> allCards = new ArrayList<CardResource>();
    	String nidURL="http://cards.example/getCards.php?nids="+nidsList;
    	System.out.println("tidURL="+nidURL);
    
	    HttpClient getCardDataClient = new DefaultHttpClient();
	    HttpGet httpGetCardData = new HttpGet(nidURL);
	    
	    ResponseHandler<String> getCardDataresponseHandler = new BasicResponseHandler();
	    String getCardDataResponseBody = null;
	    
	    try
	    {
	      getCardDataResponseBody = getCardDataClient.execute(httpGetCardData, getCardDataresponseHandler);
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace(); 
	    }
	    // The connection is shut down whether or not the request succeeded. On failure the body
	    // stays null, so parsing it throws and leaves jsonObject2 null; the get on it below then
	    // throws, and an empty list is returned.
	    getCardDataClient.getConnectionManager().shutdown();
	    JSONObject jsonObject2 = null;
	    JSONParser parser2 = new JSONParser();
	    
	    try
	    {
	    	// Only a JSON object at the top level is accepted; an array or any other value fails
	    	// the cast, is logged, and leaves jsonObject2 null.
	    	Object obj2 = parser2.parse(getCardDataResponseBody);
	    	System.out.println("obj2="+obj2);
	    	jsonObject2 = (JSONObject) obj2;
	    	System.out.println("getCards() Response="+jsonObject2);	    
	    }
	    catch(Exception ex)
	    {
	    	Log.v("JSON Parser Exception", "Exception: "+ex.getMessage());
	    }

	    try
	    {
	    	
	    	JSONArray cards = (JSONArray) jsonObject2.get("cards");
	    	for (int k = 0; k < cards.size(); k++) 
	    	{
	    
	    		JSONObject card = (JSONObject) cards.get(k);
	    		// Each array element wraps its fields in a card member.
	    		JSONObject cc = (JSONObject)card.get("card");
	    		System.out.println("cards.name="+cc.get("name"));
	    		System.out.println("cards.nid="+cc.get("nid"));
	    		System.out.println("cards.tinyURL="+cc.get("tinyURL"));
	    		System.out.println("cards.thumbURL="+cc.get("thumbURL"));
	    		System.out.println("cards.flavor="+cc.get("flavor"));
	    		System.out.println("cards.hp="+cc.get("hp"));
	    		System.out.println("cards.changed="+cc.get("changed"));
	    		System.out.println("cards.pokedex="+cc.get("pokedex"));
	    		System.out.println("cards.resistance="+cc.get("resistance"));
	    		System.out.println("cards.resistanceSuffix="+cc.get("resistanceSuffix"));
	    		System.out.println("cards.weakness="+cc.get("weakness"));
	    		System.out.println("cards.weaknessSuffix="+cc.get("weaknessSuffix"));
	    		System.out.println("cards.changed="+cc.get("changed"));
	    	   	System.out.println("cards.pokeStage="+cc.get("pokeStage"));
	    		System.out.println("cards.attacks="+cc.get("attacks"));
	    		System.out.println("cards.tags="+cc.get("tags"));
	    		// json-simple reads whole numbers as Long; the nid is narrowed to int, so a value
	    		// outside the int range wraps.
	    		CardResource crdRes = new CardResource(((Long)cc.get("nid")).intValue());    
	    		crdRes.setCardName((String)cc.get("name"));	
	    		crdRes.setCardTinyURL((String)(cc.get("tinyURL")));
	    		System.out.println("Rating class="+cc.get("rating").getClass().getName());
	    		// A rating written with a decimal point or exponent arrives as a Double; it is
	    		// taken as a 0–100 score, scaled to 0–5 and truncated, so 87.5 / 100 * 5 = 4.375
	    		// becomes 4. A whole-number rating arrives as a Long and is stored unscaled. A
	    		// missing rating throws here, which ends the loop, and the cards built so far are
	    		// returned.
	    		if(cc.get("rating").getClass().getName().equals("java.lang.Double"))
	    			crdRes.setCardRating((long)((Double)cc.get("rating")/100*5));
	    		else
	    			crdRes.setCardRating((Long)cc.get("rating"));
	    		crdRes.setCardFlavor((String)cc.get("flavor"));
	    		crdRes.setCardHP((String)cc.get("hp"));
	    		crdRes.setCardResistance((String)cc.get("resistance"));
	    		crdRes.setCardResistanceSuffix((String)cc.get("resistanceSuffix"));
	    		crdRes.setCardWeakness((String)cc.get("weakness"));
	    		crdRes.setCardWeaknessSuffix((String)cc.get("weaknessSuffix"));	
	    		crdRes.setCardPokedex((String)cc.get("pokedex"));
	    		crdRes.setCardThumbURL((String)cc.get("thumbURL"));
	    		
	    		ArrayList<TagResource> tgRes = new ArrayList<TagResource>();
	    		JSONArray tg = (JSONArray)cc.get("tags");
	    		// Tags are optional; when they are absent, setTagResources is not called at all.
	    		if(tg !=null)
	    		{
		    		for (int h = 0; h < tg.size(); h++) 
		    		{
		    			TagResource tag = new TagResource();
		    			tag.setTagName((String) tg.get(h));
		    			tgRes.add(tag);
		    		}
		    		crdRes.setTagResources(tgRes);
	    		}
	    		HashMap<String, String> pokeStage = new HashMap();
	    		// pokeStage must be present. If it is missing, j is null and the next line throws,
	    		// so parsing stops and only the earlier cards are returned.
	    		JSONObject j = (JSONObject)cc.get("pokeStage");
	    		pokeStage.put("stage",(String)j.get("stage"));
	    		pokeStage.put("type",(String)j.get("type"));
	    		pokeStage.put("element", (String)j.get("element"));
	    		pokeStage.put("style", (String)j.get("style"));
	    		pokeStage.put("country", (String)j.get("country"));
	    		crdRes.setCardPokeStage(pokeStage);	
	    		
	    		
	    		ArrayList<CardAttribute> cardAttrb = new ArrayList<CardAttribute>();
	    		
	    		
	    		JSONArray jAttk = (JSONArray)cc.get("attacks");
	    		if(jAttk !=null)
	    		{
	    			for (int m = 0; m < jAttk.size(); m++) 
	    			{
			    		JSONObject jsonAttack = (JSONObject) jAttk.get(m);
			    		AttackAttribute attackAttribute = new AttackAttribute();
			    		attackAttribute.setAttackName((String)jsonAttack.get("name"));
			    		attackAttribute.setAttackDescription((String)jsonAttack.get("descr"));
			    		// The damage value is stored as text in the attack's attribute value.
			    		attackAttribute.setAttributeValue((String)jsonAttack.get("damage"));
			    		// map the energy names to their icons
			    		ArrayList<Integer> arrListEnergies = new ArrayList<Integer>();
			    		String energies =(String)jsonAttack.get("energy");
			    		if(energies==null)
			    			attackAttribute.setEnergies(null);
			    		else
			    		{	
			    			
			    			// The energy field is pipe-separated, and the pipe is escaped because
			    			// split takes a regex. For example, Darkness|Lightning gives two
			    			// names, and any name other than the three checked gets no icon.
			    			String[] arrEnergies = energies.split("\\|");
					    	for(int i=0; i<arrEnergies.length; i++)
							{
					    		if("Darkness".equals(arrEnergies[i]))
					    			arrListEnergies.add(R.drawable.icon_darkness);
					    		else if("Colorless".equals(arrEnergies[i]))
					    			arrListEnergies.add(R.drawable.icon_colorless);
					    		else if("Lightning".equals(arrEnergies[i]))
					    			arrListEnergies.add(R.drawable.icon_lightning);
							}
			    		}
			    		cardAttrb.add(attackAttribute);
	    			}
	    		}
	    		
	    		allCards.add(crdRes);
	    		
	    	}
	    	
	    	return allCards;
	    }

	    
			catch(Exception e)
			{
				Log.v("getCardResourceFromTID", "Exception: "+e.getMessage());
			} 
			return allCards;
	  } 
	
    /**
     * Requests the nids tagged with tID, expecting an object whose cards member holds a nids
     * array. It then fetches those cards and wraps each one in a Tweet. Any failure is logged, and
     * the tweets added so far are returned.
     */
    public  ArrayList<Tweet> getCardsFromTagNames(int tID)
    {
    	
    	ArrayList<Tweet> tweets = new ArrayList<Tweet>();
		HttpClient client = new DefaultHttpClient();
		// The tag ID is appended without padding, so 2106 gives tids=2106.
		HttpGet get = new HttpGet(getCardsFromTIDURL+Integer.toString(tID));
		System.out.println("getCardsFromTIDURL="+getCardsFromTIDURL+Integer.toString(tID));
		ResponseHandler<String> responseHandler = new BasicResponseHandler();
		String responseBody = null;
		
		try
		{
			responseBody = client.execute(get, responseHandler);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		// The connection is shut down whether or not the request succeeded. A failed request
		// leaves responseBody null, so the parse fails and jsonObject stays null; the lookup below
		// then throws, and an empty list is returned.
		client.getConnectionManager().shutdown();
		
		JSONObject jsonObject = null;
		JSONParser parser = new JSONParser();
		
		try
		{
			Object obj = parser.parse(responseBody);
			jsonObject = (JSONObject) obj;
			System.out.println("JSONRESPONSE="+jsonObject);
			
		}
		catch(Exception ex)
		{
			Log.v("TEST", "Exception: "+ex.getMessage());
		}
		
		Tweet tweet = null;
		ArrayList<Long> nids = new ArrayList();
		
		String nidsList;
		try
		{	
			Object j = jsonObject.get("cards");      
			System.out.println("cards="+j);
			JSONObject jObj = (JSONObject)j;
			// json-simple's JSONArray extends ArrayList, so this cast holds; the numbers it
			// contains are Long.
			nids = (ArrayList<Long>)jObj.get("nids");
		    System.out.println("Nids ="+nids.toString());
		    // Strips the brackets from the list's text form. [12, 34] becomes "12, 34", keeping
		    // the space after each comma, and an empty list [] becomes an empty string.
		    StringBuffer sb = new StringBuffer(nids.toString());
		    sb.deleteCharAt(nids.toString().length()-1);
		    sb.deleteCharAt(0);
		    nidsList = sb.toString().trim();
		    System.out.println("nidsList="+nidsList);
		    // Both requests run on the calling thread, which here is the AsyncTask's background
		    // thread.
		    ArrayList<CardResource> cards = getCardResourceFromTagID(nidsList);
		    
		    System.out.println("nids.size()"+nids.size());
		   // The loop is bounded by the nid count and pairs nids with cards by position. If fewer
		   // cards come back, get throws; the catch logs it and the tweets added before are kept.
		   for(int i=0; i<nids.size(); i++)
			{
				tweet = new Tweet(cards.get(i));
				tweets.add(tweet);
				System.out.println("tweets.get(i)"+tweets.get(i).cardName);
				System.out.println("tweets.get(i)"+tweets.get(i).cardRating);
			}
		   System.out.println("nids from getCardsFromTagNames"+nids.toString());
		}
		catch(Exception ex)
		{
			Log.v("getCardsFromTagNames", "Exception: "+ex.getMessage());
		}
    	return tweets;
   }
    
    
    
    
	 
    /**
     * Requests the cards for a comma-separated nid list, as getCardResourceFromTID does, and also
     * records each attack's energy names and attaches the parsed attacks to its card.
     */
    public  ArrayList<CardResource> getCardResourceFromTagID(String nidsList)
    {

    	ArrayList<CardResource> allCards = new ArrayList<CardResource>();
    	String getCardstidURL="http://cards.example/getCards.php?nids="+nidsList;
    	System.out.println("searchtidURL="+getCardstidURL);

    
	    HttpClient getCardDataClient = new DefaultHttpClient();
	    HttpGet httpGetCardData = new HttpGet(getCardstidURL);
	    
	    ResponseHandler<String> getCardDataresponseHandler = new BasicResponseHandler();
	    String getCardDataResponseBody = null;
	    
	    try
	    {
	      getCardDataResponseBody = getCardDataClient.execute(httpGetCardData, getCardDataresponseHandler);
	    }
	    catch(Exception e)
	    {
	      e.printStackTrace(); 
	    }
	    getCardDataClient.getConnectionManager().shutdown();
	    JSONObject jsonObject2 = null;
	    JSONParser parser2 = new JSONParser();
	    
	    try
	    {
	    	Object obj2 = parser2.parse(getCardDataResponseBody);
	    	System.out.println("obj2="+obj2);
	    	jsonObject2 = (JSONObject) obj2;
	    	System.out.println("getCards() Response="+jsonObject2);	    
	    }
	    catch(Exception ex)
	    {
	    	Log.v("JSON Parser Exception", "Exception: "+ex.getMessage());
	    }

	    try
	    {
	    	
	    	// A response without a cards array, or one that failed to parse, throws here and
	    	// yields an empty list.
	    	JSONArray cards = (JSONArray) jsonObject2.get("cards");
	    	for (int k = 0; k < cards.size(); k++) 
	    	{
	    
	    		JSONObject card = (JSONObject) cards.get(k);
	    		JSONObject cc = (JSONObject)card.get("card");
	    		System.out.println("cards.name="+cc.get("name"));
	    		System.out.println("cards.nid="+cc.get("nid"));
	    		CardResource crdRes = new CardResource(((Long)cc.get("nid")).intValue());    
	    		crdRes.setCardName((String)cc.get("name"));	
	    		crdRes.setCardTinyURL((String)(cc.get("tinyURL")));
	    		System.out.println("Rating class="+cc.get("rating").getClass().getName());
	    		if(cc.get("rating").getClass().getName().equals("java.lang.Double"))
	    			crdRes.setCardRating((long)((Double)cc.get("rating")/100*5));
	    		else
	    			crdRes.setCardRating((Long)cc.get("rating"));
	    		crdRes.setCardFlavor((String)cc.get("flavor"));
	    		crdRes.setCardHP((String)cc.get("hp"));
	    		crdRes.setCardResistance((String)cc.get("resistance"));
	    		crdRes.setCardResistanceSuffix((String)cc.get("resistanceSuffix"));
	    		crdRes.setCardWeakness((String)cc.get("weakness"));
	    		crdRes.setCardWeaknessSuffix((String)cc.get("weaknessSuffix"));	
	    		crdRes.setCardPokedex((String)cc.get("pokedex"));
	    		crdRes.setCardThumbURL((String)cc.get("thumbURL"));
	    		
	    		ArrayList<TagResource> tgRes = new ArrayList<TagResource>();
	    		JSONArray tg = (JSONArray)cc.get("tags");
	    		if(tg !=null)
	    		{
		    		for (int h = 0; h < tg.size(); h++) 
		    		{
		    			TagResource tag = new TagResource();
		    			tag.setTagName((String) tg.get(h));
		    			tgRes.add(tag);
		    		}
		    		crdRes.setTagResources(tgRes);
	    		}
	    		HashMap<String, String> pokeStage = new HashMap();
	    		JSONObject j = (JSONObject)cc.get("pokeStage");
	    		pokeStage.put("stage",(String)j.get("stage"));
	    		pokeStage.put("type",(String)j.get("type"));
	    		pokeStage.put("element", (String)j.get("element"));
	    		pokeStage.put("style", (String)j.get("style"));
	    		pokeStage.put("country", (String)j.get("country"));
	    		crdRes.setCardPokeStage(pokeStage);	
	    		
	    		
	    		ArrayList<CardAttribute> cardAttrb = new ArrayList<CardAttribute>();
	    		
	    		
	    		JSONArray jAttk = (JSONArray)cc.get("attacks");
	    		if(jAttk !=null)
	    		{
	    			for (int m = 0; m < jAttk.size(); m++) 
	    			{
			    		JSONObject jsonAttack = (JSONObject) jAttk.get(m);
			    		AttackAttribute attackAttribute = new AttackAttribute();
			    		attackAttribute.setAttackName((String)jsonAttack.get("name"));
			    		attackAttribute.setAttackDescription((String)jsonAttack.get("descr"));
			    		attackAttribute.setAttributeValue((String)jsonAttack.get("damage"));
			    		// map the energy names to their icons
			    		ArrayList<Integer> arrListEnergies = new ArrayList<Integer>();
			    		String energies =(String)jsonAttack.get("energy");
			    		// A missing energy field sets energies to null rather than to an empty
			    		// list.
			    		if(energies==null)
			    			attackAttribute.setEnergies(null);
			    		else
			    		{	
			    			
			    			String[] arrEnergies = energies.split("\\|");
					    	for(int i=0; i<arrEnergies.length; i++)
							{
					    		if("Darkness".equals(arrEnergies[i]))
					    			arrListEnergies.add(R.drawable.icon_darkness);
					    		else if("Colorless".equals(arrEnergies[i]))
					    			arrListEnergies.add(R.drawable.icon_colorless);
					    		else if("Lightning".equals(arrEnergies[i]))
					    			arrListEnergies.add(R.drawable.icon_lightning);
							}
					    	// The attack keeps the energy names; its icons are drawn from them.
					    	attackAttribute.setEnergies(new ArrayList<String>(Arrays.asList(arrEnergies)));
			    		}
			    		cardAttrb.add(attackAttribute);
	    			}
	    		}
	    		// Attacks are attached once per card, after all of them are parsed; a card without
	    		// attacks is passed an empty list.
	    		crdRes.addAttributes(cardAttrb);
	    		
	    		allCards.add(crdRes);
	    		
	    	}
	    	
	    	return allCards;
	    }
	    
			catch(Exception e)
			{
				Log.v("getCardResourceFromTagID", "Exception: "+e.getMessage());
			} 
			// Reached only after an exception, when allCards holds the cards completed before it.
			return allCards;
	  } 
   
    
}
