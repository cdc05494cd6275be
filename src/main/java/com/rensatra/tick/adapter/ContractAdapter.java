/*
 * Supplies Contract rows that can be searched and fast-scrolled by first letter. Sections are
 * built from the first character of each contract's toString, in order of first appearance, and
 * filtering rebuilds them for the matched list. Searching always scans AppState.contractList
 * rather than the list given to the constructor. The result replaces filteredContracts, which
 * every count, item and view call reads.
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
import com.rensatra.tick.model.Contract;
import com.rensatra.tick.holder.ContractViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ContractAdapter extends BaseAdapter implements Filterable,
		SectionIndexer {
	
	List<Contract> contracts = new ArrayList<Contract>();
	List<Contract> filteredContracts = new ArrayList<Contract>();
	LayoutInflater inflater = null;
	
	/**
	 * positionSections has one section index per list position, sectionPositions the first
	 * position of each section, and sectionTitles the letters in section order.
	 */
	ArrayList<Integer> positionSections = new ArrayList<Integer>();
	ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
	HashMap<String, Integer> sectionIndexMap = new HashMap<String, Integer>();
	ArrayList<String> sectionTitles = new ArrayList<String>();
	String  title  = "Contract";
	Context context;

	public ContractAdapter(Context context, List<Contract> contracts, String title) {
		this.context = context;
		this.title = title;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if(contracts !=null){
			this.contracts = contracts;
			// Both fields point at the same list object until a filter result replaces
			// filteredContracts; with a null list both stay empty and no sections are built.
			this.filteredContracts = contracts;
			
			buildSections(contracts);
		}
	}
	
	// Sections are the first letters of the contract names
	private void buildSections(List<Contract> contracts) {
		
		// Indices follow first appearance, not the alphabet: for OGDC, ENGRO, OIL the titles are O
		// then E.
		for (int i = 0; i < contracts.size(); i++) {
			Contract c = contracts.get(i);
			String item = c.toString();
			if(item.length()>0){
				String section = item.substring(0, 1).toUpperCase();
				if (!sectionIndexMap.containsKey(section)) {
					sectionIndexMap.put(section, sectionIndexMap.size());
					sectionTitles.add(section);
				}
			}
		}
		
		// Every position gets an entry, 0 for empty names, so this list stays aligned with
		// contract positions; for the example it is 0, 1, 0.
		for (int i = 0; i < contracts.size(); i++) {
			Contract c = contracts.get(i);
			String item = c.toString();
			
			if(item.length()>0){
				String section = item.substring(0, 1).toUpperCase();
				if (sectionIndexMap.containsKey(section)) {
					positionSections.add(sectionIndexMap.get(section));
				}else{
					positionSections.add(0);
				}
			}else{
				positionSections.add(0);
			}
			
			
		}
		
		// For each section the first matching position is kept, giving 0 for O and 1 for E. The
		// lists are only appended to, so they must be cleared before a rebuild.
		for (int i = 0; i < sectionIndexMap.size(); i++) {
			sectionPositions.add(0);
			for (int j = 0; j < contracts.size(); j++) {
				if (positionSections.get(j) == i) {
					sectionPositions.set(i, j);
					break;
				}
			}
		}
	}
	
	@Override
	public int getCount() {
		return this.filteredContracts.size();
	}

	@Override
	public Filter getFilter() {
		return new Filter() {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				FilterResults results = new FilterResults();
				List<Contract> filteredList = new ArrayList<Contract>();

				// Uppercasing both sides and using contains makes the match case-insensitive and
				// anywhere in the name, so "eng" matches ENGRO.
				constraint = constraint.toString().toUpperCase();
				for (int j = 0; j < AppState.contractList.size(); j++) {

					Utilities.logDebug("Logs.contractListAll.get(j).toString() = "
							+ AppState.contractList.get(j).toString());

					if (AppState.contractList.get(j).toString().toUpperCase()
							.contains(constraint.toString())) {
						filteredList.add(AppState.contractList.get(j));
					}
				}

				results.count = filteredList.size();
				results.values = filteredList;

				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {

				for (int j = 0; j < ((List<Contract>) results.values).size(); j++) {
					Utilities.logDebug("publishResults = "
							+ ((List<Contract>) results.values).get(j)
									.toString());
				}

				// Runs on the UI thread after performFiltering; the section lists are emptied
				// first because buildSections only appends.
				filteredContracts = (List<Contract>) results.values;
				positionSections.clear();
				sectionPositions.clear();
				sectionIndexMap.clear();
				sectionTitles.clear();
				buildSections(filteredContracts);
				notifyDataSetChanged();

			}
		};
	}

	@Override
	public Object getItem(int arg0) {
		return this.filteredContracts.get(arg0);
	}
	
	@Override
	public long getItemId(int arg0) {
				return arg0;
			}
	
	@Override
	public int getPositionForSection(int section) {
		try {
			// A section index out of range is caught and gives position 0.
			return sectionPositions.get(section);
		} catch (Exception e) {
			Utilities.logException(e);
			return 0;
		}
	}

	@Override
	public int getSectionForPosition(int position) {
		// Unlike getPositionForSection, an out-of-range position throws here.
		return positionSections.get(position);
	}

	@Override
	public Object[] getSections() {
		return sectionTitles.toArray();
	}
	
	@Override
	public View getView(int arg0, View aView, ViewGroup arg2) {

		View v = aView;

		ContractViewHolder holder;
		if(v == null){
			v = this.inflater.inflate(R.layout.listitem_contract, null);
			holder = new ContractViewHolder();

			holder.txtContract = (TextView) v.findViewById(R.id.txtContract);
			holder.txtContractName = (TextView) v.findViewById(R.id.txtContractName);
			holder.txtDate = (TextView) v.findViewById(R.id.txtDate);
			holder.txtExchange = (TextView) v.findViewById(R.id.txtExchange);

			v.setTag(holder);
		}else{
			holder = (ContractViewHolder) v.getTag();
		}

		final Contract rowItem = (Contract) getItem(arg0);
		Utilities.logDebug("Contract rowItem  = " + rowItem);
		holder.txtContract.setText(rowItem.getContractName());
		// The date field shows the market lot, and the type label is always FUT, whatever
		// getContractType would return.
		holder.txtDate.setText(rowItem.getMarketLot());
		holder.txtContractName.setText("FUT");
		
		holder.txtExchange.setText(rowItem.getExchange());

		return v;
	}

}
