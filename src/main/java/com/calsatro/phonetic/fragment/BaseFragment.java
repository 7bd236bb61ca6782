/*
 * onCreateView returns the view xUtils builds from the @ContentView layout with the @ViewInject
 * fields filled. onViewCreated then calls the three hooks once for each view created.
 */
package com.calsatro.phonetic.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calsatro.phonetic.application.MyApplication;
import com.calsatro.phonetic.application.NewUserInfo;

import org.xutils.x;

/** Base of the main tabs: xUtils injection of the @ContentView layout, then initView, initData, setListener. */
public abstract class BaseFragment extends Fragment {
    /**
     * Captured when the fragment is built: it is whatever NewUserInfo MyApplication.m_User held
     * then, and a later replacement of m_User is not seen here.
     */
    protected final NewUserInfo myuser = MyApplication.m_User;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after injection, so the hooks can use the injected views; a recreated view runs
        // them again.
        initView();
        initData();
        setListener();
    }

    protected void initView() {
    }

    protected void initData() {
    }

    protected void setListener() {
    }
}
