/*
 * Runs a flashcard test. The "SOURCE" extra picks the deck: a bookmarks section, the recent
 * history, or random keys from the current dictionary. Each card has a question side and an
 * article side in one frame, and a two-stage 3D rotation flips between them. Menu items move the
 * session, then refreshCard matches the shown side to the cursor's flagged state and queues an
 * article load on DictionaryManager, whose result fills the article view. The session must exist
 * before setUpViews runs, because refreshCard asserts it.
 */
package com.fenlerel.msdict.viewer;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.msdict.header.parser.TreeNode;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;
import com.fenlerel.msdict.viewer.cursor.BitmaskCursor;
import com.fenlerel.msdict.viewer.cursor.Cursor2;
import com.fenlerel.msdict.viewer.cursor.EntryCard;
import com.fenlerel.msdict.viewer.cursor.RandomKey;
import com.fenlerel.msdict.viewer.cursor.Rotate3dAnimation;
import com.fenlerel.msdict.viewer.cursor.TitleIndex;
import com.fenlerel.msdict.viewer.cursor.VocabularyCard;
import com.fenlerel.msdict.viewer.views.ArticleView;
import com.fenlerel.util.Assert;

public class FlashcardActivity extends AppCompatActivity {

    /**
     * A flip is two quarter turns. The first listener (continueFlip true) swaps the visible side
     * when the view is edge-on, then starts the second turn back to 0 degrees with a listener that
     * does not continue.
     */
    private class FlipAnimationListener implements Animation.AnimationListener {

        private boolean continueFlip;

        FlipAnimationListener(boolean continueFlip) {
            this.continueFlip = continueFlip;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // While this is true, flipCard ignores requests, so a new flip cannot start during
            // either quarter turn.
            flipping = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            flipping = false;
            if (continueFlip) {
                // The side that was hidden is shown. For example, if the question was shown, the
                // first turn goes 0 to 90, then the article appears and turns -90 to 0.
                if (articleView.getVisibility() == View.GONE) {
                    questionView.setVisibility(View.GONE);
                    articleView.setVisibility(View.VISIBLE);
                    animateFlip(-90f, 0f, new FlipAnimationListener(false));
                } else {
                    articleView.setVisibility(View.GONE);
                    questionView.setVisibility(View.VISIBLE);
                    animateFlip(90f, 0f, new FlipAnimationListener(false));
                }
            }
        }
    }

    private class ArticleDocumentListener extends ErrorHandler {

        ArticleDocumentListener(String titleText) {
            super(titleText);
        }

        /**
         * Fills the article side once the queued load finishes. Lookup is enabled only when the
         * dictionary manager reports non-premium. If the session has no question, the loaded title
         * becomes the question text, replacing the loading label.
         */
        @Override
        public void onResult(String title, HtmlNode document, String basePath) {
            articleView.setDocument(document);
            articleView.setLookupEnabled(!DictionaryManager.getInstance(getContext2()).isPremium());

            if (session.getQuestion() == null) {
                questionView.setText(title);
            }
        }

        @Override
        protected Context getContext2() {
            return FlashcardActivity.this;
        }
    }

    private Cursor2 session;

    private ArticleView articleView;
    private TextView questionView;

    private boolean flipping = false;

    /**
     * The source number selects the deck. Values below the title count index a bookmarks section.
     * A value equal to the title count, when the index has results, means recent history. Any
     * other value gives 20 random keys from the current dictionary.
     */
    private Cursor2 createSession(TitleIndex index, int source) {
        int titleCount = index.getTitleCount();

        if (source < titleCount) { // cards from a bookmarks section
            TreeNode section = index.findNode(source, Bookmarks.getBookmarks(this));
            // The card count comes from countNamed, so the section must exist and hold at least
            // one named entry.
            Assert.isTrue(section != null && section.countNamed() > 0);

            return new EntryCard(section.countNamed(), false, section);

        } else if (source == index.getTitleCount() && index.hasResults()) { // cards from the recent history
            RecentHistory rh = RecentHistory.load(this);
            Assert.isTrue(rh.size() > 0);
            return new VocabularyCard(rh.size(), false, rh);

        } else { // cards from the current dictionary
            final DictionaryManager dm = DictionaryManager.getInstance(this);
            // With no dictionary path set, a task built with the name of the first listed
            // dictionary is queued before the random-key session is made.
            if (dm.getPath() == null) {
                dm.enqueueTask(new ErrorHandler(dm.getDictionaries()[0].getName()) {
                    @Override
                    protected Context getContext2() {
                        return FlashcardActivity.this;
                    }
                });
            }
            return new RandomKey(20, dm.getCacheVersion(), dm.getPath());
        }
    }

