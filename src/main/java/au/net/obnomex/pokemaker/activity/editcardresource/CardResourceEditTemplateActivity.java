/*
 * Lets the user pick a card template, returning the chosen template's database ID to the caller.
 * Three country buttons choose the labels on two style buttons, the style picks which icons the
 * ten element buttons show, and an element tap turns the current selection into a category code.
 * getTemplateURLs maps that code to a list of five-field keys, and setGalleryTemplates starts one
 * DownloadTemplatesTask per key. Each task uses the stored image or downloads and stores it, then
 * adds it to the gallery while the loading dialog waits. Locked packs are read from
 * SharedPreferences, bought through InAppBilling, and recorded in onActivityResult.
 */
package au.net.obnomex.pokemaker.activity.editcardresource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.apppurchase.InAppBilling;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.datastructures.resources.TemplateResource;
import au.net.obnomex.pokemaker.landingpage.CardResourceNameListActivity;

import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.RejectedExecutionException;

/**
 * PokeMaker
 *
 *
 *	 CardResourceEditTemplateActivity.java
 *
 *		Activity for selecting a Template resource.
 *
 *		- Provides interface for selecting between templates
 *
 */

public class CardResourceEditTemplateActivity extends Activity
{
	/*
	 * Element icon set constants
	 */
	private static final int CHANGE_TO_GYM = 1; 
	/**
	 * These style codes, with ADD_ALL and REMOVE_ALL, are the only values setEnergyIcons acts on;
	 * any other value matches none of its branches and leaves the element buttons as they are.
	 */
	private static final int CHANGE_TO_ADVANCE = 2;
	private static final int CHANGE_TO_NOUVEAU = 3;
	private static final int CHANGE_TO_IMAKUNI = 4;
	private static final int CHANGE_TO_TRAINERS = 5;
	/**
	 * ADD_ALL and REMOVE_ALL only need to differ from the five style codes above, because
	 * setEnergyIcons tells all seven apart in one if-else chain.
	 */
	private static final int ADD_ALL = 14;
	private static final int REMOVE_ALL = 13;

	/*
	 * Dialog & activity constants
	 */
	public static int UNLOCK_JAP_ADVANCE = 9;
	/**
	 * Each UNLOCK_ value is the request code given to startActivityForResult when a purchase is
	 * started, and onActivityResult matches the same value to pick which pack flag to write, so
	 * both sides must keep using the same field.
	 */
	public static int UNLOCK_JAP_IMAKUNI = 10;
	public static int UNLOCK_OTHERS_TNE = 11;
	public static int UNLOCK_OTHERS_NOUVEAU = 12;
	/**
	 * These ids are passed to showDialog and switched on in onCreateDialog; they must stay
	 * distinct from each other and from the UNLOCK_ request codes only where the same switch would
	 * see both.
	 */
	private static final int WARN_NO_CONNECTION = 6;
	private static final int LOAD_TEMPLATES = 7;
	private static final int SETTING_TEMPLATE = 8;
	/**
	 * Upper bound on downloadingThreadCount: setGalleryTemplates refuses the seventeenth task that
	 * would be running at once and stops starting the rest of the list.
	 */
	private static final int DOWNLOADING_THREAD_LIMIT = 16;

	/*
	 * Symbols/Elements
	 */
	// Colorless Uses
	protected static final int COLORLESS_JAPANESE_ADVANCE = 100;
	/**
	 * Each code from 100 to 142 names one country, style and element-button combination; element
	 * click handlers pass it to setGalleryTemplates and getTemplateURLs turns it into keys, so
	 * every value must be unique. Each group heading names the element button that reaches the
	 * group, so the Nouveau and Trainers entries with other names sit under it as well.
	 */
	protected static final int COLORLESS_AMERICAN_GYM = 101;
	protected static final int COLORLESS_JAPANESE_IMAKUNI = 102;	
	protected static final int HOLY_OTHER_NOUVEAU = 103;
	protected static final int ENERGY_OTHER_TRAINERS = 104;
	// Darkness Uses
	protected static final int DARKNESS_AMERICAN_GYM = 105;
	/**
	 * Every code in this group is reached from btnElement2, whatever element its name gives.
	 */
	protected static final int DARKNESS_JAPANESE_ADVANCE = 106;
	protected static final int DARKNESS_JAPANESE_IMAKUNI = 107;
	protected static final int GOTHIC_OTHER_NOUVEAU = 108;	
	protected static final int RULE_OTHER_TRAINERS = 109;
	// Fighting Uses
	protected static final int FIGHTING_AMERICAN_GYM = 110;
	protected static final int FIGHTING_JAPANESE_ADVANCE = 111;
	protected static final int FIGHTING_JAPANESE_IMAKUNI = 112;
	protected static final int GHOST_OTHER_NOUVEAU = 113;
	protected static final int ILLUSTRATOR_OTHER_TRAINERS = 114;
	// Fire Uses
	protected static final int FIRE_AMERICAN_GYM = 115;
	protected static final int FIRE_JAPANESE_ADVANCE = 116;
	protected static final int FIRE_JAPANESE_IMAKUNI = 117;
	protected static final int BUG_OTHER_NOUVEAU = 118;
	protected static final int STADIUM_OTHER_TRAINERS = 119;
	// Grass Uses
	protected static final int GRASS_AMERICAN_GYM = 120;
	protected static final int GRASS_JAPANESE_ADVANCE = 121;
	protected static final int GRASS_JAPANESE_IMAKUNI = 122;
	protected static final int DRAGON_OTHER_NOUVEAU = 123;
	protected static final int SUPPORTER_OTHER_TRAINERS = 124;
	// Lightning Uses
	protected static final int LIGHTNING_AMERICAN_GYM = 125;
	protected static final int LIGHTNING_JAPANESE_ADVANCE = 126;
	protected static final int LIGHTNING_JAPANESE_IMAKUNI = 127;
	protected static final int RADIOACTIVE_OTHER_NOUVEAU = 128;
	/**
	 * The Trainers & Energy style has six sets of codes only, all reached from btnElement1 to
	 * btnElement6, which matches the six buttons setEnergyIcons leaves visible for that style.
	 */
	protected static final int TRAINER_OTHER_TRAINERS = 129;
	// Metal Uses
	protected static final int METAL_AMERICAN_GYM = 130;
	protected static final int METAL_JAPANESE_ADVANCE = 131;
	protected static final int METAL_JAPANESE_IMAKUNI = 132;
	/**
	 * No Trainers code exists from here on, and no Nouveau code exists beyond Psychic, because the
	 * buttons for those slots are hidden for those styles.
	 */
	protected static final int ICE_OTHER_NOUVEAU = 133;
	// Psychic Uses
	protected static final int PSYCHIC_AMERICAN_GYM = 134;
	protected static final int PSYCHIC_JAPANESE_ADVANCE = 135;
	protected static final int PSYCHIC_JAPANESE_IMAKUNI = 136;
	protected static final int LOVE_OTHER_NOUVEAU = 137;
	// Water Uses
	protected static final int WATER_AMERICAN_GYM = 138;
	protected static final int WATER_JAPANESE_ADVANCE = 139;
	protected static final int WATER_JAPANESE_IMAKUNI = 140;
	// Special Uses
	protected static final int SPECIAL_JAPANESE_ADVANCE = 141;
	/**
	 * The Special codes are reached only from btnElement10, which setEnergyIcons shows for Advance
	 * and Imakuni alone.
	 */
	protected static final int SPECIAL_JAPANESE_IMAKUNI = 142;


	/*
	 * Data variables
	 */
	// The template
	private TemplateResource template;

	/*
	 * Display Variables
	 */
	// Defines the template adapter
	private TemplateAdapter templateAdapter;
	// Template background
	private RelativeLayout rlTemplateBackground;

	/*
	 * Threads and background-related variables
	 */
	private Handler mHandler;
	/**
	 * Number of templates the current gallery fill waits for: onPostExecute closes the loading
	 * dialog once the adapter holds this many templates, and a failed download lowers it by one.
	 */
	private int currentTaskCount;
	/**
	 * Raised before each task is started and lowered in that task's onPostExecute. It is never
	 * reset when the selection changes, so tasks left over from earlier selections still count
	 * toward DOWNLOADING_THREAD_LIMIT.
	 */
	private int downloadingThreadCount;
	/**
	 * Set only in onDestroy; once true, running tasks skip saving in doInBackground and return
	 * early in onPostExecute.
	 */
	private boolean isTaskCancelled;
	/**
	 * Holds only the task started last, so onDestroy cancels that task alone, and others finish on
	 * their own.
	 */
	private AsyncTask<TemplateResource, Void, TemplateResource> downloadAsyncTask;

	/*
	 * Data persistance
	 */
	// Data Access Object for the database
	private PokeMakerDatabaseAdapter databaseAdapter;

	// Progress Dialog boxes for non-blocking dialogs
	private ProgressDialog dialog;
	/**
	 * dialog is the loading dialog and dialog2 the setting dialog. onCreateDialog assigns both,
	 * and the download tasks read dialog to decide whether to add results and when to close it.
	 */
	private ProgressDialog dialog2;

	// A lock dialog put away without a purchase leaves the pack locked, as its Cancel button does
	private final DialogInterface.OnCancelListener lockPack = new DialogInterface.OnCancelListener() {
		public void onCancel(DialogInterface dialog) {
			// Hiding all ten element buttons leaves no way to tap an element of the locked pack;
			// the country and style buttons keep their selection.
			setEnergyIcons(REMOVE_ALL);
		}
	};

