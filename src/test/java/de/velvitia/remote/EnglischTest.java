/*
 * On a device that is not German, Haupt shows the English texts.
 */
package de.velvitia.remote;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Builds Haupt under the en qualifier and checks that each English label is the exact text of some
 * view; the label is passed as the assertion message, so a failure names the missing text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class EnglischTest {

    @Test
    public void hauptIstEnglisch() {
        View h = Robolectric.buildActivity(Haupt.class).setup().get().getWindow().getDecorView();
        for (String t : new String[]{"Get help", "YOUR GLX ID", "New password", "Allow remote access", "Turn on"}) {
            assertNotNull(t, Hilfen.finden(h, t));
        }
    }
}
