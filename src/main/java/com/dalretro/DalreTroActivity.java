/*
 * Runs the code-redemption screens of a bundled HTML page inside a WebViewActivity, with the
 * redeem page as home. The inner RedeemCommandHandler, registered in the constructor, has public
 * methods taking a parameter map that switch pages, redeem a code, sync features, sign in and sign
 * out. When a_2.a().f() returns false, redeem and syncFeatures store callbacks in field e and show
 * the signin page; facebook and cancelSignIn later feed their outcome into e, which returns to the
 * starting page and, on success or cancel, resumes the action. Outcomes are reported with
 * showMessage and, for unlocks and syncs, to the listener kept by DalreTroClient.
 */
package com.dalretro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.dalretro.core.Feature;
import com.dalretro.internal.WebViewActivity;
import com.dalretro.internal.b;
import com.dalretro.internal.e;
import com.dalretro.internal.j;
import com.dalretro.internal.m;
import com.dalretro.internal.n;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * An Activity for DalreTro code redemption, started through
 * {@link DalreTroClient#showDalreTro(android.app.Activity, com.dalretro.core.DalreTroListener)}.
 */
public class DalreTroActivity extends WebViewActivity {

	/**
	 * Callbacks set by redeem(Map) or syncFeatures(Map) just before the signin page is shown;
	 * facebook and cancelSignIn call into whichever was set last, so one of those must have run
	 * first.
	 */
	private m e;
	/**
	 * The code being redeemed, uppercased once it passes the length check; the private redeem()
	 * reads it, so redeem(Map) must set it first.
	 */
	private String f;

    public DalreTroActivity()
    {
        super();
        setInitialPath("file:///android_asset/dalretro/content/dalretro.html");
        setInitialPage("redeem");
        setCommandHandler(new RedeemCommandHandler());
        

        Log.i("[DalreTro]", "Launching DalreTro activity");
    }

    @Override
    public void onStart()
    {
        super.onStart();
        
        new e(this, null).a();
    }
    
    /**
     * Returns false only on the redeem page, where nothing changes; otherwise it moves to another
     * page, shows it and returns true.
     */
    @Override
    protected boolean showPreviousPage()
    {
        boolean result = true;

        if (initialPage.equals("redeem"))
        {   // redeem page is the home page
            result = false;
        }
        else
        {
            if (initialPage.equals("options"))
            {   // options page always brings up the redeem page
                // Leaving options goes to redeem without touching previousPage.
                initialPage = "redeem";
            }
            else
            {
                // Example: with initialPage signin and previousPage redeem, the swap shows redeem
                // and leaves signin as previousPage.
                String temp = previousPage;
                previousPage = initialPage;
                initialPage = temp;
            }

            showPage(initialPage);
            }

        return result;
    }


    /**
     * Commands registered with setCommandHandler in the constructor; each public method takes a
     * parameter map, which most of them ignore.
     */
    public class RedeemCommandHandler implements CommandHandler
    { 
        public void setSignOut(Map<String, String> x) 
        {
            // setProfile gets whatever a_2.a().f() returns; the same check gates the sign-in
            // detour in redeem and syncFeatures.
            if (com.dalretro.core.a_2.a().f())
            {
                setProfile(true);
            }
            else
            {
                setProfile(false);
            }
        }

        public void showPromos(Map<String, String> parameters) 
        { 
            DalreTroClient.getInstance().showPromos(DalreTroActivity.this);
        }

        public void showRedeem(Map<String, String> parameters) 
        { 
            showPage("redeem");
        }

        public void showOptions(Map<String, String> parameters) 
        { 
            showPage("options");
        }

        public void dismiss(Map<String, String> parameters) 
        { 
            Log.i("[DalreTro]", "exiting DalreTro Activity");
            DalreTroActivity.this.finish();
        }

        public void redeem(Map<String, String> parameters)
        {
            f = parameters.get("code");

            // The check runs on the raw value, so a null code or any length other than 12, such as
            // 11 characters, shows Invalid code and goes no further.
            if (f == null || f.length() != 12)
            {
                showMessage("Invalid code", false, "error", false);
            }
            else
            {
                f = f.toUpperCase();

                if (!(com.dalretro.core.a_2.a().f()))
                {   // prompt for signing in
                    // On a() or b() the user returns to redeem and the stored code is redeemed,
                    // with only a() also calling setProfile(true); both string variants show the
                    // error without redeeming.
                    e = new m()
                    {
                        @Override
                        public final void a()
                        {
                            showPage("redeem");
                            setProfile(true);
                            hideProgress();

                            RedeemCommandHandler.this.redeem();
                        }

                        @Override
                        public final void b()
                        {
                            showPage("redeem");
                            hideProgress();

                            RedeemCommandHandler.this.redeem();
                        }

                        @Override
                        public final void a(String error)
                        {
                            showPage("redeem");
                            hideProgress();

                            showMessage(error, false, "error", false);
                        }

                        @Override
                        public final void b(String error)
                        {
                            String message = "DALRETRO_ACTIVITY error signing in:" + error;
                             
                            showPage("redeem");
                            hideProgress();

                            showMessage(error, false, "error", false);
                        }
                    };

                    // Nothing is redeemed yet; the callbacks wait in e until facebook or
                    // cancelSignIn calls them.
                    showPage("signin");
                }
                else
                {
                    redeem();
                }
            }
        }
        
        private void redeem()
        {
            // Every callback below hides the progress shown here before reporting.
            showProgress();

            // Each callback ends in a message: a() asks the user to sign in, the two string
            // variants show the error text, and a(Feature, message) reports success.
            com.dalretro.core.a_2.a().a(f, new j()
            {
                @Override
                public final void a()
                {
                    hideProgress();
                    showMessage("You need to sign in to redeem this code", false, "error", false);
                }

                @Override
                public final void b(String error)
                {
                    Log.e("[DalreTro]", "DALRETRO_ACTIVITYerror unlocking feature: " + error);
                               
                    hideProgress();
                    showMessage(error, false, "error", false);
                }

                @Override
                public final void a(Feature feature, String message)
                {
                    // clear the code field
                    DalreTroActivity.this.webView.loadUrl("javascript:setCode('');");

                    hideProgress();

                    // use the feature if provided
                    if (feature != null)
                    {
                        // Name and message are HTML-encoded before being wrapped in markup, so a
                        // value like R&B shows as text instead of being parsed; null becomes an
                        // empty string.
                        showMessage("<h3>" + htmlText(feature.getName()) + "</h3> unlocked </br><h5>" + htmlText(message) + "</h5>", false, "success", false);

                        // Fire the feature unlocked event to the supplied DalreTroListener
                        if (DalreTroClient.getInstance().getDalreTroListener() != null) {
                        	// The listener may be null and is only called when a feature object
                        	// comes back.
                        	DalreTroClient.getInstance().getDalreTroListener().onFeatureUnlocked(feature);
                        }
                    }
                    else
                    {
                        showMessage("<h5>" + htmlText(message) + "</h5>", false, "success", false);
                    }
                }

                private String htmlText(String text)
                {
                    return text == null ? "" : TextUtils.htmlEncode(text);
                }

                @Override
                public final void a(String error)
                {
                    hideProgress();
                    showMessage(error, false, "error", false);
                }
            });
        }

        public void facebook(Map<String, String> parameters)
        {
            Log.i("[DalreTro]", "DALRETRO_ACTIVITY facebook signin clicked");
            // Outcomes map onto e: a() to e.a(), b(error) to e.b(error), a(message) to
            // e.a(message), so e must already hold callbacks from redeem or syncFeatures.
            com.dalretro.core.a_2.a().a("facebook", DalreTroActivity.this, new n()
            {
                @Override
                public final void a()
                {
                    e.a();
                }

                @Override
                public final void b(String error)
                {
                    e.b(error);
                }

                @Override
                public final void a(String message)
                {
                    e.a(message);
                }
            });
        }

        public void cancelSignIn(Map<String, String> parameters)
        {
            Log.i("[DalreTro]", "DALRETRO_ACTIVITY Signin cancelled");
            // In both callback sets e.b() returns to the starting page and still continues the
            // pending redeem or sync.
            e.b();
        }

        public void syncFeatures(Map<String, String> parameters)
        {
            if (com.dalretro.core.a_2.a().f())
            {
                syncFeatures();
            }
            else
            {
                // Same detour as in redeem, but these callbacks return to the options page and
                // resume syncing instead.
                e = new m()
                {
                    @Override
                    public final void a()
                    {
                        showPage("options");
                        setProfile(true);

                        RedeemCommandHandler.this.syncFeatures();
                    }

                    @Override
                    public final void b()
                    {
                        showPage("options");

                        RedeemCommandHandler.this.syncFeatures();
                    }

                    @Override
                    public final void a(String error)
                    {
                        showPage("options");
                        hideProgress();
                        
                        showMessage(error, false, "error", false);
                    }

                    @Override
                    public final void b(String error)
                    {
                        Log.e("[DalreTro]", "DALRETRO_ACTIVITY error signing in" + error);

                        showPage("options");
                        hideProgress();

                        showMessage(error, false, "error", false);
                    }
                };

                showPage("signin");
            }
        }

        private void syncFeatures()
        {
            // Both callbacks hide this progress: a() reports a sync failure and a(Map) the result.
            showProgress();
            com.dalretro.core.a_2.a().a(new b()
            {
                @Override
                public final void a()
                {
                    hideProgress();      
                    showMessage("Problem syncing features", false, "error", false);
                }

                @Override
                public final void a(Map<String, Feature> features)
                {
                    String userName;
                    // The name in the message comes from a_2.a().g() when a_2.a().f() is true,
                    // otherwise the fixed word device.
                    if (com.dalretro.core.a_2.a().f())
                    {
                        userName = com.dalretro.core.a_2.a().g();
                    }
                    else
                    {
                        userName = "device";
                    }

                    hideProgress();
                    // Only earned features are counted: a map of three with two earned reports 2
                    // feature(s) synced, while none earned gives a notice; the listener still
                    // receives the whole map.
                    int numUnlockedFeatures = 0;
                    Iterator<Entry<String, Feature>> i = features.entrySet().iterator();

                    while (i.hasNext())
                    {
                        Feature f = i.next().getValue();
                        if (f.isEarned())
                        {
                            numUnlockedFeatures++;
                        }
                    }

                    if (numUnlockedFeatures > 0)
                    {
                        showMessage(numUnlockedFeatures + " feature(s) synced for " + userName, false, "success", false);

                    }
                    else
                    {
                        showMessage("No unlocked features for " + userName, false, "notice", false);
                    }

                    // fire the features synced event to the supplied DalreTroListener
                    if (DalreTroClient.getInstance().getDalreTroListener() != null) {
                        DalreTroClient.getInstance().getDalreTroListener().onFeaturesSynced(features);
                    }
                }
            });
        }

        public void signout(Map<String, String> parameters)
        {
            // The dialog uses the WebView's context and cannot be dismissed outside its buttons;
            // only Ok calls a_2.a().e() and clears the profile.
            AlertDialog.Builder builder = new AlertDialog.Builder(DalreTroActivity.this.webView.getContext());
            builder.setMessage("Sign out from DalreTro?").setTitle("Sign out?").setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int id)
                {
                    com.dalretro.core.a_2.a().e();
                    dialog.cancel();

                    showMessage("Signed out", false, "notice", false);

                    setProfile(false);
                }
            }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
