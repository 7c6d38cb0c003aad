/*
 * Renders dictionary articles into bitmaps and delivers them as RemoteViews in three ways. Bound
 * clients send message 0 through the Messenger and get the reply from MessengerCallback. An
 * ACTION_SEARCH start command is answered by firing the caller's PendingIntent from
 * PendingResultCallback. The word-of-the-day and random-word actions use PreviewLoader to push the
 * home screen widget, FeaturedWordsWidget. Each callback is an ErrorHandler queued on
 * DictionaryManager. A found article becomes an image through renderArticleBitmap, while onItem
 * and handleError2 show text instead. preferredWidth and preferredHeight are turned into pixels in
 * onCreate, and each callback copies them as its default size.
 */
package com.fenlerel.msdict.viewer;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.drawing.HtmlNode;
import com.fenlerel.drawing.Point2;
import com.fenlerel.drawing.Rect2;
import com.fenlerel.drawing.TextView2;
import com.fenlerel.msdict.query.LocationWriter;
import com.fenlerel.msdict.viewer.daily.DailyWord;
import com.fenlerel.msdict.viewer.dictionary.DictionaryManager;
import com.fenlerel.msdict.viewer.dictionary.ErrorHandler;
import com.fenlerel.msdict.viewer.views.TextRenderer;

public class ArticlePreviewService extends Service {
    /**
     * Reply handler for one bound-client request. The result goes back to the client's Messenger.
     */
    class MessengerCallback extends ErrorHandler {
        /**
         * Width and height start at the service's pixel defaults. handleRequest then replaces them
         * with bounded values taken from the request.
         */
        int width, height, textColor;
        Messenger replyTo;
        /**
         * Starts as the full "dictionary?location" string and is replaced by onUrlChanged. onItem
         * quotes whatever value it holds at that moment.
         */
        String query;

        MessengerCallback(Messenger replyTo, String query) {
            super(query);
            width = preferredWidth;
            height = preferredHeight;
            textColor = Color.MAGENTA;
            this.replyTo = replyTo;
            this.query = query;
        }

        /**
         * onItem is handled as a miss: the preview shows the word-not-found text and no image.
         */
        @Override
        public void onItem(String locationString) {
            RemoteViews rem = new RemoteViews(getPackageName(), R.layout.article_preview);
            rem.setViewVisibility(R.id.text, View.VISIBLE);
            rem.setViewVisibility(R.id.image, View.GONE);
            rem.setTextColor(R.id.text, textColor);
            String errorString = getResources().getString(R.string.word_not_found,
                    "\"" + query + "\"");
            rem.setTextViewText(R.id.text, errorString);
            sendResult(rem);
        }

        @Override
        public void onUrlChanged(String url) {
            this.query = url;
        }

        @Override
        public void onResult(String keyword, HtmlNode article, String url) {
            RemoteViews rem = new RemoteViews(getPackageName(), R.layout.article_preview);
            rem.setViewVisibility(R.id.text, View.GONE);
            rem.setViewVisibility(R.id.image, View.VISIBLE);

            // PreviewView draws the whole article in the single colour the caller asked for.
            PreviewView renderer = new PreviewView(ArticlePreviewService.this, textColor);

            Bitmap bitmap = renderArticleBitmap(renderer, article, width, height);
            rem.setImageViewBitmap(R.id.image, bitmap);

            // Tapping the preview opens the article's url in MainActivity.
            rem.setOnClickPendingIntent(R.id.article_preview, createOpenIntent(url));
            sendResult(rem);
        }

        @Override
        public void handleError2(Throwable e) {
            RemoteViews rem = new RemoteViews(getPackageName(), R.layout.article_preview);
            rem.setViewVisibility(R.id.text, View.VISIBLE);
            rem.setViewVisibility(R.id.image, View.GONE);
            rem.setTextColor(R.id.text, textColor);
            rem.setTextViewText(R.id.text,
                    getResources().getString(R.string.label_preview_error));
            sendResult(rem);
        }

