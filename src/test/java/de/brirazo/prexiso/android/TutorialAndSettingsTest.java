/*
 * Screen tests of the tutorial and the settings. The tutorial opens on the first start only, has
 * seven pages, and closes when the picture on its last page is clicked. The settings item in the
 * toolbar menu opens Preferences, whose first entry starts the tutorial again.
 */
package de.brirazo.prexiso.android;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialAndSettingsTest extends ScreenTestSupport {
    /**
     * The page shown is the child whose left edge equals the pager's scroll. Its first child is
     * the picture that takes the click.
     */
    private static View currentPicture(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void theTutorialOpensOnceAndItsLastPageClosesIt() {
        start();
        // The first start launches the tutorial.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Tutorial.class.getName(), intent.getComponent().getClassName());
        ActivityController<Tutorial> tutorial = Robolectric.buildActivity(Tutorial.class, intent).setup();
        // The pager is the first view of the tutorial's content.
        ViewPager pager = (ViewPager) ((ViewGroup) tutorial.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(7, pager.getAdapter().getCount());
        currentPicture(pager).performClick();
        // A click on the first page's picture does not close the tutorial.
        assertFalse(tutorial.get().isFinishing());
        for (int page = 1; page < 7; page++) {
            // Jumps page by page without animation and settles after each jump so that each page
            // is laid out.
            pager.setCurrentItem(page, false);
            settle();
        }
        currentPicture(pager).performClick();
        assertTrue(tutorial.get().isFinishing());
        controller.pause().stop().destroy();

        start();
        // A second start launches nothing more.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theSettingsOpenAndTheirEntryStartsTheTutorial() {
        start();
        // Discards the tutorial launched by the first start, so the next intent read is the one
        // from the menu.
        shadowOf(activity).getNextStartedActivity();
        menu(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
        Preferences preferences = Robolectric.buildActivity(Preferences.class, intent).setup().get();
        ListView list = preferences.getListView();
        // Lays out the list's rows so that its first child exists for the click.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(Tutorial.class.getName(), shadowOf(preferences).getNextStartedActivity().getComponent().getClassName());
    }
}
