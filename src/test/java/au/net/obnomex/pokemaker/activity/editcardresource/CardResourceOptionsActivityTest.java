/*
 * Tests the card options screen, reached from the card editor's options menu: the email share, the
 * community upload with its login and account flow, the Facebook post, logging out and the upload
 * guards. open builds a fresh editor for a stored card, or a new card for id 0, and options picks
 * the menu item, keeps the started intent in optionsIntent and builds the options screen from it,
 * so later results can be handed back to that editor. storeCard writes a complete card straight to
 * the database, with a template, an attack and an optional tag and picture. request talks to the
 * test CommunityServer over HTTP to create accounts and read back what was uploaded.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import static au.net.obnomex.pokemaker.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import au.net.obnomex.pokemaker.CreateAccountWebView;
import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.attributes.AttackAttribute;
import au.net.obnomex.pokemaker.datastructures.resources.CardResource;
import au.net.obnomex.pokemaker.datastructures.resources.TagResource;

import community.CommunityServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CardResourceOptionsActivityTest {

	/**
	 * Editor from the latest open call; each call replaces it, and options and the tests that hand
	 * results back read it.
	 */
	private CardResourceViewActivity editor;
	/**
	 * Intent the editor last started for the options screen, needed to match a result handed back
	 * to the editor.
	 */
	private Intent optionsIntent;

	@Test
	public void emailSendsTheCardImageUnderTheCardName() throws Exception {
		// The email path runs with external storage reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CardResourceOptionsActivity options = open(storeCard("Flame Fox", true, true));

		options.findViewById(R.id.emailCardBtn).performClick();
		idle();

		// The chooser wraps the real send intent in EXTRA_INTENT, so the checks read through it.
		Intent chooser = shadowOf(options).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		assertEquals("Flame Fox", send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
		try (InputStream in = options.getContentResolver().openInputStream(image)) {
			Bitmap sent = BitmapFactory.decodeStream(in);
			// The attached PNG is 240 by 320, although the stored picture is 300 by 400 and the
			// thumbnail 480 by 640.
			assertEquals(240, sent.getWidth());
			assertEquals(320, sent.getHeight());
		}
	}

	@Test
	public void uploadRefusesAWrongPasswordThenServesTheCard() throws Exception {
		CommunityServer.start();
		// A user name unique to each run keeps the new account and the search below apart from
		// anything earlier runs left on the server.
		String user = "maker" + System.nanoTime();
		// The accented letter checks that a non-ASCII name reaches the server unchanged.
		CardResourceOptionsActivity options = open(storeCard("Flamm\u00e9 Fox " + user, true, true));

		options.findViewById(R.id.uploadPokemunityBtn).performClick();
		idle();
		Dialog login = ShadowDialog.getLatestDialog();
		assertEquals(options.getString(R.string.dialog_title_login), shadowOf(login).getTitle());

		// a new account: the account page that the app opens, sent as its form sends it
		login.findViewById(R.id.newAccountBtn).performClick();
		Intent accountIntent = shadowOf(options).getNextStartedActivity();
		CreateAccountWebView account = Robolectric.buildActivity(CreateAccountWebView.class, accountIntent).setup().get();
		String page = shadowOf((WebView) account.findViewById(R.id.registerWebView)).getLastLoadedUrl();
		// The test posts directly to the URL the web view loaded, with the fields its form sends,
		// to create the account the login then uses.
		assertTrue(request(page, "name=" + user + "&pass=right").contains("Account created"));

		((EditText) login.findViewById(R.id.userEditTv)).setText(user);
		((EditText) login.findViewById(R.id.passwordEditTv)).setText("wrong");
		login.findViewById(R.id.loginBtn).performClick();
		// Login shows a ProgressDialog while it runs, so once the latest alert dialog is no longer
		// a ProgressDialog the answer has arrived.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(options.getString(R.string.dialog_title_pokemunity_err_login),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(options.isFinishing());

		((EditText) login.findViewById(R.id.passwordEditTv)).setText("right");
		login.findViewById(R.id.loginBtn).performClick();
		// The second attempt, with the right password, finishes the screen once the upload
		// succeeds, and the user name is kept in preferences.
		waitFor(options::isFinishing);
		assertEquals(options.getString(R.string.toast_message_pokemunity_upload_success), ShadowToast.getTextOfLatestToast());
		assertEquals(user, prefs().getString("user", null));

		// The uploaded card is found by searching for the unique user name, then fetched by the
		// first nid the search returns.
		JSONObject found = (JSONObject) JSONValue.parse(request("http://www.cardshare.example/search.php?text=" + user, null));
		Object nid = ((JSONArray) ((JSONObject) found.get("cards")).get("nids")).get(0);
		JSONObject cards = (JSONObject) JSONValue.parse(request("http://www.cardshare.example/getCards.php?nids=" + nid, null));
		JSONObject card = (JSONObject) ((JSONObject) ((JSONArray) cards.get("cards")).get(0)).get("card");
		assertEquals("Flamm\u00e9 Fox " + user, card.get("name")); // the name goes up as it is
		// The element comes from the template's stage row written by storeCard, and the energies
		// come back joined with '|'.
		assertEquals("Water", ((JSONObject) card.get("pokeStage")).get("element"));
		assertEquals(Arrays.asList("Fire deck"), card.get("tags"));
		// an attack with damage but no description
		JSONObject attack = (JSONObject) ((JSONArray) card.get("attacks")).get(0);
		assertEquals("Ember", attack.get("name"));
		assertEquals("30", attack.get("damage"));
		assertEquals("Fire|Colorless", attack.get("energy"));
		// No description was set on the attack, so the uploaded attack has none.
		assertNull(attack.get("descr"));
	}

	@Test
	public void facebookPostReportsSuccess() throws Exception {
		CardResourceOptionsActivity options = open(storeCard("Flame Fox", true, true));
		// The post button stays hidden until the user logs in; pressing log in and reopening the
		// options swaps which of the two buttons is shown.
		assertEquals(View.GONE, options.findViewById(R.id.postFacebookBtn).getVisibility());
		options.findViewById(R.id.logInAndOutFaceboookBtn).performClick();

		options = options();
		assertEquals(View.GONE, options.findViewById(R.id.logInAndOutFaceboookBtn).getVisibility());
		options.findViewById(R.id.postFacebookBtn).performClick();
		idle();
		Dialog facebook = ShadowDialog.getLatestDialog();
		assertEquals(options.getString(R.string.dialog_title_fb_options), shadowOf(facebook).getTitle());
		facebook.findViewById(R.id.fbPostBtn).performClick();
		// Pressing post ends the options screen with code 30. Handing that result to the editor
		// leads to the success toast, which appears asynchronously.
		assertEquals(30, shadowOf(options).getResultCode());

		shadowOf(editor).receiveResult(optionsIntent, 30, shadowOf(options).getResultIntent());
		String success = editor.getString(R.string.toast_message_facebook_post_success);
		waitFor(() -> success.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void uploadGuardsSendTheUserBackToTheEditor() {
		// a new card is saved first
		CardResourceOptionsActivity options = open(0);
		// A new card, id 0, ends with code 28. The extra is read with a default of true, so the
		// check proves it is present and false.
		assertEquals(28, pressUploadAndOk(options, R.string.dialog_title_save_first_new_card));
		assertFalse(shadowOf(options).getResultIntent().getBooleanExtra("shouldFinishActivity", true));

		// a card with unsaved changes (here its tags) is saved first
		int cardID = storeCard("Leaf Cat", false, false);
		open(cardID);
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.tagsIt));
		// Code 17 with chosen tags changes the card's tags in the editor without saving them,
		// which makes the next upload ask to save first.
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), 17, tagsChosen());
		assertEquals(28, pressUploadAndOk(options(), R.string.dialog_title_save_first));

		// a card without a tag goes to the tag editor, whose tags are saved at once
		options = open(cardID);
		// A fresh editor over the untagged stored card has no unsaved change, so the tag guard is
		// the one that fires.
		pressUploadAndOk(options, R.string.dialog_title_tag_needed);
		Intent tagIntent = shadowOf(options).getNextStartedActivity();
		assertEquals(CardResourceEditTagActivity.class.getName(), tagIntent.getComponent().getClassName());
		assertEquals(cardID, tagIntent.getIntExtra("cardID", 0));
		shadowOf(options).receiveResult(tagIntent, 17, tagsChosen());
		assertEquals(17, shadowOf(options).getResultCode());
		// Forwarding the tag editor's answer passes code 17 on, with a flag telling the editor to
		// store the tags at once.
		assertTrue(shadowOf(options).getResultIntent().getBooleanExtra("saveTagImmediately", false));

		// a card without a picture goes back to get one
		assertEquals(6, pressUploadAndOk(open(storeCard("Rock Crab", true, false)), R.string.dialog_title_picture_needed));
	}

	@Test
	public void logOutForgetsTheStoredLogin() {
		// A login stored beforehand makes upload show the logged-in dialog, with the user name in
		// its title, instead of the login form.
		prefs().edit().putString("user", "ann").putString("pass", "secret").commit();
		CardResourceOptionsActivity options = open(storeCard("Flame Fox", true, true));

		options.findViewById(R.id.uploadPokemunityBtn).performClick();
		idle();
		Dialog loggedIn = ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(loggedIn).getTitle().toString().contains("ann"));
		loggedIn.findViewById(R.id.loggedInLogOutBtn).performClick();
		idle();

		// Both stored fields read back as null once the user logs out.
		assertNull(prefs().getString("user", null));
		assertNull(prefs().getString("pass", null));
		assertEquals(options.getString(R.string.toast_message_pokemunity_logout_success), ShadowToast.getTextOfLatestToast());
		assertTrue(options.isFinishing());
	}

	/** Opens the stored card (0: a new card) in the card editor, and the options from there. */
	private CardResourceOptionsActivity open(int cardID) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardResourceViewActivity.class);
		// Each call builds a new editor and replaces the editor field; card id 0 opens an unsaved
		// new card.
		editor = Robolectric.buildActivity(CardResourceViewActivity.class, intent.putExtra("cardID", cardID)).setup().get();
		return options();
	}

	/** The editor's options menu item, and the screen that it starts. */
	private CardResourceOptionsActivity options() {
		editor.onOptionsItemSelected(new RoboMenuItem(R.id.optionsIt));
		// The started intent is kept so results from the options screen can later be handed to the
		// editor behind it.
		optionsIntent = shadowOf(editor).getNextStartedActivity();
		return Robolectric.buildActivity(CardResourceOptionsActivity.class, optionsIntent).setup().get();
	}

	private static Intent tagsChosen() {
		// One tag, with id 0 and name Grass, in the extras the tag editor hands back.
		return new Intent().putExtra("allTagIDs", new int[] {0})
				.putStringArrayListExtra("allTagNames", new ArrayList<String>(Arrays.asList("Grass")));
	}

	/** Presses upload, checks the guard's dialog and presses its OK; returns the result code set. */
	private static int pressUploadAndOk(CardResourceOptionsActivity options, int title) {
		options.findViewById(R.id.uploadPokemunityBtn).performClick();
		idle();
		AlertDialog guard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(options.getString(title), shadowOf(guard).getTitle());
		// The guard dialogs are answered through the neutral button, and idling lets the click's
		// work set the result code before it is read.
		guard.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		return shadowOf(options).getResultCode();
	}

	private static int storeCard(String name, boolean tagged, boolean withPicture) {
		// open() returns the adapter, so the call is chained, and the finally closes the database
		// even if an insert throws.
		PokeMakerDatabaseAdapter db = new PokeMakerDatabaseAdapter(RuntimeEnvironment.getApplication()).open();
		try {
			CardResource card = new CardResource((int) db.insertResource("cardResource"));
			card.setCardName(name);
			card.setCardHP("60");
			int templateID = (int) db.insertResource("templateResource");
			// The template row needs a resource id first; its 10 by 10 image and stage fields give
			// the card the Water element.
			db.insertPokeStage(templateID, png(10, 10), "American", "Gym", "Water", "Normal", "Basic");
			card.setTemplateIDforCard(templateID);
			AttackAttribute attack = new AttackAttribute();
			attack.setAttackName("Ember");
			attack.setAttributeValue("30");
			attack.setEnergies(new ArrayList<String>(Arrays.asList("Fire", "Colorless")));
			card.addAttribute(attack);
			if (tagged) {
				TagResource tag = new TagResource();
				tag.setTagName("Fire deck");
				card.addTagResource(tag);
			}
			if (withPicture) {
				card.setCardImage(png(300, 400));
			}
			// A thumbnail is always stored, even when the card has no picture.
			card.setCardThumbnail(png(480, 640));
			db.insertCardResource(card);
			return card.getResourceID();
		} finally {
			db.close();
		}
	}

	/**
	 * Encodes a blank bitmap of the given size as PNG; the quality value of 100 has no effect,
	 * since PNG ignores it.
	 */
	private static byte[] png(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences(CardResourceOptionsActivity.PREFS_NAME, 0);
	}

	/** GET, or POST of a form when form is not null; returns the body. */
	private static String request(String url, String form) throws Exception {
		// Setting doOutput makes the connection send a POST with the form as its body, encoded in
		// UTF-8.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// An error status of 400 or higher makes getInputStream throw an IOException, which fails
		// the test.
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Runs everything posted to the main looper, such as the work a click posted.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

}
