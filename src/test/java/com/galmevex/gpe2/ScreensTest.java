/*
 * Runs the app in Robolectric against the Drive stub served by DriveStub and checks each screen
 * after the start-up sync: the categories and top-categories grids, item lists, toolbar and screen
 * search, the detail screen with its contact, call and zoom, back navigation, the VPN info dialog,
 * item row formatting and category image caching. Most tests start from synced, which waits for
 * the CategoryFragment. They then act through the shown fragment's RecyclerView rows and poll with
 * waitUntil, since screens fill in after the calls that open them. Image caching is checked by
 * reading the NEW_IMAGE blobs straight from JMT_DB.
 */
package com.galmevex.gpe2;

import static com.galmevex.gpe2.AppTesting.registered;
import static com.galmevex.gpe2.AppTesting.row;
import static com.galmevex.gpe2.AppTesting.shown;
import static com.galmevex.gpe2.AppTesting.startApp;
import static com.galmevex.gpe2.AppTesting.tapRow;
import static com.galmevex.gpe2.AppTesting.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import drivestub.DriveStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.Arrays;

/** The screens after the sync (jobs 5 to 14), each from the start against the Drive stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Returns a started MainActivity only once CategoryFragment is the shown fragment, the screen
     * these tests treat as the end of the sync.
     */
    private static MainActivity synced() throws Exception {
        registered();
        MainActivity activity = startApp();
        waitUntil(() -> shown(activity) instanceof CategoryFragment);
        return activity;
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Counts the adapter's items, not laid-out rows, which is why callers also wait for a row to
     * be non-null before reading it.
     */
    private static int rows(MainActivity activity, int listId) {
        return ((RecyclerView) shown(activity).getView().findViewById(listId)).getAdapter().getItemCount();
    }

    /**
     * The owner string holds three colon-separated parts, which the detail and call tests expect
     * back as Advertiser Kampala Phones, Delivery Contact 0772123456 and Collection Point
     * Wandegeya Market. The image URL points at the stub over TLS.
     */
    private static Item samsung() throws Exception {
        return new Item("Samsung Galaxy A15", "Negotiable", "650000", null, "New", "Kampala Phones:0772123456:Wandegeya Market",
                "<b>6.5 inch</b> screen", DriveStub.start(DriveStub.PORT).tlsUrl() + "uc?export=download&id=img-samsung", null, "700000", 1);
    }

    @Test
    public void categoriesGridShowsTheTopCategorysCategoriesWithCachedImagesAndOpensItems() throws Exception {
        MainActivity activity = synced();
        JMT_DB db = new JMT_DB(activity);
        // Waits for three categories and for the third row to be bound, because the count alone
        // can arrive before the rows are laid out.
        waitUntil(() -> rows(activity, R.id.recyclerView_categories) == 3 && row(activity, R.id.recyclerView_categories, 2) != null);
        assertEquals("TV Sets", text(row(activity, R.id.recyclerView_categories, 2), R.id.category_name));
        assertNotNull(((ImageView) row(activity, R.id.recyclerView_categories, 0).itemView.findViewById(R.id.category_image)).getDrawable());
        // A non-null IMAGE_URL2 for Laptops is taken as the sign that its image was fetched and
        // recorded.
        waitUntil(() -> db.generalSingleFetcher("JMT_CATEGORIES", new String[]{"CATEGORY"}, new String[]{"Laptops"}, "IMAGE_URL2") != null);

        tapRow(activity, R.id.recyclerView_categories, 1);
        waitUntil(() -> shown(activity) instanceof ItemListFragment && rows(activity, R.id.recyclerView_search_results) == 2);
        // Tapping row 1, Phones, opens ItemListFragment with the category_name argument prefixed
        // "category:", and Phones has two items.
        assertEquals("category:Phones", shown(activity).getArguments().getString("category_name"));
    }

    @Test
    public void topCategoriesListBySorterKeepInactiveOnesUntappableAndOpenTheirCategories() throws Exception {
        MainActivity activity = synced();
        StartFragment start = new StartFragment();
        start.db = new JMT_DB(activity);
        // A StartFragment that is never attached is used only to read the top-category file into
        // JMT_TOP_CATEGORIES through its db field.
        start.readData(JMT_GoogleDriveUploader.topcatsDataURL, "JMT_TOP_CATEGORIES");
        activity.loadFragment(new TopCategoyFragment());
        waitUntil(() -> shown(activity) instanceof TopCategoyFragment && row(activity, R.id.recyclerView_topCategories, 2) != null);

        assertEquals("HOME", text(row(activity, R.id.recyclerView_topCategories, 1), R.id.top_category_name));
        View fashion = row(activity, R.id.recyclerView_topCategories, 2).itemView;
        assertEquals("FASHION", text(row(activity, R.id.recyclerView_topCategories, 2), R.id.top_category_name));
        // FASHION is the inactive entry, so its row must be neither enabled nor clickable.
        assertFalse(fashion.isEnabled() || fashion.hasOnClickListeners());

        activity.loadFragment(ItemListFragment.newInstance("search:tecno", ""));
        waitUntil(() -> shown(activity) instanceof ItemListFragment);
        // Leaving for an item list and popping back shows the grid again before the rebind check.
        activity.getSupportFragmentManager().popBackStack();
        waitUntil(() -> shown(activity) instanceof TopCategoyFragment && row(activity, R.id.recyclerView_topCategories, 2) != null);
        RecyclerView grid = shown(activity).getView().findViewById(R.id.recyclerView_topCategories);
        // FASHION's disabled holder is rebound to position 1, HOME, and the assertion requires
        // binding to enable it again rather than keep the state left by FASHION.
        TopCategoryAdapter.ViewHolder recycled = (TopCategoryAdapter.ViewHolder) row(activity, R.id.recyclerView_topCategories, 2);
        ((TopCategoryAdapter) grid.getAdapter()).onBindViewHolder(recycled, 1);
        assertTrue("FASHION's row bound to HOME", recycled.itemView.isEnabled());

        // Tapping HOME opens a CategoryFragment limited to that top category, whose only category
        // is Kitchen.
        tapRow(activity, R.id.recyclerView_topCategories, 1);
        waitUntil(() -> shown(activity) instanceof CategoryFragment && row(activity, R.id.recyclerView_categories, 0) != null);
        assertEquals(1, rows(activity, R.id.recyclerView_categories));
        assertEquals("Kitchen", text(row(activity, R.id.recyclerView_categories, 0), R.id.category_name));
    }

    @Test
    public void categoryItemsShowTheirRowsAndCacheTheirHttpsImages() throws Exception {
        MainActivity activity = synced();
        tapRow(activity, R.id.recyclerView_categories, 1);
        waitUntil(() -> shown(activity) instanceof ItemListFragment && row(activity, R.id.recyclerView_search_results, 1) != null);

        // Row 0 is the Samsung item: prices are grouped by thousands with a " USh" suffix, and the
        // discount view shows the former price 700000.
        RecyclerView.ViewHolder samsung = row(activity, R.id.recyclerView_search_results, 0);
        assertEquals("Samsung Galaxy A15", text(samsung, R.id.item_name));
        assertEquals("650,000 USh", text(samsung, R.id.item_price));
        assertEquals("700,000 USh", text(samsung, R.id.txtDiscount));
        assertNotNull(((ImageView) samsung.itemView.findViewById(R.id.item_image)).getDrawable());
        JMT_DB db = new JMT_DB(activity);
        // Item IDX 2's NEW_IMAGE must become the exact bytes the stub serves for img-tecno.
        waitUntil(() -> itemImage(db, "2") != null);
        assertArrayEquals(DriveStub.start(DriveStub.PORT).files.get("img-tecno").content, itemImage(db, "2"));
        // getImageData is also called on a plain http download URL and must return data.
        assertNotNull("over http", new ItemListFragment().getImageData(DriveStub.start(DriveStub.PORT).downloadUrl("img-tecno")));
    }

    @Test
    public void toolbarSearchListsItemsWhoseNameHoldsEveryWord() throws Exception {
        MainActivity activity = synced();
        ((SearchView) activity.findViewById(R.id.search_view)).setQuery("GALAXY samsung", true);
        // The query "GALAXY samsung" submitted above matches words in any order and case, so it
        // finds only Samsung Galaxy A15.
        waitUntil(() -> shown(activity) instanceof ItemListFragment && row(activity, R.id.recyclerView_search_results, 0) != null);
        assertEquals(1, rows(activity, R.id.recyclerView_search_results));
        assertEquals("Samsung Galaxy A15", text(row(activity, R.id.recyclerView_search_results, 0), R.id.item_name));

        // "search:" with no words matches every item, five in the stub's data.
        activity.loadFragment(ItemListFragment.newInstance("search:", ""));
        waitUntil(() -> shown(activity) instanceof ItemListFragment && rows(activity, R.id.recyclerView_search_results) == 5);
    }

    @Test
    public void searchResultsScreenListsTheFoundItemsStoresAPicassoCopyAndOpensTheDetail() throws Exception {
        MainActivity activity = synced();
        activity.loadFragment(SearchResultsFragment.newInstance("spark tecno"));
        waitUntil(() -> shown(activity) instanceof SearchResultsFragment && row(activity, R.id.recyclerView_search_results, 0) != null);
        assertEquals(1, rows(activity, R.id.recyclerView_search_results));
        // This screen shows the raw price "420000", unlike ItemListFragment's grouped " USh" form.
        assertEquals("420000", text(row(activity, R.id.recyclerView_search_results, 0), R.id.item_price));

        JMT_DB db = new JMT_DB(activity);
        waitUntil(() -> itemImage(db, "2") != null);
        // The copy stored for item 2 from this screen must be at most 10240 bytes, that is 10 KiB.
        assertTrue(itemImage(db, "2").length <= 10240);

        tapRow(activity, R.id.recyclerView_search_results, 0);
        waitUntil(() -> shown(activity) instanceof DetailFragment);
    }

    @Test
    public void detailShowsTheOwnersContactTheDescriptionAndLoadsTheImageFromItsUrl() throws Exception {
        MainActivity activity = synced();
        activity.loadFragment(DetailFragment.newInstance(samsung()));
        waitUntil(() -> shown(activity) instanceof DetailFragment);
        View detail = shown(activity).getView();

        String contact = ((TextView) detail.findViewById(R.id.contactTextView)).getText().toString();
        // The contact text names each of the three owner parts under its own label.
        assertTrue(contact, contact.contains("Collection Point: Wandegeya Market") && contact.contains("Advertiser: Kampala Phones")
                && contact.contains("Delivery Contact: 0772123456"));
        // The description's HTML is rendered, so the b tags do not appear in the text.
        assertTrue(((TextView) detail.findViewById(R.id.descriptionTextView)).getText().toString().contains("6.5 inch screen"));
        ImageView image = detail.findViewById(R.id.detailImageView);
        // The image is loaded from the item's URL, so the test waits for the drawable instead of
        // checking it at once.
        waitUntil(() -> image.getDrawable() != null);
    }

    @Test
    public void anOwnerWithoutThreePartsShowsTheSampleContact() throws Exception {
        MainActivity activity = synced();
        // "Shop:0711" has only two parts, so the contact falls back to the Example Shop sample,
        // yet telephone still takes the second part, 0711.
        DetailFragment detail = DetailFragment.newInstance(new Item("Cup", null, "1000", null, null, "Shop:0711", null, null, null, null, 9));
        activity.loadFragment(detail);
        waitUntil(() -> detail.getView() != null);
        assertTrue(detail.getProductInfoHtml().contains("Example Shop"));
        assertEquals("0711", detail.telephone);

        // An owner of "NULL" gives the sample phone 0700000000 and the sample collection point.
        DetailFragment noOwner = DetailFragment.newInstance(new Item("Mug", null, "1000", null, null, "NULL", "NULL", null, null, null, 10));
        activity.loadFragment(noOwner);
        waitUntil(() -> noOwner.getView() != null);
        assertEquals("0700000000", noOwner.telephone);
        assertTrue(noOwner.getProductInfoHtml().contains("Market Street Pickup Point"));
    }

    @Test
    public void callAsksForCallPhoneThenDialsTheContact() throws Exception {
        MainActivity activity = synced();
        activity.loadFragment(DetailFragment.newInstance(samsung()));
        waitUntil(() -> shown(activity) instanceof DetailFragment);

        shown(activity).getView().findViewById(R.id.buttonCallUs).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(asked.requestedPermissions));
        // Robolectric records the permission request as a started activity with this action;
        // reading it here also removes it, so the next started activity read below is the call.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // The grant is set on the application as well as reported to onRequestPermissionsResult,
        // so a later permission check also passes.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0772123456", call.getDataString());
    }

    @Test
    public void tappingTheDetailImageOpensTheZoom() throws Exception {
        MainActivity activity = synced();
        Item item = samsung();
        item.setData(DriveStub.start(DriveStub.PORT).files.get("img-samsung").content);
        activity.loadFragment(DetailFragment.newInstance(item));
        waitUntil(() -> shown(activity) instanceof DetailFragment);

        shown(activity).getView().findViewById(R.id.detailImageView).performClick();
        waitUntil(() -> shown(activity) instanceof ZoomFragment);
        assertNotNull(((ImageView) shown(activity).getView().findViewById(R.id.zoomImageView)).getDrawable());
    }

    @Test
    public void backReturnsAScreenButLeavesTheAppOnLimitedCategories() throws Exception {
        MainActivity activity = synced();
        tapRow(activity, R.id.recyclerView_categories, 0);
        waitUntil(() -> shown(activity) instanceof ItemListFragment);

        // The toolbar back arrow pops back to CategoryFragment without finishing; the system back
        // on CategoryFragment then finishes the activity.
        activity.findViewById(R.id.back_arrow).performClick();
        waitUntil(() -> shown(activity) instanceof CategoryFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesTheAppOnStartAndOnTopCategories() throws Exception {
        registered();
        // The version URL points at port 1 on localhost rather than the stub, so start-up cannot
        // fetch the version file from it; back pressed right after start must finish the activity.
        JMT_GoogleDriveUploader.versionDataURL = "http://localhost:1/";
        MainActivity start = startApp();
        start.onBackPressed();
        assertTrue(start.isFinishing());

        MainActivity top = synced();
        // Back on TopCategoyFragment also finishes the activity rather than popping a screen.
        top.loadFragment(new TopCategoyFragment());
        waitUntil(() -> shown(top) instanceof TopCategoyFragment);
        top.onBackPressed();
        assertTrue(top.isFinishing());
    }

    @Test
    public void aVpnAtStartShowsTheInfoDialog() throws Exception {
        registered();
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The active network is given VPN transport before the activity is built, so the check
        // during start-up sees it.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), vpn);

        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Info", shadowOf(dialog).getMessage().toString());

        app.recreate();
        // After recreate the test waits for a different dialog instance that is showing, which
        // proves the check runs again for the new activity.
        waitUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Info", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void itemRowsGroupThePriceStrikeTheFormerPriceAndMarkPriceZeroOutOfStock() throws Exception {
        MainActivity activity = synced();
        ItemAdapter adapter = new ItemAdapter(Arrays.asList(
                new Item("A", "NULL", "1500000", null, null, null, null, null, null, "1800000", 1),
                new Item("B", "Negotiable", "0", null, "Used", null, null, null, null, "1200000", 2),
                new Item("C", null, "5000", null, "NULL", null, null, null, null, "50", 3)), shown(activity));
        // One holder is bound to all three rows in turn, as a recycled row would be, so each bind
        // must overwrite every view set by the one before.
        ItemAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(activity), 0);

        // Row A: 1500000 becomes "1,500,000 USh", the former price 1800000 is struck through, a
        // null status shows "New" and the "NULL" second argument leaves the nego view empty.
        adapter.onBindViewHolder(row, 0);
        assertEquals("1,500,000 USh", row.itemPrice.getText().toString());
        assertEquals("1,800,000 USh", row.discount.getText().toString());
        assertTrue((row.discount.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("New", row.status.getText().toString());
        assertEquals("", row.nego.getText().toString());

        // Row B: price "0" shows "N/A " and "out of stock", and clears both status and former
        // price even though "Used" and 1200000 were given.
        adapter.onBindViewHolder(row, 1);
        assertEquals("N/A ", row.itemPrice.getText().toString());
        assertEquals("out of stock", row.nego.getText().toString());
        assertEquals("", row.status.getText().toString() + row.discount.getText());

        // Row C: a former price of 50, below the price of 5000, is not shown.
        adapter.onBindViewHolder(row, 2);
        assertEquals("5,000 USh", row.itemPrice.getText().toString());
        assertEquals("", row.discount.getText().toString());
    }

    @Test
    public void aCategoryImageIsDownloadedAgainOnlyWhenMissingOrItsUrlChangedAndCachedUnder60KiB() throws Exception {
        DriveStub stub = registered();
        // A 61440-byte file, 60 * 1024, is served as img-big to test the size limit.
        stub.put("img-big", "big.png", null, new byte[60 * 1024]);
        MainActivity activity = startApp();
        JMT_DB db = new JMT_DB(activity);
        waitUntil(() -> categoryImage(db, "TV Sets") != null);
        byte[] laptops = stub.files.get("img-laptops").content;
        // Before any change, Laptops is cached with the stub's exact bytes.
        assertArrayEquals(laptops, categoryImage(db, "Laptops"));

        // Laptops' bytes change but its URL does not; Phones gets the img-tvs URL and TV Sets the
        // 60 KiB img-big URL, and reopening the categories screen lets the caching run again.
        stub.files.get("img-laptops").content = new byte[]{1, 2, 3};
        try {
            db.generalUpdater("JMT_CATEGORIES", "IMAGE_URL", stub.downloadUrl("img-tvs"), new String[]{"CATEGORY"}, new String[]{"Phones"});
            db.generalUpdater("JMT_CATEGORIES", "IMAGE_URL", stub.downloadUrl("img-big"), new String[]{"CATEGORY"}, new String[]{"TV Sets"});
            activity.loadFragment(new CategoryFragment());
            // IMAGE_URL2 for Phones becoming the img-tvs URL shows that the changed URL was
            // fetched.
            waitUntil(() -> stub.downloadUrl("img-tvs").equals(db.generalSingleFetcher("JMT_CATEGORIES", new String[]{"CATEGORY"}, new String[]{"Phones"}, "IMAGE_URL2")));
            waitUntil(() -> shown(activity) instanceof CategoryFragment && row(activity, R.id.recyclerView_categories, 2) != null);
            // Gives any other download started by the reopened screen time to finish before the
            // stored blobs are compared.
            Thread.sleep(300);
        } finally {
            // Restores the stub's Laptops bytes even when a wait fails, so later reads of
            // img-laptops see the original content.
            stub.files.get("img-laptops").content = laptops;
        }
        assertArrayEquals("same URL: not downloaded again", laptops, categoryImage(db, "Laptops"));
        assertArrayEquals(stub.files.get("img-tvs").content, categoryImage(db, "Phones"));
        // TV Sets' cached blob keeps the length of img-tvs rather than taking the 61440-byte
        // img-big, which is not cached.
        assertEquals("60 KiB: not cached", stub.files.get("img-tvs").content.length, categoryImage(db, "TV Sets").length);
    }

    /**
     * Returns the NEW_IMAGE blob of the first row for the category, or null when there is none;
     * try-with-resources closes the cursor.
     */
    private static byte[] categoryImage(JMT_DB db, String category) {
        try (Cursor cursor = db.generalFetcher("JMT_CATEGORIES", new String[]{"CATEGORY"}, new String[]{category})) {
            return cursor.moveToFirst() ? cursor.getBlob(cursor.getColumnIndexOrThrow("NEW_IMAGE")) : null;
        }
    }

    /**
     * The same lookup in JMT_ITEMS by IDX, used to wait for and compare cached item images.
     */
    private static byte[] itemImage(JMT_DB db, String idx) {
        try (Cursor cursor = db.generalFetcher("JMT_ITEMS", new String[]{"IDX"}, new String[]{idx})) {
            return cursor.moveToFirst() ? cursor.getBlob(cursor.getColumnIndexOrThrow("NEW_IMAGE")) : null;
        }
    }
}
