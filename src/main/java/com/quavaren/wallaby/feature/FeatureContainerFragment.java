/*
 * Displays a container feature with its own background colour, an optional title in its foreground
 * colour and a list of the features whose parent is this container; tapping a row lets that
 * feature handle the tap through the host. Content that a child shows goes into an inner area run
 * by this fragment's child fragment manager. That manager keeps a back stack apart from the
 * activity's, so the host can pop it with goBack, empty it with clearBackStack and measure the
 * area with getContentAreaHeight.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavaren.wallaby.MenuItemAdapter;
import com.quavaren.wallaby.R;

/**
 * Shows a container feature: the list of its child features and, over it, the content of a
 * selected child with its own back stack.
 */
public class FeatureContainerFragment extends Fragment {
    /**
     * Read from the arguments in onAttach, so it is set before onCreateView uses it.
     */
    private FeatureContainer _feature;
    /**
     * The hosting activity; onAttach casts the context, so an activity that does not implement
     * FeatureSupportInterface fails there with a ClassCastException.
     */
    private FeatureSupportInterface _featureSupport;
    /**
     * Null until onCreateView runs; getContentAreaHeight reports 0 in that case.
     */
    private View _contentArea;

    public static FeatureContainerFragment newInstance(FeatureContainer feature) {
        final FeatureContainerFragment fragment = new FeatureContainerFragment();
        final Bundle args = new Bundle(1);
        // The key must match the one onAttach reads back.
        args.putParcelable("com.quavaren.wallaby.FEATURE", feature);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _featureSupport = (FeatureSupportInterface) context;
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_feature_container, container, false);
        final FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        _contentArea = view.findViewById(R.id.featureContainerContent);

        final TextView title = view.findViewById(R.id.featureContainerTitle);
        if (_feature.showTitle()) {
            title.setText(_feature.getName());
            title.setTextColor(colors.getForeground());
        } else {
            title.setVisibility(View.GONE);
        }

        final MenuItemAdapter adapter = new MenuItemAdapter(getContext(), colors.getForeground());
        adapter.setData(_featureSupport.getFeaturesWithParent(_feature.getId()));
        final ListView listView = view.findViewById(R.id.featureContainerList);
        // ImagePosition.NONE gives the divider no inset, so it spans the full row width.
        listView.setDivider(FeatureColors.createDividerDrawable(getResources(), colors.getForeground(), FeatureColors.ImagePosition.NONE));
        listView.setDividerHeight(getResources().getDimensionPixelSize(R.dimen.list_divider_height));
        listView.setAdapter(adapter);
        // Each row is a Feature, which handles the tap itself through the host interface.
        listView.setOnItemClickListener((parent, itemView, position, id) -> adapter.getItem(position).onSelected(getContext(), _featureSupport));
        return view;
    }

    /**
     * Shows the fragment in the content area, on top of the inner back stack.
     */
    public void showFeatureContentFragment(Fragment fragment, Feature.DetailDisplayType detailDisplayType) {
        // replace drops whatever child content is showing, and the back stack entry, named after
        // the display type, lets goBack bring it back.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.featureContainerContent, fragment)
                .addToBackStack(detailDisplayType.name())
                .commit();
    }

    /**
     * Pops the inner back stack; returns false when it was empty.
     */
    public boolean goBack() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return true;
        }
        return false;
    }

    public void clearBackStack() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            // Popping to the first entry with POP_BACK_STACK_INCLUSIVE removes every entry in one
            // call, so the content area goes back to empty.
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    public int getContentAreaHeight() {
        // The height is also 0 after the view exists but before it has been laid out.
        return _contentArea == null ? 0 : _contentArea.getHeight();
    }

    /**
     * Results of activities started from this fragment on behalf of a child (for example the
     * settings screen's web pages) are handed to the children.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every child gets every result, so each child has to check the requestCode itself.
        for (Fragment child : getChildFragmentManager().getFragments()) {
            child.onActivityResult(requestCode, resultCode, data);
        }
    }
}