    /**
     * The flag stores the side being turned to, with true meaning the article. It is set when the
     * animation starts, not when it ends, so the answer buttons follow the new side at once.
     */
    private void flipCard() {
        if (!flipping) {
            if (articleView.getVisibility() == View.GONE) {
                animateFlip(0f, 90f, new FlipAnimationListener(true));
                session.getCursor().setFlagged(true);
            } else {
                animateFlip(0f, -90f, new FlipAnimationListener(true));
                session.getCursor().setFlagged(false);
            }

            // The yes/no controls appear only when the flag now says the article side.
            updateAnswerButtons(true);
        }
    }

    /**
     * Rotates the flashcard view about its centre. For a 480x800 view the pivot is (240, 400).
     * fillAfter keeps the end angle, so at 90 degrees the view stays edge-on until the listener
     * starts the second turn.
     */
    private void animateFlip(float fromDegrees, float toDegrees, Animation.AnimationListener animationListener) {
        final View view = findViewById(R.id.flashcard_view);

        final float centerX = view.getWidth() / 2.0f;
        final float centerY = view.getHeight() / 2.0f;

        final Rotate3dAnimation rotation = new Rotate3dAnimation(fromDegrees, toDegrees, centerX, centerY);
        rotation.setDuration(1000);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setFillAfter(true);
        if (animationListener != null) {
            rotation.setAnimationListener(animationListener);
        }

        view.startAnimation(rotation);
    }

    /**
     * changeVisibility decides whether the controls are shown or hidden. The checked state is set
     * only while flagged: marked checks yes, starred checks no, and neither clears the group.
     */
    private void updateAnswerButtons(boolean changeVisibility) {
        BitmaskCursor cursor = session.getCursor();

        if (changeVisibility) {
            final int visibility = (cursor.isFlagged()) ? View.VISIBLE : View.GONE;
            final TextView is_answer_correct_lbl = (TextView) findViewById(R.id.is_answer_correct_lbl);
            is_answer_correct_lbl.setVisibility(visibility);
            final RadioButton yes_radio_btn = (RadioButton) findViewById(R.id.yes_radio_btn);
            yes_radio_btn.setVisibility(visibility);
            final RadioButton no_radio_btn = (RadioButton) findViewById(R.id.no_radio_btn);
            no_radio_btn.setVisibility(visibility);
        }


        if (cursor.isFlagged()) {
            RadioGroup yesNoGroup = (RadioGroup) findViewById(R.id.yes_no_group);
            if (cursor.isMarked()) {
                yesNoGroup.check(R.id.yes_radio_btn);
            } else if (cursor.isStarred()) {
                yesNoGroup.check(R.id.no_radio_btn);
            } else {
                yesNoGroup.clearCheck();
            }
        }
    }

