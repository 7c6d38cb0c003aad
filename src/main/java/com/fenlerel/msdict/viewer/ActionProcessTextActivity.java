/*
 * Takes text the user selected in another app and passes it on to the dictionary viewer, then
 * finishes at once without showing any UI of its own. lookupText asks DictionaryManager whether
 * the first dictionary, or the first two, know the word, using tryLookup, which may close the open
 * dictionary and load another one. If a dictionary matches, openSearchIntent opens MainActivity on
 * that dictionary's path. Otherwise searchMainActivity starts a general search in MainActivity.
 */
package com.fenlerel.msdict.viewer;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;

public class ActionProcessTextActivity extends ThemeActivity {
    private void lookupText(String text) {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        // Indexing [0] needs at least one dictionary; an empty array throws here. The path is read
        // before any lookup runs.
        String dbPath = dm.getDictionaries()[0].getPath();        
        // When there are two or more dictionaries, only indices 0 and 1 are tried.
        if (dm.getDictionaries().length == 1) {
            if (tryLookup(0, text)) {
                openSearchIntent(dbPath, text);
                return;
            }
        }
        else {
            boolean first_dict_downloaded =  !dm.getDictionaries()[0].getPath().equals(dbPath);
            // Both lookups run even when the first one succeeds. Each can reset the core and open
            // its own dictionary, so after them the loaded dictionary may be index 1.
            boolean first_res = tryLookup(0, text);
            boolean second_res = tryLookup(1, text);
            // in these cases the path read before the lookups is used
            boolean keepPath = (!first_dict_downloaded && first_res) || (first_dict_downloaded && second_res);
            // Otherwise the path of the dictionary that matched is read again, with index 0
            // preferred. If neither matched, null makes control fall through to the general
            // search.
            if (!keepPath) {
                if (first_res) {
                    dbPath = dm.getDictionaries()[0].getPath();
                }
                else if (second_res) {
                    dbPath = dm.getDictionaries()[1].getPath();
                }
                else {
                    dbPath = null;
                }
            }
                
            if (dbPath != null) {
                openSearchIntent(dbPath, text);
                return;
            }
        }

        searchMainActivity(text);
    }

    private void openSearchIntent(String dbPath, String text) {
        // The query is "dbPath?" followed by the LocationWriter's text form of the word, built
        // with method 2.
        LocationWriter lw = new LocationWriter();
        lw.setText(text);
        lw.setMethod((byte) 2);

        String query = dbPath + "?" + lw.toString();
        Intent intent = new Intent("com.fenlerel.msdict.intent.action.DICTIONARY_SEARCH", Uri.parse(query), this,
                MainActivity.class);
        // The activity finishes right after this call, so the viewer is launched in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        startActivity(intent);
    }
    
    private boolean tryLookup(int dictdbindex, String text) {
        DictionaryManager dm = DictionaryManager.getInstance(this);
        // An index past the end of the dictionary array throws.
        DictionaryInfo dbinfo = dm.getDictionaries()[dictdbindex];
        
        // Opus dictionaries count as a miss unless the user is premium or subscribed, and in that
        // case they are never opened.
        if (dbinfo.isOpus()) {
            if (!MSDictApp.isPremium(this)
                    && !MSDictApp.isSubscribed(this)) {
                return false;
            }
        }
        
        String dbPath = dbinfo.getPath();        
        
        // The core is reset and reopened only when this dictionary is not the one currently
        // loaded, so repeated lookups in the same dictionary reuse it.
        if (!dbPath.equals(dm.getPath())) {
            //current dictionary not loaded
            dm.resetCore();
            dm.openDictionary(dictdbindex);
        }
        
        // If opening failed or there is no database, the lookup counts as not found instead of
        // throwing.
        if (dm.isLoaded() && dm.hasDatabase()) {
            return dm.isValidWord(text);
        }
        return false;
    }
    
    
    /**
     * Fallback when no dictionary matched. The raw text goes to MainActivity as a standard search
     * query, with the lookup-search flag set.
     */
    private void searchMainActivity(String query) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra(SearchManager.QUERY, query);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_HELP_IF_NEVER_SHOWN", false);
        intent.putExtra("com.fenlerel.msdict.preview.extra.LOOKUP_SEARCH", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing or empty text starts nothing. Either way finish() runs, so this activity never
        // stays on screen.
        if (getIntent().hasExtra(Intent.EXTRA_PROCESS_TEXT)) {
            CharSequence text = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
            if (!TextUtils.isEmpty(text)) {                    
                lookupText(text.toString());
            }
        }
        finish();
    }
    
}
