/*
 * Builds OverlayListener callbacks that dim or disable a view around audio playback, for use as
 * AudioPlayer's onStart and onFinish hooks. Both factories return null unless the user is ad-free
 * (purchased or registered) or DictionaryManager reports search as offline. AudioPlayer.playAudio
 * checks the listener for null, so in that case no overlay appears. Each factory applies its
 * initial state right away, and the listener methods post their view changes through
 * runOnUiThread, so they may be called from any thread.
 */
package com.fenlerel.msdict;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.fenlerel.billing.BillingManager;
import com.fenlerel.msdict.viewer.ArticleFragment;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class ProgressOverlay {
    public interface OverlayListener {
        void onStart();

        void onFinish();
    }

    public static OverlayListener showProgress(final Activity activity,
                                               final View view,
                                               final ProgressBar progressBar) {
        OverlayListener result = null;
        boolean isOffline = DictionaryManager.getInstance(activity).isSearchOffline();
        if (isAdFree(activity) || isOffline) {
            result = new OverlayListener() {
                // Makes the view visible at the given alpha and hides the progress bar; with a
                // null activity nothing changes.
                private void fadeOverlay(final float alpha) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.setVisibility(View.VISIBLE);
                                    view.setAlpha(alpha);
                                }
                                if (progressBar != null) {
                                    progressBar.setVisibility(View.INVISIBLE);
                                }
                            }
                        });
                    }
                }

                // onStart shows the content dimmed to 30% alpha while audio plays, and onFinish
                // restores full opacity; both leave the progress bar hidden.
                @Override
                public void onStart() {
                    fadeOverlay(0.3f);
                }

                @Override
                public void onFinish() {
                    fadeOverlay(1);
                }
            };

            // Until onStart arrives, the content is hidden and the progress bar is shown.
            if (view != null) {
                view.setVisibility(View.INVISIBLE);
            }

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        return result;
    }

    public static OverlayListener showBusy(final Activity activity,
                                           final View view,
                                           final ArticleFragment.ProgressListener progressListener) {
        OverlayListener result = null;
        boolean isOffline = DictionaryManager.getInstance(activity).isSearchOffline();
        if (isAdFree(activity) || isOffline) {
            result = new OverlayListener() {
                // Re-enables the view and reports onLoadFinished, so the busy state ends when
                // playback begins; onFinish reports onLoadFinished a second time.
                @Override
                public void onStart() {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.setEnabled(true);
                                }
                                if (progressListener != null) {
                                    progressListener.onLoadFinished();
                                }
                            }
                        });
                    }
                }

                @Override
                public void onFinish() {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressListener != null) {
                                    progressListener.onLoadFinished();
                                }
                            }
                        });
                    }
                }
            };

            // Disabling the view and signalling onLoadStarted here sets the busy state before
            // playback starts.
            if (view != null) {
                view.setEnabled(false);
            }

            if (progressListener != null) {
                progressListener.onLoadStarted();
            }
        }

        return result;
    }

    /**
     * Either a completed purchase or app registration counts as ad-free.
     */
    private static boolean isAdFree(Context context) {
        return BillingManager.isPurchased(context) || MSDictApp.isRegistered(context);
    }
}