    /**
     * Syncs the views with the session's current card and starts loading its article. It is called
     * after navigation and after every layout inflation.
     */
    private void refreshCard() {
        Assert.isTrue(session != null);

        // the shown side is updated when it does not match the card state or both sides share one visibility
        boolean updateSides = session.getCursor().isFlagged() != (articleView.getVisibility() == View.VISIBLE)
                || questionView.getVisibility() == articleView.getVisibility();
        // Example: flagged with the article GONE is a mismatch, so the question is hidden and the
        // article shown. Right after inflation, both views can share one visibility, and the
        // second condition forces a fix.
        if (updateSides) {
            if (session.getCursor().isFlagged()) {
                questionView.setVisibility(View.GONE);
                if (articleView.getVisibility() == View.GONE) {
                    articleView.setVisibility(View.VISIBLE);
                }
            } else {
                articleView.setVisibility(View.GONE);
                if (questionView.getVisibility() == View.GONE) {
                    questionView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Button visibility is only changed when the sides were changed. Otherwise only the
        // checked state is refreshed.
        updateAnswerButtons(updateSides);

        String question = session.getQuestion();

        // The loading label stays until a question exists or the article listener supplies the
        // title.
        if (question == null) {
            question = getResources().getString(R.string.label_loading);
        }

        questionView.setText(question);

        final DictionaryManager dm = DictionaryManager.getInstance(this);
        // The article is loaded through the manager's task queue, keyed by the session's current
        // word. The result arrives in ArticleDocumentListener.onResult.
        dm.enqueueTask(new ArticleDocumentListener(session.getWord()));
    }

    /**
     * Inflates a fresh layout and rebinds the view fields, which is why a configuration change
     * calls it again. refreshCard then restores the sides and answers from cursor state, not from
     * the old views.
     */
    private void setUpViews() {
        setContentView(R.layout.flashcard);

        articleView = (ArticleView) findViewById(R.id.article);
        questionView = (TextView) findViewById(R.id.question_view);

        TextView is_answer_correct_lbl = (TextView) findViewById(R.id.is_answer_correct_lbl);
        is_answer_correct_lbl.setText(R.string.is_answer_correct_lbl);

        RadioButton yes_radio_btn = (RadioButton) findViewById(R.id.yes_radio_btn);
        // The answer choice is written straight to the current cursor, so it survives navigation
        // and re-inflation.
        yes_radio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.getCursor().setStarred(true);
            }
        });

        RadioButton no_radio_btn = (RadioButton) findViewById(R.id.no_radio_btn);
        no_radio_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.getCursor().setStarred(false);
            }
        });

        refreshCard();
    }

    private void endTest() {
        BitmaskCursor cur = session.getCursor();
        // The results dialog gets the total card count and the cursor's marked and starred counts.
        final DialogFragment newFragment = TestResultsDialogFragment.newInstance(null, cur.getSize(), cur.countMarked(), cur.countStarred());
        newFragment.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clears any held rotation on the old view before the layout is replaced.
        findViewById(R.id.flashcard_view).clearAnimation();
        setUpViews();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String title = getIntent().getStringExtra("TITLE");
        // Without the extra, source is 0, which selects the first bookmark section when the index
        // has titles.
        final int source = getIntent().getIntExtra("SOURCE", 0);

        setTitle(title);

        TreeNode bookmarks = Bookmarks.getBookmarks(this);
        RecentHistory recentHelper = RecentHistory.load(this);
        TitleIndex titleIndex = new TitleIndex(bookmarks, recentHelper);

        // This must come before setUpViews, because refreshCard asserts that the session is
        // non-null.
        session = createSession(titleIndex, source);

        setUpViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.flashcard_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_previous_card) {
            if (session.hasPrevious()) {
                session.moveToPrevious();
                // This makes onPrepareOptionsMenu run again, so previous/next enable states match
                // the new position. Older platforms prepare the menu each time it opens.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
                refreshCard();
            }
            return true;
        } else if (id == R.id.menu_next_card) {
            if (session.hasNext()) {
                session.moveToNext();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    invalidateOptionsMenu();
                }
                refreshCard();
            }
            return true;
        } else if (id == R.id.menu_flip_card) {
            flipCard();
            return true;
        } else if (id == R.id.menu_end_test) {
            endTest();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Guards against menu preparation before onCreate has assigned the session.
        if (session != null) {
            MenuItem item = menu.findItem(R.id.menu_previous_card);
            item.setEnabled(session.hasPrevious());

            item = menu.findItem(R.id.menu_next_card);
            item.setEnabled(session.hasNext());
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
