package app.guide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testing.AppRun;

@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    @Test
    public void explore() {
        AppRun run = AppRun.start();
        AndroidGuideController tm = (AndroidGuideController) run.activity.getMainFragment().getWin().getGuideController();
        System.out.println("XX tm=" + tm + " current=" + tm.getCurrentGuide());
        AppRun.advance(6000);
        System.out.println("XX current=" + tm.getCurrentGuide() + " dialog=" + AppRun.dialog());
    }
}