	/*
	 * Country, Style & Element setup variables
	 */
	private Button btnAmerican;
	private Button btnJapanese; 
	private Button btnOther;
	private Button btnCountryClicked;
	private Button btnStyle1;
	private Button btnStyle2;
	private Button btnStyleClicked;
	private ImageButton btnElement1;
	private ImageButton btnElement2;
	private ImageButton btnElement3;
	private ImageButton btnElement4;
	private ImageButton btnElement5;
	private ImageButton btnElement6;
	private ImageButton btnElement7;
	private ImageButton btnElement8;
	private ImageButton btnElement9;
	private ImageButton btnElement10;
	private ImageButton btnElementClicked;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Views are organised using xml layout files
		setContentView(R.layout.template_resource);

		// Create database access object
		this.databaseAdapter = new PokeMakerDatabaseAdapter(this);
		// The database is opened before the first element click at the end of onCreate, because
		// setGalleryTemplates queries it on that click.
		this.databaseAdapter.open();

		// Template adapter is used for the template gallery later on
		this.templateAdapter = new TemplateAdapter(this);
		// The adapter is given the display size before the gallery is bound to it further down.
		templateAdapter.setHeight(this.getWindowManager().getDefaultDisplay().getHeight());
		templateAdapter.setWidth(this.getWindowManager().getDefaultDisplay().getWidth());
		this.rlTemplateBackground = (RelativeLayout)this.findViewById(R.id.templateBackgroundRl);

		// Download tasks run off the main thread and post through this handler to show dialogs and
		// toasts on the UI thread.
		this.mHandler = new Handler( Looper.getMainLooper() );

		btnAmerican = (Button)findViewById(R.id.americanBtn);
		// GRAY marks the selected button and LTGRAY an unselected one throughout the handlers
		// below.
		btnAmerican.setBackgroundColor(Color.GRAY);
		btnAmerican.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// Listeners here refer to buttons assigned further down in onCreate; this works
				// because no click, not even the performClick at the end, reaches them before
				// every field is set. American has one style, Gym, which is never locked.
				btnCountryClicked = btnAmerican;
				btnStyleClicked = btnStyle1;
				btnStyle1.setBackgroundColor(Color.GRAY);
				btnAmerican.setBackgroundColor(Color.GRAY);
				btnJapanese.setBackgroundColor(Color.LTGRAY);
				btnOther.setBackgroundColor(Color.LTGRAY);
				// The style handlers branch on this text, so it must match the literal they
				// compare against exactly.
				btnStyle1.setText("Gym");

				// if btnStyle2 is Visible, make it invisible
				if (btnStyle1.getVisibility() == View.GONE) btnStyle1.setVisibility(View.VISIBLE);
				if (btnStyle2.getVisibility() == View.VISIBLE) btnStyle2.setVisibility(View.GONE);

