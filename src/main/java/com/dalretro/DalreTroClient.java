package com.dalretro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dalretro.core.DalreTroListener;
import com.dalretro.core.PromosListener;
import com.dalretro.core.a_2;
import com.dalretro.internal.e;

/**
 * Entry point of the DalreTro SDK.
 * Call {@link #initialize(Context, String, String)} before {@link #getInstance()}.
 */
public class DalreTroClient {
	/**
	 * This tag is used as a prefix in log messages.
	 */
	private static String a = "INDIEYARDCLIENT";
	private static DalreTroClient b = null;
	private DalreTroListener c = null;
	
	private DalreTroClient(Context SDKContext, String apiKey, String apiSecret){
		a_2.a(SDKContext, apiKey, apiSecret);
	}
	/**
	 * Gets the singleton instance of DalreTroClient, or null if it was not initialized
	 */
	public static DalreTroClient getInstance(){
		// Calling this before initialize logs an error and returns null, so callers get null
		// rather than an exception.
		if(b == null){
			Log.e("[DalreTro]", a + " ERROR -- call initialize first ");
		}
		return b;
	}
	/**
	 * Creates the singleton instance of DalreTroClient
	 */
	public static void initialize(Context SDKContext, String apiKey, String apiSecret){
		// Each call creates a new instance and drops any listener set on the previous one.
		b = new DalreTroClient(SDKContext, apiKey, apiSecret);
	}
	
	/**
	 * Gets the DalreTroListener that was provided in {@link #showDalreTro(Activity, DalreTroListener)}
	 */
	public DalreTroListener getDalreTroListener(){
		return c;
	}

    /**
     * Checks to see if a feature is unlocked. 
     * @param featureId Id of the feature you want to check
     * @return true if the feature has been unlocked
     */
    public boolean isFeatureUnlocked(String featureId) {
        return a_2.a().a(featureId);
    }
    
    /**
     * Displays the DalreTro activity
     * @param inActivity the activity that starts the DalreTro activity
     * @param inDalreTroListener the listener that will be notified of DalreTro events
     */
	public void showDalreTro(Activity inActivity, DalreTroListener inDalreTroListener) {
		// The listener is stored on the client and read later by DalreTroActivity when features
		// unlock or sync.
		c = inDalreTroListener;
		Intent myIntent = new Intent(inActivity, DalreTroActivity.class);
		inActivity.startActivity(myIntent);
	}
	
	/**
	 * Shows the promotional popup over the given activity.
	 */
	public void showPromoPopup(Activity inActivity, PromosListener promosListener) {
		new e(inActivity, promosListener).a();
	}
	
	/**
	 * Opens the promotions page in a browser, falling back to the DalreTro site.
	 */
	public void showPromos(Activity inActivity)  {
		
		String myURLString = a_2.a().c();
		
		// A null or empty promotions URL falls back to the DalreTro site.
		if(myURLString == null || myURLString.equals("")) {
			myURLString = "http://dalretro.com";
		}
	    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(myURLString));
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
	    Log.i("[DalreTro]", a + " Launching promotions Activity");
	    inActivity.startActivity(intent);
	}
}
