/*
 * Shows the sharing options for one card and either hands a result code back to the calling
 * activity or uploads the card itself. The launching intent supplies cardID and needToSaveFirst,
 * and the click listeners read them when clicked. The upload path checks, in order, that the card
 * is saved, has a tag and has a picture. It then picks a logged-in or login dialog from the "user"
 * and "pass" preferences, and runs UploadCardTask. That task reads the card from the database,
 * builds JSON, posts it, and turns the server's status into a toast or an error dialog. Every
 * dialog is built by id in onCreateDialog, and the database adapter stays open from onCreate until
 * onDestroy.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import au.net.obnomex.pokemaker.CreateAccountWebView;
import au.net.obnomex.pokemaker.R;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;
import au.net.obnomex.pokemaker.facebook.AsyncFacebookRunner;
import au.net.obnomex.pokemaker.facebook.BaseRequestListener;
import au.net.obnomex.pokemaker.facebook.Facebook;
import au.net.obnomex.pokemaker.facebook.LoginButton;
import au.net.obnomex.pokemaker.facebook.SessionStore;
import au.net.obnomex.pokemaker.facebook.Utility;

import com.flurry.android.FlurryAgent;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the extras cardID and needToSaveFirst; with no extras cardID stays 0, so every upload
 * attempt ends at the CREATE_NEW_CARD_FIRST dialog.
 */
public class CardResourceOptionsActivity extends Activity {

	private PokeMakerDatabaseAdapter databaseAdapter;
	private Button btnCopyClipboard;
	private Button btnCancel;
	private Button btnUploadPokemunity;
	private EditText etUsername;
	private EditText etPassword;
	private LoginButton btnLogInAndOutFacebook;
	private Button btnPostFacebook;
	// The text of a card sent by email, from here and from the game table
	public static final String EMAIL_TEXT = "Sent from Pokemaker on Android...Download Pokemaker for Android from Android Market: https://play.google.com/store/apps/details?id=au.net.obnomex.pokemaker";
	private Button btnEmailCard;
	private Button btnSaveGallery;
	private Button btnCardCopy;
		
	 /**
	  * Database id of the card being shared; a value above 0 is treated as a card that already
	  * exists in the database.
	  */
	 private int cardID;
	 /**
	  * Taken from the launching intent and cleared just before the save-first dialogs finish the
	  * activity.
	  */
	 private boolean needToSaveFirst;
	 private ProgressDialog dialog;
	 private ProgressDialog fbDialog;
	 /**
	  * Filled from preferences on each upload click and read later by the logged-in dialog and by
	  * UploadCardTask.
	  */
	 private String user;
	 private String password;
	 /**
	  * Title of the POKEMUNITY_ERROR dialog; onPostExecute sets it and the dialog's OK button
	  * clears it back to "".
	  */
	 public String pokemunityErrorString;
	
	public static long TRANSLATION_FACTOR_X;
	public static long TRANSLATION_FACTOR_Y;
	
	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	public static final int NEED_TAG = 4;
	public static final int UPLOAD_CARD_LOGGED_IN = 2;
	public static final int UPLOAD_CARD_NOT_LOGGED_IN = 3;
	public static final int NEED_TO_SAVE_FIRST = 5;
	public static final int CREATE_NEW_CARD_FIRST = 6;
	public static final int START_UPLOAD = 7;
	public static final int NEED_PICTURE = 8;
	public static final int NOT_ONLINE = 9;
	public static final int NO_SDCARD = 10;
	/**
	 * Used only as the request code when the tag editor is started for a result.
	 */
	public static final int SAVE_TAG = 11;
	public static final int POKEMUNITY_ERROR = 12;
	public static final int FACEBOOK_LOGGED_IN = 13;
	public static final int FACEBOOK_LOGGING_OUT = 14;
	
	
	public static final int AUTHORIZE_ACTIVITY_RESULT_CODE = 0;
	public static final int PICK_EXISTING_PHOTO_RESULT_CODE = 1;
	
	/**
	 * Preference file that holds the stored upload credentials under the keys "user" and "pass".
	 */
	public static final String PREFS_NAME = "PokemakerPrefs";

	/**
	 * True whenever a user name is stored; the stored password is not checked here.
	 */
	private boolean isLoggedIn;
	
	
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID"; 
	
