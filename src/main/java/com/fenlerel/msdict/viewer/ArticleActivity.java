/*
 * Acts as a trampoline: it takes the dictionary-search, open-dictionary and standard search
 * actions and forwards each to MainActivity. It then finishes, so no instance of it stays on the
 * stack.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

public class ArticleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Intent intentToStart;
        // Both dictionary actions pass the data URI on unchanged and add CLEAR_TOP, so an existing
        // MainActivity is reused instead of a new one being stacked.
        if (intent.getAction().equals("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH")) {
            intentToStart = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", intent.getData(), this,
                    MainActivity.class);
            intentToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (getIntent().getAction().equals("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY")) {
            intentToStart = new Intent("com.fenlerel.msdict.intent.action.OPEN_DICTIONARY", intent.getData(), this,
                    MainActivity.class);
            intentToStart.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (getIntent().getAction().equals(Intent.ACTION_SEARCH)) {
            String query = getIntent().getStringExtra(SearchManager.QUERY);
            intentToStart = new Intent(Intent.ACTION_SEARCH, null, this, MainActivity.class);
            intentToStart.putExtra(SearchManager.QUERY, query);
            // Only the search path adds NEW_TASK to CLEAR_TOP.
            intentToStart.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        else {
            // For any other action nothing is started and finish() is skipped.
            return;
        }
        startActivity(intentToStart);
        finish();
    }
}
