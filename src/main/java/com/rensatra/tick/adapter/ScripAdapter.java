/*
 * Lists scrips with symbol, name, market and sector, and supports text search and fast-scroll
 * sections. The constructor shows the given list and builds the section tables from the first
 * letter of each scrip's toString(). getFilter searches AppState.scripList rather than the
 * constructor's list, applies the market and sector filters set beforehand, and on publish swaps
 * in the matches and rebuilds the section tables. getSections, getPositionForSection and
 * getSectionForPosition then read those tables for the list's fast-scroll index.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Scrip;
import com.rensatra.tick.holder.ScripHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ScripAdapter extends BaseAdapter implements Filterable, SectionIndexer {
    List<Scrip> scrips = new ArrayList<Scrip>();
    /**
     * The list actually shown; it starts as the same list object as scrips and is replaced on each
     * filter publish.
     */
    List<Scrip> filteredScrips = new ArrayList<Scrip>();
    LayoutInflater inflater = null;
    Context context;
    String title = "Scrip";
    /**
     * One entry per shown scrip: the section number its first letter belongs to.
     */
    ArrayList<Integer> sectionIndexes = new ArrayList<Integer>();
    /**
     * One entry per section: the index of the first shown scrip in that section.
     */
    ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
    /**
     * Maps an upper-case first letter to its section number, numbered in order of first
     * appearance.
     */
    HashMap<String, Integer> sectionMap = new HashMap<String, Integer>();
    ArrayList<String> sectionNames = new ArrayList<String>();
    
    /**
     * An empty string turns this filter off; otherwise only exact matches pass.
     */
    private String symbolFilter = "";
    private String marketFilter = "";

    public ScripAdapter(Context context, List<Scrip> scrips, String title) {

        this.context = context;
        this.title = title;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With a null list the adapter starts empty and all section tables stay empty until a
        // filter result is published.
        if (scrips != null) {
            this.scrips = scrips;
            filteredScrips = scrips;
            indexSections(scrips);
        }
    }

    // Builds the alphabet sections from the first letter of each scrip
    private void indexSections(List<Scrip> scrips) {
        for (int i = 0; i < scrips.size(); i++) {
            String str = scrips.get(i).toString();
            if (str.length() > 0) {
                str = str.substring(0, 1).toUpperCase();
                if (!sectionMap.containsKey(str)) {

                    sectionMap.put(str, sectionMap.size());
                    sectionNames.add(str);
                }
            }
        }

        for (int i = 0; i < scrips.size(); i++) {
            String str = scrips.get(i).toString();
            if (str.length() > 0) {
                str = str.substring(0, 1).toUpperCase();
                if (sectionMap.containsKey(str)) {
                    sectionIndexes.add(sectionMap.get(str));
                    continue;
                }
            }

            sectionIndexes.add(Integer.valueOf(0));
        }

        // For each section the first scrip whose index matches wins, thanks to break; the 0 added
        // first stays only if no scrip matches.
        for (int i = 0; i < sectionMap.size(); i++) {
            sectionPositions.add(Integer.valueOf(0));
            for (int j = 0; j < scrips.size(); j++) {
                if (sectionIndexes.get(j).intValue() == i) {
                    sectionPositions.set(i, Integer.valueOf(j));
                    break;
                }
            }
        }

    }
    
    /**
     * Only stores the value; it is compared with each scrip's getSectorName() on the next filter
     * run, not applied to the current rows.
     */
    public void setSymbolFilter(String filter)
    {
    	this.symbolFilter = filter;
    }
    
    /**
     * Only stores the value; it is compared with getMarketName() on the next filter run.
     */
    public void setMarketFilter(String filter)
    {
    	this.marketFilter = filter;
    }

    @Override
    public int getCount() {
        return filteredScrips.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();
                List<Scrip> filterScrips = new ArrayList<Scrip>();
                // Matching is a case-insensitive substring test on toString(). It searches
                // AppState.scripList, kept to the market and sector filters when they are set.
                // constraint must not be null.
                String searchText = constraint.toString().toUpperCase();
                for (int i = 0; i < AppState.scripList.size(); i++) {
                   Scrip scrip = AppState.scripList.get(i);
                   // A scrip is skipped when either filter is set and its value differs exactly;
                   // with both filters empty every scrip goes on to the text test.
                   if ((marketFilter.length() > 0 && !marketFilter.equals(scrip.getMarketName()))
                           || (symbolFilter.length() > 0 && !symbolFilter.equals(scrip.getSectorName()))) {
                        continue;
                   }
                   if (scrip.toString().toUpperCase().contains(searchText)) {
                        filterScrips.add(AppState.scripList.get(i));
                    }
                }

                // An empty result is still published, which leaves the list with no rows and no
                // sections.
                results.count = filterScrips.size();
                results.values = filterScrips;
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The visible list is replaced and the section tables are built again for it.
                filteredScrips = (List<Scrip>) results.values;
                // The tables are cleared before indexSections because it only appends; without
                // this the old and new sections would mix.
                sectionIndexes.clear();
                sectionPositions.clear();
                sectionMap.clear();
                sectionNames.clear();
                indexSections(filteredScrips);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public Object getItem(int position) {
        return filteredScrips.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getPositionForSection(int section) {
        try {
            // A section number outside the table is caught and logged, and 0 is returned so the
            // list scrolls to the top.
            return sectionPositions.get(section).intValue();
        } catch (Exception e) {
            Utilities.logException(e);
        }

        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {

        // position must be below getCount(), since sectionIndexes has one entry per shown scrip.
        return sectionIndexes.get(position).intValue();
    }

    @Override
    public Object[] getSections() {

        return sectionNames.toArray();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        ScripHolder holder;
        if (convertView == null) {
        	// listitem_scrip must hold the four ids below, or the holder fields are null and
        	// setText throws.
        	vi = inflater.inflate(R.layout.listitem_scrip, null);
            holder = new ScripHolder();
            holder.symbol = (TextView) vi.findViewById(R.id.symbol);
            holder.symbolName = (TextView) vi.findViewById(R.id.symbol_name);
            holder.market = (TextView) vi.findViewById(R.id.market);
            holder.sectorName = (TextView) vi.findViewById(R.id.sector_name);
            vi.setTag(holder);
        } else {
            holder = (ScripHolder) vi.getTag();
        }

        // getItem reads the filtered list, so the row matches what getCount reported.
        Scrip scrip = (Scrip)getItem(position);

        holder.symbol.setText(scrip.getSymbol());
        holder.symbolName.setText(scrip.getSymbolName());
        holder.market.setText(scrip.getMarketName());
        holder.sectorName.setText(scrip.getSectorName());

        return vi;
    }
}
