/*
 * Shows information about one dictionary, either as a dialog or embedded in the main activity, and
 * lets the user register a key or open a purchase page. Dictionary data comes from the shared
 * DictionaryManager. If the requested dictionary is not the one it currently holds, a
 * DictionaryLoadTask is queued, and the view is rebuilt once that task starts. loadDictionaryInfo
 * must run before buildDocument, because it fills titleNode, rootNode, the name and the ids that
 * the document and the status text read. buildDocument keeps the status text node in trialNode, so
 * setActivating can refresh it in place after activation.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.drawing.CharFormat;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.ProgressOverlay;
import com.fenlerel.msdict.activation.ActivationTask;
import com.fenlerel.msdict.activation.KeyEntryDialog;
import com.fenlerel.msdict.activation.LicenseManager;
import com.fenlerel.msdict.activation.TextInputDialog;
import com.fenlerel.msdict.activation.VoucherVerifier;
import com.fenlerel.msdict.header.InflateException;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;
import com.fenlerel.msdict.viewer.dictionary.Registration;
import com.fenlerel.msdict.viewer.dictionary.DictionaryCore.PageLayout;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Acts as the ActivationHost for ActivationTask, so activation results come back through
 * getActivity2 and setActivating.
 */
public class AboutDictionaryFragment extends DialogFragment implements ActivationTask.ActivationHost {

    /**
     * The hosting activity must implement this, because setActivating casts getActivity() to it
     * without a check.
     */
    public interface AboutHost {
        void onRegistered();
    }

    String dictionaryName;

    private String dictionaryId;
    ArticleView aboutView;
    HtmlNode trialNode;

    /**
     * Resolves a color attribute against the context's theme, falling back to 0xff0000 when the
     * attribute has no color; the TypedArray is recycled before returning.
     */
    static int getThemeColor(Context context, int attr) {
        int attrs[] = { attr };
        TypedArray array = context.getTheme().obtainStyledAttributes(attrs);
        int id = array.getColor(array.getIndex(0), 0xff0000);
        array.recycle();

        return id;
    }

