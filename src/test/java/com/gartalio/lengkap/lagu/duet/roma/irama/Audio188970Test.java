package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Where Audio188970 goes its own way (jobs.md part 2): track info with no track pending says so. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenDevice.ManagedDialogs.class)
public class Audio188970Test {

    /**
     * The progress dialog (3) comes back, as Android restores it after a rotation, when no track is
     * pending any more: the screen takes it away and tells the user there is no track to get info for.
     */
    @Test
    public void dropsTheProgressDialogWithAMessageWhenNoTrackIsPending() throws Exception {
        ScreenDevice device = new ScreenDevice(Audio188970.class);
        Activity activity = device.open();
        activity.showDialog(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        device.settle();
        assertFalse(progress.isShowing());
        assertSame(progress, ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.no_current_track_to_get_info_for), ShadowToast.getTextOfLatestToast());
    }
}
