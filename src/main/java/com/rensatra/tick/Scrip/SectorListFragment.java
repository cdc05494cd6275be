/*
 * onStart turns the shared map's key set into a sorted String array, wraps it in SectorAdapter and
 * attaches a click listener that swaps the tab content for SectorScripFragment, passing the chosen
 * name under the "sector" key. The tab widget is hidden while this list is shown.
 */
package com.rensatra.tick.Scrip;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;

import java.util.Arrays;
import java.util.Set;

/**
 * Shows the keys of AppState.scripsBySector as sorted sector names. Choosing one opens
 * SectorScripFragment for that sector.
 */
public class SectorListFragment extends ListFragment {

	ListView sectorList;
	SectorAdapter sectorAdapter;
	String[] sectorNames;
	/**
	 * One holder shared by every getView call; it is reassigned each time, so it only refers to
	 * the row being bound at that moment.
	 */
	ViewHolder viewHolder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parentGroup,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_sector, parentGroup,
				false);
		// SectorScripFragment and MarketListFragment make the tab widget visible again.
		ScripTabsFragmentActivity.tabHost.getTabWidget().setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		sectorList = (ListView) getActivity().findViewById(android.R.id.list);
		sectorList.setFastScrollEnabled(true);

		// the key set is a live view, so this also drops the empty sector from the shared map
		Set<String> scrips = AppState.scripsBySector.keySet();
		scrips.remove("");
		Object[] sectorObjects = scrips.toArray();

		sectorNames = new String[sectorObjects.length];
		// copyOf with String[].class turns the Object[] from toArray into a String[] so it can be
		// sorted and handed to the adapter.
		sectorNames = Arrays.copyOf(sectorObjects, sectorObjects.length,
				String[].class);
		// Natural String order is case-sensitive, so for example "Zinc" sorts before "banks".
		Arrays.sort(sectorNames);
		sectorAdapter = new SectorAdapter(getActivity(), sectorNames);
		setListAdapter(sectorAdapter);

		sectorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String value = (String) parent.getItemAtPosition(position);
				// A tap on an empty name does nothing.
				if (value.length() != 0) {
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right,
							0, 0, R.anim.slide_out_left);

					SectorScripFragment sectorScripFragment = new SectorScripFragment();
					Bundle args = new Bundle();
					args.putString("sector", value);
					sectorScripFragment.setArguments(args);
					transaction.replace(R.id.realtabcontent,
							sectorScripFragment, "SectorSub");
					// Adding to the back stack lets Back pop the sector screen and bring this list
					// back.
					transaction.addToBackStack("SectorSub");
					transaction.commit();
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		AppState.appContext = getActivity();
	}

	private class ViewHolder {
		TextView nameView;
	}

	private class SectorAdapter extends BaseAdapter {

		String[] sectors;
		Context context;

		public SectorAdapter(Context context, String[] sectors) {
			this.context = context;
			this.sectors = sectors;
		}

		@Override
		public int getCount() {
			return sectors.length;
		}

		@Override
		public Object getItem(int position) {
			return sectors[position];
		}

		@Override
		public long getItemId(int position) {
			return sectors[position].indexOf(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (convertView == null) {
				// convertView is null only when the list has no row to reuse; a new row gets a
				// holder stored in its tag, and reused rows take it back from the tag.
				convertView = inflater.inflate(R.layout.listitem_sector, null);
				viewHolder = new ViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.sectorName);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.nameView.setText(sectors[position]);

			return convertView;
		}
	}
}