        @Override
        protected Context getContext2() {
            return ArticlePreviewService.this;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public void setTextColor(int textColor) {
            this.textColor = textColor;
        }

        /**
         * Puts the RemoteViews in the Bundle under the key the client reads. If the client's
         * Messenger is gone, the error is only printed.
         */
        void sendResult(RemoteViews rem) {
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putParcelable("com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS", rem);
            msg.setData(data);
            try {
                replyTo.send(msg);
            }
            catch (RemoteException e) {
                e.printStackTrace();
            }
            // stopSelf() asks the whole service to stop. A bound service keeps running until its
            // clients unbind.
            stopSelf();
        }
    }

    /**
     * Reply handler for one ACTION_SEARCH start command. It answers by sending the caller's
     * PendingIntent with the RemoteViews added as an extra.
     */
    class PendingResultCallback extends ErrorHandler {
        PendingIntent resultIntent;
        Bundle resultBundle;
        final String resultKey;
        boolean finished = false;
        int width, height;
        int textColor;
        String query;
        int startId;

        PendingResultCallback(int startId, PendingIntent resultIntent, String resltKey,
                Bundle resultBundle, String query, int textColor) {
            super(query);
            width = preferredWidth;
            height = preferredHeight;
            this.resultIntent = resultIntent;
            this.resultKey = resltKey;
            this.resultBundle = resultBundle;
            this.textColor = textColor;
            this.startId = startId;
            this.query = query;
        }

        /**
         * The service stops once this task starts. stopSelf(startId) does nothing if a newer start
         * command has arrived since, so a later request keeps the service alive.
         */
        @Override
        public void onStart2() {
            super.onStart2();
            stopSelf(startId);
        }
        
        /**
         * onItem is handled as a miss, as in MessengerCallback.
         */
        @Override
        public void onItem(String locationString) {
            RemoteViews rem = new RemoteViews(getPackageName(), R.layout.article_preview);
            rem.setViewVisibility(R.id.text, View.VISIBLE);
            rem.setViewVisibility(R.id.image, View.GONE);
            rem.setTextColor(R.id.text, textColor);
            String errorString = getResources().getString(R.string.word_not_found,
                    "\"" + query + "\"");
            rem.setTextViewText(R.id.text, errorString);
            sendResult(rem);
        }

        @Override
        public void onUrlChanged(String url) {
            this.query = url;
        }

        @Override
        public void onResult(String keyword, HtmlNode article, String url) {
            RemoteViews rem = new RemoteViews(getPackageName(), R.layout.article_preview);
            rem.setViewVisibility(R.id.text, View.GONE);
            rem.setViewVisibility(R.id.image, View.VISIBLE);

            PreviewView renderer = new PreviewView(ArticlePreviewService.this, textColor);

            Bitmap bitmap = renderArticleBitmap(renderer, article, width, height);
            rem.setImageViewBitmap(R.id.image, bitmap);

            rem.setOnClickPendingIntent(R.id.article_preview, createOpenIntent(url));

            sendResult(rem);
        }

        @Override
        public void handleError2(Throwable e) {
            RemoteViews rem = new RemoteViews(getPackageName(), R.layout.article_preview);
            rem.setViewVisibility(R.id.text, View.VISIBLE);
            rem.setViewVisibility(R.id.image, View.GONE);
            rem.setTextColor(R.id.text, textColor);
            rem.setTextViewText(R.id.text,
                    getResources().getString(R.string.label_preview_error));
            sendResult(rem);
        }

        @Override
        protected Context getContext2() {
            return ArticlePreviewService.this;
        }