    /**
     * Both values go into the arguments Bundle rather than fields, so they survive the fragment
     * being recreated by the framework.
     */
    static AboutDictionaryFragment newInstance(String dictionaryId, boolean showRegistration) {
        AboutDictionaryFragment fragment = new AboutDictionaryFragment();
        Bundle args = new Bundle();
        args.putString("dictionaryId", dictionaryId);
        args.putBoolean("registrationPrompt", showRegistration);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Re-reads the id from the arguments on each call; without arguments it returns the last
     * cached value, which starts as null.
     */
    private String getDictionaryId() {
        if (getArguments() != null) {
            dictionaryId = getArguments().getString("dictionaryId");
        }
        return dictionaryId;
    }

    private boolean isMultiPane() {
        return getActivity() != null &&
                getActivity().getResources().getBoolean(R.bool.multi_pane_layout);
    }

    View createAboutView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View result;
        int layoutRes = R.layout.about_dict;

        // A package name containing this fragment selects a separate layout; the same check
        // suppresses the version label further down.
        if (MSDictApp.getDialogContext(getActivity()).getPackageName().contains("oxford.minibulgarian")) {
            layoutRes = R.layout.about_oxford_minibg_dict;
        }

        result = inflater.inflate(layoutRes, parent, false);
        ArticleView view = (ArticleView)result.findViewById(R.id.about_dict);

        view.setLookupEnabled(false);

        AboutBitmapProvider bp = new AboutBitmapProvider(getActivity(),
                getActivity().getWindowManager().getDefaultDisplay());
        view.setImageLoader(bp);
        view.setImageDrawer(bp);

        // Plain taps do nothing; only menu taps open the link.
        view.setOnLinkListener(new ArticleView.LinkListener() {
            public void onLinkTapped(String link, String href) {
            }

            public void onLinkTappedWithMenu(String link, String href, ProgressOverlay.OverlayListener listener) {
                if (link != null && link.startsWith("www.")) {
                    link = "http://" + link;
                }

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(link)));
                } catch (ActivityNotFoundException e) {
                }
            }
        });

        return result;
    }

    HtmlNode titleNode, rootNode;
    int layoutMode;

    /**
     * Walks the flat getNextNode chain starting at rootNode and writes the color into the style's
     * timestamp field of every type-7 node that has attribute 1 set; nodes without a style are
     * skipped.
     */
    void applyTextColor(int color) {
        for (HtmlNode node = rootNode; node != null; node = node.getNextNode()) {
            if (node.getType() == 7) {
                if (node.getAttribute(1) != null) {
                    CharFormat style = node.getStyle();
                    if (style != null) {
                        style.timestamp = color;
                    }
                }
            }
        }
    }

    /**
     * Assembles the document in display order: a header holding dictionaryName, titleNode, the
     * registration status paragraph, rootNode, with spacer children between them. titleNode and
     * rootNode must already be loaded, and aboutView must be assigned, otherwise this fails.
     */
    void buildDocument(Context context) throws InflateException {
        HtmlNode docNode = HtmlNode.create(0);

        HtmlNode headerNode = docNode.appendNewChild(12);

        CharFormat ps = CharFormat.createDefault();
        ps.fontIndex = 2;
        ps.flags = 4;
        headerNode.setStyle(ps);

        HtmlNode aboutHeaderHNode = headerNode.appendNewChild(13);
        aboutHeaderHNode.setAttribute(4, dictionaryName);

        CharFormat titleStyle = CharFormat.createDefault();
        titleStyle.fontIndex = 2;
        titleStyle.fontIndex = 2;
        titleStyle.leftMargin =
                titleStyle.rightMargin =
                        titleStyle.topMargin =
                                titleStyle.bottomMargin = 2;
        titleStyle.flags = 70;
        docNode.appendChild(titleNode).setStyle(titleStyle);

        docNode.appendNewChild(10);

        CharFormat style = CharFormat.createDefault();
        style.fontIndex = 2;
        style.flags = 4;
        HtmlNode regHdrNode = docNode.appendNewChild(2);
        regHdrNode.setStyle(style);

        HtmlNode trialTextNode = regHdrNode.appendNewChild(1);
        trialTextNode.setText(getRegistrationStatusText());
        // Kept so setActivating can replace the status text without rebuilding the whole document.
        trialNode = trialTextNode;

        docNode.appendNewChild(10);

        CharFormat aboutDataStyle = CharFormat.createDefault();
        aboutDataStyle.leftMargin =
                aboutDataStyle.rightMargin =
                        aboutDataStyle.bottomMargin =
                                aboutDataStyle.topMargin = 2;
        aboutDataStyle.flags = 2;
        docNode.appendChild(rootNode).setStyle(aboutDataStyle);

        docNode.appendNewChild(10);

        CharFormat btStyle = CharFormat.createDefault();
        // The base color comes from invertColor for the current theme; on a light theme it is then
        // overwritten with the theme's secondary text color.
        btStyle.timestamp = ThemeActivity.invertColor(ThemeActivity.isDarkTheme(getActivity()),
                0xffffffL);
        btStyle.flags = 512;
        docNode.setStyle(btStyle);

        if (!(ThemeActivity.isDarkTheme(getActivity()))) {
            docNode.getStyle().timestamp = getThemeColor(context, android.R.attr
                    .textColorSecondary);
        }

        aboutView.setDocument(docNode);
        // Link nodes are recolored only after the document is attached, using the theme's link
        // color.
        applyTextColor(getThemeColor(context, android.R.attr.textColorLink));
    }

    KeyEntryDialog registrationDialog = null;
    VoucherVerifier registrationHandler = null;

    ProgressDialog progressDialog = null;

    /**
     * Only a true value does anything. It refreshes the status text, disables Register and Buy so
     * the key cannot be entered again, and notifies the host activity.
     */
    @Override
    public void setActivating(boolean value) {
        if (value) {
            trialNode.setText(getRegistrationStatusText());
            aboutView.relayout();
            
            AlertDialog dialog = (AlertDialog)getDialog();
            if (dialog != null) {
                Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setEnabled(false);
                }
                btn = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (btn != null) {
                    btn.setEnabled(false);
                }
            }

            ((AboutHost)getActivity()).onRegistered();
        }
    }

    /**
     * Requires arguments, so the fragment must have been created through newInstance.
     */
    boolean hasRegistrationPrompt() {
        return getArguments().getBoolean("registrationPrompt");
    }

    LicenseManager license;

    // methods from ActivationHost
    @Override
    public Activity getActivity2() {
        return getActivity();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here; loadDictionaryInfo may create the singleton later if it does not exist
        // yet.
        license = LicenseManager.getInstance();
    }

    int productId, versionId, siteId;

    /**
     * Only applies when embedded in a single-pane layout (no dialog); the host is then assumed to
     * be MainActivity and its toolbar is switched to a sub-page titled About.
     */
    protected void updateToolbar() {
        if (!isMultiPane() && getDialog() == null) {
            ((MainActivity) getActivity()).hideAdsLayout();

            ((MainActivity) getActivity()).setSubPageMode(true);
            ((MainActivity) getActivity()).getLanguageBar().setVisibility(View.GONE);
            ((MainActivity) getActivity()).setToolbarHeight((int) DisplayUtils.dpToPx(72));

            // toolbar setup
            ((MainActivity) getActivity()).setHomeAsUpEnabled(true);

            ((MainActivity) getActivity()).setTitle(R.string.drawer_about);
            ((MainActivity) getActivity()).getTitleImage().setVisibility(View.GONE);
            ((MainActivity) getActivity()).getTitleView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the template by position with Locale.US, so digits stay ASCII. Version is always the
     * byte 7, and Device and Manufacturer use explicit indexes 6 and 7. For example, pid 12 and
     * siteid 3 give "PID=12&Version=7&SiteID=3&Platform=Android&...".
     */
    protected String buildAboutUrl() {
        String url = "http://www.vendor.example/getproductname.asp?PID=%d&Version=%d&SiteID=%d&Platform=%s&IMEI=%s&Device=%6$s&Manufacturer=%7$s";

        int pid = productId;
        int siteid = siteId;

        // The PageLayout callbacks, when present, override the product and site ids loaded from
        // the dictionary.
        PageLayout lay = DictionaryManager.getInstance(getActivity()).getCallbacks();
        if (lay != null) {
            pid = lay.getProductId();
            siteid = lay.getSiteId();
        }

        String device = getDeviceName();
        String manufacturer = getManufacturer();
        String deviceId = Registration.readDeviceId(getActivity());

        url = String.format(Locale.US, url, pid, (byte) 7, siteid, "Android", deviceId, device, manufacturer);

        return url;
    }

    /**
     * Reads Build.DEVICE through reflection; any Throwable leaves the result as "Unknown".
     */
    String getDeviceName() {
        String name = "Unknown";
        try {
            Class<?> buildClass = Build.class;
            Field field = buildClass.getField("DEVICE");
            name = (String) field.get(null);
        } catch (Throwable t) {
        }
        return name;
    }

    /**
     * Same pattern as getDeviceName, for Build.MANUFACTURER.
     */
    String getManufacturer() {
        String name = "Unknown";
        try {
            Class<?> buildClass = Build.class;
            Field field = buildClass.getField("MANUFACTURER");
            name = (String) field.get(null);
        } catch (Throwable t) {
        }
        return name;
    }

    /**
     * Bound to the Buy button; unlike link taps, this call is not wrapped in a try block.
     */
    void openAboutUrl() {
        String url = buildAboutUrl();
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse(url)));
    }

    /**
     * Does nothing once the license is activated. Otherwise it opens a key dialog with request id
     * 0, whose validator accepts only keys that pass LicenseManager.isValidKey.
     */
    void showRegistrationDialog() {
        if (!license.isActivated()) {
            registrationDialog = new KeyEntryDialog(getActivity(), 0,
                    new TextInputDialog.TextInputListener() {
                        @Override
                        public void onCancelled(int requestId) {
                            // The label view supplies the window token for hiding the keyboard, so
                            // it must be read before registrationDialog is cleared.
                            View view =
                                    registrationDialog
                                            .findViewById(R.id.text_input_label);

                            InputMethodManager mgr = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            registrationDialog = null;
                        }

                        @Override
                        public void onNeutralClicked(int requestId) {
                            registrationDialog = null;
                        }

                        @Override
                        public void onTextEntered(int requestId, String key) {
                            View view =
                                    registrationDialog
                                            .findViewById(R.id.text_input_label);

                            InputMethodManager mgr = (InputMethodManager) getActivity()
                                    .getSystemService(Context.INPUT_METHOD_SERVICE);
                            mgr.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            registrationDialog = null;

                            // Activation runs with this fragment as host, which is how
                            // setActivating gets called back.
                            ActivationTask task = new ActivationTask(AboutDictionaryFragment.this);
                            task.activate(key);
                        }
                    }, new TextInputDialog.TextInputValidator() {
                        @Override
                        public String getText2() {
                            return getActivity().getString(R.string.reg_code_not_valid);
                        }

                        @Override
                        public boolean isValid(int requestId, String enteredText) {
                            return LicenseManager.isValidKey(enteredText);
                        }
                    });
            registrationDialog.show();
        }
    }

    /**
     * Returns an empty string in online-search mode. A WordNet build counts as registered once
     * purchased, and any other build counts as registered when Registration allows versionId and
     * siteId. Otherwise a positive day count, for example 14, is formatted into the trial label,
     * and zero or less gives the no-trial label.
     */
    String getRegistrationStatusText() {
        int textId;

        Registration reg = Registration.getInstance(getActivity());

        if (DictionaryManager.getInstance(getActivity()).isSearchOnline()) {
            return "";
        }

        if ((MSDictApp.isWordNet(getActivity()) && BillingManager.isPurchased(getActivity()))
                || (!MSDictApp.isWordNet(getActivity()) && reg.isAllowed(versionId, siteId))) {
            textId = R.string.label_about_registered_product;
        } else {
            int licenseDays = reg.getLicenseDays();

            if (licenseDays > 0) {
                return String.format(getString(R.string.label_about_trial_period), licenseDays);
            } else {
                textId = R.string.label_about_no_trial;
            }
        }

        return getString(textId);
    }

    /**
     * Queued when the requested dictionary is not the current one; onStart2 rebuilds the view once
     * the manager is working on it.
     */
    class DictionaryLoadTask extends ErrorHandler {
        DictionaryLoadTask(String path) {
            super(path);
        }

        @Override
        public void onStart2() {
            // ignore if requested dictionary not valid any more
            DictionaryManager dm = DictionaryManager.getInstance(getActivity());
            // getDictionaryId() is dereferenced here, so a task queued with a null id would fail
            // at this check.
            if (!AboutDictionaryFragment.this.getDictionaryId().equals(dm.getPath()))
                return;

            // ignore if fragment detached
            if (!AboutDictionaryFragment.this.isAdded())
                return;

            try {
                loadDictionaryInfo();
            } catch (InflateException ex) {
                // A load error is reported, but the view is still rebuilt below.
                handleError2(ex);
            }

            // In dialog mode, dismissing and showing again makes onCreateDialog run with the
            // now-current dictionary and build the full dialog instead of the loading placeholder.
            if (AboutDictionaryFragment.this.getDialog() != null) {
                AboutDictionaryFragment.this.dismiss();
                AboutDictionaryFragment.this.show(getFragmentManager(), "AboutDictionaryFragment");
            } else {
                if (aboutView == null) {
                    aboutView = (ArticleView) AboutDictionaryFragment.this.getView().findViewById(R.id.about_dict);
                }
                try {
                    buildDocument(getActivity());
                    aboutView.relayout();
                    aboutView.setBackgroundColor(Color.WHITE);
                } catch (InflateException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected Context getContext2() {
            return AboutDictionaryFragment.this.getActivity();
        }
    }

    // may throw an exception while reading the dictionary info
    void loadDictionaryInfo() throws InflateException {
        DictionaryManager dm = DictionaryManager.getInstance(getActivity());
        productId = dm.getIndexCount();
        versionId = dm.getEntryCount();
        siteId = dm.getMaxIndex();
        layoutMode = dm.getDefaultVersion();

        titleNode = dm.getFullDictionary();
        rootNode = dm.getDictionaryData();
        dictionaryName = dm.getStoragePath();

        if (LicenseManager.getInstance() == null) {
            int pid = versionId;
            int siteid = siteId;

            PageLayout lay = dm.getCallbacks();
            if (lay != null) {
                pid = lay.getProductId();
                siteid = lay.getSiteId();
            }

            // Values are narrowed to short, so anything above 32767 wraps; 40000, for example,
            // becomes -25536.
            LicenseManager.create(getActivity(), (short)layoutMode,
                    (short) pid, (short) siteid, (short) 7);
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = MSDictApp.getDialogContext(getActivity());

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        DictionaryManager dm = DictionaryManager.getInstance(getActivity());

        // A dictionary that is not loaded yet gets a placeholder titled Loading with only a Close
        // button; DictionaryLoadTask replaces it later.
        if (!getDictionaryId().equals(dm.getPath())) {
            // configure dialog
            DictionaryLoadTask loadTask = new DictionaryLoadTask(getDictionaryId());
            dm.enqueueTask(loadTask);

            builder.setTitle(R.string.label_loading);
            builder.setNeutralButton(R.string.btn_close, null);

            return builder.create();

        } else {
            try {
                loadDictionaryInfo();
            } catch (InflateException ex) {
                ex.printStackTrace();
                // Returning null here and below leaves the dialog to DialogFragment's handling of
                // a null dialog.
                return null;
            }
        }

        // inflate and initialize layout
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = createAboutView(inflater, null, savedInstanceState);
        aboutView = (ArticleView)view.findViewById(R.id.about_dict);

        aboutView.setLookupEnabled(false);
        TextView textVersion = (TextView) view.findViewById(R.id.version);
        String versionName = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (!(context.getPackageName().contains("oxford.minibulgarian")))
            textVersion.setText(getString(R.string.label_version) + " " + versionName);

        TextView textSite = (TextView) view.findViewById(R.id.fenlerel_site);

        // The site label is shown only when site links are configured.
        if (SiteLinks.links == null) {
            textSite.setVisibility(View.GONE);
        }

        builder.setView(view);

        try {
            buildDocument(context);
        } catch (InflateException ex) {
            ex.printStackTrace();
            return null;
        }

        // Without the registration prompt the dialog is informational and has only Close.
        if (!hasRegistrationPrompt()) {
            builder.setNeutralButton(R.string.btn_close, null);
            return builder.create();
        }

        builder.setPositiveButton(R.string.btn_register, null);
        builder.setNeutralButton(R.string.btn_buy, null);

        // Close cancels the dialog explicitly, so cancel listeners also run.
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        };
        builder.setNegativeButton(R.string.btn_close, click);

        AlertDialog dialog = builder.create();

        // getButton returns buttons only after the dialog is shown, so the listeners are replaced
        // in onShow. A View.OnClickListener bypasses AlertDialog's auto-dismiss, so Register keeps
        // the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // override 'neutral' button listener to not dismiss the dialog on click
                View.OnClickListener buyListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAboutUrl();
                    }
                };

                AlertDialog d = (AlertDialog) dialogInterface;

                Button btn = d.getButton(AlertDialog.BUTTON_NEUTRAL);
                if (btn != null) {
                    btn.setOnClickListener(buyListener);
                }

                View.OnClickListener registerListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRegistrationDialog();
                    }
                };

                btn = d.getButton(AlertDialog.BUTTON_POSITIVE);
                if (btn != null) {
                    btn.setOnClickListener(registerListener);
                }
            }
        });

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // In dialog mode the content comes from onCreateDialog, so the default view handling is
        // used.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            // Embedded mode takes over the whole container, removing whatever pane it held before.
            container.removeAllViews();

            // handle also searchView
            View searchView = getActivity().findViewById(R.id.search_view);
            if (searchView != null && isMultiPane()) {
                searchView.setVisibility(View.GONE);
            }

            // do not add menu on toolbar
            setHasOptionsMenu(false);
            ((MainActivity)getActivity()).refreshOptionsMenu();

            View view = createAboutView(inflater, null, savedInstanceState);
            aboutView = (ArticleView) view.findViewById(R.id.about_dict);
            aboutView.setLookupEnabled(false);

            DictionaryManager dm = DictionaryManager.getInstance(getActivity());

            // A null id is treated as the current dictionary, so info loads at once.
            if (getDictionaryId() == null || getDictionaryId().equals(dm.getPath())) {
                try {
                    loadDictionaryInfo();
                } catch (InflateException ex) {
                    ex.printStackTrace();
                }
            } else {
                DictionaryLoadTask loadTask = new DictionaryLoadTask(getDictionaryId());
                dm.enqueueTask(loadTask);
            }

            // Runs even while a load is pending; any exception is swallowed, and the task's
            // onStart2 rebuilds the document later.
            try {
                buildDocument(getActivity());
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            Context context = MSDictApp.getDialogContext(getActivity());

            String versionName = "";
            try {
                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(context.getPackageName(), 0);
                versionName = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            TextView textVersion = (TextView) view.findViewById(R.id.version);
            if (!(context.getPackageName().contains("oxford.minibulgarian")))
                textVersion.setText(getString(R.string.label_version) + " " + versionName);

            TextView textSite = (TextView) view.findViewById(R.id.fenlerel_site);

            if (SiteLinks.links == null) {
                textSite.setVisibility(View.GONE);
            }

            return view;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateToolbar();
    }

    @Override
    public void onStart() {
        super.onStart();

        // hide searchView
        View searchBar;
        // onCreateView hides the search view in multi-pane mode and this hides it in single-pane
        // mode, so it ends up hidden in both.
        if ((searchBar = getActivity().findViewById(R.id.search_view)) != null && !isMultiPane()) {
            searchBar.setVisibility(View.GONE);
        }
    }

}
