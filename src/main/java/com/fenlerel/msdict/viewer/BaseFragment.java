/*
 * Hosts framework Preference screens inside an androidx Fragment by driving
 * android.preference.PreferenceManager through reflection. onCreate builds the manager,
 * addPreferencesFromResource inflates XML into a PreferenceScreen through it, and onCreateView
 * makes the ListView that the screen is bound to. Screen and list can appear in either order, so
 * bindPreferences runs from both places and acts only once both exist. onStop and onDestroy
 * forward the activity-stop and activity-destroy dispatch to the manager. Each reflective call
 * logs and yields null on failure, so callers must cope with null.
 */
package com.fenlerel.msdict.viewer;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Shows a screen of framework preferences, inflated from XML, in a list inside a support fragment.
 * The framework keeps the PreferenceManager members this needs out of its public API, so they are
 * reached by reflection, as the framework's own PreferenceFragment reaches them directly.
 */
public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";

    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;
    private ListView listView;

    /**
     * Looks up a declared method on PreferenceManager by name and parameter types, opens its
     * access and calls it on target. Any exception is logged and null returned: a missing method,
     * a null target or an error thrown inside the method.
     */
    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(target, args);
        } catch (Exception e) {
            Log.e(TAG, "PreferenceManager." + name + " failed", e);
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // If construction fails, preferenceManager stays null and every later invoke logs and
            // returns null.
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(android.app.Activity.class, int.class);
            constructor.setAccessible(true);
            preferenceManager = constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
            Log.e(TAG, "Cannot create the PreferenceManager", e);
        }
    }

    /**
     * Inflates the preferences of an XML resource into this screen, adding to those already there.
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // The current screen goes in as the root, so new preferences join it; on the first call it
        // is null.
        PreferenceScreen screen = (PreferenceScreen) invoke(preferenceManager, "inflateFromResource",
                new Class<?>[]{android.content.Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, preferenceScreen);
        // A null result leaves everything unchanged; only a different screen object is installed,
        // registered with the manager and bound.
        if (screen != null && screen != preferenceScreen) {
            preferenceScreen = screen;
            invoke(preferenceManager, "setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
            bindPreferences();
        }
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen != null ? preferenceScreen.findPreference(key) : null;
    }

    public PreferenceScreen getPreferenceScreen() {
        return preferenceScreen;
    }

    public ListView getListView() {
        return listView;
    }

    private void bindPreferences() {
        if (preferenceScreen != null && listView != null) {
            // Binding is needed only when a new screen is installed, not on every addition.
            preferenceScreen.bind(listView);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        // The list carries android.R.id.list as its id.
        listView.setId(android.R.id.list);
        // Preferences added before the view existed are bound here.
        bindPreferences();
        return listView;
    }

    @Override
    public void onStop() {
        super.onStop();
        invoke(preferenceManager, "dispatchActivityStop", new Class<?>[0]);
    }

    @Override
    public void onDestroyView() {
        // Dropped with the view, so bindPreferences skips binding until the next onCreateView
        // binds again.
        listView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        invoke(preferenceManager, "dispatchActivityDestroy", new Class<?>[0]);
    }
}