	/**
	 * Created on the UI thread, so UserRequestListener can post UI work to it from a background
	 * callback.
	 */
	private Handler mHandler;
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.card_resource_options_view);
    		
        mHandler = new Handler();
        
        // Every cursor in this activity comes from this adapter; onDestroy closes it.
        databaseAdapter = new PokeMakerDatabaseAdapter(this);
		databaseAdapter.open();
		
	    btnUploadPokemunity = (Button) findViewById(R.id.uploadPokemunityBtn);
	    btnEmailCard = (Button)findViewById(R.id.emailCardBtn);
	    btnLogInAndOutFacebook = (LoginButton) findViewById(R.id.logInAndOutFaceboookBtn);
	    
	    mFacebook = new Facebook(APP_ID);
	    mAsyncRunner = new AsyncFacebookRunner(mFacebook);
	    // Loads any saved session before isSessionValid is checked below, so an earlier login
	    // decides which Facebook button is shown.
	    SessionStore.restore(mFacebook, this);
        
	    
		btnSaveGallery = (Button)findViewById(R.id.saveGalleryBtn);
		btnCardCopy = (Button)findViewById(R.id.copyCardBtn);
	    // Finds the same view as btnCardCopy; only btnCardCopy gets a listener.
	    btnCopyClipboard = (Button)findViewById(R.id.copyCardBtn);
	    btnCancel = (Button)findViewById(R.id.cancelBtn);    
	    btnPostFacebook = (Button)findViewById(R.id.postFacebookBtn);
	    
	    
	    SessionStore.restore(mFacebook, this);
	    // The login button is given this activity and the shared Facebook object, so its log-out
	    // click in the FACEBOOK_LOGGED_IN dialog acts on the same session.
	    btnLogInAndOutFacebook.init(this, mFacebook);

	    
	    // The post button is only made visible when the session was valid at creation; if the
	    // session has since lapsed, a click just closes the screen.
	    btnPostFacebook.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (mFacebook.isSessionValid()) {
					showDialog(FACEBOOK_LOGGED_IN);
				} else {
					finish();
				}
			}
		});
	    
	    
	    // Button visibility is decided once, here; it is not refreshed when the session changes
	    // later.
	    if (mFacebook.isSessionValid()) {
	    	btnLogInAndOutFacebook.setVisibility(View.GONE);
	    	btnPostFacebook.setVisibility(View.VISIBLE);
	    } else {
	    	btnLogInAndOutFacebook.setVisibility(View.VISIBLE);
	    	btnPostFacebook.setVisibility(View.GONE);
	    }
	    
	    
	    
	    btnUploadPokemunity.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			
			
			// Preferences are read on every click, so a log-out done in the logged-in dialog is
			// seen the next time the button is pressed.
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
  
	         user = settings.getString("user", null);
	         password = settings.getString("pass", null);

	         isLoggedIn = user != null;
	        
	         
			// Checks run in this order so that only the first missing requirement is reported:
			// unsaved changes, then no tags, then no picture, and only then the login choice.
			if (cardID > 0) { //an existing card: check it is ready to upload
				
				if (needToSaveFirst) {
					showDialog(NEED_TO_SAVE_FIRST);
				} else if (getTagSize(cardID) < 1) {
					showDialog(NEED_TAG);
				} else if (!hasPicture(cardID)) {
					showDialog(NEED_PICTURE);
				} else {
					if (isLoggedIn) {
						showDialog(UPLOAD_CARD_LOGGED_IN);
					} else {
						showDialog(UPLOAD_CARD_NOT_LOGGED_IN);
					}
				}
				
				
			} else {  //a new card has to be saved first
				showDialog(CREATE_NEW_CARD_FIRST);
			}
			
		}
		});
	    
		btnEmailCard.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				
				
				Intent i = new Intent(android.content.Intent.ACTION_SEND);  
				i.setType("image/png");  
				i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {});
				
				
				// The card name becomes the email subject; with no name row the subject stays
				// empty.
				Cursor c = databaseAdapter.selectCardResourceReturnName(cardID);
				startManagingCursor(c);
				String subject = "";
				if (c != null && c.getCount() > 0){
					subject = c.getString(0);
				}  
				
				Cursor c2 = databaseAdapter.selectCardViewCardThumbnail(cardID);
				startManagingCursor(c2);
				// Both a name row and a stored thumbnail are required; otherwise the user is asked
				// to save first.
				if (c != null && c.getCount() > 0 && c2.getCount() > 0 && c2.getBlob(0) != null) {
				
					
					
					// Decodes the thumbnail near the low-resolution size, then forces it to 240 by
					// 320 pixels whatever its aspect ratio.
					Bitmap emailImg = decodeToLowResImage(c2.getBlob(0), CardResourceViewActivity.LOW_RES_IMAGE_WIDTH, CardResourceViewActivity.LOW_RES_IMAGE_HEIGHT);
					emailImg = Bitmap.createScaledBitmap(emailImg, 240, 320, true);
					// Inserts the image into the media store and keeps the returned content URI
					// string, which is attached below as EXTRA_STREAM.
					String emailImgPath = MediaStore.Images.Media.insertImage(getContentResolver(), emailImg, "emailImage", null);
				
						
					
					// The external storage check happens after the image has already been inserted
					// into the media store.
					if (isSdPresent()) {
					
					FlurryAgent.logEvent("Card Emailed");
					Uri emailImageUri = Uri.parse(emailImgPath);  
				
					i.putExtra(android.content.Intent.EXTRA_SUBJECT,subject);  
					i.putExtra(android.content.Intent.EXTRA_STREAM, emailImageUri);  
					i.putExtra(Intent.EXTRA_TEXT,EMAIL_TEXT);  
					// The chooser lets the user pick any app that handles ACTION_SEND with an
					// image/png type.
					startActivity(Intent.createChooser(i, ""));  
					
				} else {
					showDialog(NO_SDCARD);
				}
				} else {
					showDialog(NEED_TO_SAVE_FIRST);
				}
			}
			});
		
	    btnCancel.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		
	    		finish();
	    	}
	    	});
	    
	    // Copying is done by the caller: this returns result 7 with isAdvertIncluded set to false
	    // and closes.
	    btnCardCopy.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		FlurryAgent.logEvent("Copy to Clipboard");
	    		Intent i  = new Intent();
	    		i.putExtra("isAdvertIncluded", false);
	    		setResult(7, i);
	    		finish();
	    	}
	    });

	    // Saving to the gallery is also left to the caller, which receives result 8.
	    btnSaveGallery.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		FlurryAgent.logEvent("Card Saved to Gallery");
	    		setResult(8);
	    		finish();
	    	}
	    });
	   
	   
    	
        // Read after the listeners are attached; that works because every listener reads cardID
        // and needToSaveFirst only when it is clicked.
        Bundle extras =  getIntent().getExtras();
       	if (extras != null) {
       		cardID  = extras.getInt("cardID");
       		needToSaveFirst  = extras.getBoolean("needToSaveFirst");
    	}  
       
    }
    
    /**
     * True only when the card's image row exists and its first column holds a non-null blob.
     */
    protected boolean hasPicture(int cardID) {
    	Cursor c = databaseAdapter.selectCardViewCardImage(cardID);
		startManagingCursor(c);
		if (c != null && c.getCount() > 0 && c.getBlob(0) != null){
			return true;
		} else {
			return false;
		}
    }

	/**
	 * Counts the tag rows for the card; the upload check needs at least one.
	 */
	protected int getTagSize(int cardID) {
		Cursor c = databaseAdapter.selectAllTagResourcesReturnIDAndName(cardID);
		startManagingCursor(c);
		
		return c.getCount();
	}
    
    /**
     * Decodes in two passes, first the image bounds and then the pixels at a power-of-two sample
     * size chosen from those bounds.
     */
    private Bitmap decodeToLowResImage(byte[] b, int width, int height) {
    	 // Get input size.
	    Bitmap bitmap = null;
    	try {
   		 BitmapFactory.Options o = new BitmapFactory.Options();
   		 // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
   		 // are allocated.
   		 o.inJustDecodeBounds = true;
   		 BitmapFactory.decodeStream(new ByteArrayInputStream(b), null, o);

   		//Find the correct scale value. It should be the power of 2.
   		 int REQUIRED_SIZE_WIDTH = (int)(width * 0.7);
   		 int REQUIRED_SIZE_HEIGHT = (int)(height * 0.7);
   		 int width_tmp = o.outWidth, height_tmp = o.outHeight;
   		 int scale = 1;
   		 // Example: a 600x800 image with 70x70 targets halves to 300x400, 150x200 and 75x100,
   		 // giving scale 8; the next halving gives 37 wide, which is under 70, so the loop stops.
   		 while (true) {
   		 if (width_tmp / 2 < REQUIRED_SIZE_WIDTH
   		 || height_tmp / 2 < REQUIRED_SIZE_HEIGHT) {
   		 break;
   		 }
   		 width_tmp /= 2;
   		 height_tmp /= 2;
   		 scale *= 2;
   		 }

   		//Decode with inSampleSize
   		 BitmapFactory.Options o2 = new BitmapFactory.Options();
   		 // inSampleSize 8 decodes roughly one pixel in eight along each side.
   		 o2.inSampleSize = scale;
   		 bitmap= BitmapFactory.decodeStream(new ByteArrayInputStream(b), null, o2);
   		 
   	}
   	catch (OutOfMemoryError e)
   	{
       // On out-of-memory the user is warned and the decode is retried with both targets halved,
       // which can only give an equal or larger sample size.
       Toast.makeText(this, getString(R.string.toast_message_low_memory), Toast.LENGTH_LONG).show();

       System.gc();
       bitmap = decodeToLowResImage(b, width/2, height/2);
   	}
    	return bitmap;
	}

	/**
	 * True only when external storage is mounted read-write.
	 */
	public static boolean isSdPresent() {       
    	return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

   
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

    	// Only the tag editor's result is handled; any other request code is ignored.
    	switch(requestCode) {
    	case SAVE_TAG:
			// A null data intent, as when the tag editor returns without a result, leaves this
			// screen open.
			if (data != null) {
				data.putExtra("saveTagImmediately", true);
				data.putExtra("shouldFinishActivity", false);
				// Passes the tag editor's data back with result 17, asking the caller to save the
				// tag at once without finishing itself.
				setResult(17, data);

				needToSaveFirst = false;
				finish();
			}
    	
		
    	}
    	
	}
    
     /**
      * Decodes the image at one fifth sample size and writes it as JPEG at the given quality to
      * one fixed file, which each call overwrites.
      */
     public static boolean storeByteImage(Context mContext, byte[] imageData, 
              int quality, String expName) {


           File sdImageMainDirectory = new File("/mnt/sdcard/myImages");
           FileOutputStream fileOutputStream = null;
           String nameFile = "sample";

           try {
                BitmapFactory.Options options=new BitmapFactory.Options();
                options.inSampleSize = 5;
                Bitmap myImage = BitmapFactory.decodeByteArray(imageData,0,imageData.length,options);

                // The directory is not created here; if it is missing, the stream fails with
                // FileNotFoundException and the method returns false.
                fileOutputStream = new FileOutputStream(sdImageMainDirectory.toString()+ "/" +nameFile+".jpg");

                BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
                myImage.compress(Bitmap.CompressFormat.JPEG, quality, bos);
                bos.flush();
                bos.close();

           } catch (FileNotFoundException e) {
            e.printStackTrace();
            // False is returned only for file and IO exceptions; any other failure propagates to
            // the caller.
            return false;
           } catch (IOException e) {
            e.printStackTrace();
            return false;
           }

           return true;

     }

    
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Counts a connection that is still being set up as online; with no active network the
        // info is null and the result is false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    

    @Override
	protected Dialog onCreateDialog(int id) {
    	// The Activity caches each dialog after its first creation, so a title or listener built
    	// here keeps the values it had the first time that id was shown.
    	Dialog d = null;
		switch(id)
		{
		
			
		case FACEBOOK_LOGGED_IN:
			
			d = new Dialog(CardResourceOptionsActivity.this);		
			d.setContentView(R.layout.facebook_upload_custom_dialog);
			d.setTitle(getString(R.string.dialog_title_fb_options));
			
			Button btnFbPost = (Button)d.findViewById(R.id.fbPostBtn);
			
			btnFbPost.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					// Returns result 30 so the caller can do the Facebook post, then closes.
					setResult(30, i);
					FlurryAgent.logEvent("Card posted to Facebook");
					finish();
				}
			});
			
			Button btnFbLogOut = (Button)d.findViewById(R.id.fbLogOutBtn);
			
			btnFbLogOut.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					FlurryAgent.logEvent("Logged out of Facebook");
					// Clicks the login button so the log-out goes through its own handler, then
					// closes this screen.
					btnLogInAndOutFacebook.performClick();
					finish();
				}
			});
			break;
			
			
		case FACEBOOK_LOGGING_OUT:
			
			// Kept in fbDialog; this progress dialog is only built here and is not shown anywhere
			// else in this class.
			fbDialog = new ProgressDialog(CardResourceOptionsActivity.this);
			fbDialog.setMessage(getString(R.string.toast_message_facebook_logout));
			fbDialog.setIndeterminate(false);
			fbDialog.setCancelable(true);
			d = fbDialog;
			break;	
			
		case UPLOAD_CARD_LOGGED_IN:   //if the currently logged in user chooses UPLOAD
			
			d = new Dialog(CardResourceOptionsActivity.this);		
			d.setContentView(R.layout.logged_in_custom_dialog);
			// The welcome title uses the user name stored at the time the dialog is first created,
			// because the dialog is cached afterwards.
			d.setTitle(getString(R.string.toast_message_welcome) + user + "!");
			
			Button btnLoggedInUpload = (Button)d.findViewById(R.id.loggedInUploadBtn);
			
			btnLoggedInUpload.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					
					
					// Online means connected or connecting; otherwise only the NOT_ONLINE notice
					// is shown and nothing is sent.
					if (isOnline()) {
			    		new UploadCardTask().execute(user, password);
			    	} else {
			    		showDialog(NOT_ONLINE);
			    	}
					
					  
					
					    	 
				}
			});
			
			Button btnLoggedInLogOut = (Button)d.findViewById(R.id.loggedInLogOutBtn);
			
			btnLoggedInLogOut.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					   
					SharedPreferences settings = 
							getSharedPreferences(PREFS_NAME, 0);
					      SharedPreferences.Editor editor = 
							settings.edit();
					     					      
					      // Writing null for both keys makes the next read of "user" return null,
					      // so the next upload click shows the not-logged-in dialog.
					      editor.putString("user", null);
					      editor.putString("pass", null);
					      

					 	      
					      editor.commit();
					      
					      Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.toast_message_pokemunity_logout_success), Toast.LENGTH_LONG).show();
				
					
					
					
					finish();
				}
			});
			
			
			break;
			
		case START_UPLOAD: //when the upload actually begins
			
			    		
	    	// The progress dialog is kept in the field dialog so onPreExecute and onPostExecute
	    	// can test and cancel it.
	    	dialog = new ProgressDialog(this);
	    	dialog.setMessage(getString(R.string.dialog_message_uploading));
	    	dialog.setIndeterminate(false);
	    	dialog.setCancelable(true);
	    	
	    	d = dialog;
	    	break;
	    	
			
		case POKEMUNITY_ERROR: //an error occurred during upload - why did it occur?
			// The title is read when the dialog is built; onPostExecute removes the dialog first
			// so each error rebuilds it with the current text.
			d = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(pokemunityErrorString).setNeutralButton(getString(R.string.ok), 
			new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int whichButton) {

					pokemunityErrorString = "";

				}
			}).create();
			
			break;
			
			
		case UPLOAD_CARD_NOT_LOGGED_IN: // they haven't set up an account yet, or have logged out
	    			
	    	d = new Dialog(CardResourceOptionsActivity.this);		
	    	d.setContentView(R.layout.not_logged_in_custom_dialog);
	    	d.setTitle(getString(R.string.dialog_title_login));
	    	
	    	//new account
	    	Button btnNewAccount = (Button)d.findViewById(R.id.newAccountBtn);
	    	
	    	btnNewAccount.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					
					
					
						Intent intent = new Intent(CardResourceOptionsActivity.this, CreateAccountWebView.class);
						startActivity(intent);
					    	 
				}
			});
	    	
	    	
	    	
	    	//login button
	    	Button btnLoginAndUpload = (Button)d.findViewById(R.id.loginBtn);
	    	// Stored in fields because UploadCardTask.onPreExecute hides the keyboard from these
	    	// two views.
	    	etUsername = (EditText)d.findViewById(R.id.userEditTv);
	    	etPassword = (EditText)d.findViewById(R.id.passwordEditTv);
	    	
	    	btnLoginAndUpload.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					
					// Each field must hold something other than whitespace; the untrimmed text is
					// what gets sent.
					if (etUsername.getText().toString() != null && !"".equals(etUsername.getText().toString().trim())) {
						if (etPassword.getText().toString() != null && !"".equals(etPassword.getText().toString().trim())) {
							
							
							
							//first check we are online
							if (isOnline()) {
					    		// A successful upload saves these credentials in onPostExecute, so
					    		// later uploads skip this dialog.
					    		new UploadCardTask().execute(etUsername.getText().toString(), etPassword.getText().toString());
					    	} else {
					    		showDialog(NOT_ONLINE);
					    	}
							
							  
							
					    	 
						} else {
						
							Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.toast_message_input_password), Toast.LENGTH_LONG).show();
						}
					} else { 
						Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.toast_message_input_username), Toast.LENGTH_LONG).show();
						
					}
				}
			});
	    	
	    	
	    	
	    	break;
	    	
	    	
	    case NEED_TAG:  // a tag is needed before uploading
	    	
	    	// OK opens the tag editor for this card; its result returns through onActivityResult
	    	// under SAVE_TAG.
	    	d = new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.dialog_title_tag_needed)).setNeutralButton(getString(R.string.ok), 
		    	new DialogInterface.OnClickListener() {
	
					public void onClick(DialogInterface dialog, int whichButton) {
	
						Intent intent = new Intent(CardResourceOptionsActivity.this,
								CardResourceEditTagActivity.class);
						intent.putExtra("cardID", cardID);
						startActivityForResult(intent, SAVE_TAG);
					}
				}).create();
		    	
			break;
			
			
	    case NEED_PICTURE:
	    	d = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.dialog_title_picture_needed))
			.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							 Intent intent = new Intent();
								// With no picture, the caller gets result code 6
								// (CREATE_NEW_CARD_FIRST) and this screen closes.
								setResult(CREATE_NEW_CARD_FIRST, intent);
								finish();
						}
					}).create();
			
			
			
			break;
			
			
		case NOT_ONLINE:
			// Only informs the user; the upload can be retried from the same dialog once a
			// connection exists.
			d = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.dialog_title_not_online))
			.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
					
						}
					}).create();
			
			break;
			
			
	    	
	   	    			
	    case NEED_TO_SAVE_FIRST:
	    	d = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.dialog_title_save_first))
			.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Returns result 28 with shouldFinishActivity false, so the caller
							// saves the card and stays open.
							Intent intent = new Intent();
							intent.putExtra("shouldFinishActivity", false);
							setResult(28, intent);
							needToSaveFirst = false;
							finish();
						}
					}).create();
	    	
	    	break;
	    	
	    	
	    case CREATE_NEW_CARD_FIRST:   //this is shown when an unsaved card is uploaded. can't save/upload a card that doesn't already exist in the database
	    	d = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.dialog_title_save_first_new_card))
			.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Returns the same result 28 as NEED_TO_SAVE_FIRST; the caller is
							// given no way to tell the two apart.
							Intent intent = new Intent();
							intent.putExtra("shouldFinishActivity", false);
							setResult(28, intent);
							needToSaveFirst = false;
							finish();
						}
					}).create();
	    	
	    	break;
	    	
	    	
	    case NO_SDCARD:
	    	d = new AlertDialog.Builder(this)
			.setIcon(R.drawable.icon)
			.setTitle(getString(R.string.dialog_title_mount_sd_card))
			.setNeutralButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							
						}
					}).create();
	    	
	    	break;
	    	

	    
	   
		}
		// Any id not handled above yields null, which showDialog treats as no dialog.
		return d;
	}
    
   
    
    
    
   
    

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back closes the screen without setting a result, so the caller gets RESULT_CANCELED
    	// unless a result was already set.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		
    	
    		finish();
			return true;
    		
    	}
    	else {
    		return super.onKeyDown(keyCode, event);
    	}
    }



    /**
     * Runs the upload off the UI thread; params are user name then password, and the result is the
     * server status string, "ERR_EDIT", or "" when an exception was caught.
     */
    class UploadCardTask extends AsyncTask<String, Void, String> {
    	 
    	/**
    	 * Kept so onPostExecute can store the same credentials after a successful upload.
    	 */
    	String[] strData;
    	
        @Override
        protected void onPreExecute() {
             super.onPreExecute();
             
             
             InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
             if (imm != null && etUsername != null || etPassword != null) {
               imm.hideSoftInputFromWindow(etUsername.getWindowToken(), 0);
               imm.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
             }
             
             
             // Avoids showing a second progress dialog when the upload is retried while one is
             // still up.
             if (dialog == null || !dialog.isShowing())
             {
            	 showDialog(START_UPLOAD);
             }
             
         }

        
        @Override
        protected String doInBackground(String... strData) {     	
        	
        	String output = "";
        	 
        	 
             try {
            	 this.strData = strData;

            	 
            	 // Columns read below: 2 flavor, 3 hp, 4 pokedex, 5 name, 7 language; column 0 is
            	 // the key passed to selectPokeStage.
            	 Cursor cardInfoCursor = databaseAdapter.selectCardResource(cardID);  //card name, card flavor, card hp, card pokedex, card language  
            	 startManagingCursor(cardInfoCursor);
            	 
            	 
            	 Cursor cardAttrCursor = databaseAdapter.selectCardAttributesReturnTypeAndValueAndEnerigesAndIDs(cardID);
     		     startManagingCursor(cardAttrCursor);	
          		 
            	final String uploadUrl = "https://www.cardcommunity.example/uploadCard.php";

            	
          		Cursor cardViewThumbCursor = databaseAdapter.selectCardViewCardThumbnail(cardID);
          		startManagingCursor(cardViewThumbCursor);
          		
          		
          		Cursor cardViewTransformCursor = databaseAdapter.selectCardViewCardMatrix(cardID);
          		startManagingCursor(cardViewTransformCursor);
          		
      		    Cursor cardPokeStageCursor = databaseAdapter.selectPokeStage(cardInfoCursor.getInt(0));
      		    startManagingCursor(cardPokeStageCursor);
          		
      		    Cursor cardTagsCursor = databaseAdapter.selectAllTagResourcesReturnIDAndName(cardID);
      		    startManagingCursor(cardTagsCursor);
          		
            	HttpClient uploadCardClient = new DefaultHttpClient();
                HttpPost postCard = new HttpPost(uploadUrl);
                HttpResponse httpResponse;
                HttpEntity responseEntity;
      
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                JSONObject metaMap = new JSONObject();
                JSONObject picTransformMap = new JSONObject();
                JSONObject pokeStage = new JSONObject();
                JSONObject thumbMap = new JSONObject();
                JSONObject loginMap = new JSONObject();
                
                JSONArray attackList   = new JSONArray();
                JSONArray tagArray   = new JSONArray();
                
            	 
                // Attacks get weights 10, 20, 30 and so on, in the order the attribute cursor
                // returns them.
                int attackWeight = 10;
                 	
                	// A card with no stored thumbnail is not sent; ERR_EDIT is shown as the edit
                	// error in onPostExecute.
                	if (cardViewThumbCursor.getBlob(0) == null) {
                		output = "ERR_EDIT";
                		return output;
                	} else {
                		
                		
                		
                		// Sent as Base64 with no line breaks; thumbSize is the raw byte count
                		// before encoding.
                		thumbMap.put("thumb", Base64.encodeToString(cardViewThumbCursor.getBlob(0), Base64.NO_WRAP));
                		thumbMap.put("thumbSize", cardViewThumbCursor.getBlob(0).length);
                		
                		loginMap.put("user", strData[0]);
                		loginMap.put("pass", strData[1]);
                		
                		
                		if (cardInfoCursor.getCount() > 0 && cardInfoCursor != null){
	        				metaMap.put("name", escapeNonASCIIChars(cardInfoCursor.getString(5)));  
	        				
	        				if (cardInfoCursor.getString(3) != null) {
	        					metaMap.put("hp", escapeNonASCIIChars(cardInfoCursor.getString(3)));
	        				}
	        				
	        				if (cardInfoCursor.getString(7) != null) {
	        					metaMap.put("language", mapToiPhoneCardLanguage(cardInfoCursor.getString(7)));
	        				}
	        				
	        				if (cardInfoCursor.getString(2) != null) {
	        					metaMap.put("flavor", escapeNonASCIIChars(cardInfoCursor.getString(2)));
	        				}
	        				
	        				if (cardInfoCursor.getString(4) != null) {
	        					metaMap.put("pokedex", escapeNonASCIIChars(cardInfoCursor.getString(4)));
	        				}
	        				
                		}  

                		
                		if (cardPokeStageCursor.getCount() > 0 && cardPokeStageCursor != null) {
        				
                			// A stored "%20" in the stage name is turned back into a space.
                			pokeStage.put("stage", cardPokeStageCursor.getString(2).replace("%20", " "));  
                			pokeStage.put("type", cardPokeStageCursor.getString(3));  
                			pokeStage.put("element", cardPokeStageCursor.getString(4));  
                			// "TrainersandEnergy" is the only style value rewritten; every other
                			// value is sent as stored.
                			pokeStage.put("style", "TrainersandEnergy".equals(cardPokeStageCursor.getString(5)) ? "Trainers and Energy" : cardPokeStageCursor.getString(5));  
                			pokeStage.put("country", cardPokeStageCursor.getString(6));  
 
                		} else {
                			// With no stage row, a fixed set of defaults is sent so pokeStage
                			// always has all five keys.
                			pokeStage.put("stage", "Basic");         
                			pokeStage.put("type", "Normal");        
                			pokeStage.put("element", "Fire");       
                			pokeStage.put("style", "Gym");	        
                			pokeStage.put("country", "American");

                		}
                			
                		
                		metaMap.put("pokeStage", pokeStage);
                		
                		
                		
                			
                			// Each row holds the attribute kind in column 0, a suffix or damage in
                			// column 1, a bracketed comma list in column 2, and the attack id in
                			// column 3.
                			if (cardAttrCursor.getCount() > 0 && cardAttrCursor != null) {
					    	
                				
                				while (!cardAttrCursor.isAfterLast()) {
            					
            					if ("WeaknessAttribute".equals(cardAttrCursor.getString(0))){
            					
            						// Columns are re-read on every use; a row of a kind not
            						// matched here is skipped and only the cursor moves on.
            						System.out.println("WeaknessAttribute: " + (cardAttrCursor.getString(2) != null && !"".equals(cardAttrCursor.getString(2)) ? cardAttrCursor.getString(2) : ""));
            					
            						
	            					String[] wk;
	            					
	            					
	            					if (cardAttrCursor.getString(2) != null && !"".equals(cardAttrCursor.getString(2))) {
		            					// Example: "[Fire, Water]" loses its brackets, splits on
		            					// commas, and after trimming becomes "Fire|Water".
		            					wk = cardAttrCursor.getString(2).replace("[", "").replace("]", "").split(",");
		            				
		            					StringBuffer wkPokemunity = new StringBuffer();
		            					
		            					// At most three entries are kept for weakness; a fourth
		            					// and later entries are dropped.
		            					for (int i = 0; i < Math.min(wk.length, 3); i++) {
		            						wkPokemunity.append(wk[i].trim());
		            						wkPokemunity.append("|");
		            					}
		            					
		            					//now remove the extra |
		            					wkPokemunity.deleteCharAt(wkPokemunity.length()-1);
		            					
		            					// Because metaMap.put replaces a key, a later weakness row
		            					// overwrites an earlier one.
		            					if (!"".equals(wkPokemunity.toString()))
		            						metaMap.put("weakness", wkPokemunity.toString());
	            					}
            					
		            				// The suffix is sent even when the list in column 2 is empty.
		            				if (cardAttrCursor.getString(1) != null && !"".equals(cardAttrCursor.getString(1))) {
		            					metaMap.put("weaknessSuffix", escapeNonASCIIChars(cardAttrCursor.getString(1)));
		            				}
		            			
		            					
	            				} else if ("ResistanceAttribute".equals(cardAttrCursor.getString(0))) {
	            					
	            					
	            					
	            					System.out.println("ResistanceAttribute: " + (cardAttrCursor.getString(2) != null && !"".equals(cardAttrCursor.getString(2)) ? cardAttrCursor.getString(2) : ""));
	            					
	            					String[] res;
	            					
	            					
	            					if (cardAttrCursor.getString(2) != null && !"".equals(cardAttrCursor.getString(2))) {
		            						
		            					// Built the same way as weakness: at most three trimmed
		            					// entries joined by "|".
		            					res = cardAttrCursor.getString(2).replace("[", "").replace("]", "").split(",");
		            				
		            					StringBuffer resPokemunity = new StringBuffer();
		            					
		            					for (int i = 0; i < Math.min(res.length, 3); i++) {
		            						resPokemunity.append(res[i].trim());
		            						resPokemunity.append("|");
		            					}
		            					
		            					//now remove the extra |
		            					resPokemunity.deleteCharAt(resPokemunity.length()-1);
		            					
		            					
		            					if (!"".equals(resPokemunity.toString()))
		            						metaMap.put("resistance", resPokemunity.toString());
	            					}
	            					
            					
		            				if (cardAttrCursor.getString(1) != null && !"".equals(cardAttrCursor.getString(1))) {
		            					metaMap.put("resistanceSuffix", escapeNonASCIIChars(cardAttrCursor.getString(1)));
		            				}
	            					
            					
            					} else if ("RetreatAttribute".equals(cardAttrCursor.getString(0))) {
            					
            						
            						System.out.println("RetreatAttribute: " + (cardAttrCursor.getString(2) != null && !"".equals(cardAttrCursor.getString(2)) ? cardAttrCursor.getString(2) : ""));
            						
	            					String[] ret;
	            					
	            					
	            					if (cardAttrCursor.getString(2) != null && !"".equals(cardAttrCursor.getString(2))) {
	            					
		            					// Retreat uses the same at-most-three format but has no
		            					// suffix field.
		            					ret = cardAttrCursor.getString(2).replace("[", "").replace("]", "").split(",");
		            				
		            					StringBuffer retPokemunity = new StringBuffer();
		            					
		            					for (int i = 0; i < Math.min(ret.length, 3); i++) {
		            						retPokemunity.append(ret[i].trim());
		            						retPokemunity.append("|");
		            					}
		            					
		            					//now remove the extra |
		            					retPokemunity.deleteCharAt(retPokemunity.length()-1);
		            					
		            					
		            					if (!"".equals(retPokemunity.toString()))
		            						metaMap.put("retreat", retPokemunity.toString());
	            					}
            					
            					} else if ("AttackAttribute".equals(cardAttrCursor.getString(0))) {
            					
            						System.out.println("AttackAttribute: " + (cardAttrCursor.getString(2) != null && !"".equals(cardAttrCursor.getString(2)) ? cardAttrCursor.getString(2) : ""));
	            					String[] att;
	            					
	            					
	            					JSONObject attackMap = new JSONObject();
	            					
		            				if (cardAttrCursor.getString(1) != null && !"".equals(cardAttrCursor.getString(1))) {
		            					// The damage text lives in column 1 of an attack row.
		            					attackMap.put("damage", escapeNonASCIIChars(cardAttrCursor.getString(1)));
                					}
		            				
		            			
	            					if (cardAttrCursor.getString(2) != null && !"".equals(cardAttrCursor.getString(2))) {
	            						
		            					att = cardAttrCursor.getString(2).replace("[", "").replace("]", "").split(",");
		            				
		            					StringBuffer attPokemunity = new StringBuffer();
		            					
		            					// Attacks keep up to five energy entries, not three.
		            					for (int i = 0; i < Math.min(att.length, 5); i++) {
		            						attPokemunity.append(att[i].trim());
		            						attPokemunity.append("|");
		            					}
		            					
		            					//now remove the extra |
		            					attPokemunity.deleteCharAt(attPokemunity.length()-1);
		            					
		            					if (!"".equals(attPokemunity.toString()))
		            						attackMap.put("energy", attPokemunity.toString());
	            					}
	            					
	            					
	            					// The name and description come from a second query keyed by
	            					// the attack id in column 3 of this row.
	            					Cursor cardAttackAttrCursor = databaseAdapter.selectAttackAttributesReturnNameAndDescripAndOrdering(cardAttrCursor.getInt(3));
	        	            		startManagingCursor(cardAttackAttrCursor);
		            			
		            				if (cardAttackAttrCursor.getString(0) != null && !"".equals(cardAttackAttrCursor.getString(0))) {
		            					attackMap.put("name", escapeNonASCIIChars(cardAttackAttrCursor.getString(0)));
		            				}
		            				
		            				if (cardAttackAttrCursor.getString(1) != null && !"".equals(cardAttackAttrCursor.getString(1))) {
		            					
		            					attackMap.put("descr", escapeNonASCIIChars(cardAttackAttrCursor.getString(1)));
		            				}
		            				
		            			
		            				// Sent as a string, for example "10" for the first attack and
		            				// "20" for the second.
		            				attackMap.put("weight", attackWeight + "");
		            				
		            				attackWeight = attackWeight + 10;
		            				
		            				attackList.put(attackMap);
		            					
		            						
	            				}
            	           	
	            					// Sits outside the kind checks so every row advances,
	            					// including kinds that are not handled.
	            					cardAttrCursor.moveToNext();
                			}          //while
                				
                			}          //card attributes cursor
            				
                			// The attacks key is left out entirely when the card has no attack
                			// rows.
                			if (attackList.length() > 0) {
	            				metaMap.put("attacks", attackList);
            				}
                			
                			if (cardTagsCursor != null && cardTagsCursor.getCount() > 0) {
                				while (!cardTagsCursor.isAfterLast()) {
                					tagArray.put(escapeNonASCIIChars(cardTagsCursor.getString(1)));
                					cardTagsCursor.moveToNext();
                					}
            				}
                			// Tags are always sent, as an empty array when there are none.
                			metaMap.put("tags", tagArray);
                		
                			
                			// The full card picture goes with meta as Base64, while the thumbnail
                			// goes separately in thumb.
                			metaMap.put("picture", Base64.encodeToString(cardViewTransformCursor.getBlob(0), Base64.NO_WRAP));
                					
                			String json = cardViewTransformCursor.getString(1);
                			
            				// A stored transform is used only when it has more than two characters
            				// after trimming and starts with "{"; anything else falls back to the
            				// identity matrix.
            				if (json != null && json.trim().length() > 2)  {
            					
            					if (json.trim().startsWith("{")) {
            						// A malformed object string throws JSONException, which the
            						// outer catch logs, and the result stays "".
            						picTransformMap = new JSONObject(json);
            						Log.d("CardResourceOptionsActivity", "picTransformMap: " + picTransformMap.toString());
               						
            					} else {
            					
		                			// Identity affine transform: a and d are 1, and b, c, tx and
		                			// ty are 0, so the picture is neither moved nor scaled.
		                			picTransformMap.put("a", 1.0);  
		            				picTransformMap.put("b", 0.0);  
		            				picTransformMap.put("c", 0.0);  
		            				picTransformMap.put("d", 1.0);
		            				picTransformMap.put("tx", 0.0);  
		            				picTransformMap.put("ty", 0.0);  
            					}
            					
	            				
            				} else {
            				
            					
            					picTransformMap.put("a", 1.0);  
	            				picTransformMap.put("b", 0.0);  
	            				picTransformMap.put("c", 0.0);  
	            				picTransformMap.put("d", 1.0);
	            				picTransformMap.put("tx", 0.0);  
	            				picTransformMap.put("ty", 0.0);  
	            			
            				}
                			
            				metaMap.put("pictureTransform", picTransformMap);
            	
            				// versionCode is the integer build number from the installed package,
            				// sent as a string.
            				int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
                			metaMap.put("clientVersion", version + "");  

                			metaMap.put("clientOS", "Android");  
                			
                			String androidVersion = Build.VERSION.RELEASE;
                			
                			metaMap.put("clientOSVersion", androidVersion);  
                			
                			
                			
                			
                			metaMap.put("clientMake", Build.MANUFACTURER);
                			metaMap.put("clientModel", Build.MODEL);
                			
	                    	 
                			// Each JSON string is percent-encoded here and then form-encoded again
                			// by UrlEncodedFormEntity.
                			nameValuePairs.add(new BasicNameValuePair("meta", URLEncoder.encode(metaMap.toString(), "UTF-8")));
                			nameValuePairs.add(new BasicNameValuePair("thumb", URLEncoder.encode(thumbMap.toString(), "UTF-8")));
                			nameValuePairs.add(new BasicNameValuePair("login", URLEncoder.encode(loginMap.toString(), "UTF-8")));
                			
                			 // Logs meta and thumb; the login map is not logged.
                			 Log.d("CardResourceOptionsActivity", "meta: " + URLEncoder.encode(metaMap.toString(), "UTF-8"));  
 	                    	 Log.d("CardResourceOptionsActivity", "thumb: " + URLEncoder.encode(thumbMap.toString(), "UTF-8"));  
                			
                			
                			
                			
                			
                			postCard.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                			httpResponse = uploadCardClient.execute(postCard);
                			responseEntity = httpResponse.getEntity();

                			final String postResponse = EntityUtils.toString(responseEntity);
                			// Only the first comma-separated part of the body is used to find the
                			// status.
                			String[] responses = postResponse.split(","); 
                			System.out.println("postResponse " + postResponse);
                			
                			// the status value is cut out of the first comma-separated part of the response
                			String formatted = responses[0];
                			if (responses.length > 1) {
                				// Drops the first 11 characters and the last 1 when the body has
                				// several parts, or the last 2 when it has one; a part that is too
                				// short throws, and the catch leaves output as "".
                				formatted = formatted.substring(11, formatted.length()-1);
                			} else {
                				formatted = formatted.substring(11, formatted.length()-2);
                			}
                			
                			
    
                			output = formatted;
               		}  //else
            	 
             } catch (Exception e) {
            	  
                 // Any failure, from a database read to the network call, ends here, and the task
                 // returns "" unless output was already set.
                 Log.e(e.getClass().getName(), e.getMessage(), e);
             }   

      
        	return output;
        }

		@Override
        protected void onPostExecute(String result)
        {   
			Log.d("CardResourceOptionsActivity", "POST response: " + result);  
			// Closes the progress dialog in every case before the result is handled.
			if (dialog != null && dialog.isShowing()) {
				dialog.cancel();
			}
			// "OK" is matched ignoring case; it is the only status that stores the credentials and
			// closes the screen.
			if ("OK".equalsIgnoreCase(result)) {
				
		
				Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.toast_message_pokemunity_upload_success), Toast.LENGTH_LONG).show();
				FlurryAgent.logEvent("Card Uploaded");
	
				 SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
			      SharedPreferences.Editor editor = settings.edit();
			     					      
			      // Saves the credentials that just worked, so the next upload click goes straight
			      // to the logged-in dialog.
			      editor.putString("user", strData[0]);
			      editor.putString("pass", strData[1]);
				      
			      editor.commit();
				
				finish();
				
			
			} else if ("ERR_CONNECT".equalsIgnoreCase(result)) {
				
				// Each known error code picks its own dialog title; the OK branch above leaves the
				// error string as it was.
				pokemunityErrorString = getApplicationContext().getString(R.string.dialog_title_pokemunity_err_connect);
			
				
			} else if ("ERR_LOGIN".equalsIgnoreCase(result)) {
				pokemunityErrorString = getApplicationContext().getString(R.string.dialog_title_pokemunity_err_login);
				
			} else if ("ERR_UPLOAD_FILE".equalsIgnoreCase(result)) {
				pokemunityErrorString = getApplicationContext().getString(R.string.dialog_title_pokemunity_err_upload_file);
				
			} else if ("ERR_SAVE_NODE".equalsIgnoreCase(result)) {
				pokemunityErrorString = getApplicationContext().getString(R.string.dialog_title_pokemunity_err_save_node);
				
			} else if ("ERR_MISSING_DATA".equalsIgnoreCase(result)) {
				pokemunityErrorString = getApplicationContext().getString(R.string.dialog_title_pokemunity_err_missing_data);
				
			} else if ("ERR_EDIT".equalsIgnoreCase(result)) {
				pokemunityErrorString = getApplicationContext().getString(R.string.dialog_title_pokemunity_err_edit);
				
			} else {
				// Anything else, including the "" returned after an exception, shows the
				// undefined-error title.
				pokemunityErrorString = getApplicationContext().getString(R.string.dialog_title_pokemunity_err_undefined);
			}
			
			
			if (pokemunityErrorString != null && !"".equals(pokemunityErrorString.trim())) {
				removeDialog(POKEMUNITY_ERROR); // built again, so it shows this error's title
				showDialog(POKEMUNITY_ERROR);
			}
				
                  
             super.onPostExecute(result);
        }

}



	/**
	 * Gives the character's UTF-16 value as upper-case hex left-padded to four digits; for example
	 * 'é' (0xE9) becomes "00E9".
	 */
	private static String hexForChar(char c) {
	  	 String result = Integer.toHexString(c).toUpperCase();  
	  	    while (result.length() < 4) {  
	  	     result = "0" + result;  
	  	    }  
	  	    return result;  
	  	   }


	/**
	 * Builds a copy of the String with every non-ASCII character written
	 * as an escape sequence; the input itself is what gets returned.
	 */
	private static String escapeNonASCIIChars(String in) {  
	  	    
	  	   StringBuffer result  = new StringBuffer();  
	  	   
	  	   for (int i=0; i<in.length(); i++) {  
	  	    char next = in.charAt(i);  
	  	    if (next > 127) {  
	  	     //escape all non-ASCII  
	  	     result.append("\\\\u" + hexForChar(next));  
	  	    }
	  	    else {  
	  	     result.append(next);  
	  	    }  
	  	   }  
	  	   return in.toString();  
	  	  }
	
	
	
	@Override
	protected void onDestroy() {
		// Closes the adapter opened in onCreate; the managed cursors are handled by the Activity.
		super.onDestroy();
		if (databaseAdapter != null) {
			databaseAdapter.close();
		}
	}
	
	
	@Override
    protected void onStart()
    {
       super.onStart();
       
       // Starts an analytics session for this activity; onStop ends it, so logEvent calls fall
       // between the two.
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    protected void onStop()
    {
       super.onStop();
       
       FlurryAgent.onEndSession(this);
    }

    
   	/**
   	 * "Italian" maps to "it" and "Chinese" to "zh"; any other value, including null, is returned
   	 * unchanged.
   	 */
   	public String mapToiPhoneCardLanguage(String s) {
   		if ("Italian".equals(s)) {
   			return "it";
   		}else if ("Chinese".equals(s)) {
   			return "zh";
   		} 
   		return s;
   	}
   	
   	
	public static class HttpHelper {

	    /**
	     * Reads the whole response body line by line, adding "\n" after each line; any exception
	     * gives the string "Error", which a body of exactly "Error" would also produce.
	     */
	    public static String request(HttpResponse response) {
	    	String result = "Error";
	    	try {
	    		InputStream in = response.getEntity().getContent();
	    		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
	    		StringBuilder str = new StringBuilder();
	    		String line = null;
	    		while((line = reader.readLine()) != null){
	    			str.append(line + "\n");
	    		}
	    		in.close();
	    		result = str.toString();
	    	} catch (Exception ex) {
	    		result = "Error";
	    	}
	    	return result;
	    }
	}
   	
	/**
	 * Handles the user-details reply from a Facebook request: it reads picture, name and id, and
	 * posts a welcome toast through mHandler.
	 */
	public class UserRequestListener extends BaseRequestListener {

        @Override
        public void onComplete(final String response, final Object state) {
            JSONObject jsonObject;
			try {
				// If the reply is not valid JSON or lacks picture, name or id, getString throws
				// before the toast is posted, and the exception is only printed.
				jsonObject = new JSONObject(response);

				// then post the processed result back to the UI thread
				// if we do not do this, an runtime exception will be generated
				// e.g. "CalledFromWrongThreadException: Only the original
				// thread that created a view hierarchy can touch its views."
				
				final String picURL = jsonObject.getString("picture");
				final String name = jsonObject.getString("name");
				
				 // The id is stored in the static Utility.userUID, so other code can read it after
				 // this callback.
				 Utility.userUID = jsonObject.getString("id");
				
				// mHandler was created on the UI thread in onCreate, so the toast runs there
				// rather than on the request thread.
				mHandler.post(new Runnable() {
                    public void run() {
                    	Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.toast_message_welcome) + name + "!", Toast.LENGTH_LONG).show();
                    }
                });
                
			} catch (JSONException e) {
				e.printStackTrace();
			}
          
        }
	}
	

   	    
}
