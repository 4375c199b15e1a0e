/*
 * Lets the user unlock the paid feature and restore earlier purchases. onCreate gives a
 * BillingService this activity as its context, opens the purchase and card databases, and wires
 * two buttons. One button asks the billing service to restore transactions. The other starts
 * InAppBilling for the unlock item unless the UNLOCK preferences already record it as unlocked.
 * The unlock flag is written only in onActivityResult, and onDestroy closes both databases and
 * unbinds the billing service.
 */
package au.net.obnomex.pokemaker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.Toast;

import au.net.obnomex.match.api.Matchmaker;
import au.net.obnomex.pokemaker.activity.editcardresource.CardResourceViewActivity;
import au.net.obnomex.pokemaker.apppurchase.BillingService;
import au.net.obnomex.pokemaker.apppurchase.InAppBilling;
import au.net.obnomex.pokemaker.apppurchase.PurchaseDatabase;
import au.net.obnomex.pokemaker.database.PokeMakerDatabaseAdapter;

import com.flurry.android.FlurryAgent;

import java.util.HashSet;
import java.util.Set;

/**
 * Settings Activity
 * - Unlock and restore purchases
 * 
 */
public class SettingsActivity extends Activity{

	private ProgressDialog progressDialog;
	private Cursor cursor;
	private Handler mHandler;
	private Matchmaker matchmaker;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	
	private Set<String> mOwnedItems = new HashSet<String>();
	private ImageButton btnUnlock;
	private ImageButton btnDwPastPur;
	/**
	 * Passed as the request code when starting InAppBilling and also compared with the result code
	 * that comes back, so the billing activity must finish with 0x13 for the unlock to be stored.
	 */
	public static final int UNLOCKCODE = 0x13;
	private PokeMakerDatabaseAdapter pokeDB;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // The context is set before either button can call into the service, and the service is
        // unbound again in onDestroy.
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        mPurchaseDatabase = new PurchaseDatabase(this);
        
        setContentView(R.layout.settings);
        
        btnUnlock = (ImageButton) findViewById(R.id.unlockBtn);
        btnDwPastPur = (ImageButton) findViewById(R.id.downloadBtn);
    

        btnDwPastPur.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Runs on the UI thread, and the toast below reflects only the boolean this call
                // returns.
                boolean restoreSuccess = mBillingService.restoreTransactions();
                
                System.out.println("restoreTransactions= "+restoreSuccess);
                     
                if(restoreSuccess){
                	
                	Toast.makeText(SettingsActivity.this, getString(R.string.toast_message_purchases_restored), Toast.LENGTH_SHORT).show();
                }else{
                	Toast.makeText(SettingsActivity.this, getString(R.string.toast_message_purchases_not_restored), Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        btnUnlock.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
         		// Mode 0 is private, and a missing key falls back to
         		// CardResourceViewActivity.DEFAULT_UNLOCK_STATUS, so a fresh install follows that
         		// default.
         		SharedPreferences settings = getSharedPreferences ("UNLOCK",0); 
         		boolean unlockstsPkAct = settings.getBoolean("unlock",CardResourceViewActivity.DEFAULT_UNLOCK_STATUS);
         		
         		if (!unlockstsPkAct) {
         			Intent intent = new Intent(SettingsActivity.this, InAppBilling.class);
         			// The extra names the product to buy, and the outcome arrives in
         			// onActivityResult.
         			intent.putExtra("param", "unlock001");
                	startActivityForResult(intent,UNLOCKCODE);
         		} else {
         			Toast.makeText(SettingsActivity.this, getString(R.string.toast_message_account_already_unlocked), Toast.LENGTH_SHORT).show();
         		}
            }
        });
        
        pokeDB = new PokeMakerDatabaseAdapter(this);
    	pokeDB.open();
        
    }
    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any other result code, including a cancelled purchase, leaves the preference unchanged.
    	if (resultCode == UNLOCKCODE) {
    		
    	// write to shared preferenece
    	System.out.println("UNLOCKCODECODE=" + UNLOCKCODE);
    	SharedPreferences settings = getSharedPreferences ("UNLOCK",0);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putBoolean("unlock", true);
    	// commit writes synchronously, so the flag is stored before this method returns.
    	editor.commit();
    	}
    }


	
	@Override
	protected void onStart(){
		super.onStart();
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}
	

	@Override
	protected void onStop(){
		super.onStop();
	    FlurryAgent.onEndSession(this);
	}
	
	protected void onDestroy() {
		super.onDestroy();

		// pokeDB is null only if onCreate stopped before reaching the adapter's creation.
		if (pokeDB != null){
			pokeDB.close();
		}

		mPurchaseDatabase.close();
		mBillingService.unbind();
	}
	
	private void initializeItems() {
		
		// Runs the query and cursor walk on a new thread so they stay off the UI thread.
		new Thread(new Runnable() {
			public void run() {
				doInitializeItems();
			}
		}).start();
	}
	
	private void doInitializeItems() {
		// XXX We should shorten the amount of time this cursor is open by copying the cursor data to memory instead.
		Cursor cur = mPurchaseDatabase.queryAllPurchasedItems();
		// A null or empty cursor skips the loop. A non-empty one is always closed in the finally
		// block, even when the _id column is missing and getColumnIndexOrThrow throws.
		if (cur != null && cur.getCount() != 0) {
			Set<String> ownedItems = new HashSet<String>();
			try {
				int productIdCol = cur.getColumnIndexOrThrow("_id");
				System.out.println("productIdCol=" + productIdCol);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					 String productId = cur.getString(productIdCol);
					 System.out.println("productId=" + productId);
					 // Collects each row's _id into a set local to this method, so repeated ids
					 // collapse to one entry.
					 ownedItems.add(productId);
					cur.moveToNext();
				}
				
				
			} finally {
				cur.close();
			}
		}
		
	}

}
