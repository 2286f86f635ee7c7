/*
 * Hosts the about screen: it fills in the app version, opens store pages, sends feedback mail, and
 * unlocks the pro features through the Batch Unlock SDK by promo code, purchase restore or
 * automatic offer. Promo codes, restores and automatic offers all end in applyRedeemedFeatures.
 * That method sets the shared MainActivity.fullVersion flag, writes a device-specific preference
 * key and hides the pro button. onStart registers this activity as the unlock listener on each
 * start. Lifecycle calls are forwarded to Batch and Flurry, and a static flag records whether the
 * screen is resumed.
 */
package com.tordaro.pianofull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.batch.android.Batch;
import com.batch.android.BatchCodeListener;
import com.batch.android.BatchRestoreListener;
import com.batch.android.BatchUnlockListener;
import com.batch.android.CodeErrorInfo;
import com.batch.android.CodeErrorInfoType;
import com.batch.android.FailReason;
import com.batch.android.Feature;
import com.batch.android.Offer;
import com.flurry.android.FlurryAgent;

import java.util.List;

public class AboutActivity extends Activity implements View.OnClickListener, BatchUnlockListener {

    private Handler handler = new Handler();
    
    /**
     * True between onResume and onPause. Being static, the last instance to run these sets it, and
     * it can be read without a reference to the activity.
     */
    public static boolean inForeground;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        TextView tvVersion = (TextView) findViewById(R.id.about_version);
        // Replaces the "${version}" placeholder in the layout text with the package version name.
        // For example "Version ${version}" becomes "Version 1.2" when versionName is 1.2.
        tvVersion.setText(tvVersion.getText().toString().replace("${version}", getVersionName()));

