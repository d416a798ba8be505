package fenralix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.book.model.SearchHistory;
import app.storage.FileDownloader;
import app.storage.StoragePaths;

@RunWith(RobolectricTestRunner.class)
public class MainHomeSearchTest {

    /** Each test is a new start of the app: the main screen sets up storage and its tables itself. */
    @Before
    public void newProcess() {
        StoragePaths.externalRootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    /** A word searched is stored; touching the search box lists it; choosing it searches it again. */
    @Test
    public void aSearchedWordIsListedAndChosenAgain() {
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        assertTrue(main.searchEdit.isShown());
        main.searchEdit.setText("포토북");
        main.searchEdit.onEditorAction(3);
        String searched = shadowOf(main.webView).getLastLoadedUrl();
        assertTrue(searched, searched.endsWith("?q=%ED%8F%AC%ED%86%A0%EB%B6%81"));
        String results = FileDownloader.fetchString(main, searched); // the shop's results page for the word
        assertTrue(String.valueOf(results), results != null && results.contains("Search: 포토북"));
        assertEquals(View.GONE, main.searchLayout.getVisibility());

        main.searchEdit.setText("");
        frame.FrameFlow.press(main.findViewById(R.id.iv_seach)); // an empty search: the shop's home page
        String home = shadowOf(main.webView).getLastLoadedUrl();
        assertEquals("https://app.pelredor.example/", home);
        assertTrue(String.valueOf(FileDownloader.fetchString(main, home)).contains("<li>Photobook hard cover</li>"));
        long now = SystemClock.uptimeMillis();
        main.searchEdit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // No keyboard opens here, so the list is laid out by hand (a layout pass hides it with the keyboard closed).
        assertEquals(View.VISIBLE, main.searchLayout.getVisibility());
        main.searchHistoryList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        main.searchHistoryList.layout(0, 0, 1080, main.searchHistoryList.getMeasuredHeight());
        assertEquals(1, main.searchHistoryList.getChildCount());
        View row = main.searchHistoryList.getChildAt(0);
        assertEquals("포토북", ((TextView) row.findViewById(R.id.tv_key_word)).getText().toString());

        main.webView.loadUrl("about:blank");
        row.performClick();
        assertEquals("포토북", main.searchEdit.getText().toString());
        assertEquals(searched, shadowOf(main.webView).getLastLoadedUrl());
        assertEquals(View.GONE, main.searchLayout.getVisibility());
        assertEquals(1, main.database.getSearchHistory().size());
    }

    /** A word searched again is kept once, as the newest; its delete icon removes it from the store too. */
    @Test
    public void aRepeatedWordIsKeptOnceAndItsDeleteIconForgetsIt() {
        MainHomeActivity main = Robolectric.buildActivity(MainHomeActivity.class).setup().get();
        for (String word : new String[] {"달력", "액자", "달력"}) {
            main.searchEdit.setText(word);
            main.searchEdit.onEditorAction(3);
        }
        List<SearchHistory> history = main.database.getSearchHistory();
        assertEquals(2, history.size());
        assertEquals("달력", history.get(0).keyword);

        long now = SystemClock.uptimeMillis();
        main.searchEdit.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        main.searchHistoryList.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        main.searchHistoryList.layout(0, 0, 1080, main.searchHistoryList.getMeasuredHeight());
        main.searchHistoryList.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        assertEquals(1, main.searchAdapter.getItemCount());
        assertEquals("액자", main.database.getSearchHistory().get(0).keyword);
        assertEquals(1, main.database.getSearchHistory().size());
    }
}
