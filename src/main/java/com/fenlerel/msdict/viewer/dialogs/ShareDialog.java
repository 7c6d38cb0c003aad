/*
 * Offers two ways to share the app. shareApp sends a plain-text message through the system
 * chooser, while the dialog lists every activity that accepts a plain-text send in its own grid
 * and launches the one tapped. Both build the same subject: "Download", the app or dictionary
 * name, and " FREE " unless the plus check in MSDictApp passes, followed by the store link for
 * this package. On each throttled layout pass the dialog sizes its window and grid columns from
 * the screen width. It logs analytics for each chosen app and for a dismissal with no share.
 */
package com.fenlerel.msdict.viewer.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.viewer.R;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.views.CoordinatorShowHideLayout;

import java.util.List;

public class ShareDialog extends DialogFragment {
    private CollapsingToolbarLayout imageContainer;
    private CoordinatorShowHideLayout invitesLayout;
    private LinearLayout outsideContainer;
    private ImageButton closeButton;
    private CompoundButton hiderButton;
    private RecyclerView itemsView;
    private GridLayoutManager layoutManager;
    /**
     * Reused for every tap; its extras and component are overwritten before each launch.
     */
    private Intent shareIntent;
    /**
     * Cached across view re-creation and queried from the package manager only while null.
     */
    private List<ResolveInfo> resolveInfos;

    /**
     * Time of the last resize in ms; starting at 0 lets the first layout pass through.
     */
    private long lastLayoutTime;
    private View.OnLayoutChangeListener layoutListener;

    /**
     * Run from onDismiss when set.
     */
    private Runnable dismissCallback;

    /**
     * True once an app has been launched from the grid; it is reset each time the view is built
     * and read on dismiss for analytics.
     */
    private boolean inviteSent;