        findViewById(R.id.market_button).setOnClickListener(this);
        findViewById(R.id.get_pro_version_button).setOnClickListener(this);
        findViewById(R.id.send_feedback_button).setOnClickListener(this);
        findViewById(R.id.enter_promo_code_button).setOnClickListener(this);
        findViewById(R.id.restore_button).setOnClickListener(this);
        // The pro button is hidden up front when the full version is already unlocked.
        // applyRedeemedFeatures hides it later if the unlock happens while this screen is open.
        if (MainActivity.fullVersion) {
            findViewById(R.id.get_pro_version_button).setVisibility(View.GONE);
        }

    }

    /**
     * Returns the version name.
     *
     * @return the version name, or 'unknown' if it could not be found.
     */
    public String getVersionName() {
        // Stays "unknown" only when getPackageInfo throws NameNotFoundException, which is caught
        // and ignored.
        String res = "unknown";
        try {
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            res = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return res;
    }

    @Override
    public void onClick(View view) {
        // The click checks are separate ifs rather than else-ifs. Each compares a different id, so
        // one click runs at most one branch.
        if (view.getId() == R.id.market_button) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            // Any exception from startActivity, such as no app handling market: URIs, becomes a
            // short toast instead of a crash.
            try {
                startActivity(goToMarket);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.error_could_not_go_to_market, Toast.LENGTH_SHORT).show();
            }
        }

        if (view.getId() == R.id.get_pro_version_button) {
            // This uses a fixed package id rather than getPackageName(), so it always targets
            // com.tordaro.pianofull whichever build is running.
            Uri uri = Uri.parse("market://details?id=com.tordaro.pianofull");
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.error_could_not_go_to_market, Toast.LENGTH_SHORT).show();
            }

        }

        if (view.getId() == R.id.send_feedback_button) {
            AppUtils.sendEmail(this, "feedback@pianoapp.example", "Piano For You Feedback");
        }
        
        if (view.getId() == R.id.enter_promo_code_button) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.enter_promo_code);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the rename dialog layout only for its single EditText, which is cleared to
            // hold the code.
            View layout = inflater.inflate(R.layout.rename_dialog, null);

            final EditText text = (EditText) layout.findViewById(R.id.rename_edit);

            text.setText("");

            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    // Appending "" turns the Editable into a String. redeemPromoCode trims it
                    // later.
                    redeemPromoCode(text.getText() + "");
                    dialog.dismiss();

                }
            });

            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });

            // The dialog is created before the editor listener is attached, because that listener
            // must be able to dismiss it.
            final AlertDialog dialog = builder.create();
            
            text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // The keyboard's Done action submits exactly like the OK button. Other actions
                    // return false, so default handling still applies.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        redeemPromoCode(text.getText() + "");
                        dialog.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            dialog.setView(layout);
            dialog.show();

            
        }
        
        if (view.getId() == R.id.restore_button) {
            Toast.makeText(getApplicationContext(), R.string.loading, Toast.LENGTH_SHORT).show();
            // The button is hidden so a restore cannot be started twice. It reappears on failure
            // or when nothing is restored, and stays hidden after features are restored.
            final View v = view;
            v.setVisibility(View.GONE);
            
            Batch.Unlock.restore(new BatchRestoreListener() {

                public void onRestoreFailed(FailReason reason) {
                    // an error happened
                    Toast.makeText(getApplicationContext(), getString(R.string.error_restore), Toast.LENGTH_SHORT).show();
                    v.setVisibility(View.VISIBLE);
                }

                public void onRestoreSucceed(List<Feature> features) {
                    // restore succeed
                    if(!features.isEmpty()) {
                        applyRedeemedFeatures(features);
                    }
                    else {
                        Toast.makeText(getApplicationContext(), getString(R.string.restore_no_features), Toast.LENGTH_SHORT).show();                        
                        v.setVisibility(View.VISIBLE);
                    }
                }

            });

        }
    }

    /**
     * Shows the loader and hides the entry button while the trimmed code is checked. Both the
     * success and failure callbacks swap them back.
     */
    private void redeemPromoCode(String code) {
        Toast.makeText(getApplicationContext(), R.string.checking_promo_code, Toast.LENGTH_SHORT).show();        
        findViewById(R.id.enter_promo_code_loader).setVisibility(View.VISIBLE);
        findViewById(R.id.enter_promo_code_button).setVisibility(View.GONE);
        
        Batch.Unlock.redeemCode(code.trim(), new BatchCodeListener() {
            public void onRedeemCodeFailed(String code, FailReason reason, CodeErrorInfo errorInfo) {
                Log.i("piano", "Error validating promo code " + code + ": " + reason + ", " + errorInfo);
                // An INVALID_CODE failure is refined by error type into "already used", "expired"
                // or a generic invalid message. Any other reason gets the generic validation
                // error.
                if(reason == FailReason.INVALID_CODE) {
                    if(errorInfo.getType() == CodeErrorInfoType.ALREADY_CONSUMED) {
                        Toast.makeText(getApplicationContext(), R.string.promo_code_is_already_used, Toast.LENGTH_SHORT).show();
                    }
                    else if(errorInfo.getType() == CodeErrorInfoType.OFFER_EXPIRED) {
                        Toast.makeText(getApplicationContext(), R.string.promo_code_has_expired, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        Toast.makeText(getApplicationContext(), R.string.promo_code_is_invalid, Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), R.string.error_validating_promo_code, Toast.LENGTH_SHORT).show();                    
                }
                findViewById(R.id.enter_promo_code_loader).setVisibility(View.GONE);
                findViewById(R.id.enter_promo_code_button).setVisibility(View.VISIBLE);
            }
            public void onRedeemCodeSuccess(String code, Offer offer) {
                Log.i("piano", "Promo code " + code + " succeed: " + offer);
                // Success is routed through onRedeemAutomaticOffer, so manually entered codes and
                // automatic offers apply features the same way.
                onRedeemAutomaticOffer(offer);
                findViewById(R.id.enter_promo_code_loader).setVisibility(View.GONE);
                findViewById(R.id.enter_promo_code_button).setVisibility(View.VISIBLE);
            }
        });
    }


    @Override
    public void onRedeemAutomaticOffer(Offer offer) {
        // An automatic Offer redeem succeeded
        applyRedeemedFeatures(offer.getFeatures());
    }
    
    /**
     * Unlocks the pro version for each ALL_PRO_FEATURES reference in the list. The persisted key
     * is "promo_" followed by md5Hex of the device id concatenated with "full", set to true.
     * commit() writes synchronously before the toast is shown.
     */
    private void applyRedeemedFeatures(List<Feature> features) {
        for(Feature f : features) {
            String reference = f.getReference();
            Log.i("piano", "onRedeemAutomaticOffer " + reference);
            if("ALL_PRO_FEATURES".equals(reference)) {
                MainActivity.fullVersion = true;
                SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(this).edit();
                e.putBoolean("promo_" + AppUtils.md5Hex(IdentityUtils.getDeviceId(this) + "full"), true);
                e.commit();
                findViewById(R.id.get_pro_version_button).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.promo_code_succeed, Toast.LENGTH_LONG).show();                               
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Forwards the destroy event to Batch before the activity itself is torn down.
        Batch.onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Batch.onNewIntent(this, intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this);
        // The unlock listener is re-registered on every start, before Batch.onStart is called.
        Batch.Unlock.setUnlockListener(this);
        Batch.onStart(this);
    }

    @Override
    protected void onStop() {
        // Shutdown reverses the start order: Batch stops first, then the Flurry session ends, then
        // the framework stop runs.
        Batch.onStop(this);
        FlurryAgent.onEndSession(this);
        super.onStop();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so the flag is false whenever this screen is not in the foreground.
        inForeground = false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        inForeground = true;
    }
}
