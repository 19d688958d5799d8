/*
 * Shows one in-app product and offers a purchase, all through the shared billing instance. The
 * product shown comes from the intent's "IAP_SKU" extra, both at creation and whenever a new
 * intent arrives, and fills the image, title and description. The buy button always shows the
 * price of, and buys, the full-version product, whatever SKU is displayed. Closing the activity
 * runs an optional static callback, and activity results go to the billing helper first.
 */
package com.brirobex.SoloAir;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import billing.iab.helper.util.model.ProductInfo;

public class IAPActivity extends BaseActivity  {
    public interface FinishCallback {
        public void onFinish();
    }
    
    /**
     * Static, so it outlives any one activity instance and stays set until replaced; pass null to
     * setFinishCallback to clear it.
     */
    private static FinishCallback finishCallback = null;
    /**
     * All billing calls here go through the shared PremiumFeatures instance.
     */
    private final PremiumFeatures billing = PremiumFeatures.instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iap_product);
        
        // setup UI handles
        findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // update the view from the intent
        onNewIntent(getIntent());

        final ProductInfo info = billing.getInventory().getProductInfo("solo.air.full_version");
        Button purchaseBtn = ((Button)findViewById(R.id.buy_btn));
        purchaseBtn.setText(info.getPrice());
        purchaseBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Passes this activity so the billing flow can return its result through
                // onActivityResult.
                billing.purchase(IAPActivity.this, "solo.air.full_version");
            }
        });
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        this.setIntent(intent);
        // The extra must be present, because showProduct calls equals on the SKU and a null one
        // would throw.
        showProduct(intent.getStringExtra("IAP_SKU"));
    }
    
    void showProduct(String sku) {
        final ProductInfo info = billing.getInventory().getProductInfo(sku);
        
        ImageView image = ((ImageView)findViewById(R.id.prod_img));
        // A SKU not listed here leaves the image as the layout defines it; several SKUs share one
        // drawable.
        if (sku.equals("solo.air.guitar.classic")) {
            image.setImageResource(R.drawable.feature_background_track);
        }
        else if (sku.equals("solo.air.guitar.electric.mellow")) {
            image.setImageResource(R.drawable.feature_guitar_electric);
        }
        else if (sku.equals("solo.air.guitar.electric.distorted")) {
            image.setImageResource(R.drawable.feature_guitar_electric);
        }
        else if (sku.equals("solo.air.background_music")) {
            image.setImageResource(R.drawable.feature_background_track);
        }
        else if (sku.equals("solo.air.lyrics.overlay")) {
            image.setImageResource(R.drawable.feature_overlay);
        }
        else if (sku.equals("solo.air.chords.custom")) {
            image.setImageResource(R.drawable.feature_chord_editor);
        }
        else if (sku.equals("solo.air.chords.save_layout")) {
            image.setImageResource(R.drawable.feature_chord_book);
        }
        else if (sku.equals("solo.air.frets.more_frets")) {
            image.setImageResource(R.drawable.feature_more_frets);
        }
        else if (sku.equals("solo.air.chords.more_buttons")) {
            image.setImageResource(R.drawable.feature_more_chords);
        }
        else if (sku.equals("solo.air.no_ads")) {
            image.setImageResource(R.drawable.feature_no_ads);
        }
        else if (sku.equals("solo.air.guitar.electric.12_string")) {
            image.setImageResource(R.drawable.feature_guitar_12string);
        }
        else if (sku.equals("solo.air.save_recordings")) {
            image.setImageResource(R.drawable.feature_recording);
        }
        else if (sku.equals("solo.air.companion_device")) {
            image.setImageResource(R.drawable.feature_companion_device);
        }
        else if (sku.equals("solo.air.full_version")) {
            image.setImageResource(R.drawable.feature_guitar_electric);
        }
        
        TextView title = ((TextView)findViewById(R.id.iap_title));
        String productTitle = info.getTitle();
        
        // remove the bracketed part of the title
        int start = productTitle.indexOf("(");
        int end = productTitle.indexOf(")");
        // A bracket at index 0 fails the start > 0 test, so such a title is shown unchanged.
        if (start > 0 && end > 0) {
            end++; // make it inclusive
            String trim = productTitle.substring(start, end);
            // replace removes every occurrence of the bracketed text, not only the first.
            title.setText(productTitle.replace(trim, ""));
        }
        else {
            title.setText(productTitle);
        }
        
        TextView description = ((TextView)findViewById(R.id.iap_description));
        description.setText(info.getDescription());
    }

    @Override
    public void finish(){
        if(finishCallback != null)
        {
            // Runs before super.finish, on every finish including the close button.
            finishCallback.onFinish();
        }
        super.finish();
    }
    
    public static void setFinishCallback(FinishCallback callback) {
        finishCallback = callback;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billing.getHelper().handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
