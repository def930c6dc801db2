/*
 * Shows the start screen's entries as a plain list and opens the one tapped. The titles array
 * fills the list, and a tap uses its position to read the class name at the same index of a
 * parallel classes array. The store entry is handed to Market131517.runIntent, and every other
 * class name is started as an activity. The small overrides set up AndromoActivity for a top-level
 * screen: toolbar shown, no parent to navigate up to and not a detail screen.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The start screen: lists the audio screens and the store link, and opens the one tapped.
 */
public class Home000 extends AndromoActivity implements AdapterView.OnItemClickListener {

    @Override
    protected void setContentView() {
        setContentView(R.layout.home_000);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Home000_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Home";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Home000_activity_title);
        ListView list = findViewById(R.id.home_list);
        // Positions in this list must line up with activity_000_entry_classes, because onItemClick
        // maps a tapped row to a class name by index.
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_entry_titles)));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A classes array shorter than the titles array throws ArrayIndexOutOfBoundsException when
        // a trailing row is tapped.
        String target = getResources().getStringArray(R.array.activity_000_entry_classes)[position];
        // The store entry is not started by class name; Market131517 builds and launches its own
        // intent.
        if (Market131517.class.getName().equals(target)) {
            new Market131517().runIntent(this);
        } else {
            // The class must be declared as an activity of this app, or startActivity throws
            // ActivityNotFoundException.
            startActivity(new Intent().setClassName(this, target));
        }
    }
}
