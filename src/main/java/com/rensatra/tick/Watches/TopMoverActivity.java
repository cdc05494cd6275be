/*
 * Shows the top_movers string array as a list. A tap starts Top_Mover_Watch_Activity with the
 * tapped name as the moverName extra.
 */
package com.rensatra.tick.Watches;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.adapter.TopWatchesAdapter;

/**
 * The Watches tab: lists the mover categories. Tapping one opens its movers in
 * Top_Mover_Watch_Activity.
 */
public class TopMoverActivity extends ListActivity {

    private String[] movers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_mover);
        // Kept in a field so a tap's position indexes the same array the adapter shows.
        movers = getResources().getStringArray(R.array.top_movers);
        setListAdapter(new TopWatchesAdapter(this, movers));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        Intent intent = new Intent(this, Top_Mover_Watch_Activity.class);
        intent.putExtra("moverName", movers[position]);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes this screen AppState.appContext, the context ConnectivityChecker uses.
        AppState.appContext = this;
    }

    /**
     * Left empty, so Back does nothing on this tab.
     */
    @Override
    public void onBackPressed() {
    }
}
