/*
 * Checks how a screen answers a live stream whose status cannot be fetched. An error dialog
 * appears over a progress dialog that keeps showing. After a rotation the error returns with a
 * different message, and one tap on its button closes both dialogs. The stream points at a
 * loopback port that was bound and then closed, so no server answers there. latest picks dialogs
 * by type, starting from the newest shown, since several dialogs are open at once.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.widget.TextView;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio188971's own path: it answers a failed track
 * info with a dialog of its own over the progress dialog, which stays until the user answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio188971Test {

    /** The last dialog of the type the screen showed. */
    private static Dialog latest(Class<? extends Dialog> type) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest, so a dialog shown again after rotation is found before the older
        // instance.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (type.isInstance(shown.get(i))) {
                return shown.get(i);
            }
        }
        return null;
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void answersAStreamWhoseStatusCannotBeFetchedWithDialogs() throws IOException {
        ScreenDevice device = new ScreenDevice(Audio188971.class);
        Activity activity = device.open();
        // Binding to port 0 and then closing yields a port number on which nothing listens
        // afterwards.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        gone.close();
        AudioItem stream = device.service.getPlaylist().getItem(0);
        stream.trackType = AudioItem.TrackType.LIVE;
        stream.uri = "http://127.0.0.1:" + gone.getLocalPort() + "/stream";

        ContextMenu menu = device.longPress(0);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        device.settle();
        AlertDialog error = (AlertDialog) latest(AlertDialog.class);
        assertEquals(activity.getString(R.string.report_error_fetching_metadata), message(error));
        // The error's positive button carries the info string.
        assertEquals(activity.getString(R.string.info), error.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertTrue(latest(ProgressDialog.class).isShowing());

        // Rotated before the user answers: the progress comes back with no track pending, and is not fetched again.
        activity = device.rotate();
        error = (AlertDialog) latest(AlertDialog.class);
        // After rotation the message is internal_error_track_not_available, since the rotated
        // screen has no track pending and does not fetch again.
        assertEquals(activity.getString(R.string.internal_error_track_not_available), message(error));
        assertTrue(latest(ProgressDialog.class).isShowing());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertFalse(error.isShowing());
        // Answering the error also closes the progress dialog beneath it.
        assertFalse(latest(ProgressDialog.class).isShowing());
    }
}