        /**
         * The fill-in Intent carries the RemoteViews under resultKey, and the caller reads it from
         * that key. A cancelled PendingIntent is only logged.
         */
        void sendResult(RemoteViews rem) {
            try {
                Intent intent = new Intent();
                intent.putExtra(resultKey, rem);

                resultIntent.send(ArticlePreviewService.this, 0, intent);
            }
            catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads one article for the home screen widget. It shows a loading state first, then the
     * rendered article or an error.
     */
    class PreviewLoader extends ErrorHandler {
        int startId;

        PreviewLoader(int startId, String url) {
            super(url);
            this.startId = startId;
        }

        @Override
        public void onResult(String keyword, HtmlNode article, String url2) {
            // Uses the widget layout and a plain TextRenderer, so the article keeps its own
            // colours, at the service's default pixel size.
            RemoteViews rem = new RemoteViews(getPackageName(), R.layout.app_widget);
            TextRenderer renderer = new TextRenderer(ArticlePreviewService.this);

            Bitmap bitmap = renderArticleBitmap(renderer, article, preferredWidth, preferredHeight);
            rem.setViewVisibility(R.id.text, View.GONE);
            rem.setViewVisibility(R.id.image, View.VISIBLE);
            rem.setImageViewBitmap(R.id.image, bitmap);
            updateWidget(rem, url2);
        }

        @Override
        public void onStart2() {
            // Stops this start request once the task starts, as in PendingResultCallback.
            super.onStart2();
            stopSelf(startId);
        }

        @Override
        public void handleError2(Throwable e) {
            showErrorWidget();
        }

        @Override
        protected Context getContext2() {
            return ArticlePreviewService.this;
        }

        /**
         * Shows loading text with no url, so tapping the content meanwhile opens MainActivity
         * without data.
         */
        @Override
        public void onResume2() {
            super.onResume2();
            RemoteViews rem = new RemoteViews(getPackageName(), R.layout.app_widget);
            rem.setViewVisibility(R.id.text, View.VISIBLE);
            rem.setViewVisibility(R.id.image, View.GONE);
            rem.setTextViewText(R.id.text, getResources().getString(R.string.label_loading));
            updateWidget(rem, null);
        }
    }

    static boolean enabled = true;

    class IncomingHandler extends Handler {

        /**
         * Builds the same "dictionary?location" string as onStartCommand does. Requested sizes are
         * clamped by boundDimension, and the colour defaults to magenta.
         */
        void handleRequest(Bundle data, Messenger replyTo) {
            String dictDb = data.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
            String query = data.getString(SearchManager.QUERY);
            LocationWriter lw = new LocationWriter();
            lw.setText(query);
            lw.setMethod((byte) 2);
            int width = boundDimension(
                    data.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_WIDTH", preferredWidth),
                    preferredWidth);
            int height = boundDimension(
                    data.getInt("com.fenlerel.msdict.preview.extra.PREFERRED_HEGHT", preferredHeight),
                    preferredHeight);
            int color = data.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);
            String loc = dictDb + "?" + lw.toString();
            MessengerCallback callback = new MessengerCallback(replyTo, loc);
            callback.setHeight(height);
            callback.setWidth(width);
            callback.setTextColor(color);
            DictionaryManager.getInstance(ArticlePreviewService.this).enqueueTask(callback);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only message code 0 is a preview request; any other code goes to the default
            // Handler.
            switch (msg.what) {
                case 0:
                    handleRequest(msg.getData(), msg.replyTo);
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    Messenger messenger;
    int preferredWidth = 320;
    int preferredHeight = 120;

    @Override
    public IBinder onBind(Intent intent) {
        // One Messenger is shared by all bound clients. Its Handler is tied to the looper of the
        // thread calling onBind, the main thread, so requests are handled there one at a time.
        if (messenger == null) {
            messenger = new Messenger(new IncomingHandler());
        }
        return messenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Converts the 320 by 120 dp defaults to pixels. At density 2.0 they become 640 by 240.
        // Callbacks copy these fields in their constructors, so the conversion has to happen
        // before any request arrives.
        preferredWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                preferredWidth, metrics);
        preferredHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                preferredHeight, metrics);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        messenger = null;
    }

    /**
     * A value of 0 or less falls back to the default. Other values are capped at the larger of the
     * longer screen side and the fallback. On a 1080x2340 screen with fallback 640, 5000 gives
     * 2340, 300 gives 300 and -1 gives 640.
     */
    private int boundDimension(int value, int fallback) {
        if (value <= 0) {
            return fallback;
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int max = Math.max(Math.max(metrics.widthPixels, metrics.heightPixels), fallback);
        return Math.min(value, max);
    }

    Bitmap renderArticleBitmap(TextRenderer renderer, HtmlNode node, int width, int height) {
        // ARGB_4444 uses two bytes per pixel, so a 640x240 preview takes about 300 KB.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Rect2 rect = new Rect2(0, 0, width, height);
        TextView2 tv = new TextView2(renderer, rect, null, ThemeActivity.isDarkTheme(getApplication()));
        // A fixed width makes the layout wrap at the bitmap width before the content height is
        // measured.
        tv.setFixedWidth(width);
        tv.setText(node);

        // When the article is taller than the bitmap, the drawn area is cut to end at the y
        // coordinate of the last visible offset.
        if (tv.getContentHeight() > height) {
            Point2 p = tv.getPointAt(tv.getLastVisibleOffset());
            rect.setSize(rect.width(), p.y);
        }
        // The canvas wraps the returned bitmap, so drawing done through this renderer during
        // applyViewport lands in it.
        renderer.setCanvas(new Canvas(bitmap));
        tv.applyViewport(rect);
        return bitmap;
    }

    PendingIntent createOpenIntent(String url) {
        Intent intent;
        // With a null url the Intent has no data and only opens MainActivity.
        if (url != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url), getApplicationContext(),
                    MainActivity.class);
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW, null, getApplicationContext(),
                    MainActivity.class);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Every call uses request code 0. PendingIntents are told apart by action, data and
        // component, so each url gets its own PendingIntent, while extras would not tell them
        // apart.
        return PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    void updateWidget(RemoteViews rem, String url) {
        //register an onclick listener for the widget views
        Intent mtdWI2 = new Intent("com.fenlerel.msdict.RANDOM_WORD", null, getApplicationContext(),
                ArticlePreviewService.class);
        // The random-word and word-of-the-day buttons restart this service with their actions,
        // which onStartCommand sends to the matching loader.
        PendingIntent rand_mtdWI2 = PendingIntent.getService(getApplicationContext(), 0, mtdWI2, PendingIntent.FLAG_IMMUTABLE);
        rem.setOnClickPendingIntent(R.id.random_word, rand_mtdWI2);

        Intent search_intent = new Intent("com.fenlerel.msdict.intent.action.LOCATE", null,
                getApplicationContext(), MainActivity.class);
        PendingIntent search_pintent = PendingIntent.getActivity(getApplicationContext(), 0, search_intent, PendingIntent.FLAG_IMMUTABLE);
        rem.setOnClickPendingIntent(R.id.search, search_pintent);

        Intent mtdWI_dwoth = new Intent("com.fenlerel.msdict.WORD_OF_THE_DAY", null, getApplicationContext(),
                ArticlePreviewService.class);
        PendingIntent daily_word_of_the_day_mtdWI2 =
                PendingIntent.getService(getApplicationContext(), 0, mtdWI_dwoth, PendingIntent.FLAG_IMMUTABLE);
        rem.setOnClickPendingIntent(R.id.word_of_the_day, daily_word_of_the_day_mtdWI2);

        // The article area opens the given url, or MainActivity with no data when url is null.
        rem.setOnClickPendingIntent(R.id.content, createOpenIntent(url));

        // Push update for this widget to the home screen
        ComponentName thisWidget = new ComponentName(getApplicationContext(), FeaturedWordsWidget.class);
        // Updating by ComponentName replaces the views of every FeaturedWordsWidget instance with
        // this one RemoteViews.
        AppWidgetManager manager = AppWidgetManager.getInstance(getApplicationContext());
        manager.updateAppWidget(thisWidget, rem);
    }

    private void showErrorWidget() {
        RemoteViews rem = new RemoteViews(getPackageName(), R.layout.app_widget);
        rem.setViewVisibility(R.id.text, View.VISIBLE);
        rem.setViewVisibility(R.id.image, View.GONE);
        rem.setTextViewText(R.id.text,
                getResources().getString(R.string.label_preview_error));
        updateWidget(rem, null);
    }

    /**
     * DailyWord supplies today's article location. PreviewLoader then loads and renders it, and
     * its onStart2 stops this start request.
     */
    private void loadWordOfTheDay(final int startId) {

        DailyWord.openToday(new DailyWord.ArticleCallback() {
            @Override
            public void onArticleReady(String dest) {
                // When no location is returned, no loader will ever stop this start request, so it
                // is stopped here after the error is shown.
                if (TextUtils.isEmpty(dest)) {
                    showErrorWidget();
                    stopSelf(startId);
                    return;
                }

                PreviewLoader loader = new PreviewLoader(startId, dest);
                DictionaryManager.getInstance(ArticlePreviewService.this).enqueueTask(loader);
            }

        }, ArticlePreviewService.this);

    }

    private void loadRandomWord(final int startId) {
        DailyWord.ArticleCallback callback = new DailyWord.ArticleCallback() {

            @Override
            public void onArticleReady(String loc) {
                PreviewLoader loader = new PreviewLoader(startId, loc);
                DictionaryManager.getInstance(ArticlePreviewService.this).enqueueTask(loader);

            }
        };

        // The false argument is passed to openTodayOption as is; the resulting location goes
        // straight to a PreviewLoader.
        DailyWord.openTodayOption(callback, ArticlePreviewService.this, false);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each accepted action hands the startId to a task that stops that request later.
        // START_NOT_STICKY means the service is not recreated to redo work lost when it was
        // killed.
        if (intent.getAction().equals("com.fenlerel.msdict.WORD_OF_THE_DAY")) {
            loadWordOfTheDay(startId);
            return START_NOT_STICKY;
        }
        else if (intent.getAction().equals("com.fenlerel.msdict.RANDOM_WORD")) {
            loadRandomWord(startId);
            return START_NOT_STICKY;
        }
        else if (intent.getAction().equals(Intent.ACTION_SEARCH)) {
            Bundle extras = intent.getExtras();
            String query = extras.getString(SearchManager.QUERY);
            String dictDb = extras.getString("com.fenlerel.msdict.preview.extra.DICTIONARY_ID");
            int textcolor = extras.getInt("com.fenlerel.msdict.preview.extra.TEXT_COLOR", Color.MAGENTA);

            LocationWriter lw = new LocationWriter();
            lw.setMethod((byte) 2);
            lw.setText(query);

            PendingIntent resultIntent =
                    (PendingIntent) extras.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_PENDING_INTENT");
            String resultKey = extras.getString("com.fenlerel.msdict.preview.extra.RESULT_REMOTEVIEWS_KEY");
            // Callers that give no key get the same key the Messenger replies use.
            if (resultKey == null)
                resultKey = "com.fenlerel.msdict.preview.respones.extra.ROMOTE_VIEWS";

            Bundle resultBundle = (Bundle) extras.getParcelable("com.fenlerel.msdict.preview.extra.RESULT_BUNDLE");
            DictionaryManager dm = DictionaryManager.getInstance(ArticlePreviewService.this);
            PendingResultCallback cb = new PendingResultCallback(startId, resultIntent,
                    resultKey, resultBundle, dictDb + "?" + lw.toString(), textcolor);
            dm.enqueueTask(cb);
            return START_NOT_STICKY;
        }
        // An unknown action has no task to stop it, so the request is stopped at once.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /**
     * Renderer for previews: text and lines use one fixed colour on a transparent fill. Colour
     * commands from the article are ignored, so the caller's colour applies throughout.
     */
    static class PreviewView extends TextRenderer {

        public PreviewView(Context context, int color) {
            super(context);
            textColor = color;
            lineColor = color;
            fillColor = Color.TRANSPARENT;
        }

        @Override
        public void end() {
            //do nothing
        }

        @Override
        public void setLineColor(long color) {
            //ignore command
        }

        @Override
        public void setTextColor(long color) {
            //ignore command
        }

        @Override
        public void setFillColor(long color) {
            //ignore command
        }

    }

}
