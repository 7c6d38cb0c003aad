/*
 * Shows one dictionary article in an ArticleView and decides what happens when the reader taps,
 * long-presses or selects text in it. The nested PopupListener owns the navigation history, the
 * single loader task queued on DictionaryManager and the image cache. FragmentArticlePresenter
 * extends it to hand word and search links to MainActivity and to refresh the toolbar, scroll
 * position and native ad. Loaders are ErrorHandler subclasses whose callbacks (onCount,
 * onUrlChanged, onItem, onResult, onStream, handleError2) feed documents back through
 * showDocument. The fragment keeps the article and sound URLs, writes history and bookmarks, and
 * listens for text-size and menu preference changes between onStart and onStop; presenter and
 * articleView exist only between onCreateView and onDestroyView.
 */
package com.fenlerel.msdict.viewer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.fenlerel.drawing.Bitmap2;
import com.fenlerel.drawing.CharFormat;
import com.fenlerel.drawing.FontLookup;
import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.monetization.AnalyticsHelper;
import com.fenlerel.msdict.AudioPlayer;
import com.fenlerel.msdict.ProgressOverlay;
import com.fenlerel.msdict.header.parser.TreeNode;
import com.fenlerel.msdict.header.parser.index.DatabaseHelper;
import com.fenlerel.msdict.query.Location;
import com.fenlerel.msdict.query.LocationParser;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.query.Uri2;
import com.fenlerel.msdict.util.AdManager;
import com.fenlerel.msdict.util.ConnectionState;
import com.fenlerel.msdict.util.DisplayUtils;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;
import com.fenlerel.msdict.viewer.theme.ThemeDrawables;
import com.fenlerel.msdict.viewer.views.ArticleView;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * The fragment is also the listener for a text-size SeekBar: each progress change is written to
 * the "TextSize" preference and applied at once.
 */
@SuppressLint("NewApi")
public class ArticleFragment extends AdFragment implements SeekBar.OnSeekBarChangeListener
{
	/**
	 * Supplied by the host so the contextual text-selection menu can be started; onLongClick calls
	 * it without a null check, so it must be set before the first long press.
	 */
	public static interface ActionModeStarter 
	{
		public ActionMode startActionMode(ActionMode.Callback callback);
	}
	
	public static interface NavigationListener 
	{
		public void onNavigate(String url, String currentDictionary, boolean atStart);
	}
	
	/**
	 * onLoadStarted is sent when a link starts loading, and onLoadFinished from the word loader's
	 * result, item and error callbacks or after an external link is launched.
	 */
	public static interface ProgressListener 
	{
		void onLoadStarted();
		void onLoadFinished();
	}
	
	/**
	 * Called when the toolbar's font-size item is chosen; with no listener set, the item does
	 * nothing here.
	 */
	public static interface FontSizeListener {
		public void onFontSizeClicked();
	}
	
	/**
	 * Receives the sound URL each time setSoundUrl runs, including null when the new article has
	 * no audio link.
	 */
	public static interface UrlListener {
		public void onUrlChanged(String url);	
	}

	/**
	 * Passed to the ArticleView in onCreateView, so it has to be set before the view is created
	 * for the view to receive it.
	 */
	protected ProgressListener progressListener;
	
	protected ArticleView articleView;
	/**
	 * Key of the current article for history and bookmarks; comes from saved state, then fragment
	 * arguments, or setArticleUrl.
	 */
	protected String articleUrl;
	/**
	 * First data link found in the shown document by findDataLink, or null when there is none;
	 * survives recreation through the "sound-url" key.
	 */
	private String soundUrl;
	private UrlListener urlListener;
	/**
	 * Non-null only while the contextual action mode is on screen; onDestroyActionMode resets it.
	 */
	private ActionMode actionMode = null;
	/**
	 * Non-null while a menu refresh is posted but has not yet run, so a burst of preference
	 * changes produces a single invalidateOptionsMenu call.
	 */
	private OptionsMenuRefresher refreshTask;
	private FontSizeListener fontSizeListener;
	/**
	 * Forwarded every word that arrives through the presenter's onPopupWord callback, after any
	 * pending history save.
	 */
	protected PopupListener.PopupCallbacks listener;
	protected PopupListener presenter;
	private ActionModeStarter actionModeStarter;
	/**
	 * True when the last saveToHistory call found no URL or no word; the next word delivered to
	 * onPopupWord retries the save.
	 */
	protected boolean pendingSave;
	/**
	 * Used as the current word when onCreateView shows pendingDocument instead of opening
	 * articleUrl.
	 */
	private String pendingUrl;
	private HtmlNode pendingDocument;
	