    public static void shareApp(Activity activity) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        String title = getSubjectText(activity);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText(activity) );
        // Goes through the system chooser rather than this dialog's grid.
        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.share_app)));
    }

    /**
     * Example: a non-plus build with dictionary name X gives "Download X FREE ", and a plus build
     * gives "Download " plus app_name plus " ". If getting the name throws, appName stays empty.
     */
    private String getSubjectText() {
        String appName = "";
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(getContext());
        String isFree = " ";
        dictionaryManager.isSearchOnline();
        if (!MSDictApp.isAmericanHeritagePlus(getActivity())) {
            isFree = " FREE ";
        }
        try {
            if (MSDictApp.isAmericanHeritagePlus(getActivity())) {
                appName = getString(R.string.app_name);
            } else {
                appName = dictionaryManager.getDictionaryName();
            }
        } catch (Exception e) {
            if (MSDictApp.isPlaceholderAppName) {
                e.printStackTrace();
            }
        }
        return "Download " + appName + isFree;
    }

    /**
     * Appends the store details link for this package directly after the subject, whose trailing
     * space separates the two.
     */
    private static String getShareText(Activity activity) {
        String ref = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
        return getSubjectText(activity) + ref;
    }

    /**
     * Instance counterpart of the static method, used by the grid items.
     */
    private String getShareText() {
        String ref = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        return getSubjectText() + ref;
    }

    /**
     * Static counterpart of getSubjectText(), taking the activity explicitly so shareApp can use
     * it without a fragment.
     */
    private static String getSubjectText(Activity activity) {
        String appName = "";
        DictionaryManager dictionaryManager = DictionaryManager.getInstance(activity);

        String isFree = " ";
        dictionaryManager.isSearchOnline();
        if (!MSDictApp.isAmericanHeritagePlus(activity)) {
            isFree = " FREE ";
        }

        try {
            if (MSDictApp.isAmericanHeritagePlus(activity)) {
                appName = activity.getString(R.string.app_name);
            } else {
                appName = dictionaryManager.getDictionaryName();
            }
        } catch (Exception e) {
            if (MSDictApp.isPlaceholderAppName) {
                e.printStackTrace();
            }
        }

        return "Download " + appName + isFree;
    }

    private void updateSpanCount() {
        // Skipped while the fragment is detached, since it has no resources to read then.
        if (isAdded() && getResources() != null) {
            Configuration configuration = getResources().getConfiguration();
            if (layoutManager != null) {
                // A width over 440 dp gets four columns and anything else gets three; 440 is also
                // the dialog's ideal width in updateLayoutSize.
                if (configuration.screenWidthDp > 440) {
                    layoutManager.setSpanCount(4);
                } else {
                    layoutManager.setSpanCount(3);
                }
            }
        }
    }

    public void updateLayoutSize() {
        try {
            Configuration cfg = getContext().getResources().getConfiguration();
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();

            float density = dm.density;

            // Target size in dp; -1 (MATCH_PARENT) is kept for any dimension the screen does not
            // exceed.
            final int idealWidth = 440;
            final int idealHeight = 566;

            int widthPx = -1;
            int heightPx = -1;

            // Example: a 360 dp wide screen at density 3 falls in the middle band and gets 300 × 3
            // = 900 px; a 600 dp screen gets 440 × density; 300 dp or less fills the width.
            if (cfg.screenWidthDp > idealWidth) {
                widthPx = Math.round(idealWidth * density);
            } else if (cfg.screenWidthDp > 300) {
                widthPx = Math.round(300 * density);
            }

            if (cfg.screenHeightDp > idealHeight) {
                heightPx = Math.round(idealHeight * density);
            }
            // Throws NullPointerException when there is no context, dialog or window, and the
            // catch then skips both the resize and the span update.
            getDialog().getWindow().setLayout(widthPx, heightPx);
            getDialog().getWindow().setDimAmount(0.6f);
            updateSpanCount();
        } catch (NullPointerException ignored) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");

        lastLayoutTime = 0;
        layoutListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Resize at most once every 300 ms
                long now = System.currentTimeMillis();
                if (now - lastLayoutTime > 300) {
                    lastLayoutTime = now;
                    updateLayoutSize();
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (getDialog() != null && getDialog().getWindow() != null) {

            getDialog().getWindow().getAttributes().windowAnimations = R.style.AnimationScale_Window;

            // requestFeature must come before content is set; the fragment sets the returned view
            // only after this method returns.
            getDialog().getWindow().setBackgroundDrawableResource(R.drawable.share_dialog_inset);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);


            View resultView = inflater.inflate(R.layout.share_dialog, null, false);
            imageContainer = (CollapsingToolbarLayout) resultView.findViewById(R.id.imageContainer);
            invitesLayout = (CoordinatorShowHideLayout) resultView.findViewById(R.id.includeInvites);
            outsideContainer = (LinearLayout) resultView.findViewById(R.id.linearOutsideContainer);

            closeButton = (ImageButton) resultView.findViewById(R.id.buttonClose);
            hiderButton = (CompoundButton) resultView.findViewById(R.id.hider);
            itemsView = (RecyclerView) resultView.findViewById(R.id.items);

            invitesLayout.setHiderButton(hiderButton);

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            if (resolveInfos == null) {
                resolveInfos = getActivity().getPackageManager().queryIntentActivities(shareIntent, 0);
            }

            layoutManager = new GridLayoutManager(getContext(), 3);
            // Adjusts the initial three columns to the current width before the grid is attached.
            updateSpanCount();
            itemsView.setLayoutManager(layoutManager);
            adapter = new AppAdapter(resolveInfos, getActivity().getPackageManager());
            itemsView.setAdapter(adapter);

            // Each new view starts a fresh share session for the dismiss analytics.
            inviteSent = false;

            // Removed again in onStop and added again in onStart.
            resultView.addOnLayoutChangeListener(layoutListener);

            return resultView;
        } else {
            // Without a dialog window the fragment closes itself and returns no view.
            dismiss();
            return null;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the adapter, which holds the resolved app list and the package manager.
        adapter = null;

        if (dismissCallback != null) {
            dismissCallback.run();
        }
        // Logged only when no grid item was tapped since the view was built.
        if (!inviteSent) {
            AnalyticsHelper.logSimpleEvent(getActivity(), "Invite_Friends_Dismiss_No_Invites");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getView() != null && layoutListener != null) {
            getView().addOnLayoutChangeListener(layoutListener);
        }
    }

    @Override
    public void onStop() {
        super.onStop();


        if (getView() != null && layoutListener != null) {
            getView().removeOnLayoutChangeListener(layoutListener);
        }
    }

    /**
     * Binds each resolved share target to a grid item showing its label and icon, and launches
     * that target on tap.
     */
    private class AppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<ResolveInfo> apps;
        private PackageManager packageManager;


        public AppAdapter(List<ResolveInfo> apps, PackageManager packageManager) {
            this.apps = apps;
            this.packageManager = packageManager;
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            AppViewHolder vh = (AppViewHolder) holder;

            ImageView iconView = vh.iconView;
            TextView nameView = vh.nameView;

            ResolveInfo resolveInfo = apps.get(position);

            nameView.setText(resolveInfo.loadLabel(packageManager));
            iconView.setImageDrawable(resolveInfo.loadIcon(packageManager));

            vh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Targets the tapped app explicitly by package and activity name, so no
                    // chooser appears.
                    ActivityInfo activity = apps.get(position).activityInfo;
                    ComponentName componentName = new ComponentName(activity.applicationInfo.packageName, activity.name);
                    // The extras are refreshed on every tap and replace those left on the shared
                    // intent by earlier taps.
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getSubjectText());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getShareText());
                    shareIntent.setComponent(componentName);
                    getShareDialog().getActivity().startActivity(shareIntent);
                    inviteSent = true;
                    if (activity.packageName != null) {
                        // Dots become underscores, and names over 32 characters are cut to their
                        // first 31 before logging, so a 40-character name keeps 31.
                        String name = activity.packageName.replace('.', '_');
                        if (name.length() > 32) {
                            name = name.substring(0, 31);
                        }
                        AnalyticsHelper.logEvent2(getActivity(), "Invite_Friends_Invite", name);
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.share_app_item, parent, false);

            return new AppViewHolder(view);
        }

        /**
         * Gives the click listener the outer dialog, whose activity launches the share.
         */
        final ShareDialog getShareDialog() {
            return ShareDialog.this;
        }
    }

    private class AppViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds the same view as the inherited itemView field.
         */
        public View itemView;
        public ImageView iconView;
        public TextView nameView;

        public AppViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;

            iconView = (ImageView) itemView.findViewById(R.id.imageAppIcon);
            nameView = (TextView) itemView.findViewById(R.id.textAppName);
        }
    }

    /**
     * Set in onCreateView and cleared in onDismiss.
     */
    private AppAdapter adapter;
}
