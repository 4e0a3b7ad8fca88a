/*
 * Robolectric tests for three screens. The gallery lists the files in PathHelper's save folder and
 * opens SaveActivity for a tapped file. The products screen loads its list from the server named
 * by the PathHelper.SERVER_PROPERTY system property, and the test switches that property between
 * runs to check the success and failure cases. The last test only checks that the collage screen
 * starts.
 */
package com.elnerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.elnerio.ladyload.AllProductsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreensTest extends Host {

    @Test
    public void galleryListsTheSaveFolderAndOpensATappedFile() throws Exception {
        // The gallery is empty before any file is created, so both entries counted below come from
        // the two files this test writes.
        assertEquals(0, Robolectric.buildActivity(MyVideoActivity.class).setup().get().listView.getCount());
        PathHelper.createFile(PathHelper.getSaveFolder(), "a_music.mp3");
        PathHelper.createFile(PathHelper.getSaveFolder(), "addframe.mp4");
        // A fresh activity is built after the files exist, so its setup reads both of them.
        MyVideoActivity gallery = Robolectric.buildActivity(MyVideoActivity.class).setup().get();
        assertEquals(2, gallery.listView.getCount());
        // The name is read from the list rather than assumed, so the check does not depend on the
        // order the two files are listed in.
        String name = (String) gallery.listView.getItemAtPosition(1);
        shadowOf(gallery.listView).performItemClick(1);
        Intent open = shadowOf(gallery).getNextStartedActivity();
        assertEquals(SaveActivity.class.getName(), open.getComponent().getClassName());
        // The extra holds the full path, the save folder plus "/" plus the tapped name, for
        // example <save folder>/addframe.mp4 if that file is listed second.
        assertEquals(PathHelper.getSaveFolder() + "/" + name, open.getStringExtra("KEY_LINK_VIDEO"));
    }

    @Test
    public void otherProductsAreListedAndATapOpensTheirPage() {
        AllProductsActivity products = Robolectric.buildActivity(AllProductsActivity.class).setup().get();
        // Runs the tasks queued on the main looper before the list's children are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, products.listLayout.getChildCount());
        products.listLayout.getChildAt(0).performClick();
        Intent page = shadowOf(products).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The single product's tap opens its Play Store page through an ACTION_VIEW intent, not
        // through an activity in the app.
        assertEquals("https://play.google.com/store/apps/details?id=com.elnerio.photo", page.getDataString());

        // Port 9 on the loopback address returns no products, so the list stays empty. The looper
        // is not idled here, so no toast has appeared when it is checked.
        System.setProperty(PathHelper.SERVER_PROPERTY, "http://127.0.0.1:9");
        assertEquals(0, Robolectric.buildActivity(AllProductsActivity.class).setup().get().listLayout.getChildCount());
        assertNull(ShadowToast.getLatestToast());
        // The /error path of the host's SERVER makes the screen show a "Load Error" toast once the
        // looper has run.
        System.setProperty(PathHelper.SERVER_PROPERTY, SERVER + "/error");
        products = Robolectric.buildActivity(AllProductsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, products.listLayout.getChildCount());
        assertEquals("Load Error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collageScreenOpens() {
        // A screen that called finish() during setup would report isFinishing as true.
        assertFalse(Robolectric.buildActivity(ListStyleFrameActivity.class).setup().get().isFinishing());
    }
}