	/**
	 * Registered in onStart and removed in onStop; reapplies the "TextSize" preference, defaulting
	 * to "normal", whenever that key changes.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener textSizeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
	    @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	      if ("TextSize".equals(key)) {
	    	  String textSize = prefs.getString("TextSize", "normal");
	    	  articleView.setTextSize(textSize);	    	  
	      }
	    }
	};
	
	/**
	 * Walks the tree depth-first: detaches background drawable callbacks and clears ImageView
	 * bitmaps so nothing still points at them, then removes each group's children only after
	 * recursing into all of them.
	 */
	private void recycleView(View view) {
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if(view instanceof ImageView) {
			((ImageView)view).setImageBitmap(null);
		}
		if(view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				recycleView(((ViewGroup)view).getChildAt(i));
			}
			((ViewGroup)view).removeAllViews();
		}
	}
	
	private void onArticleLoaded(String word) {
		
	}
	
	/**
	 * Task queued by openWordLink; its callbacks tell MainActivity either to show a list of
	 * articles at a position or to show a single word.
	 */
	private class WordLoader extends ErrorHandler {

		/**
		 * Set by onCount and passed to showArticlesAt when the result is flagged.
		 */
		private int resultIndex;
		private String currentUrl;
		/**
		 * Chooses between the article-list and single-word display in onResult; the last onBytes
		 * call decides.
		 */
		private boolean flagged = false;
		/**
		 * The dictionary path given to openWordLink, handed on to showArticlesAt.
		 */
		private String key;
		
		private WordLoader(String currentUrl, String key) {
			super(currentUrl);
			this.key = key;
		}

		@Override
		public void onCount(int count) {
			resultIndex = count;
		}

		@Override
		public void onUrlChanged(String url) {
			this.currentUrl = url;
		}

		@Override
		public void onBytes(long readed, long total) {
			// Only the pairs (1, 0) and (0, 1) set the flag; for example onBytes(1, 0) gives true,
			// while onBytes(1, 1) or onBytes(5, 0) give false.
			flagged = (readed == 1 && total == 0) || (readed == 0 && total == 1);
		}

		/**
		 * Ends the progress indicator and, inside MainActivity, shows the reported word as a
		 * single entry.
		 */
		@Override
		public void onItem(String currentWord) {
			if(progressListener !=  null) {
				progressListener.onLoadFinished();
			}
			if(getActivity() instanceof MainActivity) {
				((MainActivity)getActivity()).showSingleWord(currentWord);
			}
		}
		
		@Override
		public void onResult(String currentWord, HtmlNode document,
				String url) {
			// The base handler runs first, then the progress indicator is stopped before the
			// activity switches views.
			super.onResult(currentWord, document, url);
			
			if(progressListener !=  null) {
				progressListener.onLoadFinished();
			}
			if(getActivity() instanceof MainActivity) {
				// With flagged true the activity lists articles starting at resultIndex in
				// dictionary key; otherwise it opens the single word at url.
				if(flagged) {
					((MainActivity)getActivity()).showArticlesAt(resultIndex, key);
					
				} else {
					((MainActivity)getActivity()).showSingleWord(url);
				}
			}
		}
		
		/**
		 * Errors only stop the progress indicator; the base class error handling is not called
		 * here.
		 */
		@Override
		public void handleError2(Throwable e) {
			if(progressListener != null) {
				progressListener.onLoadFinished();
			}
		}

		@Override
		protected Context getContext2() {
			return getActivity();
		}
	}
	
	/**
	 * Builds a plain-text ACTION_SEND: subject is the current word, body is the word, the app's
	 * full name and its store link, then the full article text, shown through a chooser.
	 */
	void shareArticle() {
		if (articleView != null) {
			final Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("text/plain");
			String currentWord = getCurrentWord();
			if (currentWord != null) {
				intent.putExtra("android.intent.extra.SUBJECT", currentWord);
			}
			String basePackage = this.getActivity().getPackageName();
			String link = getString(R.string.link_google_play);
			// The link resource is a format string whose one placeholder receives the package
			// name.
			link = String.format(link, basePackage);
			intent.putExtra("android.intent.extra.TEXT", currentWord + "\ndefinition from\n" + getString(R.string.app_full_name) + " - " + link + " \n\n" + articleView.getText());
			startActivity(Intent.createChooser(intent, getString(R.string.share_word)));
		}
	}

	/**
	 * Built in onCreate as a speech-recognition intent flagged to start in a new task.
	 */
	private Intent speechIntent;

	/**
	 * Posting to the view's queue defers the refresh until the current event is handled; with no
	 * view, nothing is posted.
	 */
	private final SharedPreferences.OnSharedPreferenceChangeListener menuRefreshListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override public void onSharedPreferenceChanged
		(
			final SharedPreferences prefs,
			final String key
		)
		{
			View view = getView();
			if (view == null)
				return;
			if (refreshTask == null) {
				refreshTask = new OptionsMenuRefresher();
				getView().post(refreshTask);
			}
		}
	};

	private class OptionsMenuRefresher implements Runnable {
		@Override public void run() {
			// Cleared first so a preference change that arrives after this point posts a fresh
			// refresh instead of being dropped.
			refreshTask = null;
			if (getActivity() == null) {
				return;
			}
			getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 * Stores the URL under "article-url", the same key onCreate reads and setArticleUrl writes
	 * while the view does not exist.
	 */
	public static ArticleFragment newInstance(String url) {
		ArticleFragment fragment = new ArticleFragment();
		Bundle args = new Bundle();
		args.putString("article-url", url);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds the "open by index" form of a URL: for "d?variants&x" with fragment index 3,
	 * "variants" is at 2, giving "d?" + "open&idx=3". Returns null when "variants" is absent or
	 * the presenter has no index (-1); needs a non-null presenter.
	 */
	private String buildOpenUrl(final String article) {
		int index = presenter.getFragmentIndex();
		String url = null;
		int pos = article.indexOf("variants");

		if(index != -1 && pos != -1) {
			url = article.substring(0, pos);
			url += "open" + "&idx=" + index;
		}
		return url;
	}
	
	private void attachClickHandlers() {
		if(articleView != null) {
		
			articleView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
				}
			});
	
			// Any touch hides the soft keyboard of whichever view has focus; returning false lets
			// the article view still handle the touch.
			articleView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					FragmentActivity activity = getActivity();
					View view = activity.getCurrentFocus();
					if (view != null) {  
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					return false;
				}
			});
		}
	}
	
	/**
	 * Adds the current URL to RecentHistory, titled with the dictionary in parentheses when one is
	 * known, for example "cat (General)". An empty URL or word skips the save and sets pendingSave
	 * so onPopupWord retries it.
	 */
	public void saveToHistory() { 
		boolean noSave = false;
		if(TextUtils.isEmpty(articleUrl) || TextUtils.isEmpty(getCurrentWord())) {
			noSave = true;
		} else {
			RecentHistory hist = RecentHistory.load(articleView.getContext());
			String u;
			String t;
			if(presenter != null && presenter.currentDictionary != null) {
				u = this.articleUrl;
				t = getCurrentWord() + " (" + presenter.currentDictionary + ")";
			} else {
				u = this.articleUrl;
				t = getCurrentWord();
			}
				
			hist.add(u, t);
			hist.save(articleView.getContext());
			noSave = false;
		}
		pendingSave = noSave;
	}
	
	/**
	 * Colours the whole title with a ForegroundColorSpan covering every character.
	 */
	protected void tintMenuItem(MenuItem mi, int color) {
		SpannableString itemTitle = new SpannableString(mi.getTitle());
		itemTitle.setSpan(new ForegroundColorSpan(color), 0, itemTitle.length(),      0);
		mi.setTitle(itemTitle);
	}
	
	/**
	 * Sends the sound URL through the same path as a tapped link, so the purchase check and
	 * AudioLoader apply; the analytics event is logged even when there is no sound URL.
	 */
	public void playAudio(ProgressOverlay.OverlayListener overlayListener) {
		if(soundUrl != null) {
			presenter.onLinkTappedWithMenu(soundUrl, articleView.getSelectedLanguage(), overlayListener);
		}
		AnalyticsHelper.logEvent2(getActivity(), "Article_Audio", "From_Toolbar");
	
	}

	/**
	 * Presenter used by the fragment itself: word and search links go to MainActivity instead of
	 * loading in place, and each shown document also refreshes the menu, sound URL, scroll layout
	 * and native ad.
	 */
	protected class FragmentArticlePresenter extends PopupListener {
		ArticleFragment owner;

		public FragmentArticlePresenter(ArticleView articleView, ArticleFragment owner, Bundle bundle) {
			super(articleView, bundle);
			this.owner = owner;
		}
		
		/**
		 * Returns the text after "?txt=" up to any "#", looking only past the dictionary path: url
		 * "D/x?txt=cat#s2" with path "D" gives "cat". Returns null when either is null, the URL is
		 * not longer than the path, or "?txt=" is absent.
		 */
		private String extractTxtParam(String url, String dictPath) {
			String resultTxt = null;
			
			if(url == null || dictPath == null || url.length() <= dictPath.length())
				return resultTxt;
			
			String copy = url.substring(dictPath.length());
			String query = "?txt=";
			
			int index = copy.indexOf(query);
			if(index != -1) {
				String str = copy.substring(index + query.length());
				index = str.indexOf("#");
				resultTxt = str.substring(0, (index != -1) ?  index : str.length());
			}
			
			return resultTxt;
		}
		
		/**
		 * Returns the integer after "?idx=": "D?idx=12" gives 12. The whole remainder must parse,
		 * so "D?idx=12&a=b" gives -1, as do a missing parameter, a null input or a URL no longer
		 * than the path.
		 */
		private int extractIdxParam(String url, String dictPath) {
			int index = -1;
			
			if(url == null || dictPath == null || url.length() <= dictPath.length())
				return index;
			
			String copy = url.substring(dictPath.length());
			String query = "?idx=";
			
			index = copy.indexOf(query);
			if(index == -1)
				return -1;
			String str = copy.substring(index + query.length());
			try {
				index = Integer.parseInt(str);
			} catch (NumberFormatException e) {
				index = -1;
			}
			
			return index;
		}
		
		
		/**
		 * Encodes the query as location text with method 2, prefixes the dictionary path when
		 * given (for example "D?" plus the encoded location) and queues a WordLoader that reports
		 * back to MainActivity.
		 */
		private void openWordLink(String query, String uri) {
			LocationWriter loc = new LocationWriter();
			loc.setText(query);
			loc.setMethod((byte) 2);
			String word = "";
			word = "?" + loc.toString();
			if(uri != null) {
				word = uri + word;
			}
        	WordLoader loader = new WordLoader(word, uri);
            DictionaryManager.getInstance(articleView.getContext()).enqueueTask(loader);
		}
		
		/**
		 * Base setDocument runs first; the view height read right after it decides isCached, and a
		 * height of 0 later reopens the current URL keeping position.
		 */
		@Override
		void showDocument(HtmlNode document, boolean keepPosition) {
			super.showDocument(document, keepPosition);
			
			boolean isCached = (articleView.getHeight() == 0);
			
			// The open action mode menu is refreshed so its enabled items match the new document.
			if(actionMode != null)
				actionMode.invalidate();
			
			// A detached fragment stops after the base display, skipping menu, sound, scroll and
			// ad updates.
			if(getActivity() == null)
				return;
			
			getActivity().invalidateOptionsMenu();
			
			String soundUrl = findDataLink(document);
			owner.setSoundUrl(soundUrl);
			owner.onArticleLoaded(getCurrentWord());
			// When the view sits two levels inside a ScrollView, the scroll is reset to the top
			// and the view is given the document's full pixel height so the ScrollView can scroll
			// all of it.
			if(articleView.getParent().getParent() instanceof ScrollView) {
				((ScrollView)articleView.getParent().getParent()).scrollTo(0, 0);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, articleView.getDocumentHeightInPixels());
				articleView.setLayoutParams(params);
				articleView.invalidate();
				if(isCached) {
					String url = getCurrentUrl();
					if(url != null) 
						openArticle(url, true);
				}
			}
			// The native ad slot is emptied for each new document and refilled only when ads are
			// shown and an ad id exists, sized in dp from the slot's measured width and the
			// listAdHeight dimension.
			if(owner != null && owner.getView() != null) {
				ViewGroup adLay = ((ViewGroup)owner.getView().findViewById(R.id.native_ad));
				DictionaryManager mgr = DictionaryManager.getInstance(getContext2());

				if(adLay != null && AdManager.shouldShowAds(getContext2()))  {		
					adLay.removeAllViews();
					if(mgr.getNativeAdId() != null) {
						float width = DisplayUtils.pxToDp(adLay.getMeasuredWidth());
						int height = (int) DisplayUtils.pxToDp(getActivity().getResources().getDimension(R.dimen.listAdHeight));
						adLay.addView(AdManager.getInstance().getAdView(getContext2(), (int)width, height));
					}
				}
			}
			
		}
		
		/**
		 * Handles taps on plain words: a language tag picks the dictionary, otherwise the current
		 * one is used. Online isOpus dictionaries without popup or full unlock show the purchase
		 * screen and stop.
		 */
		@Override
		public void onLinkTapped(String uri, String word) {
			AnalyticsHelper.logSimpleEvent(getActivity(), "Article_Open_Word");
			if(progressListener != null)
				progressListener.onLoadStarted();
			if(actionMode != null)
				actionMode.finish();
			String dictPath = null;
			if(word != null && !word.equals("")) {
				DictionaryManager mgr = DictionaryManager.getInstance(articleView.getContext());
				DictionaryInfo dict = mgr.findDictionary(null, word);
				if(dict != null) {
					dictPath = dict.getPath();
					// check if we are in online mode
					if (dict.isOpus() && mgr.isSearchOnline())	{
						if (!MSDictApp.isPopupUnlocked(getActivity()) && !MSDictApp.isFullyUnlocked(getActivity()))  {
							if(getActivity() instanceof MainActivity) {
								((MainActivity)getActivity()).showPurchase("Article_Popup");
							}
							return;
						}
					}
				}
				
			} else {
				dictPath = DictionaryManager.getInstance(getActivity()).getPath();
			}
			// Without both a tapped text and a dictionary path nothing is queued.
			if(uri != null && dictPath != null) {
				openWordLink(uri, dictPath);
			}
		}

		@Override
		public void onLinkTappedWithMenu(String uriString, String word, ProgressOverlay.OverlayListener overlayListener) {
			AnalyticsHelper.logSimpleEvent(getActivity(), "Article_Open_Word");
			if(actionMode != null)
				actionMode.finish();
			articleView.clearSelection();
			saveCurrentPosition();
			
			Uri2 base = null;
			if(getCurrentUrl() != null) {
				base = Uri2.parse(getCurrentUrl());
			}
			Uri2 target = Uri2.parse(base, uriString);
			if(target.getScheme() != null && target.getScheme().equalsIgnoreCase("msdict") == false) {
				Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(target.toString()));
				try {
					startActivity(open);
				} catch (ActivityNotFoundException e) {
				}
				if(progressListener != null)
					progressListener.onLoadFinished();
				return;
			}
			// A link to the page already shown is reduced to its fragment, for example
			// "?q=cat#sense2" becomes "#sense2", or to "#" when there is no fragment.
			if(matchesUri(base, target)) {
				if(target.getFragment() != null)
					uriString = uriString.substring(uriString.indexOf('#'), uriString.length());
				else
					uriString = "#";
			}
			
			DictionaryManager mgr = DictionaryManager.getInstance(getActivity());
			// Anchors are looked up raw and then percent-decoded; history gets a new entry only
			// when the jump actually moved the view.
			if(uriString.startsWith("#")) {
				// link taps and the context menu's open pass no overlay
				if(overlayListener != null)
					overlayListener.onFinish();
				String link = uriString.substring(1);
				int offset = articleView.getDocView().findAnchor(link);
				if(offset < 0) 
					try {
						link = LocationParser.decodeText(link);
						offset = articleView.getDocView().findAnchor(link);
					} catch (Exception e) {
					}
				if(offset < 0) return;
				int current = articleView.getPosition();
				articleView.goToPosition(offset);
				
				if(articleView.getPosition() != current) {
					if(getCurrentUrl() != null) {
						history.push(target.toString());
					}	
				}	
			} else {
				// Each audio or data link first removes the previous loader from the queue so only
				// one of this presenter's tasks is pending.
				if(Location.isAudio(uriString)) {
					mgr.dequeueTask(currentLoader);
					currentLoader = new ErrorHandler(target.toString()) {
						
						@Override
						protected Context getContext2() {
							return FragmentArticlePresenter.this.getContext2();
						}
					};
				} else if(Location.isData(uriString)) {
					AnalyticsHelper.logEvent2(getActivity(), "Article_Audio", "From_Article");
					boolean hasPlayPermision = MSDictApp.isAudioUnlocked(getActivity());
					boolean hasBuggyDevice = MSDictApp.isFullyUnlocked(getActivity());
					if (mgr.isSearchOnline() && 
							(!hasPlayPermision && !hasBuggyDevice))  {
						if(getActivity() instanceof MainActivity) {
							((MainActivity)getActivity()).showPurchase("Article_Audio");
						}
						return;
					}
					mgr.dequeueTask(currentLoader);
					currentLoader = new AudioLoader(target.toString(), overlayListener);
				} else {
					if(progressListener != null)
						progressListener.onLoadStarted();
					String newUrl = target.toString();
					String dictPath = null;
					if(word != null && !word.isEmpty()) {
						DictionaryInfo dict = mgr.findDictionary(null, word);
						if(dict != null) {
							dictPath = dict.getPath();
							// check if we are in online mode
							if (dict.isOpus() && mgr.isSearchOnline())	{
								if (!MSDictApp.isPopupUnlocked(getActivity()) && !MSDictApp.isFullyUnlocked(getActivity())) {
									if(getActivity() instanceof MainActivity) {
										((MainActivity)getActivity()).showPurchase("Article_Popup");
									}
									return;
								}
							}
						}
					} else {
						dictPath = DictionaryManager.getInstance(getActivity()).getPath();
					}
					// MainActivity handles it in three ways: an idx parameter opens that entry, a
					// location of type 1 shows search results for the URL, and anything else shows
					// results for the txt parameter.
					if(getActivity() instanceof MainActivity) {
						Location location = Location.parse(target.getQuery());
						int fragIndex = extractIdxParam(newUrl, dictPath);
						
						if(fragIndex != -1) {
							((MainActivity)getActivity()).openWordAt(fragIndex, dictPath);
						} else if(location != null && location.getType() == 1){
							((MainActivity)getActivity()).showSearchResults(null, dictPath, newUrl);
						} else {
							String q = extractTxtParam(newUrl, dictPath);
							// The URL is rebuilt by prefixing dictPath to what
							// DictionaryManager.getDictionaryPaths returns for it.
							newUrl = dictPath + DictionaryManager.getDictionaryPaths(newUrl);
							((MainActivity)getActivity()).showSearchResults(q, dictPath, newUrl);
						}
										
					} else {
						super.openUrl(newUrl);
					}
					// These branches hand the URL over, so nothing is queued below.
					return;
				}
				// Only the audio and data branches reach this point with a newly built loader.
				mgr.enqueueTask(currentLoader);
			}
		}
	}

	/**
	 * Connects an ArticleView to dictionary loading: it looks up and draws inline images, reacts
	 * to link taps, and keeps back navigation. The constructor registers itself on the view as
	 * image loader, image drawer and link listener.
	 */
	public static class PopupListener implements FontLookup, ArticleView.ImageDrawer, ArticleView.LinkListener {

		public static interface PopupCallbacks {
			void onPopupRequested();
			void onPopupWord(String word);
		}

		protected ArticleView articleView;
		/**
		 * URLs with scroll offsets for back navigation.
		 */
		NavigationHistory history = new NavigationHistory();
		/**
		 * While true, getCurrentUrl returns null and the next article result is pushed as a new
		 * history entry.
		 */
		private boolean atStart = true;
		/**
		 * The one task this presenter has queued; each new load removes it from the queue before
		 * replacing it.
		 */
		protected ErrorHandler currentLoader;
		protected String currentWord = null;
		public String currentDictionary = null;
		private PopupCallbacks callback;
		/**
		 * Image entries keyed by their link text; recreated empty by initImageCache on every
		 * loadArticle.
		 */
		private SizeLimitedCache imageCache;
		/**
		 * True while an ImageLoader is queued and not yet started; onStart2 clears it, so at most
		 * one image request waits at a time.
		 */
		private boolean adRequested = false;
		
		public PopupListener(ArticleView articleView, Bundle savedInstanceState) {
			this.articleView = articleView;
			this.articleView.setImageLoader(this);
			this.articleView.setImageDrawer(this);
			this.articleView.setOnLinkListener(this);
			// Rebuilds history from the "history-size", "article-url"+i and "article-offset"+i
			// keys written by saveState, setting each offset right after its URL is pushed.
			if(savedInstanceState != null) {
				int historySize = savedInstanceState.getInt("history-size", 0);
				for (int i = 0; i < historySize; i++) {
					String url = savedInstanceState.getString("article-url" + i);
					history.push(url);
					int scrollPosition = savedInstanceState.getInt("article-offset" + i);
					history.setScrollPosition(scrollPosition);
				}
				
				// A restored history leaves the start state and reloads the current entry without
				// saving a position first.
				if(history.size() > 0) {
					atStart = false;
					loadArticle(history.currentUrl(), false, false);
				}
			}
		}
		
		
		/**
		 * Wraps a bundled drawable as a ListItem; its size is row bytes times height, for example
		 * 160 bytes per row times 20 rows gives 3200.
		 */
		private ListItem decodeResourceImage(int id) {
			Bitmap map = BitmapFactory.decodeResource(articleView.getResources(), id);
			ListItem item = new ListItem(map, map.getWidth(), map.getHeight(), map.getRowBytes() * map.getHeight(), null);
			return item; 
		}
		
		/**
		 * Compares the node's attribute 3 with the name of the dictionary whose path is current,
		 * ignoring case; an empty attribute counts as a match, and so does nothing if no
		 * dictionary has the current path.
		 */
		private boolean isSameDictionary(HtmlNode node) {
			boolean result = false;
			String targetDict = node.findAttribute(3);
			String currentDict = DictionaryManager.getInstance(getContext2()).getPath();
			String targetDictName = "";
			DictionaryInfo[] dicts = DictionaryManager.getInstance(getContext2()).getDictionaries();
			
			for(DictionaryInfo dict : dicts) {
				if(dict.getPath().equals(currentDict)) {
					targetDictName = dict.dictName; 
					break;
				}
			}
			if(!TextUtils.isEmpty(targetDict)) {
				result = targetDict.equalsIgnoreCase(targetDictName);
			} else {
				result = true;
			}
			
			return result;
			
		}
		

		/**
		 * The shared placeholder bitmap is decoded once and reused for every unresolved image.
		 */
		private void ensureMissingImage()
		{
			if (ListItem.getShared() == null) {
				final Bitmap map = BitmapFactory.decodeResource(this.articleView.getResources(), R.drawable.missing_image);
				ListItem.setShared(map, map.getWidth(),map.getHeight());
			}
		}

		/**
		 * Walks nodes in getNextNode order and returns the first type-7 link from the current
		 * dictionary whose query has a token equal to "data", ignoring case: "snd?data&id=4"
		 * matches, "snd?data=1" does not.
		 */
		public String findDataLink(HtmlNode document) {
			HtmlNode child = document;
			while(child != null) { 
				// type 7 is a link node
				if(child.getType() == 7) {
					boolean flag = isSameDictionary(child);
					String link = child.getAttribute(1);
					String query;
					if(link != null && flag) {
						int pos = link.indexOf("?");
						// A link without '?' has no query and is skipped.
						query = pos < 0 ? "" : link.substring(pos + 1);
						StringTokenizer st = new StringTokenizer(query, "&");
						while(st.hasMoreTokens()) {
							if("data".equalsIgnoreCase(st.nextToken())) {
								return link;
							}
						}
					} 
				}
				child = child.getNextNode();
			}
			return null;
		}

		/**
		 * Starts or reuses a load, then returns the cached entry, which can still be the
		 * unresolved placeholder.
		 */
		@Override
		public Bitmap2 lookupImage(String text) {
			loadImage(text, false);
			return imageCache.get(text);			
		}

		public String getCurrentWord() {
			return currentWord;
		}

		/**
		 * An unresolved item is requested again with forBackground true, using its title with a
		 * "?" prefix so the key matches the one loadImage stored.
		 */
		@Override
		public void drawImage(Canvas canvas, Paint paint, int x, int y,
				Bitmap2 bitmap2) {
			ListItem item = (ListItem) bitmap2;
			if(!item.isResolved()) {
				String t = item.getTitle();
				if(t != null) {
					loadImage("?"+t, true);
				}

			}
			Bitmap bitmap = (Bitmap) item.getData();
			if (bitmap != null) {
				canvas.drawBitmap(bitmap, x, y, paint);
			}
		}

		/**
		 * Forward entries are dropped first, so only the back stack through the current entry is
		 * saved, with the current scroll offset included.
		 */
		public void saveState(Bundle outState) {
			saveCurrentPosition();
			history.truncateAfterCurrent();
			outState.putInt("history-size", history.size());
			for (int i = 0; i < history.size(); i++) {
				outState.putString("article-url" + i, history.getEntryUrl(i));
				outState.putInt("article-offset" + i, history.getScrollPosition(i));
			}
			
		}
		
		/**
		 * Word lookup in the view is turned off for premium dictionaries before the new document
		 * is set.
		 */
		void showDocument(HtmlNode document, boolean keepPosition) {
			articleView.setLookupEnabled(!DictionaryManager.getInstance(articleView.getContext()).isPremium());

			articleView.setDocument(document);
		}

		public void setCallback(PopupCallbacks callback) {
			this.callback = callback;
		}

		/**
		 * Opens the tapped text as a location query with method 2 in this view; the dictionary
		 * comes from the language tag or the current one, and a locked online isOpus dictionary
		 * asks the callback for the popup purchase instead.
		 */
		@Override
		public void onLinkTapped(String uri, String word) {
			articleView.clearSelection();
			saveCurrentPosition();
			String dictPath = null;
			if(word != null) {
				DictionaryManager mgr = DictionaryManager.getInstance(articleView.getContext());
				DictionaryInfo dict = mgr.findDictionary(null, word);
				if(dict != null) {
					dictPath = dict.getPath();
					// check if we are in online mode
					if (dict.isOpus() && mgr.isSearchOnline())	{
						if (!MSDictApp.isPopupUnlocked(getContext2()) && !MSDictApp.isFullyUnlocked(getContext2())) {
							if(callback != null)
								callback.onPopupRequested();
							return;
						}
					}
				}
				
			} else {
				dictPath = DictionaryManager.getInstance(articleView.getContext()).getPath();
			}
			
			LocationWriter loc = new LocationWriter();
			loc.setText(uri);
			loc.setMethod((byte) 2);
			String word2 = "";
			word2 = "?" + loc.toString();
			if(dictPath != null)
				word2 = dictPath + word2;
			openUrl(word2);
		}

		/**
		 * Same routing as the fragment's version, except that ordinary article links open in place
		 * through openUrl.
		 */
		@Override
		public void onLinkTappedWithMenu(String uriString, String word, ProgressOverlay.OverlayListener overlayListener) {
			articleView.clearSelection();
			saveCurrentPosition();
			Uri2 base = null;
			if(getCurrentUrl() != null) {
				base = Uri2.parse(getCurrentUrl());
			}
			Uri2 target = Uri2.parse(base, uriString);
			if(target.getScheme() != null && target.getScheme().equalsIgnoreCase("msdict") == false) {
				Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(target.toString()));
				articleView.getContext().startActivity(open);
				return;
			}
			if(matchesUri(base, target)) {
				if(target.getFragment() != null)
					uriString = uriString.substring(uriString.indexOf('#'), uriString.length());
				else
					uriString = "#";
			}
			
			DictionaryManager mgr = DictionaryManager.getInstance(articleView.getContext());
			if(uriString.startsWith("#")) {
				String link = uriString.substring(1);
				int offset = articleView.getDocView().findAnchor(link);
				if(offset < 0) 
					try {
						link = LocationParser.decodeText(link);
						offset = articleView.getDocView().findAnchor(link);
					} catch (Exception e) {
					}
				if(offset < 0) return;
				int current = articleView.getPosition();
				articleView.goToPosition(offset);
				if(articleView.getPosition() != current) {
					if(getCurrentUrl() != null) {
						history.push(target.toString());
					}	
				}	
			} else {
				if(Location.isAudio(uriString)) {
					mgr.dequeueTask(currentLoader);
					currentLoader = new ErrorHandler(target.toString()) {
						
						@Override
						protected Context getContext2() {
							return PopupListener.this.getContext2();
						}
					};
				} else if(Location.isData(uriString)) {
					AnalyticsHelper.logEvent2(getContext2(), "Article_Audio", "From_Article");
					boolean hasPlayPermision = MSDictApp.isAudioUnlocked(articleView.getContext());
					boolean hasBuggyDevice = MSDictApp.isFullyUnlocked(articleView.getContext());
					if (mgr.isSearchOnline() && 
							(!hasPlayPermision & !hasBuggyDevice))  {
						if(articleView.getContext() instanceof MainActivity) {
							((MainActivity)articleView.getContext()).showPurchase("Article_Audio");
						}
						return;
					}
					mgr.dequeueTask(currentLoader);
					currentLoader = new AudioLoader(target.toString(), overlayListener);
				} else {
					openUrl(target.toString());
					return;
				}
				mgr.enqueueTask(currentLoader);
			}
		}
		
		/**
		 * Keys starting with "?" that parse as location type 2 get a placeholder entry and, if no
		 * request is waiting and the draw is a background one or the cache has room, an
		 * ImageLoader. The bundled names "A", "E", "I", "AUK", "AUS" and "Play" map to drawables;
		 * any other key adds nothing.
		 */
		void loadImage(String url, boolean forBackground) {
			if(imageCache.containsKey(url)) {
				ListItem item = imageCache.get(url);
				if(item != null && item.isResolved()) {
					return;
				}
			}
			// Needs at least one character after the "?", so "?" alone falls through to the name
			// checks.
			if(url.length() > 1 && url.charAt(0) == '?') {
				LocationParser parser = new LocationParser();
				if(parser.parseInto(url.substring(1)) &&
						parser.getType() == 2) {
					ensureMissingImage();
					if(imageCache.get(url) == null) {
						ListItem item = new ListItem(url.substring(1));
						imageCache.put(url, item);
					}
					if(!adRequested && (forBackground | !imageCache.isFull())) {
						adRequested = true;
						DictionaryManager.getInstance(articleView.getContext()).enqueueTask(new ImageLoader(url));
					}
					return;
				}
			}
			if(url.equals("A")) {
				ListItem item = decodeResourceImage(R.drawable.a);
				imageCache.put(url, item);
			} else if(url.equals("E")) {
				ListItem item = decodeResourceImage(R.drawable.e);
				imageCache.put(url, item);
			} else if(url.equals("I")) {
				ListItem item = decodeResourceImage(R.drawable.i);
				imageCache.put(url, item);
			} else if(url.equals("AUK")) {
				ListItem item = decodeResourceImage(R.drawable.auk);
				imageCache.put(url, item);
			} else if(url.equals("AUS")) {
				ListItem item = decodeResourceImage(R.drawable.aus);
				imageCache.put(url, item);
			} else if(url.equals("Play")) {
				ListItem item = decodeResourceImage(R.drawable.dict_icons_66);
				imageCache.put(url, item);
			}
		}

		/**
		 * Saves the old scroll offset before anything is cleared, removes the previous loader, and
		 * resets the word until a result arrives; the view and image cache are emptied before the
		 * new ArticleLoader is queued.
		 */
		protected void loadArticle(String uri, boolean saveState, boolean keepPosition) {
			if(saveState) {
				saveCurrentPosition();
			}
			DictionaryManager mgr = DictionaryManager.getInstance(articleView.getContext());
			mgr.dequeueTask(currentLoader);
			currentWord = null;
			currentLoader = new ArticleLoader(uri, keepPosition);
			
			articleView.clearContent();
			
			initImageCache();
			
			mgr.enqueueTask(currentLoader);
		}
		
		/**
		 * Every component the target has must equal the base's, ignoring case, and missing target
		 * parts match anything: target path "/d" with no scheme or query matches base
		 * "msdict:/d?q=a". A null base never matches.
		 */
		boolean matchesUri(Uri2 uri, Uri2 uri2) {
			if(uri == null) {
				return false;
			}
			if(uri2.getScheme() != null && uri2.getScheme().equalsIgnoreCase(uri.getScheme()) == false) {
				return false;
			}
			if(uri2.getPath() != null && uri2.getPath().equalsIgnoreCase(uri.getPath()) == false) {
				return false;
			}
			if(uri2.getQuery() != null)
				return uri2.getQuery().equalsIgnoreCase(uri.getQuery());
			else 
				return true;
		}

		public Context getContext2() {
			return articleView.getContext();
		}
		
		public void setCurrentWord(String word) {
			this.currentWord = word;
		}

		/**
		 * Without offline data and without a network, a normal open shows an error and stops; a
		 * keepPosition reopen skips this check. atStart is set so the result is pushed as a new
		 * entry.
		 */
		public void openArticle(String uri, boolean keepPosition) {
			if(!MainActivity.isOfflineAvailable(articleView.getContext()) &&
					!ConnectionState.isNetworkConnected(articleView.getContext()) && !keepPosition) {
				ErrorDialogs.showStorageOrNetworkError(articleView.getContext(), (DialogInterface.OnClickListener) null);
				return;
			}
			atStart = true;
			loadArticle(uri, true, keepPosition);
		}
		
		boolean matchesQuery(String baseUrl, String uriString) {
			Uri2 base = Uri2.parse(baseUrl);
			Uri2 target = Uri2.parse(base, uriString);
			return matchesUri(base, target);
		}
		
		/**
		 * Limit is 4 * 2 * height * width of the screen in pixels: 1080 by 1920 gives 16,588,800.
		 */
		void initImageCache() {
			DisplayMetrics metrics = articleView.getResources().getDisplayMetrics();
			int screenBitmapSize = 4 * 2 * metrics.heightPixels * metrics.widthPixels;
			imageCache = new SizeLimitedCache(screenBitmapSize);
		}

		public void openUrl(String url) {
			openArticle(url, false);
		}

		/**
		 * The count the current ArticleLoader received from onCount, or -1 when the task is
		 * another kind or no count has arrived.
		 */
		public int getFragmentIndex() {
			if(currentLoader instanceof ArticleLoader) {
				ArticleLoader loader = (ArticleLoader) currentLoader;
				return loader.getCount();
			}
			
			return -1;
		}

		/**
		 * Records the first visible offset on the current history entry; does nothing with an
		 * empty history.
		 */
		void saveCurrentPosition() {
			if(history.size() > 0 && articleView != null) {
				history.setScrollPosition(articleView.getDocView().getFirstVisibleOffset());
			}
			
		}

		String getCurrentUrl() {
			return atStart ? null : history.currentUrl();
		}

		/**
		 * At the start state any stored entry counts as somewhere to return to.
		 */
		public boolean canGoBack() {
			return atStart ? history.size() > 0 : history.canGoBack();
		}

		/**
		 * Steps back in history; if the previous entry differs only by fragment, the view just
		 * scrolls to its saved offset, otherwise the article is reloaded without saving position
		 * again.
		 */
		public void goBack() {
			if(!atStart) {
				saveCurrentPosition();
				if(!history.canGoBack()) {
					return;
				} 
				String oldUrl = history.currentUrl();
				history.goBack();
				
				if (matchesQuery(oldUrl, history.currentUrl())) {
					articleView.goToPosition(history.currentScrollPosition());
					return;
				}
			} else if (history.size() == 0) {
				return;
			}

			atStart = false;
			loadArticle(history.currentUrl(), false, false);
		}

		/**
		 * Plays the streamed sound; when the player refuses the stream, an unsupported-format
		 * dialog is shown.
		 */
		class AudioLoader extends ErrorHandler {
			
			private ProgressOverlay.OverlayListener overlay;

			AudioLoader(String url, ProgressOverlay.OverlayListener overlay) {
				super(url);
				this.overlay = overlay;
			}

			@Override
			public void onStream(String url, int length, InputStream in) {
				if (AudioPlayer.playAudio(getContext2(), length, in, overlay)) {
					return;
				}
				String message = getContext2().getString(R.string.msg_unsupported_file_format);
				ErrorDialogs.showErrorDialog(articleView.getContext(), message, null);
			}

			@Override
			protected Context getContext2() {
				return PopupListener.this.getContext2();
			}
		}

		/**
		 * Builds the article page from loader callbacks and, on errors, a substitute page.
		 */
		class ArticleLoader extends ErrorHandler {
			/**
			 * Holds the URL from onUrlChanged and picks the not-found message in onItem.
			 */
			String word;
			boolean keepPosition = false;
			int count = -1;
			
			public ArticleLoader(String url, boolean keepPosition) {
				super(url);
				this.keepPosition = keepPosition;
			}

			@Override
			public void onCount(int count) {
				this.count = count;
			}

			@Override
			public void onUrlChanged(String newUrl) {
				word = newUrl;
			}
			
			/**
			 * Root node with a 12-unit margin on all four sides, shared by the not-found and error
			 * pages.
			 */
			HtmlNode buildRoot() {
				CharFormat style = new CharFormat();
				style.leftMargin = style.rightMargin =
				style.topMargin = style.bottomMargin = 12;
				style.timestamp = 0x808080;
				style.flags = 514;
				HtmlNode tmpl = HtmlNode.create(0);
				tmpl.setStyle(style);
				
				return tmpl;
			}
			
			/**
			 * Builds a not-found page. A message containing "%s" is split around it with word in a
			 * styled span: "No entry for %s." becomes "No entry for ", word, ".". Without "%s" the
			 * message is shown whole.
			 */
			@Override
			public void onItem(String item) {
				if(articleView == null) {
					return;
				}
				HtmlNode tmpl = buildRoot();
				String title;
				
				if(word == null) {
					title = articleView.getResources().getString(R.string.document_not_found);
				} else {
					title = articleView.getResources().getString(R.string.word_not_found);
				}
				HtmlNode line = tmpl.appendNewChild(1);
				int index = title.indexOf("%s");
				if(index >= 0) {
					String begin = title.substring(0, index);
					line.setText(begin);
					HtmlNode span = tmpl.appendNewChild(3);
					CharFormat format = new CharFormat();
					format.timestamp = 0;
					format.keepFlags = 2;
					format.flags = 576;
					span.setStyle(format);
					HtmlNode entry = span.appendNewChild(1);
					entry.setText(word);
					line = tmpl.appendNewChild(1);
					line.setText(title.substring(index + 2));
				} else {
					line.setText(title);
				}
				showDocument(tmpl, keepPosition);
				
			}

			/**
			 * A non-empty word also sets the dictionary name, only when more than one dictionary
			 * exists. A result for the current URL is redrawn at its saved offset; any other
			 * result leaves the start state, notifies the callback, is pushed and scrolled to its
			 * anchor.
			 */
			@Override
			public void onResult(String item, HtmlNode document, String url) {
				if(item != null && item.length() > 0) {
					DictionaryManager mgr = DictionaryManager.getInstance(getContext2());
					String currentDictionary = null;
					
					if(mgr.getDictionaries().length > 1) {
						DictionaryInfo[] dicts = mgr.getDictionaries();
						for (DictionaryInfo dict : dicts) {
							if(dict.getPath().equals(mgr.getPath())) {
								currentDictionary = dict.getName();
							}
						}
					}	
					
					PopupListener.this.currentDictionary = currentDictionary;
					PopupListener.this.currentWord = item;
				
				}
				if(url.equals(getCurrentUrl())) {
					showDocument(document, keepPosition);
					int offset = history.currentScrollPosition();
					if(offset > 0) {
						articleView.goToPosition(offset);
					}
					return;
				}
				// Cleared before the push so getCurrentUrl returns the new entry afterwards.
				atStart = false;
				if(callback != null)
					callback.onPopupWord(item);
				
				history.push(url);
				
				showDocument(document, keepPosition);
				Uri2 link = Uri2.parse(url);
				String anchor = link.getFragment();
				if(anchor == null) {
					return;
				}
				int offset = articleView.getDocView().findAnchor(anchor);
				
				if(offset < 0) 
					try {
						anchor = LocationParser.decodeText(anchor);
						offset = articleView.getDocView().findAnchor(anchor);
					} catch (Exception e) {
						e.printStackTrace();
					}
				// Only offsets above 0 scroll; an anchor at the very top leaves the view where it
				// is.
				if(offset > 0) {
					System.out.println("Moving to fragment offset: " + offset);
					articleView.goToPosition(offset);
				}
			}
			
			@Override
			public void handleError2(Throwable t) {
				// A storage error shows a page with a link back to the requested URL; any other
				// error clears the view with a null document.
				if(articleView != null && DatabaseHelper.StorageException.class.isInstance(t)) {
					HtmlNode tmpl = buildRoot();
					HtmlNode line = tmpl.appendNewChild(1);
					line = tmpl.appendNewChild(12);
					CharFormat format = new CharFormat();
					format.extraFlags = 1;
					format.timestamp = 0xFF0000FF;
					format.flags = 8704;
					HtmlNode entry = line.appendNewChild(7);
					entry.setStyle(format);
					entry.setAttribute(1, getKey());
					entry.appendNewChild(1);
					showDocument(tmpl, keepPosition);
				} else {
					showDocument(null, false);
				}
				// The base handler runs after the substitute page is shown.
				super.handleError2(t);
			}

			@Override
			protected Context getContext2() {
				return PopupListener.this.getContext2();
			}
			
			public int getCount() {
				return count;
			}
		}

		/**
		 * Fetches one image for the cache and redraws the article around it.
		 */
		class ImageLoader extends ErrorHandler {

			ImageLoader(String url) {
				super(url);
			}

			/**
			 * Clearing the flag on start lets loadImage queue the next image request.
			 */
			@Override
			public void onStart2() {
				adRequested = false;
			}

			private void recycleView(View view) {
				if(view.getBackground() != null) {
					view.getBackground().setCallback(null);
				}
				if(view instanceof ImageView) {
					((ImageView)view).setImageBitmap(null);
				}
				if(view instanceof ViewGroup) {
					for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
						recycleView(((ViewGroup)view).getChildAt(i));
					}
					((ViewGroup)view).removeAllViews();
				}
			}

			/**
			 * Decodes the stream and stores the bitmap under "?" plus the URL query, the key
			 * loadImage used. Running out of memory shows a warning, clears the view tree and
			 * returns; a failed decode returns quietly. Afterwards the view is laid out again and
			 * returned to the same first visible offset so the page does not jump.
			 */
			@Override
			public void onStream(String url, int length, InputStream in) {
				Bitmap bitmap = null;
				try {
					bitmap = BitmapFactory.decodeStream(in);
					try {
						in.close();
					} catch(Exception e) {
						
					}
				} catch(java.lang.OutOfMemoryError e) {
					if(bitmap != null) {
						bitmap.recycle();
					}
					Toast.makeText(articleView.getContext(), "Your app is low on virtual memory and might crash. Please restart app.", Toast.LENGTH_LONG).show();
					recycleView(articleView);
					System.gc();
					return;
				}
				
				if(bitmap == null) {
					return;
				}
				Uri2 uri = Uri2.parse(url);
				String query = uri.getQuery();
				query = "?" + query;
				imageCache.update(query, bitmap, 
						bitmap.getWidth(), 
						bitmap.getHeight(), 
						bitmap.getRowBytes() * bitmap.getHeight());
				int offset = articleView.getDocView().getFirstVisibleOffset();
				articleView.relayout();
				articleView.goToPosition(offset);
			}

			@Override
			protected Context getContext2() {
				return PopupListener.this.getContext2();
			}
		}
	}

	public void setActionModeStarter(ActionModeStarter actionModeStarter) {
		this.actionModeStarter = actionModeStarter;
		
	}
	
	public void setListener(PopupListener.PopupCallbacks listener) {
		this.listener = listener;
	}

	/**
	 * Works as a toggle: an existing bookmark for the article is removed and false returned;
	 * otherwise, when a word is known, one is added with the same title form as history and true
	 * returned.
	 */
	protected boolean addFavorite(String article) {
		TreeNode favorites = Bookmarks.getBookmarks(getActivity());
		TreeNode target = favorites.findNode(article);
		boolean added = false;
		if (target != null) {
			target.detach();
			Bookmarks.persistBookmarks(getActivity());
		}
		else if (presenter.currentWord != null) {
			String title = presenter.currentDictionary != null
					? presenter.getCurrentWord() + " (" + presenter.currentDictionary + ")"
					: presenter.getCurrentWord();
			favorites.addChildWithValue(title, article);
			Bookmarks.persistBookmarks(getActivity());
			added = true;
		}
		return added;
	}

	public String getSoundUrl() {
		return soundUrl;
	}

	/**
	 * Returns "" when there is no view; with a view it can still be null before any article
	 * result.
	 */
	public String getCurrentWord() {
		return presenter != null ? presenter.getCurrentWord() : "";
	}

	public String getArticleUrl() {
		return this.articleUrl;
	}

	public void setSoundUrl(String soundUrl) {
		this.soundUrl = soundUrl;
		if(urlListener != null)
			urlListener.onUrlChanged(soundUrl);
	}
	
	/**
	 * Before the view exists only the arguments are updated; afterwards the URL is stored and
	 * opened at once.
	 */
	public void setArticleUrl(String url) {
		if(presenter == null) {
			if(getArguments() == null)
				setArguments(new Bundle());
			getArguments().putString("article-url", url);
			return;
			
		}	
		this.articleUrl = url;
		presenter.openUrl(url);
	}
	
	public void setUrlListener(UrlListener listener) 
	{
		this.urlListener = listener;
	}
	/**
	 * Context-menu choices share handleMenuItem with the action mode.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return handleMenuItem(item.getItemId());
	}

	/**
	 * Saved state takes priority over the arguments for the article URL; the sound URL comes only
	 * from saved state.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setHasOptionsMenu(true);
		
		speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		speechIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		if (savedInstanceState != null && savedInstanceState.containsKey("article-url")) {
			articleUrl = savedInstanceState.getString("article-url");
			if (savedInstanceState.containsKey("sound-url")) {
				soundUrl = savedInstanceState.getString("sound-url");
			}
		}
		else if (this.getArguments() != null && this.getArguments().containsKey("article-url")) {
			articleUrl = getArguments().getString("article-url");
		}
		
	}

	/**
	 * Open and Copy appear only with a selection; otherwise the header shows the current word.
	 * Copy all needs a non-empty document.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo menuInfo) {
    	ArticleView articleView = (ArticleView) view;
		String selectedText = articleView.getSelectedText();
		if (selectedText != null) {
			menu.setHeaderTitle(selectedText);
			menu.add(0, R.id.open, 0, R.string.menu_open_article);
			menu.add(0, R.id.copy, 0, R.string.menu_copy);
		} else if (presenter.getCurrentWord() != null) {
			menu.setHeaderTitle(presenter.getCurrentWord());
		}
		if (articleView.getDocumnetLength() > 0) {
			menu.add(0, R.id.copy_all, 0, R.string.menu_copy_all);
		}
    }
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.toolbar_article, menu);
	}

	/**
	 * The ad layout is used only when ads are on and a temp path exists. The presenter is built
	 * from saved state, so a restored history starts loading here.
	 */
	@Override public View onCreateView
	(
		final LayoutInflater inflater,
 		final ViewGroup container,
		final Bundle savedInstanceState
	)
	{
		int res = R.layout.article_no_ad;
		
		if(AdManager.shouldShowAds(getActivity()) && DictionaryManager.getInstance(getActivity()).getTempPath() != null)
			res = R.layout.article;
		
		View result = inflater.inflate(res, container, false);
		articleView = (ArticleView) result.findViewById(R.id.article);
		articleView.setProgressListener(progressListener);
		presenter = new FragmentArticlePresenter(articleView, this, savedInstanceState);
		presenter.setCallback(new PopupListener.PopupCallbacks() {

			@Override
			public void onPopupWord(String word) {
				// After detachment the word is ignored; otherwise a skipped history save is
				// retried before the listener is told.
				if(isAdded()) {
					if(pendingSave) {
						saveToHistory();
					}
				} else {
					return;
				}
				if(listener != null)
					listener.onPopupWord(word);
			}

			@Override
			public void onPopupRequested() {	
				((MainActivity)getActivity()).showPurchase("Article_Popup");
				
			}
			
		});
		this.articleView.setZoomEnabled(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String textSize = prefs.getString("TextSize", "normal");
		articleView.setTextSize(textSize);
		
		setupArticleGestures();
		attachClickHandlers();

		// Sends the restored sound URL to the listener again for the new view.
		setSoundUrl(soundUrl);

		// An article URL takes priority over a pending document, unless a restored history is
		// already loading.
		if (articleUrl != null && presenter.getCurrentUrl() == null) {
			presenter.openUrl(articleUrl);
		}
		else if (pendingDocument != null) {
			presenter.setCurrentWord(pendingUrl);
			presenter.showDocument(pendingDocument, false);
		}
		
		return result;
	}

	/**
	 * The view tree is cleared before the references are dropped; any open action mode is then
	 * closed.
	 */
	@Override
	public void onDestroyView() {
		recycleView(articleView);
		articleView = null;
		presenter = null;
		if(actionMode != null) {
			actionMode.finish();
		}
		super.onDestroyView();
	}

	/**
	 * Search is checked on its own; share, favorites and font size are exclusive. Every choice
	 * still goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menuSearch)
			((MainActivity)getActivity()).openSearchPage(true);

		if(item.getItemId() == R.id.menuShare) 
			shareArticle();
		else if(item.getItemId() == R.id.menuFavorites) 
			this.toggleFavorite();
		else if(item.getItemId() == R.id.menuFontSize && fontSizeListener != null) 
			fontSizeListener.onFontSizeClicked();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The "circle_share" preference, default true, removes Share. Without a current word Favorites
	 * and Share are removed; otherwise the star reflects isFavorite. The text icon follows
	 * ArticleFragment2.isPopupShowing.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);    	
    	
        MenuItem star = menu.findItem(R.id.menuFavorites);
        MenuItem fontSize = menu.findItem(R.id.menuFontSize);
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        final boolean goodSdk = prefs.getBoolean("circle_share", true);
		if (goodSdk)
			menu.removeItem(R.id.menuShare);

        if(hasCurrentWord()) {
        	star.setIcon(isFavorite() ? 
            		ThemeDrawables.getArticleStarActiveDrawable(this.getActivity()) : 
            			ThemeDrawables.getArticleStarInactiveDrawable(getActivity()));
        } else {
        	menu.removeItem(R.id.menuFavorites);
        	menu.removeItem(R.id.menuShare);
        }
        fontSize.setIcon(ArticleFragment2.isPopupShowing ? 
        		ThemeDrawables.getArticleTextActiveDrawable(this.getActivity()) : 
        			ThemeDrawables.getArticleTextInactiveDrawable(getActivity()));
	}

	/**
	 * Progress is stored as a string, for example 3 becomes "3", committed synchronously and
	 * applied. Inside a ScrollView the view is resized and the current article reopened keeping
	 * position so its height matches.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		String textSize = Integer.valueOf(progress).toString();
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
		editor.putString("TextSize", textSize);
		editor.commit();
		articleView.setTextSize(textSize);
		articleView.invalidate();
		if (articleView.getParent().getParent() instanceof ScrollView) {
			articleView.setMinimumHeight(articleView.getDocumnetLength());
			articleView.relayout();
			if (presenter.getCurrentUrl() != null) {
				presenter.openArticle(presenter.getCurrentUrl(), true);
			}
		}
	}
	
	public boolean hasCurrentWord() {
    	return presenter != null && !TextUtils.isEmpty(presenter.getCurrentWord());
	}
	
	public boolean canGoBack() 
	{
		return presenter == null ? false : presenter.canGoBack();
	}
	
	public void goBack() 
	{
	    if(presenter != null)
	    	presenter.goBack();
	}
	
	/**
	 * Checks bookmarks for both the article URL and its "open&idx" form from buildOpenUrl; if that
	 * form cannot be built, only the plain URL is checked.
	 */
	public boolean isFavorite() {
		if(presenter == null || this.articleUrl == null) {
			return false;
		}
		
		TreeNode favorites = Bookmarks.getBookmarks(getActivity());
		TreeNode favNode = null;
		TreeNode favNode2 = null;
		
		String url1 = this.articleUrl;
		String url2 = buildOpenUrl(this.articleUrl);
		if(url2 == null) {
			url2 = url1;
			url1 = null;
		}

		favNode = favorites.findNode(url2);
		
		if(url1 != null) {
		 	favNode2 = favorites.findNode(url1);
		}
		return (favNode != null || favNode2 != null);
	}
	
	/**
	 * Returns true only when a bookmark was added, false when one was removed or nothing happened.
	 */
	public boolean toggleFavorite() {
		return addFavorite(articleUrl);
		
	}

	public void setFontSizeListener(FontSizeListener listener) 
	{
		this.fontSizeListener = listener;
	}

	/**
	 * History goes into the bundle first, then the article and sound URLs under the keys onCreate
	 * reads.
	 */
	@Override public void onSaveInstanceState
	(
		final Bundle outState
	)
	{
		if (presenter != null) {
			presenter.saveState(outState);
		}

		outState.putString("article-url", articleUrl);
		outState.putString("sound-url", soundUrl);

		super.onSaveInstanceState(outState);

	}

	/**
	 * Text size is reapplied because the preference can change while the fragment is stopped and
	 * its listener unregistered.
	 */
	@Override public void onStart()
	{
		super.onStart();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		prefs.registerOnSharedPreferenceChangeListener(textSizeListener);
	    String textSize = prefs.getString("TextSize", "normal");
	    articleView.setTextSize(textSize);
	    final SharedPreferences univ = MSDictApp.getAppPreferences(getActivity());
	    univ.registerOnSharedPreferenceChangeListener(menuRefreshListener);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	/**
	 * Open sends a selected link through the menu path and plain selected text through the word
	 * lookup; Copy and Copy all place text on the clipboard. Unknown ids return false.
	 */
	public boolean handleMenuItem(final int itemId) 
	{
		ClipboardManager cm =   (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE); 
		if (itemId == R.id.open) {
			if(actionMode != null)
				actionMode.finish();
			if(articleView.getSelectedLink() != null) {
				presenter.onLinkTappedWithMenu(articleView.getSelectedLink(),articleView.getSelectedLanguage(), null);
			} else {
				presenter.onLinkTapped(articleView.getSelectedText(), articleView.getSelectedLanguage());
    		}
    		return true;
		} else if (itemId == R.id.copy) {
    		cm.setText(articleView.getSelectedText());
    		return true;
    	} else if (itemId == R.id.copy_all) {
    		cm.setText(articleView.getText());
    		return true;
    	}
		return false;
	}

	/**
	 * Removes the same two listeners onStart registered, so no preference changes reach a stopped
	 * fragment.
	 */
	@Override public void onStop()
	{
		super.onStop();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.unregisterOnSharedPreferenceChangeListener(textSizeListener);
        SharedPreferences univ = MSDictApp.getAppPreferences(getActivity());
        univ.unregisterOnSharedPreferenceChangeListener(menuRefreshListener);
	}
	
	public void setProgressListener(ProgressListener listener) { 
		this.progressListener = listener;
	}

	/**
	 * A long press starts the action mode or, if one is open, refreshes it. While it is open, each
	 * touch-down posts a refresh that runs after the view has handled the touch, so Open and Copy
	 * follow the new selection.
	 */
	void setupArticleGestures() {
		articleView.setOnLongClickListener(
			new View.OnLongClickListener() {

				ActionMode.Callback callback = new ActionMode.Callback() {

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						if(actionMode != null)
							actionMode.finish();
						return handleMenuItem(item.getItemId());
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						mode.getMenuInflater().inflate(R.menu.article_context, menu);						
						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						actionMode = null;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						if(articleView != null) {
							String selectedText = articleView.getSelectedText();
							MenuItem item = menu.findItem(R.id.open);
							item.setEnabled(selectedText != null);
							// Premium dictionaries never enable Open, whatever is selected.
							if(DictionaryManager.getInstance(articleView.getContext()).isPremium()) {
								item.setEnabled(false);
							}
							item = menu.findItem(R.id.copy);
							item.setEnabled(selectedText != null);
							
						}
						return true;
					}
				};


				@Override
				public boolean onLongClick(View v) {
					if(actionMode != null) {
						actionMode.invalidate();
						return true;
					}
					actionMode = actionModeStarter.startActionMode(callback);
					return true;
				}
			}
		);
		articleView.setOnTouchListener(
			new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(actionMode != null && event.getAction() == MotionEvent.ACTION_DOWN) {
						v.post(new Runnable() {
							
							@Override
							public void run() {
								if(actionMode != null) {
									actionMode.invalidate();
								}
								
							}
						});
					}
					// Returning false leaves selection handling to the article view.
					return false;
				}
			}
		);
	}
}
