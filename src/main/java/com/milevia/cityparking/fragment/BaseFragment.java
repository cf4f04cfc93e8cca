/*
 * Provides a template fragment that inflates the layout from getLayoutId and then runs initView,
 * initAction and initData in that order, so each hook can use contentView. It also saves whether
 * the fragment was hidden, and on re-creation it replays that hide or show through a transaction
 * so a restored fragment keeps its earlier visibility.
 */
package com.milevia.cityparking.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public abstract class BaseFragment extends Fragment {

    protected View contentView;

    private static final String STATE_SAVE_IS_HIDDEN = "STATE_SAVE_IS_HIDDEN";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a restored fragment gets a saved bundle; a fresh one skips this step.
        if (savedInstanceState != null) {
            boolean isHidden = savedInstanceState.getBoolean(STATE_SAVE_IS_HIDDEN);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            if (isHidden) {
                ft.hide(this);
            } else {
                ft.show(this);
            }
            ft.commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the fragment is not attached, nothing is inflated and contentView keeps its
        // previous value, which may be null.
        if (isAdded()) {
            contentView = inflater.inflate(getLayoutId(), container, false);
            initView();
            initAction();
            initData();
        }
        return contentView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SAVE_IS_HIDDEN, isHidden());
    }

    public abstract int getLayoutId();

    public abstract void initView();

    public abstract void initAction();

    public abstract void initData();


}