				setEnergyIcons(CHANGE_TO_GYM);
				// performClick runs btnElement1's handler at once, so the gallery refills with the
				// first element of the new country instead of showing the previous country's
				// templates.
				btnElement1.performClick();
			}
		});
		// The starting selection is American, style 1 and element 1, which matches the
		// setEnergyIcons(CHANGE_TO_GYM) and performClick at the end of onCreate.
		btnCountryClicked = btnAmerican;
		btnJapanese = (Button)findViewById(R.id.japaneseBtn);
		btnJapanese.setBackgroundColor(Color.LTGRAY);
		btnJapanese.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				// Japanese preselects style 1, Advance. Unlike the American handler, no element
				// click follows, so the gallery keeps its current templates until an element
				// button is tapped.
				btnCountryClicked = btnJapanese;
				btnStyleClicked = btnStyle1;
				btnStyle1.setBackgroundColor(Color.GRAY);
				btnStyle2.setBackgroundColor(Color.LTGRAY);
				btnJapanese.setBackgroundColor(Color.GRAY);
				btnAmerican.setBackgroundColor(Color.LTGRAY);
				btnOther.setBackgroundColor(Color.LTGRAY);
				btnStyle1.setText("Advance");
				btnStyle2.setText("Imakuni");

				// if btnStyle2 is Invisible, make it visible
				if (btnStyle1.getVisibility() == View.GONE) btnStyle1.setVisibility(View.VISIBLE);				
				if (btnStyle2.getVisibility() == View.GONE) btnStyle2.setVisibility(View.VISIBLE);

				// The icons are shown before the lock is checked; when the pack is locked, every
				// way out of the dialog except a completed purchase hides them again.
				setEnergyIcons(CHANGE_TO_ADVANCE);
				// The preference file name and key here must match the pair onActivityResult
				// writes for UNLOCK_JAP_ADVANCE, or an unlock would never be seen; a pack that was
				// never bought reads as CardResourceViewActivity.DEFAULT_UNLOCK_STATUS.
				SharedPreferences settings = getSharedPreferences("IS_JAP_ADVANCE_UNLOCKED", 0);
				boolean isJapAdvUnlocked = settings.getBoolean("isJapAdvUnlocked", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
				if (isJapAdvUnlocked == false)
				{

					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CardResourceEditTemplateActivity.this);
					myAlertDialog.setTitle(getString(R.string.dialog_title_locked));
					myAlertDialog.setMessage(getString(R.string.dialog_message_jap_adv_locked));

					myAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Intent inJapAdvBuy = new Intent(CardResourceEditTemplateActivity.this, 
									InAppBilling.class);
							inJapAdvBuy.putExtra("param", "japaneseadvance001");
							// The purchase result arrives in onActivityResult with
							// UNLOCK_JAP_ADVANCE as its request code; the icons stay visible while
							// the purchase screen runs.
							startActivityForResult(inJapAdvBuy,UNLOCK_JAP_ADVANCE);
						}
					}); 

					myAlertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// do something when the Cancel button is clicked
							arg0.dismiss(); 
							// Cancel hides the element buttons, so nothing from the locked pack
							// can be chosen.
							setEnergyIcons(REMOVE_ALL);
						}
					});

					// lockPack covers the back key and touches outside the dialog, which bypass
					// both buttons.
					myAlertDialog.setOnCancelListener(lockPack);
					myAlertDialog.show();


				}
			}
		});

		btnOther = (Button)findViewById(R.id.otherBtn);
		btnOther.setBackgroundColor(Color.LTGRAY);
		btnOther.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Other preselects style 1, Nouveau, and shows both styles; like Japanese, it does
				// not click an element, so the gallery is not refilled here.
				btnCountryClicked = btnOther;
				btnStyleClicked = btnStyle1;
				btnStyle1.setBackgroundColor(Color.GRAY);
				btnStyle2.setBackgroundColor(Color.LTGRAY);
				btnOther.setBackgroundColor(Color.GRAY);
				btnAmerican.setBackgroundColor(Color.LTGRAY);
				btnJapanese.setBackgroundColor(Color.LTGRAY);
				btnStyle1.setText("Nouveau");
				btnStyle2.setText("Trainers & Energy");

				// if btnStyle2 is Invisible, make it visible
				if (btnStyle1.getVisibility() == View.GONE) btnStyle1.setVisibility(View.VISIBLE);
				if (btnStyle2.getVisibility() == View.GONE) btnStyle2.setVisibility(View.VISIBLE);

				setEnergyIcons(CHANGE_TO_NOUVEAU);

				// The Nouveau lock uses its own preference file and key, and onActivityResult
				// writes the same pair for UNLOCK_OTHERS_NOUVEAU.
				SharedPreferences settings = getSharedPreferences("IS_OTHERS_NOUVEAU_UNLOCKED", 0);
				boolean isOthersNouveauUnlocked = settings.getBoolean("isOthersNouveauUnlocked", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);				
				if (isOthersNouveauUnlocked == false) 
				{
					AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CardResourceEditTemplateActivity.this);
					myAlertDialog.setTitle(getString(R.string.dialog_title_locked));
					myAlertDialog.setMessage(getString(R.string.dialog_message_nouveau_locked));

					myAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							Intent inOtNvBuy = new Intent(CardResourceEditTemplateActivity.this, 
									InAppBilling.class);
							inOtNvBuy.putExtra("param", "nouveauset001");
							// The result returns to onActivityResult under UNLOCK_OTHERS_NOUVEAU,
							// which sets isOthersNouveauUnlocked when the purchase succeeds.
							startActivityForResult(inOtNvBuy, UNLOCK_OTHERS_NOUVEAU);
						}
					}); 

					myAlertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							// do something when the Cancel button is clicked
							arg0.dismiss();
							setEnergyIcons(REMOVE_ALL);
						}
					});                

					myAlertDialog.setOnCancelListener(lockPack);
					myAlertDialog.show(); 
				}

			}
		});

		btnStyle1 = (Button)findViewById(R.id.styleBtn1);
		btnStyle1.setBackgroundColor(Color.GRAY);
		btnStyle1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first style button stands for Gym, Advance or Nouveau depending on the
				// country. The branch is chosen by its current text, so this handler must compare
				// against the same literals the country handlers set.
				btnStyleClicked = btnStyle1;
				btnStyle1.setBackgroundColor(Color.GRAY);
				btnStyle2.setBackgroundColor(Color.LTGRAY);                

				// check if it's Japanese > Advance = unlocked, when pressed (if it's locked, ask user to unlock it)
				if ("Gym".equals(btnStyle1.getText())){
					// Gym has no lock, so only the icons change; no element is clicked, so the
					// gallery refills on the next element tap.
					setEnergyIcons(CHANGE_TO_GYM);
				} else if ("Advance".equals(btnStyle1.getText())){
					setEnergyIcons(CHANGE_TO_ADVANCE);
					SharedPreferences settings = getSharedPreferences("IS_JAP_ADVANCE_UNLOCKED", 0);
					boolean isJapAdvUnlocked = settings.getBoolean("isJapAdvUnlocked", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
					if (isJapAdvUnlocked == false) {

						AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CardResourceEditTemplateActivity.this);
						myAlertDialog.setTitle(getString(R.string.dialog_title_locked));
						myAlertDialog.setMessage(getString(R.string.dialog_message_jap_adv_locked));

						myAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent inJapAdvBuy = new Intent(CardResourceEditTemplateActivity.this, 
										InAppBilling.class);
								inJapAdvBuy.putExtra("param", "japaneseadvance001");
								startActivityForResult(inJapAdvBuy,UNLOCK_JAP_ADVANCE);
							}
						}); 

						myAlertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// do something when the Cancel button is clicked
								arg0.dismiss();
								setEnergyIcons(REMOVE_ALL);
							}
						});                

						myAlertDialog.setOnCancelListener(lockPack);
						myAlertDialog.show();
					}
				} else if ("Nouveau".equals(btnStyle1.getText())) {
					// The same lock check as the Other country button, so a user who reselects
					// Nouveau after cancelling is asked again.
					setEnergyIcons(CHANGE_TO_NOUVEAU);
					SharedPreferences settings = getSharedPreferences("IS_OTHERS_NOUVEAU_UNLOCKED",0);
					boolean isOthersNouveauUnlocked = settings.getBoolean("isOthersNouveauUnlocked", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
					if (isOthersNouveauUnlocked == false) {

						AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CardResourceEditTemplateActivity.this);
						myAlertDialog.setTitle(getString(R.string.dialog_title_locked));
						myAlertDialog.setMessage(getString(R.string.dialog_message_nouveau_locked));

						myAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent inOtNvBuy = new Intent(CardResourceEditTemplateActivity.this, 
										InAppBilling.class);
								inOtNvBuy.putExtra("param", "nouveauset001");
								startActivityForResult(inOtNvBuy, UNLOCK_OTHERS_NOUVEAU);
							}
						}); 

						myAlertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// do something when the Cancel button is clicked
								arg0.dismiss();
								setEnergyIcons(REMOVE_ALL);
							}
						});                

						myAlertDialog.setOnCancelListener(lockPack);
						myAlertDialog.show();
					}
				}
			}
		});
		// Style 1 is selected at start to match the American country button.
		btnStyleClicked = btnStyle1;

		btnStyle2 = (Button)findViewById(R.id.styleBtn2);
		btnStyle2.setBackgroundColor(Color.LTGRAY);
		// The second style starts hidden because American, the starting country, has a single
		// style; the Japanese and Other handlers show it again.
		btnStyle2.setVisibility(View.GONE);
		btnStyle2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The second style button is only visible for Japanese (Imakuni) and Other
				// (Trainers & Energy), so those are the only texts it checks.
				btnStyleClicked = btnStyle2;
				btnStyle2.setBackgroundColor(Color.GRAY);
				btnStyle1.setBackgroundColor(Color.LTGRAY);               

				if ("Imakuni".equals(btnStyle2.getText())) {
					setEnergyIcons(CHANGE_TO_IMAKUNI);
					// Imakuni has its own preference file and key, written by onActivityResult for
					// UNLOCK_JAP_IMAKUNI.
					SharedPreferences settings = getSharedPreferences("IS_JAP_IMAKUNI_UNLOCKED",0);
					boolean isJapImakuniUnlocked = settings.getBoolean("isJapImakuniUnlocked", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
					if (isJapImakuniUnlocked == false) {

						AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CardResourceEditTemplateActivity.this);
						myAlertDialog.setTitle(getString(R.string.dialog_title_locked));
						myAlertDialog.setMessage(getString(R.string.dialog_message_jap_imakuni_locked));

						myAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent inJapImBuy = new Intent(CardResourceEditTemplateActivity.this, 
										InAppBilling.class);
								inJapImBuy.putExtra("param", "japaneseimakuni001");
								startActivityForResult(inJapImBuy, UNLOCK_JAP_IMAKUNI);
							}
						}); 

						myAlertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// do something when the Cancel button is clicked
								arg0.dismiss();
								setEnergyIcons(REMOVE_ALL);
							}
						});                

						myAlertDialog.setOnCancelListener(lockPack);
						myAlertDialog.show();
					}				

				} else if ("Trainers & Energy".equals(btnStyle2.getText())) {
					setEnergyIcons(CHANGE_TO_TRAINERS);

					// Trainers & Energy also has its own preference file and key, written by
					// onActivityResult for UNLOCK_OTHERS_TNE.
					SharedPreferences settings = getSharedPreferences("IS_OTHERS_TNE_UNLOCKED",0);
					boolean isOthersTNEUnlocked = settings.getBoolean("isOthersTNEUnlocked", CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
					if (isOthersTNEUnlocked == false) {

						AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(CardResourceEditTemplateActivity.this);
						myAlertDialog.setTitle(getString(R.string.dialog_title_locked));
						myAlertDialog.setMessage(getString(R.string.dialog_message_others_tne_locked));
						myAlertDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								Intent inNvTNEBuy = new Intent(CardResourceEditTemplateActivity.this, 
										InAppBilling.class);
								inNvTNEBuy.putExtra("param", "trainersnenergyset001");
								startActivityForResult(inNvTNEBuy, UNLOCK_OTHERS_TNE);
							}
						});                

						myAlertDialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								// do something when the Cancel button is clicked
								arg0.dismiss();
								setEnergyIcons(REMOVE_ALL);
							}
						});                

						myAlertDialog.setOnCancelListener(lockPack);
						myAlertDialog.show();

					}
				}
			}
		});

		btnElement1 = (ImageButton)findViewById(R.id.elementBtn1);
		btnElement1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Element handlers compare the selected buttons by reference, not by text, and
				// pick the code for the current country and style. For example, Japanese with
				// style 2 selected loads COLORLESS_JAPANESE_IMAKUNI, a list of twelve keys.
				btnElementClicked = btnElement1;
				// btnElementClicked is recorded first so the tasks started by setGalleryTemplates
				// take this button as their starting element.
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(COLORLESS_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(COLORLESS_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(COLORLESS_JAPANESE_IMAKUNI);
				}
				else if (btnCountryClicked == btnOther)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(HOLY_OTHER_NOUVEAU);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(ENERGY_OTHER_TRAINERS);
				}
			}
		});

		btnElement2 = (ImageButton)findViewById(R.id.elementBtn2);
		btnElement2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement2;
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(DARKNESS_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(DARKNESS_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(DARKNESS_JAPANESE_IMAKUNI);
				}
				else if (btnCountryClicked == btnOther)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(GOTHIC_OTHER_NOUVEAU);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(RULE_OTHER_TRAINERS);
				}
			}
		});

		btnElement3 = (ImageButton)findViewById(R.id.elementBtn3);
		btnElement3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement3;
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(FIGHTING_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(FIGHTING_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(FIGHTING_JAPANESE_IMAKUNI);
				}
				else if (btnCountryClicked == btnOther)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(GHOST_OTHER_NOUVEAU);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(ILLUSTRATOR_OTHER_TRAINERS);
				}
			}
		});

		btnElement4 = (ImageButton)findViewById(R.id.elementBtn4);
		btnElement4.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement4;
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(FIRE_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(FIRE_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(FIRE_JAPANESE_IMAKUNI);
				}
				else if (btnCountryClicked == btnOther)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(BUG_OTHER_NOUVEAU);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(STADIUM_OTHER_TRAINERS);
				}
			}
		});

		btnElement5 = (ImageButton)findViewById(R.id.elementBtn5);
		btnElement5.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement5;
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(GRASS_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(GRASS_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(GRASS_JAPANESE_IMAKUNI);
				}
				else if (btnCountryClicked == btnOther)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(DRAGON_OTHER_NOUVEAU);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(SUPPORTER_OTHER_TRAINERS);
				}
			}
		});

		btnElement6 = (ImageButton)findViewById(R.id.elementBtn6);
		btnElement6.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement6;
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(LIGHTNING_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(LIGHTNING_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(LIGHTNING_JAPANESE_IMAKUNI);
				}
				else if (btnCountryClicked == btnOther)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(RADIOACTIVE_OTHER_NOUVEAU);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(TRAINER_OTHER_TRAINERS);
				}
			}
		});

		btnElement7 = (ImageButton)findViewById(R.id.elementBtn7);
		btnElement7.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement7;
				// Other with style 2 has no branch here; setEnergyIcons hides this button for
				// Trainers & Energy, so the case is not reached from the screen.
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(METAL_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(METAL_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(METAL_JAPANESE_IMAKUNI);
				}
				else if (btnCountryClicked == btnOther)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(ICE_OTHER_NOUVEAU);
				}
			}
		});

		btnElement8 = (ImageButton)findViewById(R.id.elementBtn8);
		btnElement8.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement8;
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(PSYCHIC_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(PSYCHIC_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(PSYCHIC_JAPANESE_IMAKUNI);
				}
				else if (btnCountryClicked == btnOther)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(LOVE_OTHER_NOUVEAU);
				}
			}
		});

		btnElement9 = (ImageButton)findViewById(R.id.elementBtn9);
		btnElement9.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement9;
				// Only American and Japanese are handled; both Other styles hide this button.
				if (btnCountryClicked == btnAmerican)
					setGalleryTemplates(WATER_AMERICAN_GYM);
				else if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(WATER_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(WATER_JAPANESE_IMAKUNI);
				}
			}
		});

		btnElement10 = (ImageButton)findViewById(R.id.elementBtn10);
		btnElement10.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				btnElementClicked = btnElement10;
				// Only Japanese is handled, because setEnergyIcons shows this button only for
				// Advance and Imakuni.
				if (btnCountryClicked == btnJapanese)
				{
					if (btnStyleClicked == btnStyle1)
						setGalleryTemplates(SPECIAL_JAPANESE_ADVANCE);
					else if (btnStyleClicked == btnStyle2)
						setGalleryTemplates(SPECIAL_JAPANESE_IMAKUNI);
				}
			}
		});

		Gallery g = (Gallery) findViewById(R.id.templatesGl);
		// The gallery and the download tasks share this one adapter: tasks add templates to it,
		// and setGalleryTemplates empties it.
		g.setAdapter(this.templateAdapter);	        
		
		// Click handler for Template gallery
		g.setOnItemClickListener(new OnItemClickListener() 
		{
			public void onItemClick(AdapterView parent, View v, int position,long id) 
			{
				// The setting dialog is shown just before finish; onDestroy cancels it if it is
				// still showing.
				showDialog(SETTING_TEMPLATE);

				// Store the selected template id into an intent, and return it to the caller
				TemplateAdapter tempAdap = (TemplateAdapter) parent.getAdapter();
				// The item is a TemplateResource whose resource ID is the row a download task
				// inserted or the one read back from the database.
				TemplateResource temp = (TemplateResource) tempAdap.getItem(position);   		
				Intent intent = new Intent();
				intent.putExtra("templateID", temp.getResourceID());
				// The caller receives the ID under the extra "templateID" with RESULT_OK.
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		setEnergyIcons(CHANGE_TO_GYM);
		// This first load runs only after every button and the gallery adapter exist.
		btnElement1.performClick();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A flag is written only when the request code matches and the result equals
		// CardResourceNameListActivity.UNLOCKCODE; commit writes it synchronously, so the next
		// lock check sees it.
		if  (requestCode == UNLOCK_JAP_ADVANCE && resultCode == CardResourceNameListActivity.UNLOCKCODE) {
			System.out.println("UNLOCK_JAP_ADVANCE="+UNLOCK_JAP_ADVANCE);
			SharedPreferences settings = getSharedPreferences("IS_JAP_ADVANCE_UNLOCKED", 0);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isJapAdvUnlocked", true);
			edit.commit();
		}
		if  (requestCode == UNLOCK_JAP_IMAKUNI && resultCode == CardResourceNameListActivity.UNLOCKCODE) {
			System.out.println("UNLOCK_JAP_IMAKUNI="+UNLOCK_JAP_IMAKUNI);
			SharedPreferences settings = getSharedPreferences("IS_JAP_IMAKUNI_UNLOCKED", 0);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isJapImakuniUnlocked", true);
			edit.commit();
		}
		if  (requestCode == UNLOCK_OTHERS_TNE && resultCode == CardResourceNameListActivity.UNLOCKCODE) {
			System.out.println("UNLOCK_OTHERS_TNE="+UNLOCK_OTHERS_TNE);
			SharedPreferences settings = getSharedPreferences("IS_OTHERS_TNE_UNLOCKED", 0);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isOthersTNEUnlocked", true);
			edit.commit();
		}
		if  (requestCode == UNLOCK_OTHERS_NOUVEAU && resultCode == CardResourceNameListActivity.UNLOCKCODE) {
			System.out.println("UNLOCK_OTHERS_NOUVEAU="+UNLOCK_OTHERS_NOUVEAU);
			SharedPreferences settings = getSharedPreferences("IS_OTHERS_NOUVEAU_UNLOCKED", 0);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isOthersNouveauUnlocked", true);
			edit.commit();
		}
		// A purchase that did not go through leaves the pack locked, as the dialog's cancel does
		if (resultCode != CardResourceNameListActivity.UNLOCKCODE)
			setEnergyIcons(REMOVE_ALL);
	}

	protected void setGalleryTemplates(int changeTo)
	{
		// The adapter is emptied and redrawn first, so templates from the previous selection
		// vanish even when the new code yields no keys.
		this.templateAdapter.removeAll();
		this.templateAdapter.notifyDataSetChanged();

		// An unknown code gives an empty list, so nothing is started and the gallery stays empty.
		ArrayList<String> templateURLs = getTemplateURLs(changeTo); 

		System.out.println("templateURLstemplateURLs "+ templateURLs + "  changeTo  "+changeTo);
		if (templateURLs != null && templateURLs.size() > 0)
		{
			// Set before any task starts, because a task's onPostExecute compares the adapter
			// count against this value. For example, COLORLESS_JAPANESE_ADVANCE gives three keys,
			// so the dialog closes once three templates are in the gallery.
			this.currentTaskCount = templateURLs.size();
			for (int i = 0; i < templateURLs.size(); i++)
			{
				this.template = new TemplateResource();
				this.template.setURLData(templateURLs.get(i));
				try
				{
	        	this.downloadingThreadCount++;	        	
	        	// Example: with 15 tasks running and three keys, key 0 raises the count to 16 and
	        	// starts; key 1 raises it to 17, above the limit, so the count drops back to 16,
	        	// currentTaskCount becomes 1, and the loop ends with only one result awaited.
	        	if (this.downloadingThreadCount > DOWNLOADING_THREAD_LIMIT)
	        	{
	    			Toast.makeText(this, "Please wait for other downloads to finish first. Thanks!", Toast.LENGTH_LONG).show();
	    			this.downloadingThreadCount--;
	    			this.currentTaskCount = i; // only the downloads started are waited for
	    			return;
	        	}
	        	// The loading dialog is shown once per fill. showDialog runs before the first
	        	// execute, so dialog is set by the time any onPostExecute reads it.
	        	if (this.dialog == null || !this.dialog.isShowing()) {
					this.showDialog(LOAD_TEMPLATES);
	        	}			
					// Check if data exists in saved data
					String[] strData = templateURLs.get(i).split("\\|");

					// The five fields go to the query unchanged, including encoded spaces, so they
					// match the rows insertPokeStage stores with the same fields.
					Cursor pokeStageCursor = this.databaseAdapter.selectPokeStageReturnTemplateIDAndImage(strData[0], strData[1], strData[2], strData[3], strData[4]);
					// startManagingCursor ties the cursor to the activity's lifecycle, so it is
					// closed with the activity.
					this.startManagingCursor(pokeStageCursor);
					// A stored match supplies the image bytes and a nonzero resource ID, which
					// makes the task return without going to the network.
					if (pokeStageCursor != null && pokeStageCursor.getCount() > 0)
					{
						// Retrieve data
						this.template.setBytes(pokeStageCursor.getBlob(1));
						this.template.setResourceID(pokeStageCursor.getInt(0));
					}

					// Each key gets its own TemplateResource object, so the field being
					// overwritten on the next pass does not affect the task already holding this
					// one.
					this.downloadAsyncTask = new DownloadTemplatesTask().execute(this.template);
				}
				catch (RejectedExecutionException err)
				{
	    			// The executor throws RejectedExecutionException when it cannot queue another
	    			// task; the loop goes on to the next key.
	    			Toast.makeText(this, "You ran too many download threads. Please restart pokemaker. Thanks!", Toast.LENGTH_LONG).show();
				}
			}			
		}
	}

	/**
	 * Maps a category code to its keys, each of the form country|style|element|variant|stage. The
	 * keys are both the database lookup fields and the parts of the download file name, so spaces
	 * are written already encoded as %20. Tasks finish in any order, so the gallery shows
	 * templates in completion order, not in list order.
	 */
	private ArrayList<String> getTemplateURLs(int i) {

		ArrayList<String> toReturn = new ArrayList<String>();

		switch(i) {
			// Colorless Uses
	case COLORLESS_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Colorless|Normal|Basic"); 
		toReturn.add("Japanese|Advance|Colorless|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Colorless|Normal|Stage%202"); 
		break;
	case COLORLESS_AMERICAN_GYM: 
		toReturn.add("American|Gym|Colorless|Normal|Basic");
		toReturn.add("American|Gym|Colorless|Normal|Stage%201");
		toReturn.add("American|Gym|Colorless|Normal|Stage%202");
		break;	
	case COLORLESS_JAPANESE_IMAKUNI: 
		// For Imakuni the fourth field names a sub-style, Advance, American, Gym or Universal,
		// with three stages each, giving twelve keys.
		toReturn.add("Japanese|Imakuni|Colorless|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Colorless|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Colorless|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Colorless|American|Basic");
		toReturn.add("Japanese|Imakuni|Colorless|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Colorless|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Colorless|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Colorless|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Colorless|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Colorless|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Colorless|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Colorless|Universal|Stage%202");
		break;
	case HOLY_OTHER_NOUVEAU: 
		// Nouveau sets use five sub-styles with three stages each, fifteen keys per element.
		toReturn.add("Other|Nouveau|Holy|American|Basic");
		toReturn.add("Other|Nouveau|Holy|American|Stage%201");
		toReturn.add("Other|Nouveau|Holy|American|Stage%202");
		toReturn.add("Other|Nouveau|Holy|Gym|Basic");
		toReturn.add("Other|Nouveau|Holy|Gym|Stage%201");
		toReturn.add("Other|Nouveau|Holy|Gym|Stage%202");
		toReturn.add("Other|Nouveau|Holy|Gym-Neo|Basic");
		toReturn.add("Other|Nouveau|Holy|Gym-Neo|Stage%201");
		toReturn.add("Other|Nouveau|Holy|Gym-Neo|Stage%202");
		toReturn.add("Other|Nouveau|Holy|Japanese|Basic");
		toReturn.add("Other|Nouveau|Holy|Japanese|Stage%201");
		toReturn.add("Other|Nouveau|Holy|Japanese|Stage%202");
		toReturn.add("Other|Nouveau|Holy|Universal|Basic");
		toReturn.add("Other|Nouveau|Holy|Universal|Stage%201");
		toReturn.add("Other|Nouveau|Holy|Universal|Stage%202");
		break;	
	case ENERGY_OTHER_TRAINERS: 
		// Energy keys end in Basic or Special instead of a stage, across three variants, giving
		// six keys.
		toReturn.add("Other|TrainersandEnergy|Energy|Classic|Basic");
		toReturn.add("Other|TrainersandEnergy|Energy|Classic|Special");
		toReturn.add("Other|TrainersandEnergy|Energy|Ecard|Basic");
		toReturn.add("Other|TrainersandEnergy|Energy|Ecard|Special");
		toReturn.add("Other|TrainersandEnergy|Energy|Vs|Basic");
		toReturn.add("Other|TrainersandEnergy|Energy|Vs|Special");
		break;
		// Darkness Uses
	case DARKNESS_AMERICAN_GYM: 
		toReturn.add("American|Gym|Darkness|Normal|Basic");
		toReturn.add("American|Gym|Darkness|Normal|Stage%201");
		toReturn.add("American|Gym|Darkness|Normal|Stage%202");
		break;
	case DARKNESS_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Darkness|Normal|Basic");
		toReturn.add("Japanese|Advance|Darkness|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Darkness|Normal|Stage%202");
		break;
	case DARKNESS_JAPANESE_IMAKUNI: 
		toReturn.add("Japanese|Imakuni|Darkness|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Darkness|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Darkness|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Darkness|American|Basic");
		toReturn.add("Japanese|Imakuni|Darkness|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Darkness|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Darkness|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Darkness|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Darkness|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Darkness|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Darkness|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Darkness|Universal|Stage%202");
		break;
	case GOTHIC_OTHER_NOUVEAU: 
		toReturn.add("Other|Nouveau|Gothic|American|Basic");
		toReturn.add("Other|Nouveau|Gothic|American|Stage%201");
		toReturn.add("Other|Nouveau|Gothic|American|Stage%202");
		toReturn.add("Other|Nouveau|Gothic|Gym|Basic");
		toReturn.add("Other|Nouveau|Gothic|Gym|Stage%201");
		toReturn.add("Other|Nouveau|Gothic|Gym|Stage%202");
		toReturn.add("Other|Nouveau|Gothic|Gym-Neo|Basic");
		toReturn.add("Other|Nouveau|Gothic|Gym-Neo|Stage%201");
		toReturn.add("Other|Nouveau|Gothic|Gym-Neo|Stage%202");
		toReturn.add("Other|Nouveau|Gothic|Japanese|Basic");
		toReturn.add("Other|Nouveau|Gothic|Japanese|Stage%201");
		toReturn.add("Other|Nouveau|Gothic|Japanese|Stage%202");
		toReturn.add("Other|Nouveau|Gothic|Universal|Basic");
		toReturn.add("Other|Nouveau|Gothic|Universal|Stage%201");
		toReturn.add("Other|Nouveau|Gothic|Universal|Stage%202");
		break;	
	case RULE_OTHER_TRAINERS: 
		// Trainer-type keys end in a finish, Normal, Refractor or Reverse Holo, instead of a
		// stage.
		toReturn.add("Other|TrainersandEnergy|Extra%20Rule|Classic|Normal");
		toReturn.add("Other|TrainersandEnergy|Extra%20Rule|Classic|Refractor");
		toReturn.add("Other|TrainersandEnergy|Extra%20Rule|Classic|Reverse%20Holo");
		break;
		// Fighting Uses
	case FIGHTING_AMERICAN_GYM: 
		toReturn.add("American|Gym|Fighting|Normal|Basic");
		toReturn.add("American|Gym|Fighting|Normal|Stage%201");
		toReturn.add("American|Gym|Fighting|Normal|Stage%202");
		break;
	case FIGHTING_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Fighting|Normal|Basic");
		toReturn.add("Japanese|Advance|Fighting|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Fighting|Normal|Stage%202");
		break;
	case FIGHTING_JAPANESE_IMAKUNI: 
		toReturn.add("Japanese|Imakuni|Fighting|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Fighting|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Fighting|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Fighting|American|Basic");
		toReturn.add("Japanese|Imakuni|Fighting|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Fighting|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Fighting|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Fighting|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Fighting|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Fighting|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Fighting|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Fighting|Universal|Stage%202");
		break;
	case GHOST_OTHER_NOUVEAU: 
		toReturn.add("Other|Nouveau|Ghost|American|Basic");
		toReturn.add("Other|Nouveau|Ghost|American|Stage%201");
		toReturn.add("Other|Nouveau|Ghost|American|Stage%202");
		toReturn.add("Other|Nouveau|Ghost|Gym|Basic");
		toReturn.add("Other|Nouveau|Ghost|Gym|Stage%201");
		toReturn.add("Other|Nouveau|Ghost|Gym|Stage%202");
		toReturn.add("Other|Nouveau|Ghost|Gym-Neo|Basic");
		toReturn.add("Other|Nouveau|Ghost|Gym-Neo|Stage%201");
		toReturn.add("Other|Nouveau|Ghost|Gym-Neo|Stage%202");
		toReturn.add("Other|Nouveau|Ghost|Japanese|Basic");
		toReturn.add("Other|Nouveau|Ghost|Japanese|Stage%201");
		toReturn.add("Other|Nouveau|Ghost|Japanese|Stage%202");
		toReturn.add("Other|Nouveau|Ghost|Universal|Basic");
		toReturn.add("Other|Nouveau|Ghost|Universal|Stage%201");
		toReturn.add("Other|Nouveau|Ghost|Universal|Stage%202");
		break;	
	case ILLUSTRATOR_OTHER_TRAINERS: 
		toReturn.add("Other|TrainersandEnergy|Illustrator|Classic|Normal");
		toReturn.add("Other|TrainersandEnergy|Illustrator|Classic|Refractor");
		toReturn.add("Other|TrainersandEnergy|Illustrator|Classic|Reverse%20Holo");
		break;
		// Fire Uses
	case FIRE_AMERICAN_GYM: 
		// This set lists two keys, so a fill for it waits for two templates.
		toReturn.add("American|Gym|Fire|Normal|Stage%201");
		toReturn.add("American|Gym|Fire|Normal|Stage%202");
		break;
	case FIRE_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Fire|Normal|Basic");
		toReturn.add("Japanese|Advance|Fire|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Fire|Normal|Stage%202");
		break;
	case FIRE_JAPANESE_IMAKUNI: 
		toReturn.add("Japanese|Imakuni|Fire|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Fire|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Fire|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Fire|American|Basic");
		toReturn.add("Japanese|Imakuni|Fire|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Fire|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Fire|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Fire|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Fire|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Fire|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Fire|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Fire|Universal|Stage%202");
		break;
	case BUG_OTHER_NOUVEAU: 
		toReturn.add("Other|Nouveau|Bug|American|Basic");
		toReturn.add("Other|Nouveau|Bug|American|Stage%201");
		toReturn.add("Other|Nouveau|Bug|American|Stage%202");
		toReturn.add("Other|Nouveau|Bug|Gym|Basic");
		toReturn.add("Other|Nouveau|Bug|Gym|Stage%201");
		toReturn.add("Other|Nouveau|Bug|Gym|Stage%202");
		toReturn.add("Other|Nouveau|Bug|Gym-Neo|Basic");
		toReturn.add("Other|Nouveau|Bug|Gym-Neo|Stage%201");
		toReturn.add("Other|Nouveau|Bug|Gym-Neo|Stage%202");
		toReturn.add("Other|Nouveau|Bug|Japanese|Basic");
		toReturn.add("Other|Nouveau|Bug|Japanese|Stage%201");
		toReturn.add("Other|Nouveau|Bug|Japanese|Stage%202");
		toReturn.add("Other|Nouveau|Bug|Universal|Basic");
		toReturn.add("Other|Nouveau|Bug|Universal|Stage%201");
		toReturn.add("Other|Nouveau|Bug|Universal|Stage%202");
		break;	
	case STADIUM_OTHER_TRAINERS: 
		toReturn.add("Other|TrainersandEnergy|Stadium|Classic|Normal");
		toReturn.add("Other|TrainersandEnergy|Stadium|Classic|Refractor");
		toReturn.add("Other|TrainersandEnergy|Stadium|Classic|Reverse%20Holo");
		break;
		// Grass Uses
	case GRASS_AMERICAN_GYM: 
		toReturn.add("American|Gym|Grass|Normal|Basic");
		toReturn.add("American|Gym|Grass|Normal|Stage%201");
		toReturn.add("American|Gym|Grass|Normal|Stage%202");			
		break;
	case GRASS_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Grass|Normal|Basic");
		toReturn.add("Japanese|Advance|Grass|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Grass|Normal|Stage%202");
		break;
	case GRASS_JAPANESE_IMAKUNI: 
		toReturn.add("Japanese|Imakuni|Grass|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Grass|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Grass|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Grass|American|Basic");
		toReturn.add("Japanese|Imakuni|Grass|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Grass|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Grass|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Grass|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Grass|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Grass|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Grass|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Grass|Universal|Stage%202");
		break;
	case DRAGON_OTHER_NOUVEAU: 
		toReturn.add("Other|Nouveau|Dragon|American|Basic"); 
		toReturn.add("Other|Nouveau|Dragon|American|Stage%201");
		toReturn.add("Other|Nouveau|Dragon|American|Stage%202"); 
		toReturn.add("Other|Nouveau|Dragon|Gym|Basic");
		toReturn.add("Other|Nouveau|Dragon|Gym|Stage%201"); 
		toReturn.add("Other|Nouveau|Dragon|Gym|Stage%202"); 
		toReturn.add("Other|Nouveau|Dragon|Gym-Neo|Basic");
		toReturn.add("Other|Nouveau|Dragon|Gym-Neo|Stage%201");
		toReturn.add("Other|Nouveau|Dragon|Gym-Neo|Stage%202");
		toReturn.add("Other|Nouveau|Dragon|Japanese|Basic");
		toReturn.add("Other|Nouveau|Dragon|Japanese|Stage%201");
		toReturn.add("Other|Nouveau|Dragon|Japanese|Stage%202");
		toReturn.add("Other|Nouveau|Dragon|Universal|Basic");
		toReturn.add("Other|Nouveau|Dragon|Universal|Stage%201");
		toReturn.add("Other|Nouveau|Dragon|Universal|Stage%202");
		break;
	case SUPPORTER_OTHER_TRAINERS: 
		toReturn.add("Other|TrainersandEnergy|Supporter|Classic|Normal");
		toReturn.add("Other|TrainersandEnergy|Supporter|Classic|Refractor");
		toReturn.add("Other|TrainersandEnergy|Supporter|Classic|Reverse%20Holo");
		break;
		
		// Lightning Uses
	case LIGHTNING_AMERICAN_GYM: 
		toReturn.add("American|Gym|Lightning|Normal|Basic");
		toReturn.add("American|Gym|Lightning|Normal|Stage%201");
		toReturn.add("American|Gym|Lightning|Normal|Stage%202");
		break;
	case LIGHTNING_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Lightning|Normal|Basic");
		toReturn.add("Japanese|Advance|Lightning|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Lightning|Normal|Stage%202");
		break;
	case LIGHTNING_JAPANESE_IMAKUNI: 
		toReturn.add("Japanese|Imakuni|Lightning|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Lightning|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Lightning|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Lightning|American|Basic");
		toReturn.add("Japanese|Imakuni|Lightning|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Lightning|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Lightning|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Lightning|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Lightning|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Lightning|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Lightning|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Lightning|Universal|Stage%202");
		break;
	case RADIOACTIVE_OTHER_NOUVEAU: 
		toReturn.add("Other|Nouveau|Radioactive|American|Basic"); 
		toReturn.add("Other|Nouveau|Radioactive|American|Stage%201");
		toReturn.add("Other|Nouveau|Radioactive|American|Stage%202");
		toReturn.add("Other|Nouveau|Radioactive|Gym|Basic");
		toReturn.add("Other|Nouveau|Radioactive|Gym|Stage%201");
		toReturn.add("Other|Nouveau|Radioactive|Gym|Stage%202");
		toReturn.add("Other|Nouveau|Radioactive|Gym-Neo|Basic");
		toReturn.add("Other|Nouveau|Radioactive|Gym-Neo|Stage%201"); 
		toReturn.add("Other|Nouveau|Radioactive|Gym-Neo|Stage%202"); 
		toReturn.add("Other|Nouveau|Radioactive|Japanese|Basic");
		toReturn.add("Other|Nouveau|Radioactive|Japanese|Stage%201");
		toReturn.add("Other|Nouveau|Radioactive|Japanese|Stage%202");
		toReturn.add("Other|Nouveau|Radioactive|Universal|Basic");
		toReturn.add("Other|Nouveau|Radioactive|Universal|Stage%201");
		toReturn.add("Other|Nouveau|Radioactive|Universal|Stage%202");
		break;
	case TRAINER_OTHER_TRAINERS: 
		toReturn.add("Other|TrainersandEnergy|Trainer|Classic|Normal");
		toReturn.add("Other|TrainersandEnergy|Trainer|Classic|Refractor");
		toReturn.add("Other|TrainersandEnergy|Trainer|Classic|Reverse%20Holo");
		toReturn.add("Other|TrainersandEnergy|Trainer|Ecard|Normal"); 
		toReturn.add("Other|TrainersandEnergy|Trainer|Ecard|Refractor");
		toReturn.add("Other|TrainersandEnergy|Trainer|Ecard|Reverse%20Holo");
		toReturn.add("Other|TrainersandEnergy|Trainer|Vs|Normal");
		toReturn.add("Other|TrainersandEnergy|Trainer|Vs|Refractor");
		toReturn.add("Other|TrainersandEnergy|Trainer|Vs|Reverse%20Holo");
		break;	
		// Metal Uses
	case METAL_AMERICAN_GYM: 
		toReturn.add("American|Gym|Metal|Normal|Basic");
		toReturn.add("American|Gym|Metal|Normal|Stage%201");
		toReturn.add("American|Gym|Metal|Normal|Stage%202");
		break;
	case METAL_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Metal|Normal|Basic");
		toReturn.add("Japanese|Advance|Metal|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Metal|Normal|Stage%202");
		break;
	case METAL_JAPANESE_IMAKUNI: 
		toReturn.add("Japanese|Imakuni|Metal|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Metal|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Metal|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Metal|American|Basic");
		toReturn.add("Japanese|Imakuni|Metal|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Metal|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Metal|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Metal|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Metal|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Metal|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Metal|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Metal|Universal|Stage%202");
		break;
	case ICE_OTHER_NOUVEAU: 
		toReturn.add("Other|Nouveau|Ice|American|Basic"); 
		toReturn.add("Other|Nouveau|Ice|American|Stage%201");
		toReturn.add("Other|Nouveau|Ice|American|Stage%202");
		toReturn.add("Other|Nouveau|Ice|Gym|Basic");
		toReturn.add("Other|Nouveau|Ice|Gym|Stage%201");
		toReturn.add("Other|Nouveau|Ice|Gym|Stage%202");
		toReturn.add("Other|Nouveau|Ice|Gym-Neo|Basic");
		toReturn.add("Other|Nouveau|Ice|Gym-Neo|Stage%201");
		toReturn.add("Other|Nouveau|Ice|Gym-Neo|Stage%202");
		toReturn.add("Other|Nouveau|Ice|Japanese|Basic");
		toReturn.add("Other|Nouveau|Ice|Japanese|Stage%201");
		toReturn.add("Other|Nouveau|Ice|Japanese|Stage%202");
		toReturn.add("Other|Nouveau|Ice|Universal|Basic");
		toReturn.add("Other|Nouveau|Ice|Universal|Stage%201");
		toReturn.add("Other|Nouveau|Ice|Universal|Stage%202");
		break;	
		
		// Psychic Uses
	case PSYCHIC_AMERICAN_GYM: 
		toReturn.add("American|Gym|Psychic|Normal|Basic");
		toReturn.add("American|Gym|Psychic|Normal|Stage%201");
		toReturn.add("American|Gym|Psychic|Normal|Stage%202");
		break;
	case PSYCHIC_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Psychic|Normal|Basic"); 
		toReturn.add("Japanese|Advance|Psychic|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Psychic|Normal|Stage%202");
		break;
	case PSYCHIC_JAPANESE_IMAKUNI: 
		toReturn.add("Japanese|Imakuni|Psychic|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Psychic|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Psychic|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Psychic|American|Basic");
		toReturn.add("Japanese|Imakuni|Psychic|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Psychic|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Psychic|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Psychic|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Psychic|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Psychic|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Psychic|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Psychic|Universal|Stage%202");
		break;	
	case LOVE_OTHER_NOUVEAU: 
		toReturn.add("Other|Nouveau|Love|American|Basic");
		toReturn.add("Other|Nouveau|Love|American|Stage%201");
		toReturn.add("Other|Nouveau|Love|American|Stage%202");
		toReturn.add("Other|Nouveau|Love|Gym|Basic");
		toReturn.add("Other|Nouveau|Love|Gym|Stage%201");
		toReturn.add("Other|Nouveau|Love|Gym|Stage%202");
		toReturn.add("Other|Nouveau|Love|Gym-Neo|Basic");
		toReturn.add("Other|Nouveau|Love|Gym-Neo|Stage%201");
		toReturn.add("Other|Nouveau|Love|Gym-Neo|Stage%202");
		toReturn.add("Other|Nouveau|Love|Japanese|Basic");
		toReturn.add("Other|Nouveau|Love|Japanese|Stage%201");
		toReturn.add("Other|Nouveau|Love|Japanese|Stage%202");
		toReturn.add("Other|Nouveau|Love|Universal|Basic");
		toReturn.add("Other|Nouveau|Love|Universal|Stage%201");
		toReturn.add("Other|Nouveau|Love|Universal|Stage%202");
		break;	
		// Water Uses
	case WATER_AMERICAN_GYM: 
		toReturn.add("American|Gym|Water|Normal|Basic");
		toReturn.add("American|Gym|Water|Normal|Stage%201");
		toReturn.add("American|Gym|Water|Normal|Stage%202");
		break;
	case WATER_JAPANESE_ADVANCE: 
		toReturn.add("Japanese|Advance|Water|Normal|Basic");
		toReturn.add("Japanese|Advance|Water|Normal|Stage%201");
		toReturn.add("Japanese|Advance|Water|Normal|Stage%202");
		break;
	case WATER_JAPANESE_IMAKUNI: 
		toReturn.add("Japanese|Imakuni|Water|Advance|Basic");
		toReturn.add("Japanese|Imakuni|Water|Advance|Stage%201");
		toReturn.add("Japanese|Imakuni|Water|Advance|Stage%202");
		toReturn.add("Japanese|Imakuni|Water|American|Basic");
		toReturn.add("Japanese|Imakuni|Water|American|Stage%201");
		toReturn.add("Japanese|Imakuni|Water|American|Stage%202");
		toReturn.add("Japanese|Imakuni|Water|Gym|Basic");
		toReturn.add("Japanese|Imakuni|Water|Gym|Stage%201");
		toReturn.add("Japanese|Imakuni|Water|Gym|Stage%202");
		toReturn.add("Japanese|Imakuni|Water|Universal|Basic");
		toReturn.add("Japanese|Imakuni|Water|Universal|Stage%201");
		toReturn.add("Japanese|Imakuni|Water|Universal|Stage%202");
		break;
		// Special Uses
	case SPECIAL_JAPANESE_ADVANCE: 
		// The Special set is a single key, so the gallery fill waits for one template.
		toReturn.add("Japanese|Advance|Special|Special|Trainer");
		break;
	case SPECIAL_JAPANESE_IMAKUNI: 
		// The Imakuni Special set has two keys, one ending in Trainer and one in Energy.
		toReturn.add("Japanese|Imakuni|Special|Special|Trainer");
		toReturn.add("Japanese|Imakuni|Special|Special|Energy");
		break;
		}
		return toReturn;
	}

	/*
	 * Checks if the user is online
	 */
	public boolean isOnline() {
		// getActiveNetworkInfo returns null when no network is active; a connection that is still
		// being set up counts as online, so a later download may still fail with an IOException.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}


	/**
	 * Style codes first call itself with ADD_ALL to show every button, then set the images and
	 * hide the slots the style has no codes for. Visible buttons: Gym 9, Advance 10, Nouveau 8,
	 * Imakuni 10, Trainers & Energy 6.
	 */
	private void setEnergyIcons(int changeTo) {

		if (changeTo == REMOVE_ALL) {

			this.btnElement1.setVisibility(View.GONE);
			this.btnElement2.setVisibility(View.GONE);
			this.btnElement3.setVisibility(View.GONE);
			this.btnElement4.setVisibility(View.GONE);
			this.btnElement5.setVisibility(View.GONE);
			this.btnElement6.setVisibility(View.GONE);
			this.btnElement7.setVisibility(View.GONE);
			this.btnElement8.setVisibility(View.GONE);
			this.btnElement9.setVisibility(View.GONE);
			this.btnElement10.setVisibility(View.GONE);
		}
		else if (changeTo == ADD_ALL) {

			this.btnElement1.setVisibility(View.VISIBLE);
			this.btnElement2.setVisibility(View.VISIBLE);
			this.btnElement3.setVisibility(View.VISIBLE);
			this.btnElement4.setVisibility(View.VISIBLE);
			this.btnElement5.setVisibility(View.VISIBLE);
			this.btnElement6.setVisibility(View.VISIBLE);
			this.btnElement7.setVisibility(View.VISIBLE);
			this.btnElement8.setVisibility(View.VISIBLE);
			this.btnElement9.setVisibility(View.VISIBLE);
			this.btnElement10.setVisibility(View.VISIBLE);
		}
		else if (changeTo == CHANGE_TO_GYM || changeTo == CHANGE_TO_ADVANCE ) {

			setEnergyIcons(ADD_ALL);
			btnElement1.setImageResource(R.drawable.icon_colorless);
			btnElement2.setImageResource(R.drawable.icon_darkness);
			btnElement3.setImageResource(R.drawable.icon_fighting);
			btnElement4.setImageResource(R.drawable.icon_fire);
			btnElement5.setImageResource(R.drawable.icon_grass);

			if (btnElement6.getVisibility() == View.GONE) { btnElement6.setVisibility(View.VISIBLE); }
			if (btnElement7.getVisibility() == View.GONE) { btnElement7.setVisibility(View.VISIBLE); }
			if (btnElement8.getVisibility() == View.GONE) { btnElement8.setVisibility(View.VISIBLE); }
			if (btnElement9.getVisibility() == View.GONE) { btnElement9.setVisibility(View.VISIBLE); }

			// American Gym has no Special code, so the tenth button is hidden, while Advance shows
			// it with the Special icon.
			if (changeTo == CHANGE_TO_GYM && btnElement10.getVisibility() == View.VISIBLE)
				btnElement10.setVisibility(View.GONE);
			else if (changeTo == CHANGE_TO_ADVANCE) { 
				btnElement10.setVisibility(View.VISIBLE);
				btnElement10.setImageResource(R.drawable.icon_special);
			}

			btnElement6.setImageResource(R.drawable.icon_lightning);
			btnElement7.setImageResource(R.drawable.icon_metal);
			btnElement8.setImageResource(R.drawable.icon_psychic);
			btnElement9.setImageResource(R.drawable.icon_water);
		}
		// if "Nouveau" chosen
		else if (changeTo == CHANGE_TO_NOUVEAU) {

			setEnergyIcons(ADD_ALL);
			btnElement1.setImageResource(R.drawable.icon_nv_holy);
			btnElement2.setImageResource(R.drawable.icon_nv_gothic);
			btnElement3.setImageResource(R.drawable.icon_nv_ghost);
			btnElement4.setImageResource(R.drawable.icon_nv_bug);
			btnElement5.setImageResource(R.drawable.icon_nv_dragon);

			if (btnElement6.getVisibility() == View.GONE) { btnElement6.setVisibility(View.VISIBLE); }
			if (btnElement7.getVisibility() == View.GONE) { btnElement7.setVisibility(View.VISIBLE); }
			if (btnElement8.getVisibility() == View.GONE) { btnElement8.setVisibility(View.VISIBLE); }
			// Nouveau has eight elements, so the ninth and tenth buttons are hidden.
			if (btnElement9.getVisibility() == View.VISIBLE) { btnElement9.setVisibility(View.GONE); }
			if (btnElement10.getVisibility() == View.VISIBLE) { btnElement10.setVisibility(View.GONE); }

			btnElement6.setImageResource(R.drawable.icon_nv_radioactive);
			btnElement7.setImageResource(R.drawable.icon_nv_ice);
			btnElement8.setImageResource(R.drawable.icon_nv_love);
		}
		else if (changeTo == CHANGE_TO_IMAKUNI) {

			setEnergyIcons(ADD_ALL);
			btnElement1.setImageResource(R.drawable.icon_im_colorless);
			btnElement2.setImageResource(R.drawable.icon_im_darkness);
			btnElement3.setImageResource(R.drawable.icon_im_fighting);
			btnElement4.setImageResource(R.drawable.icon_im_fire);
			btnElement5.setImageResource(R.drawable.icon_im_grass);

			if (btnElement6.getVisibility() == View.GONE) { btnElement6.setVisibility(View.VISIBLE); }
			if (btnElement7.getVisibility() == View.GONE) { btnElement7.setVisibility(View.VISIBLE); }
			if (btnElement8.getVisibility() == View.GONE) { btnElement8.setVisibility(View.VISIBLE); }
			if (btnElement9.getVisibility() == View.GONE) { btnElement9.setVisibility(View.VISIBLE); }
			if (btnElement10.getVisibility() == View.GONE) { btnElement10.setVisibility(View.VISIBLE); }

			btnElement6.setImageResource(R.drawable.icon_im_lightning);
			btnElement7.setImageResource(R.drawable.icon_im_metal);
			btnElement8.setImageResource(R.drawable.icon_im_psychic);
			btnElement9.setImageResource(R.drawable.icon_im_water);
			btnElement10.setImageResource(R.drawable.icon_special);
		}
		else if (changeTo == CHANGE_TO_TRAINERS) {

			setEnergyIcons(ADD_ALL);
			btnElement1.setImageResource(R.drawable.icon_other_energy);
			btnElement2.setImageResource(R.drawable.icon_other_rule);
			btnElement3.setImageResource(R.drawable.icon_other_illustrator);
			btnElement4.setImageResource(R.drawable.icon_other_stadium);
			btnElement5.setImageResource(R.drawable.icon_other_supporter);
			btnElement6.setImageResource(R.drawable.icon_other_trainer);

			// Trainers & Energy uses six buttons, so the seventh to tenth are hidden.
			if (btnElement7.getVisibility() == View.VISIBLE) { btnElement7.setVisibility(View.GONE); }
			if (btnElement8.getVisibility() == View.VISIBLE) { btnElement8.setVisibility(View.GONE); }
			if (btnElement9.getVisibility() == View.VISIBLE) { btnElement9.setVisibility(View.GONE); }
			if (btnElement10.getVisibility() == View.VISIBLE) { btnElement10.setVisibility(View.GONE); }
		}

	}

	//handles the responding actions and outcomes
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuinfo)
	{
		// Adds a single item titled "Gallery" with no item id to whatever context menu this
		// activity is asked to build.
		menu.add("Gallery");
	}

	public boolean onContextItemSelected(MenuItem item)
	{
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
		// Returning true reports every item as handled, so no further menu handling runs.
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{		
		// These are managed dialogs: onCreateDialog runs once per id and later showDialog calls
		// reuse the same object. That is why this.dialog and this.dialog2 keep pointing at the
		// dialogs on screen.
		Dialog dialog = null;
		switch(id)
		{
		case WARN_NO_CONNECTION:
			// The OK button only closes the dialog; the gallery stays as the failed task left it.
			dialog = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle("You need to be online to download this set.")					
			.setNeutralButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() 
			{
				/* (non-Javadoc)
				 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
				 */
				public void onClick(DialogInterface dialog, int whichButton) 
				{
				}
			}).create();
			break;
		case LOAD_TEMPLATES:
			this.dialog = new ProgressDialog(this);
			this.dialog.setMessage("Loading all selected templates...");
			this.dialog.setIndeterminate(false);
			// The loading dialog can be closed with the back key. After that, onPostExecute sees
			// it is not showing and adds no more templates until a new fill shows it again.
			this.dialog.setCancelable(true);
			dialog = this.dialog;
			break;
		case SETTING_TEMPLATE:
			// This dialog2 is shown only by a gallery tap, just before finish.
			this.dialog2 = new ProgressDialog(this);
			this.dialog2.setMessage("Setting template...");
			this.dialog2.setIndeterminate(false);
			this.dialog2.setCancelable(true);
			dialog = this.dialog2;
			break;
		}
		return dialog;
	}

	//handles the cleaning up process
	// Close the DAO and kill the asyncTask during the destroy event
	@Override
	protected void onDestroy()
	{
		// The adapter reference is dropped and the database closed only while it is open; running
		// tasks check isDBOpen before inserting and return null if it is closed.
		super.onDestroy();
		Log.d("CardResourceEditTemplateActivity", "onDestroy entered");
		// Remove any pointers so memory can be freed
		this.templateAdapter = null;
		if (this.databaseAdapter != null && this.databaseAdapter.isDBOpen == true)
		{
			this.databaseAdapter.close();
		}
		
		// The flag stops every running task, while cancel below reaches only the task started
		// last.
		this.isTaskCancelled = true;
		
		if (this.downloadAsyncTask != null && this.downloadAsyncTask.isCancelled() == false)
		{
			this.downloadAsyncTask.cancel(true);
		}
		
		// dialog2 is cancelled here because a gallery tap shows it just before finish.
		if (this.dialog2 != null && this.dialog2.isShowing())
		{
			this.dialog2.cancel();
		}
		
		
	}
	
	@Override
	protected void onStart() 
	{
		super.onStart();

		// Flurry Log
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() 
	{
		super.onStop();

		// Flurry Log
		FlurryAgent.onEndSession(this);
	}

	/**
	 * DownloadTemplatesTask
	 * 
	 * 		Async Class for downloading templates
	 */
	class DownloadTemplatesTask extends AsyncTask<TemplateResource, Void, TemplateResource>
	{
		// Temp variables to store locally
		String[] strData;
		/**
		 * t keeps the task's template, and strData keeps the key split into its five fields.
		 */
		TemplateResource t;
		/**
		 * The selection at start, compared in onPostExecute so that results for a selection the
		 * user has left are dropped.
		 */
		Button countryAtStart, styleAtStart;
		ImageButton elementAtStart;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			
			// onPreExecute runs on the UI thread during execute, so these are the buttons selected
			// when setGalleryTemplates started the task.
			countryAtStart = btnCountryClicked;
			styleAtStart = btnStyleClicked;
			elementAtStart = btnElementClicked;
		}

		@Override
		protected TemplateResource doInBackground(TemplateResource... temp)
		{			
			URL url;
			byte[] data = null;

			System.out.println("strDatastrData " +temp[0].getURLData() );
			strData = temp[0].getURLData().split("\\|");
			for (int i = 0; i < strData.length; i++)
				System.out.println("strDatastrData " +strData[i] );
				
			this.t = temp[0];
			// A nonzero resource ID means setGalleryTemplates found the template stored; a zero ID
			// is taken to mean it still needs downloading.
			if (temp[0].getResourceID() != 0)
			{
				return temp[0];
			}
			
			try
			{

				 // showDialog must run on the UI thread, so it is posted. Returning null makes
				 // onPostExecute cancel the loading dialog for the whole fill.
				 if (!isOnline()) { 
					 mHandler.post(new Runnable() {
		                  public void run() {
		                     showDialog(WARN_NO_CONNECTION);
		                  }
		               });
					 return null; 
				 }

				// The folder is the first two fields joined by a hyphen, and the file name is "a"
				// plus all five fields joined by hyphens, with ".png" added. For example,
				// Japanese|Advance|Colorless|Normal|Basic gives folder Japanese-Advance and file
				// aJapanese-Advance-Colorless-Normal-Basic.png.
				url = new URL("http://www.pokecards.example/templates2/"+strData[0]+"-"+strData[1]+"/a"+strData[0]+"-"+strData[1]+"-"+strData[2]+"-"+strData[3]+"-"+strData[4]+".png");
				BufferedInputStream in =  new BufferedInputStream(url.openStream(), 1024); 
				ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				BufferedOutputStream out = new BufferedOutputStream(dataStream, 1024);
				int datum;
				// The stream is copied a byte at a time through 1 KB buffers into memory; flush
				// moves the last buffered bytes into dataStream before toByteArray.
				while ((datum = in.read()) != -1)
					out.write(datum);

				out.flush();
				data = dataStream.toByteArray();
				temp[0].setBytes(data);
				
	        	// Cancellation is checked after the download but before anything is stored, so a
	        	// cancelled task writes no row.
	        	if (isTaskCancelled == true || isCancelled() == true)
	        	{
	        		in.close();
	        		out.close();
	        		data = null;
	        		return null;
	        	}

				if (data != null)
				{
					if (databaseAdapter.isDBOpen == false)
						return null;
					// Save byteData
					long templateID = databaseAdapter.insertResource("templateResource");
					temp[0].setResourceID((int) templateID);
					databaseAdapter.insertPokeStage((int) templateID, data, strData[0], strData[1], strData[2], strData[3], strData[4]);
				} 

				in.close();
				out.close();
				data = null;
			}
			catch (OutOfMemoryError err)
			{
				// The out-of-memory toast is posted to the UI thread; the template keeps ID 0, so
				// onPostExecute counts it as a failed download.
				mHandler.post(new Runnable() 
				{
					public void run()
					{
						Toast.makeText(CardResourceEditTemplateActivity.this, "Run out of download buffer space. Please restart pokemaker. Thanks!", Toast.LENGTH_LONG).show();
					}
				});
			}
			catch (IllegalStateException err)
			{
    			// Insert calls on a closed database end up here; the toast is posted to the UI
    			// thread and the template keeps ID 0.
    			mHandler.post(new Runnable() 
    			{
    				public void run()
    				{
    					Toast.makeText(CardResourceEditTemplateActivity.this, "Database was not opened. Please restart pokemaker. Thanks!", Toast.LENGTH_LONG).show();
    				}
    			});
			}
			catch (IOException e)
			{
				// Network and stream errors only print a trace, and the template keeps ID 0, so
				// onPostExecute lowers currentTaskCount instead of adding it.
				e.printStackTrace();
			}

			// Returned after any caught error too; onPostExecute then tells success from failure
			// by the resource ID.
			return temp[0];
		}

		@Override
		protected void onPostExecute(TemplateResource tempRes)
		{
			synchronized(this)
			{
				// onPostExecute runs on the UI thread, and every task lowers the count exactly
				// once, whatever its result.
				downloadingThreadCount--;
			}
			
        	// A null result comes from being offline, from cancellation or from a closed database;
        	// it closes the loading dialog for the whole fill even while other tasks are still
        	// running.
        	if (tempRes == null || isTaskCancelled == true || isCancelled() == true)
            {
        		dialog.cancel();
        		return;
            }
			
			// Sets the image on the screen using templateAdapter
			if (dialog.isShowing() && countryAtStart == btnCountryClicked && styleAtStart == btnStyleClicked && elementAtStart == btnElementClicked)
			{
				// a template that was not stored (its download failed) is not offered, nor waited for
				if (tempRes.getResourceID() != 0)
					templateAdapter.addTemplateResource(tempRes);
				else
					currentTaskCount--;
				// This runs only while the loading dialog is showing and the country, style and
				// element are the same buttons as when the task started. A result from an earlier
				// selection is dropped without touching currentTaskCount.
				templateAdapter.notifyDataSetChanged();	
				countryAtStart = null; 
				styleAtStart = null; 
				elementAtStart = null;
			}
				
			if (dialog != null && dialog.isShowing())
			{
				// Example: three keys where one download fails leaves currentTaskCount at 2; after
				// two templates are added the count is 2, so the dialog closes.
				if (templateAdapter.getCount() == currentTaskCount)
				{
					dialog.cancel();
					// Reset so later results from this fill, dropped above, cannot close a dialog
					// that a new fill shows.
					currentTaskCount = 0;
				}
			}
		}
	}
}
