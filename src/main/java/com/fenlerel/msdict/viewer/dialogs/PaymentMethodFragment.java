/*
 * Shows a small dialog with card and store payment buttons. Each button appears only when its
 * method is in the list given to newInstance, and card also needs Lollipop or later.
 * getAvailableMethods builds such a list from the remote config value "payment_method" under the
 * same rules. The list and product type travel in the fragment arguments, are read back in
 * onCreate, and decide button visibility in onCreateView. A click starts the chosen payment
 * through the host activity and closes the dialog.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.PurchaseActivity;

import java.util.ArrayList;

public class PaymentMethodFragment extends ResponsiveDialogFragment implements View.OnClickListener
{
    public final static String TAG = PaymentMethodFragment.class.getCanonicalName();

    private LinearLayout cardButton;
    private LinearLayout googleButton;

    /**
     * Allowed method names from the arguments. Null when none were given, which hides both
     * buttons.
     */
    private ArrayList<String> paymentMethods;

    private BillingManager.ProductType productType;

    /**
     * Both values go into the arguments rather than fields, so onCreate can read them back after
     * the framework recreates the fragment.
     */
    public static PaymentMethodFragment newInstance(ArrayList<String> methods, BillingManager.ProductType productType)
    {
        PaymentMethodFragment res = new PaymentMethodFragment();
        Bundle bd = new Bundle();
        bd.putStringArrayList("payment-methods", methods);
        bd.putSerializable("product-type", productType);
        res.setArguments(bd);
        return res;
    }

    /**
     * Exact, case-sensitive match. Returns false for a null list or a null method.
     */
    private boolean hasMethod(String method)
    {
        if (paymentMethods == null || method == null)
            return false;

        for (String pm : paymentMethods)
        {
            if (method.equals(pm))
                return true;
        }

        return false;
    }

    /**
     * Splits the remote config value on "-" and keeps "google" always and "card" only on API 21
     * and up. For example, "card-google" gives [card, google], or [google] on older devices.
     * Unknown tokens are dropped, repeats are kept, and an empty value gives an empty list.
     */
    public static ArrayList<String> getAvailableMethods()
    {
        ArrayList<String> res = new ArrayList<>();

        String data = FirebaseRemoteConfig.getInstance().getString("payment_method");
        if (!TextUtils.isEmpty(data))
            for (String method : data.split("-"))
                if ("google".equals(method) || ("card".equals(method) && isLollipopOrLater()))
                    res.add(method);

        return res;
    }

    public static boolean isLollipopOrLater()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Checks the API level again, so a "card" entry passed in directly still stays hidden on older
     * devices.
     */
    private boolean isCardAvailable()
    {
        return hasMethod("card") && isLollipopOrLater();
    }

    private boolean isGoogleAvailable()
    {
        return hasMethod("google");
    }

    @Override protected int getMaxHeightDp()
    {
        return 200;
    }

    @Override protected int getMaxWidthDp()
    {
        return 350;
    }

    @Override protected void updateLayout()
    {
        setDialogSize();
    }

    @Override protected int getLayoutId()
    {
        return R.layout.payment_method_dialog;
    }

    /**
     * The card path casts the host to PurchaseActivity. The Google path needs a BillingListener
     * host and buys the product type passed to newInstance. A purchase IllegalStateException
     * becomes a toast. Every click dismisses the dialog.
     */
    @Override public void onClick(View v)
    {
        if (v == cardButton)
        {
            ((PurchaseActivity)getActivity()).startCardPayment();
        }
        else if (v == googleButton)
        {
            // Thrown before dismiss, so the exception leaves onClick and the dialog is not closed.
            if (!(getActivity() instanceof BillingManager.BillingListener))
                throw new IllegalStateException("PaymentMethodFragment must be called from activity that implements BillingUtils.BillingListener.");

            try
            {
                BillingManager.purchase(getActivity(), false, (BillingManager.BillingListener)getActivity(), productType);
            }
            catch (IllegalStateException ex)
            {
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        dismiss();
    }

    @Override
    public void onCreate(final @Nullable Bundle savedInstanceState)
    {
        // Arguments are read before super.onCreate, so both fields are set before the superclass
        // runs. With no arguments both stay null.
        if (getArguments() != null && getArguments().containsKey("payment-methods"))
            paymentMethods = getArguments().getStringArrayList("payment-methods");
        // A missing key yields a null product type, which is passed on to the purchase unchanged.
        if (getArguments() != null)
            productType = (BillingManager.ProductType) getArguments().getSerializable("product-type");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View res = super.onCreateView(inflater, container, savedInstanceState);

        // Buttons are only looked up when the superclass produced a view. Missing ids leave them
        // null, and the blocks below skip them.
        if (res != null)
        {
            cardButton = (LinearLayout)res.findViewById(R.id.linearPaymentCard);
            googleButton = (LinearLayout)res.findViewById(R.id.linearPaymentGoogle);
        }

        if (cardButton != null)
        {
            // The listener is attached even to a hidden button. Visibility is set both ways, so
            // the layout's default does not matter.
            cardButton.setOnClickListener(this);
            if (!isCardAvailable())
                cardButton.setVisibility(View.GONE);
            else
                cardButton.setVisibility(View.VISIBLE);
        }

        if (googleButton != null)
        {
            googleButton.setOnClickListener(this);
            if (!isGoogleAvailable())
                googleButton.setVisibility(View.GONE);
            else
                googleButton.setVisibility(View.VISIBLE);
        }

        return res;
    }
}
