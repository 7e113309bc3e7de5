/*
 * Shows one full-screen tutorial page. newInstance stores a drawable resource id in the arguments
 * under "id", and onCreateView decodes that image, center-crops it into an ImageView and wraps it
 * in a centered, full-size LinearLayout. Only the page for tutorial7 closes the host activity when
 * tapped.
 */
package de.brirazo.prexiso.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.brirazo.prexiso.android.R;
import de.brirazo.prexiso.android.classes.JQuery;

public class TutorialFragment extends Fragment {
	public TutorialFragment() {
	}

	public static Fragment newInstance(int id) {
		Fragment fragment = new TutorialFragment();
		Bundle args = new Bundle();
		args.putInt("id", id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ImageView img = new ImageView(getActivity().getApplicationContext());
		// The image is decoded through JQuery with 600 and 800 passed as the requested size,
		// instead of loading the resource directly.
		img.setImageBitmap(JQuery.decodeSampledBitmapFromResource(getResources(), getArguments().getInt("id"), 600, 800));
		img.setScaleType(ImageView.ScaleType.CENTER_CROP);
		if(getArguments().getInt("id") == R.drawable.tutorial7) {
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		}
		LinearLayout page = new LinearLayout(getActivity());
		page.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		page.setGravity(Gravity.CENTER);
		page.addView(img);
		return page;
	}
}
