/*
 * Runs the app in television UI mode and checks the guided-step landscape menu of TvFragment.
 * Setup switches UiModeManager to TV before the activity starts, takes TvFragment from
 * main_content and selects four ids, one of them twice. openMenu asks the fragment's controller to
 * open the menu, idles the looper, and returns the current guided step fragment or null.
 * shownLandscape reads the id of the landscape the GL stage shows. One test picks an entry and
 * checks the switch, and the other opens the menu from a finished activity.
 */
package app.tv;

import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import androidx.fragment.app.FragmentManager;
import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import testing.AppRun;
import yo.app.R;
import yo.tv.TvFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TvGuidedStepTest {
    private AppRun run;
    private FragmentManager fm;
    private TvFragment tv;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // The mode is set before start, so the activity is created in TV mode and main_content
        // holds a TvFragment.
        shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        run = AppRun.start();
        fm = run.activity.getSupportFragmentManager();
        tv = (TvFragment) fm.findFragmentById(R.id.main_content);
        // beach is selected twice, and the playlist keeps one copy in first-selection order, as
        // the test asserts.
        for (String id : new String[] {"beach", "forest", "beach", "city"}) tv.selectInPlaylist(id);
    }

    private GuidedStepSupportFragment openMenu() {
        tv.getController().openMenu();
        AppRun.idle();
        return GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm);
    }

    private static String title(GuidedStepSupportFragment menu) {
        return menu.getGuidanceStylist().getTitleView().getText().toString();
    }

    private String shownLandscape() {
        return tv.getWin().getGlView().getStage().getLandscapeView().getLandscape().getInfo().getId();
    }

    @Test
    public void tvGuidedStepMenu() {
        assertTrue(tv.getWin().isReady() && tv.getWin().isActive());
        assertNotNull(shownLandscape());
        assertEquals(List.of("beach", "forest", "city"), tv.getPlaylist());
        GuidedStepSupportFragment menu = openMenu();
        assertEquals("Landscapes", title(menu));
        List<String> titles = new ArrayList<>();
        for (GuidedAction action : menu.getActions()) titles.add(action.getTitle().toString());
        assertEquals(List.of("beach", "forest", "city"), titles);
        // Clicking the second action picks forest. After idle the fragment shows forest, the stage
        // switches to it and the menu closes.
        menu.onGuidedActionClicked(menu.getActions().get(1));
        AppRun.idle();
        assertTrue(AppRun.texts(tv.getView()).contains("forest"));
        assertEquals("forest", shownLandscape());
        assertNull(GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(fm));
    }

    @Test
    public void inactiveHostShowsPlaceholder() {
        // With the activity finished, the menu shows a placeholder: a fixed title, the app name as
        // breadcrumb and no actions.
        run.activity.finish();
        GuidedStepSupportFragment menu = openMenu();
        assertEquals("YoWindow", title(menu));
        assertEquals(run.activity.getString(R.string.app_name), menu.getGuidanceStylist().getBreadcrumbView().getText().toString());
        assertTrue(menu.getActions().isEmpty());
    }
}
