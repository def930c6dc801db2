package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Where Audio188969 goes its own way (jobs.md part 2): track info with no track pending is silent. */
@RunWith(RobolectricTestRunner.class)
public class Audio188969Test {

    /**
     * The progress dialog (3) comes back, as Android restores it after a rotation, when no track is
     * pending any more: the screen takes it away and shows neither the info dialog nor a message.
     */
    @Test
    public void dropsTheProgressDialogWhenNoTrackIsPending() throws Exception {
        ScreenDevice device = new ScreenDevice(Audio188969.class);
        device.open().showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        device.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
