package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

/**
 * Starts speech recognition and delivers the recognized text to MainActivity as a search intent.
 * This activity does no work on its own.
 */
public class SpeechSearchActivity extends Activity {

    /**
     * The recognizer sends its result to a one-shot PendingIntent that opens MainActivity with
     * ACTION_SEARCH. The result does not come back to this activity.
     */
    private Intent buildVoiceSearchIntent(Intent searchIntent, String lang) {
        Intent i = new Intent(this, MainActivity.class);
        i.setAction(Intent.ACTION_SEARCH);

        // Mutable, because the recognizer adds its results to the intent.
        int flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE;
        PendingIntent pending = PendingIntent.getActivity(this, 0, i, flags);

        final Bundle b = new Bundle();

        Intent intent = new Intent(searchIntent);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, (String) null);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        // Only the top recognition result is requested.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT, pending);
        intent.putExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT_BUNDLE, b);

        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes whatever the result is, because the recognized text reaches MainActivity
        // through the pending intent.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The language of the last opened dictionary, the part of its name before '-' ("en" for
        // "en-es"), is passed as the recognition language. When none is known, "en" is used.
        String lastIso = null;
        DictionaryManager dm = DictionaryManager.getInstance(this);
        for (DictionaryInfo info : dm.getDictionaries())
            if (info.getPath().equals(dm.getLastDictionary()) && info.getLanguage() != null)
                lastIso = info.getLanguage().split("-")[0];
        if (lastIso == null) lastIso = "en";
        
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	try {
            startActivityForResult(buildVoiceSearchIntent(intent,lastIso), 0);
    	} catch (ActivityNotFoundException e) { 
            // no speech recognizer available
            Log.w("MSDICT", "Could not find voice search activity");
            finish();
        }
        
    }
}
