/*
 * Tests the promotions tab of MainActivity: how cards show and act, the sorting and filter menu,
 * display in the device language, pull-to-refresh and the empty state. Promotions come from the
 * test server, where the seeded data already holds two, and savePromotion adds rows with dates in
 * yyyyMMdd form. Cards are read through card, which binds a fresh holder for any adapter position.
 * The result therefore shows what the adapter produces for the current filter and default locale
 * without waiting for layout. tearDown puts back the default locale and tears down Glide, so state
 * changed by one test does not leak into the next.
 */
package com.gartevia.studios.painaway.ClientActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.backendless.Backendless;
import com.backendless.persistence.DataQueryBuilder;
import com.bumptech.glide.Glide;
import com.gartevia.studios.painaway.AppRunner;
import com.gartevia.studios.painaway.CustomObjects.Promotion;
import com.gartevia.studios.painaway.Data.AppData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.backendless.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PromosFragmentTest {

    private StandInServer server;
    /**
     * Caught when the test object is built, before any test changes the default locale, so
     * tearDown can restore it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        TestBackend.logIn("client@example.com", "client-pass");
    }

    @After
    public void tearDown() throws Exception {
        Locale.setDefault(locale);
        // Glide keeps a process-wide instance; tearing it down stops image loads and caches from
        // one test reaching the next.
        Glide.tearDown();
        server.stop();
    }

    /**
     * Same polling as elsewhere: up to 100 tries, 50 ms apart, idling the app in between, and a
     * quiet return on timeout.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) { Thread.sleep(50); AppRunner.idle(); }
    }

    private static RecyclerView showPromotionsTab(Activity main) {
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
        return main.findViewById(R.id.promosList);
    }

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /** The card the list shows for a position, as bound by the app's adapter. */
    private static View card(RecyclerView list, int position) {
        // Binding a new holder works for positions that are not laid out, and a rebind reflects
        // the current locale or filter at once. View type 0 is the one passed.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, 0);
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView.findViewById(R.id.promo_card);
    }

    /**
     * Filtering hides cards rather than removing them, so this walks every adapter position and
     * keeps only the visible titles.
     */
    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View card = card(list, i);
            if (card.getVisibility() == View.VISIBLE) titles.add(text(card, R.id.promoTitle));
        }
        return titles;
    }

    /**
     * Dates are yyyyMMdd integers. A 0 end date gives a "Published on" line, and 0 for both hides
     * the date, as the sorting test shows.
     */
    private static void savePromotion(String title, int begin, int end, int added) {
        Map<String, Object> row = new HashMap<>();
        row.put("titleEN", title);
        row.put("descriptionEN", title + " text");
        row.put("dateBegin", begin);
        row.put("dateEnd", end);
        row.put("dateAdded", added);
        Backendless.Data.of("Promotion").save(row);
    }

    /**
     * Pulls the list down. The spinner's animation, whose end calls the refresh listener, runs as
     * frames are drawn, and Robolectric draws none: the test then calls that listener itself.
     */
    private static void swipeDown(SwipeRefreshLayout swipe) {
        // A pull from y 100 to 900 in 60 px steps, 800 px in all, goes far enough to start a
        // refresh.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        for (int y = 120; y <= 900; y += 60) swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 900, 0));
        // The layout enters the refreshing state, but the listener would only be called at the end
        // of its animation.
        assertTrue(swipe.isRefreshing());
        // Reads the layout's private mListener by reflection and calls it, doing what the
        // animation's end would do.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
    }

    @Test
    public void promotionsTabShowsPromotionsThatOpenAndShare() throws Exception {
        Activity main = AppRunner.launch();
        RecyclerView list = showPromotionsTab(main);
        // The seeded data yields two laid-out promotion cards.
        waitFor(() -> list.getChildCount() == 2);
        View card = list.getChildAt(0);
        assertEquals(View.VISIBLE, card.findViewById(R.id.promo_card).getVisibility());
        assertEquals("Spring offer", text(card, R.id.promoTitle));
        assertEquals("20% off your first treatment.", text(card, R.id.promoDescription));
        // A promotion with both dates shows them as a range in day, month, year form.
        assertEquals("1 March, 2024 - 31 December, 2099", text(card, R.id.promoDate));

        card.findViewById(R.id.action_open).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The open button starts ACTION_VIEW on the promotion's link.
        assertEquals("https://example.com/spring", open.getDataString());

        card.findViewById(R.id.action_share).performClick();
        // Share starts a chooser; the inner intent carries the title as subject, and the text ends
        // with a space and the link.
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals("Spring offer", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(" https://example.com/spring"));

        ImageView image = card.findViewById(R.id.promoImage);
        // The image's click listener appears only after asynchronous work, so the test waits for
        // it.
        waitFor(image::hasOnClickListeners);
        System.out.println(AppRunner.screenshot(main, "promotions.png"));
        image.performClick();
        Activity photo = AppRunner.follow(main);
        assertTrue(photo instanceof PhotoActivity);
        // The image opens PhotoActivity on the promotion photo's full URL.
        assertEquals(Backendless.getApplicationUrl() + "/files/promotion_photos/PROMOTION-0001.jpg", photo.getIntent().getStringExtra("imageUrl"));
    }

    @Test
    public void promotionsAreSortedFilteredHiddenWhenEndedAndInTheDeviceLanguage() throws Exception {
        // The three added rows cover an ended promotion, a news item with no end date and an item
        // with no dates.
        savePromotion("Old offer", 20200101, 20200131, 20240401);
        savePromotion("Clinic news", 20240201, 0, 20240201);
        savePromotion("Opening hours", 0, 0, 20230101);
        Activity main = AppRunner.launch();
        RecyclerView list = showPromotionsTab(main);
        // Five items: the two seeded ones plus the three saved.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        List<String> stored = new ArrayList<>();
        for (Promotion p : AppData.getPromotions(main)) stored.add(p.getTitleEN());
        // The stored list keeps the ended promotion. The order fits newest dateAdded first:
        // 20240401 first, 20240201 third and 20230101 last.
        assertEquals(List.of("Old offer", "Spring offer", "Clinic news", "Bring a friend", "Opening hours"), stored);

        main.findViewById(R.id.promotions_news).performClick();
        // The news filter shows only the item with a start date and no end date.
        assertEquals(List.of("Clinic news"), shownTitles(list));
        AppRunner.idle(); // hidden cards above it (one ended) take no room
        // The news card sits at the top although two items come before it, because hidden cards
        // take up no height.
        assertEquals(0, list.findViewHolderForAdapterPosition(2).itemView.getTop());
        // With an end date of 0, the start date is shown as a publication date.
        assertEquals("Published on 1 February, 2024", text(card(list, 2), R.id.promoDate));
        main.findViewById(R.id.promotions_other).performClick();
        assertEquals(List.of("Opening hours"), shownTitles(list));
        // The item with no dates shows no date view at all.
        assertEquals(View.GONE, card(list, 4).findViewById(R.id.promoDate).getVisibility());
        main.findViewById(R.id.promotions_promos).performClick();
        // The promos filter drops the offer that ended in 2020 and keeps the two seeded offers.
        assertEquals(List.of("Spring offer", "Bring a friend"), shownTitles(list));

        // Only the default locale changes, and card rebinds on every call, so titles, descriptions
        // and date formats switch without reloading.
        Locale.setDefault(Locale.JAPANESE);
        assertEquals(List.of("春のキャンペーン", "ご紹介キャンペーン"), shownTitles(list));
        assertEquals("2024年 03月 1日 - 2099年 12月 31日", text(card(list, 1), R.id.promoDate));
        assertEquals("初回施術20%オフ。", text(card(list, 1), R.id.promoDescription));
        Locale.setDefault(new Locale("th", "TH"));
        assertEquals(List.of("โปรโมชั่นฤดูใบไม้ผลิ", "ชวนเพื่อนมา"), shownTitles(list));
        assertEquals("1 มีนาคม 2024 - 31 ธันวาคม 2099", text(card(list, 1), R.id.promoDate));
        // German has no text of its own, so the English titles show.
        Locale.setDefault(Locale.GERMAN);
        assertEquals(List.of("Spring offer", "Bring a friend"), shownTitles(list));
    }

    @Test
    public void swipeRefetchesAndNoPromotionsShowsTheEmptyText() throws Exception {
        Activity main = AppRunner.launch();
        RecyclerView list = showPromotionsTab(main);
        waitFor(() -> list.getChildCount() == 2);
        // Idling a second lets the configuration check run before the refresh starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the configuration check
        waitFor(() -> main.findViewById(R.id.loading).getVisibility() == View.GONE);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipePromos);
        // The new promotion's dateAdded is later than the seeded ones, so it sorts first.
        savePromotion("Summer offer", 20240601, 20991231, 20240601);
        swipeDown(swipe);
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of("Summer offer", "Spring offer", "Bring a friend"), shownTitles(list));

        // Deletes every promotion row on the server, so the next refresh returns an empty list.
        for (Map<String, Object> row : Backendless.Data.of("Promotion").find(DataQueryBuilder.create())) {
            Backendless.Data.of("Promotion").remove(row);
        }
        swipeDown(swipe);
        View empty = main.findViewById(R.id.no_promos);
        // An empty result shows the no-promotions text, leaves the adapter with no items and hides
        // the loader.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.GONE, main.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void filterMenuWorksBeforeAnyPromotionIsStored() throws Exception {
        TestBackend.start().stop(); // nothing answers, so no promotion is stored when the menu is tapped
        Activity main = AppRunner.launch();
        RecyclerView list = showPromotionsTab(main);
        main.findViewById(R.id.promotions_news).performClick();
        // Choosing a filter with nothing stored leaves an adapter with zero items.
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
