/*
 * Builds MainActivity with Robolectric after storing a TICKER setting, then checks through a fresh
 * JMT_DB that start-up created the settings, categories, top-categories and items tables, seeded
 * VERSION as "bos 1.0", showed the stored ticker text and put a StartFragment in the fragment
 * container.
 */
package com.galmevex.gpe2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startCreatesTablesSeedsSettingsShowsTickerAndOpensStartFragment() {
        // The ticker row is written before the activity exists, so the ticker check shows that
        // start-up reads an existing setting rather than replacing it.
        JMT_DB stored = new JMT_DB(RuntimeEnvironment.getApplication());
        stored.createTable("JMT_SETTINGS", new String[]{"SETTING", "VALUE"}, new String[]{"TEXT", "TEXT"}, true);
        stored.generalInserter("JMT_SETTINGS", new String[]{"SETTING", "VALUE"}, new String[]{"TICKER", "Big sale today"});

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        JMT_DB db = new JMT_DB(activity);
        assertTrue(db.getTableNames().containsAll(Arrays.asList("JMT_SETTINGS", "JMT_CATEGORIES", "JMT_TOP_CATEGORIES", "JMT_ITEMS")));
        assertEquals("bos 1.0", db.generalFectherSingle("JMT_SETTINGS", "VALUE", "SETTING", "VERSION"));
        assertEquals("Big sale today", ((TextView) activity.findViewById(R.id.ticker)).getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof StartFragment);
    }
}
