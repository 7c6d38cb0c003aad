/*
 * Base activity that ties payment flows to license and subscription state, leaving UI refreshes to
 * abstract hooks. purchaseDictionaries picks either the card web activity or a BillingManager
 * purchase. Card results arrive through handlePurchaseResult, and billing results through the
 * BillingListener callbacks onProductPurchased and onPurchaseType. These update MSDictApp flags
 * and LicenseManager, then call the subclass hooks. Billing is set up on first creation when a
 * license check is needed, and again on a resume after a stop while subscribed.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.buy.PurchaseUtils;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.activation.DeviceUtils;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.activation.RegistrationKeyDialog;
import com.fenlerel.msdict.viewer.dialogs.PaymentMethodFragment;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.Registration;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class PurchaseActivity extends ThemeActivity implements BillingManager.BillingListener
{
    /**
     * Set in onStop and cleared in onResume, so billing is set up again only after a real stop,
     * not after a pause alone.
     */
    private boolean wasStopped = false;

    protected void initBilling()
    {
        BillingManager.setup(this, this);
    }

    protected abstract boolean isLicenseCheckRequired();

    protected abstract void onRegistered();

    protected abstract void refreshMenu();

    protected abstract void refreshDictionaryList();

    protected abstract void updateLicenseState();

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // savedInstanceState is null only on a fresh creation, so recreated activities do not set
        // up billing again.
        if (savedInstanceState == null && isLicenseCheckRequired())
        {
            initBilling();
        }
    }

    @Override
    protected void onStop()
    {
        wasStopped = true;
        super.onStop();
    }


    @Override
    protected void onResume()
    {
        super.onResume();

        if (wasStopped && MSDictApp.isSubscribed(this))
        {
            initBilling();
        }
        wasStopped = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    protected abstract void onFreeVersion();

    /**
     * Prefixes the localized error text, logs it as an analytics event with spaces and colons
     * replaced by underscores (so ": " becomes "__"), and shows a non-cancelable dialog on the UI
     * thread, so it may be called from any thread.
     */
    protected void resolveAutoTheme(String message)
    {
        message = getString(R.string.alipay_payment_error_msg) + ": " + message;
        AnalyticsHelper.logSimpleEvent(this, message.replace(" ", "_").replace(":", "_"));
        final String finalMessage = message;
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(PurchaseActivity.this)
                        .setMessage(finalMessage)
                        .setPositiveButton(R.string.btn_ok, null)
                        .setCancelable(false)
                        .show();
            }
        });
    }


    /**
     * Only RESULT_OK is handled. A missing RESPONSE_CODE reads as -1 and, like other unknown
     * codes, returns silently. Code 6 and every failed step under code 0 end in the error dialog.
     * Success stores the transaction id as the user token, applies the purchase type and
     * refreshes, then returns before the dialog.
     */
    protected void handlePurchaseResult(int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            String failMessage = null;

            if (data != null)
            {
                int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                switch (responseCode)
                {
                    case 6:
                        failMessage = "Billing error.";
                        break;

                    case 0:
                    {
                        if (data.hasExtra("INAPP_PURCHASE_DATA"))
                        {
                            Serializable data2 = data.getSerializableExtra("INAPP_PURCHASE_DATA");

                            if (data2 != null && data2 instanceof PayWithCardWebActivity.PurchaseData)
                            {
                                String token = ((PayWithCardWebActivity.PurchaseData) data2).transactionId;
                                if (!TextUtils.isEmpty(token))
                                {
                                    LicenseManager.getInstance().setUserToken(token);
                                    onPurchaseType(PurchaseUtils.getInAppType(this));
                                    updateLicenseState();
                                    refreshDictionaryList();
                                    return;
                                }
                                else
                                {
                                    failMessage = "No transaction id";
                                }
                            }
                            else
                            {
                                failMessage = "Cannot cast serializable";
                            }
                        }
                        else
                        {
                            failMessage = "No purchase data.";
                        }
                    }
                    break;

                    default:
                        // other response codes are silently ignored
                        return;
                }
            }
            else
            {
                failMessage = "No response data";
            }

            resolveAutoTheme(failMessage);
        }
    }

    protected void startPurchase(final BillingManager.ProductType productType)
    {
        try
        {
            // The second argument is true when the registration has zero or fewer license days
            // left.
            BillingManager.purchase(this, Registration.getInstance(this).getLicenseDays() <= 0, this, productType);
        } catch (IllegalStateException e)
        {
            // An IllegalStateException from the purchase call is shown as a toast rather than
            // propagated.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Subscription ids set the subscribed flag. The one-time ids run the license check and set the
     * "inapp" activation code when billing is available, and in every case they store the
     * "registered" preference. INAPP_NONE downgrades a subscribed user. Unknown ids change
     * nothing, but refreshMenu runs for every id.
     */
    @Override
    public void onProductPurchased(String productId)
    {
        boolean registered = true;
        switch (productId)
        {
            case "INAPP_ID_MONTHLY":
            case "INAPP_ID_QUARTERLY":
            case "INAPP_ID_YEARLY":
            case "INAPP_ID_MONTHLY_PROMO":
            case "INAPP_ID_QUARTERLY_PROMO":
            case "INAPP_ID_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY":
            case "INAPP_ID_MONTHLY_YEARLY_PROMO":
            case "INAPP_ID_MONTHLY_YEARLY_20":
            case "INAPP_ID_MONTHLY_YEARLY_20_PROMO":
            {
                if (!MSDictApp.isSubscribed(this))
                {
                    MSDictApp.setSubscribed(true, this);
                }
            }
            break;

            case "INAPP_ID_PERSONAL_PROMO":
            case "INAPP_ID_BULK_PROMO":
            case "INAPP_ID_NORMAL":
            case "INAPP_OTHER":
            {
                if (BillingManager.isAvailable(this))
                {
                    checkSubscription();

                    try
                    {
                        LicenseManager.getInstance().setActivationCode("inapp");
                    } catch (Exception e)
                    {
                    }
                }
                else
                {
                    registered = false;
                }

                // The preference is written even when billing is unavailable, and then records
                // false.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("registered", registered);
                editor.apply();
            }
            break;

            case "INAPP_NONE":
            {
                if (MSDictApp.isSubscribed(this))
                {
                    MSDictApp.setSubscribed(false, this);
                    onFreeVersion();

                    // After a downgrade the core is reset, and the first dictionary is reloaded if
                    // none remains loaded.
                    DictionaryManager.getInstance(this).resetCore();

                    if (!DictionaryManager.getInstance(this).isLoaded())
                    {
                        DictionaryManager.getInstance(this).reloadFirst();
                    }
                }
            }
            break;
        }

        refreshMenu();
    }

    /**
     * Only "card" and "google" start a purchase; null and any other name do nothing.
     */
    public void purchaseWithMethod(String name, BillingManager.ProductType productType)
    {
        if (name != null)
        {
            switch (name)
            {
                case "card":
                {
                    startCardPayment();
                    break;
                }
                case "google":
                {
                    startPurchase(productType);
                    break;
                }
            }
        }
    }

    public void startCardPayment()
    {
        Intent i = new Intent(this, PayWithCardWebActivity.class);
        i.putExtra("show_progress_bar", true);
        i.putExtra("show_error_on_warning", false);
        startActivityForResult(i, 4101);
    }

    public void purchaseOneTime()
    {
        purchaseDictionaries(BillingManager.ProductType.OneTime);
    }

    public void showDictionaryFragment(final ArrayList<String> availablePaymentMethods, final BillingManager.ProductType productType)
    {
        // Posting defers the transaction until after the current message, and
        // commitAllowingStateLoss avoids an exception if the state has already been saved.
        new Handler().post(new Runnable()
        {
            @Override
            public void run()
            {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(PaymentMethodFragment.newInstance(availablePaymentMethods, productType), PaymentMethodFragment.TAG);
                ft.commitAllowingStateLoss();
            }
        });
    }

    /**
     * With exactly one payment method the chooser fragment is skipped and that method starts at
     * once.
     */
    public void purchaseDictionaries(BillingManager.ProductType productType)
    {
        ArrayList<String> availablePaymentMethods = PaymentMethodFragment.getAvailableMethods();
        if (availablePaymentMethods.size() == 1)
        {
            purchaseWithMethod(availablePaymentMethods.get(0), productType);
        }
        else
        {
            showDictionaryFragment(availablePaymentMethods, productType);
        }
    }

    /**
     * "one-time" grants premium, both subscription strings mark the user subscribed and refresh
     * license state and the list, and any other string is ignored.
     */
    @Override
    public void onPurchaseType(String purchaseType)
    {
        switch (purchaseType)
        {
            case "one-time":
                MSDictApp.setPremium(true, this);
                LicenseManager.getInstance().setActivationCode("inapp");
                refreshMenu();
                break;

            case "subscription":
            case "subscription-triple":
                MSDictApp.setSubscribed(true, this);
                refreshMenu();
                updateLicenseState();
                refreshDictionaryList();
                break;
        }
    }

    /**
     * Does nothing unless a LicenseManager exists and is not activated. Any earlier "RedeemDialog"
     * fragment is removed in a back-stack transaction before the new dialog is shown.
     */
    public void showRedeemDialog(final boolean closeOnExit)
    {
        LicenseManager licenseManager = LicenseManager.getInstance();
        if (licenseManager != null && !licenseManager.isActivated())
        {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("RedeemDialog");
            if (prev != null)
            {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ft.commit();

            final RegistrationKeyDialog dialog = new RegistrationKeyDialog();
            Bundle b = new Bundle();
            b.putBoolean("closeOnExit", closeOnExit);
            dialog.setArguments(b);
            dialog.setDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog1)
                {
                    // The activity finishes on dismiss only when the license has expired and the
                    // dialog's getErrorMessage returns false.
                    if ((LicenseManager.getInstance().isExpired() && !dialog.getErrorMessage()))
                    {
                        finish();
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "RedeemDialog");
        }
    }

    /**
     * Without storage permission no check happens. When the check finishes, a flagged license
     * upgrades a non-premium user and calls onRegistered, an unflagged license held by a premium
     * user is flagged for renewal, and the other two combinations change nothing.
     */
    public void checkSubscription()
    {
        if (!DeviceUtils.hasStoragePermission(this))
        {
            return;
        }

        LicenseManager.checkLicense(this, new LicenseManager.Callback()
        {
            @Override
            public void onReady()
            {
                if (LicenseManager.getInstance().isFlagged() && !MSDictApp.isPremium(PurchaseActivity.this))
                {
                    MSDictApp.setPremium(true, PurchaseActivity.this);
                    onRegistered();
                }
                else if (!LicenseManager.getInstance().isFlagged() && MSDictApp.isPremium(PurchaseActivity.this))
                {
                    LicenseManager.getInstance().flagForRenewal();
                }
            }
        });
    }
}
