/*
 * Drives MainActivity through its tab bar: the five labels and the colour of the selected tab, the
 * home feed loaded from the server, switching fragments by tag, the state kept across recreation,
 * and the search bar that starts SearchActivity.
 */
package net.normelia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(StubRunner.class)
public class MainActivityTest {
    /**
     * Joins the labels of tab1 to tab5 in order with single spaces, then trims the trailing one.
     */
    static String tabs(MainActivity a) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5})
            b.append(((TextView) a.findViewById(id).findViewById(R.id.tabText)).getText()).append(' ');
        return b.toString().trim();
    }

    /**
     * Reads the label colour. The tests expect U.RED on the selected tab and U.GRAY on the others.
     */
    static int tabColor(MainActivity a, int id) {
        return ((TextView) a.findViewById(id).findViewById(R.id.tabText)).getCurrentTextColor();
    }

    /**
     * A very tall screen lets the whole home feed be laid out, so the texts of its later sections
     * can be read from the container.
     */
    @Config(qualifiers = "h8000dp")
    @Test public void startShowsFiveTabsAndTheHomeFeedFromTheServer() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        assertEquals("首页 版块 发布 工具 我的", tabs(a));
        assertEquals(U.color(U.RED), tabColor(a, R.id.tab1));
        assertEquals(U.color(U.GRAY), tabColor(a, R.id.tab2));
        Ui.until(() -> Ui.texts(a.findViewById(R.id.container)).contains("最新发布"));
        String home = Ui.texts(a.findViewById(R.id.container));
        assertTrue(home, home.contains("热门阅读") && home.contains("大家都在做哪些中非贸易品类？"));
    }

    @Test public void tappingATabSwitchesTheFragmentAndRecoloursTheBar() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        ((LinearLayout) a.findViewById(R.id.tab4)).performClick();
        // Tapping tab4 adds the "tools" fragment and hides "home" without removing it.
        Ui.until(() -> a.getSupportFragmentManager().findFragmentByTag("tools") != null
                && a.getSupportFragmentManager().findFragmentByTag("tools").isVisible());
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("home").isHidden());
        assertEquals(U.color(U.RED), tabColor(a, R.id.tab4));
        assertEquals(U.color(U.GRAY), tabColor(a, R.id.tab1));

        // After recreation the manager holds exactly the two fragments, with home visible again
        // and tools hidden.
        FragmentManager recreated = c.recreate().get().getSupportFragmentManager();
        recreated.executePendingTransactions();
        assertEquals(2, recreated.getFragments().size());
        assertTrue(recreated.findFragmentByTag("tools").isHidden());
        assertFalse(recreated.findFragmentByTag("home").isHidden());
    }

    /**
     * Clicking the search bar starts SearchActivity.
     */
    @Test public void theSearchBarOpensSearch() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        a.findViewById(R.id.searchBar).performClick();
        assertEquals(SearchActivity.class.getName(), Ui.started().getComponent().getClassName());
    }
}
