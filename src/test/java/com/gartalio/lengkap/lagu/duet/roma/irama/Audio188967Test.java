/*
 * Checks that a screen remembers a live stream whose status page could not be read and does not
 * ask it again, even after rotation, while it still asks other streams. A local HttpServer answers
 * every path with the current page text and records each path asked. The first two playlist items
 * are pointed at that server as live streams. trackInfoStatus drives the long-press menu, the info
 * dialog and its dismissal, and returns what the status text showed.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Audio188967's own path (ScreenJobsTest runs its jobs): the stream it remembers as giving no status. */
@RunWith(RobolectricTestRunner.class)
public class Audio188967Test {
    private ScreenDevice device;
    /**
     * Reassigned after each rotate, because the rotated screen is a new Activity whose menu
     * handler must be used.
     */
    private Activity activity;

    /** Long-presses the track's row, picks Track info and returns the info dialog's status text ("" when hidden). */
    private String trackInfoStatus(int position) {
        ContextMenu menu = device.longPress(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 6) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
        // settle runs before the latest dialog is read, and again after dismissal, so the next
        // call starts from a settled screen.
        device.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        TextView status = (TextView) info.findViewById(R.id.shoutcast_text);
        String shown = status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
        ((AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        return shown;
    }

    @Test
    public void doesNotAskAgainAStreamThatGaveNoStatus() throws IOException {
        device = new ScreenDevice(Audio188967.class);
        activity = device.open();
        final List<String> asked = new ArrayList<>();
        // A one-element array, so the anonymous handler reads whatever text the test has set most
        // recently.
        final String[] page = {"<html><body>not a status page</body></html>"};
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                asked.add(exchange.getRequestURI().getPath());
                byte[] body = page[0].getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < 2; i++) {
            AudioItem track = device.service.getPlaylist().getItem(i);
            track.trackType = AudioItem.TrackType.LIVE;
            // Although the tracks use /live0 and /live1, the recorded paths are /7.html, so the
            // status lookup asks the server's 7.html page.
            track.uri = stream + "/live" + i;
        }
        try {
            assertEquals("", trackInfoStatus(0));
            // The status page works now, but the screen (also once rotated) remembers the first stream.
            page[0] = "<html><body>3,1,9,100,5,128,Live Song</body></html>";
            activity = device.rotate();
            assertEquals("", trackInfoStatus(0));
            // Only the first lookup reached the server; asking again after rotation sent nothing.
            assertEquals(1, asked.size());
            // The other stream is still asked.
            assertTrue(trackInfoStatus(1).startsWith(activity.getString(R.string.metadata_status_online)));
            // Two requests in all: one for each stream, none repeated for track 0.
            assertEquals("[/7.html, /7.html]", asked.toString());
        }
        finally {
            server.stop(0);
        }
    }
}
