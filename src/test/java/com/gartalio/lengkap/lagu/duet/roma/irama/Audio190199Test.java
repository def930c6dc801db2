package com.gartalio.lengkap.lagu.duet.roma.irama;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Where Audio190199 goes its own way: track info also shows a file's tags. */
@RunWith(RobolectricTestRunner.class)
public class Audio190199Test {

    private static String shown(Dialog dialog, int textId) {
        TextView text = (TextView) dialog.findViewById(textId);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    /**
     * A track stored as a file on the device: its artist, album and year tags are read from the file by
     * path and shown; a tag the file lacks is hidden.
     */
    @Test
    public void trackInfoShowsTheArtistAlbumAndYearTagsOfAFile() throws Exception {
        ScreenDevice device = new ScreenDevice(Audio190199.class);
        File file = new File(device.app.getFilesDir(), "duet.mp3");
        new FileOutputStream(file).close();
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_ARTIST, "Elvy Sukaesih");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), METADATA_KEY_YEAR, "1979");
        device.open();
        AudioItem item = device.service.getPlaylist().getItem(1);
        item.uri = file.getPath();
        item.trackType = AudioItem.TrackType.FILE;

        // Long-press on the row, then Track info: the progress, then the info dialog.
        MenuItem info = device.longPress(1).getItem(0);
        assertEquals("Track info", info.getTitle().toString());
        device.activity().onContextItemSelected(info);
        device.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Tone 2", shown(dialog, R.id.title_text));
        assertEquals("Elvy Sukaesih", shown(dialog, R.id.artist_text));
        assertNull(shown(dialog, R.id.album_text));
        assertEquals("1979", shown(dialog, R.id.year_text));
        assertEquals("Placeholder tone, 2 s", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
    }
}
