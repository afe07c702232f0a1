/*
 * Shows a grid bound to a LibraryAdapter handed in from outside; init is empty, so nothing is
 * loaded here.
 */
package it.calsalix.manicomix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import it.calsalix.manicomix.R;
import it.calsalix.manicomix.adapters.LibraryAdapter;

public class LibraryFragment extends BaseFragment {

	private String TAG = "LibraryFragment";

	private GridView mGridView;
	private View rootView;
	private LibraryAdapter mAdapter;

	public LibraryFragment() {
		this.lastAccess = 0;
	}

	/**
	 * Call this before onCreateView, which binds whatever adapter is set at that moment; a later
	 * call does not rebind the grid.
	 */
	public void setAdapter(LibraryAdapter adapter) {
		this.mAdapter = adapter;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.library, container, false);

		this.mGridView = (GridView) rootView.findViewById(R.id.libraryGridView);
		this.mGridView.setAdapter(this.mAdapter);

		this.init(false);

		return rootView;
	}

	@Override
	public void init(boolean force) {

	}

}
