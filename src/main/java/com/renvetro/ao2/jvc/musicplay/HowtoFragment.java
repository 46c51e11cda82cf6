package com.renvetro.ao2.jvc.musicplay;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * How-to screen, shown while no car receiver is connected.
 */
public class HowtoFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.howto_view, container, false);
	}
}
