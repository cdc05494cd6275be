/*
 * Holds one tab's tag, content class and arguments; fragment starts null, as the constructor
 * leaves it unset.
 */
package com.rensatra.tick.Component;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class TabInfo {

	public Class contentClass;
	public Bundle args;
	public String tabTag;
	public Fragment fragment;

	public TabInfo(String _tabTag, Class _contentClass, Bundle _args) {
		tabTag = _tabTag;
		contentClass =  _contentClass;
		args = _args;
	}

}
