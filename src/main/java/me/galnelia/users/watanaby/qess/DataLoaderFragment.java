/*
 * Hosts the sheet loader. When its view is created it starts loader 1, whose DataLoaderAsync
 * receives the fragment's context. When loading finishes, it destroys the loader and removes
 * itself from its parent fragment manager. Loader teardown is repeated on reset and on destroy, so
 * neither the loader nor this fragment lingers.
 */
package me.galnelia.users.watanaby.qess;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class DataLoaderFragment extends Fragment implements LoaderManager.LoaderCallbacks<String> {
    private static final String logTag = "QESS-DataLoaderFragment";
    private static final int LOADER_ID = 1;
    DataLoaderAsync dataLoaderAsync;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_data_loader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle b = new Bundle();
        LoaderManager lm = LoaderManager.getInstance(this);
        // initLoader reuses an existing loader with this id rather than creating a second one.
        lm.initLoader(LOADER_ID, b, this);
    }

    @Override
    public Loader<String> onCreateLoader(int id, Bundle args) {
        // getContext() here is the host activity, which DataLoaderAsync casts to MainActivity.
        dataLoaderAsync = new DataLoaderAsync(getContext(), args);
        return dataLoaderAsync;
    }

    @Override
    public void onLoadFinished(Loader<String> loader, String data) {
        // ローダが破棄されずに残っているとこのフラグメントも消えないゾンビ状態になる
        final LoaderManager lm = LoaderManager.getInstance(this);

        try {
            lm.destroyLoader(loader.getId());
        } catch (IllegalStateException e) {
            // 破棄済みの場合などに出るが影響はないので無視する
        }

        // このフラグメント自体を破棄する
        FragmentManager fm = getParentFragmentManager();
        // commitAllowingStateLoss lets the removal go through even after the activity's state has
        // been saved, instead of throwing.
        fm.beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
        // ローダが破棄されずに残っているとこのフラグメントも消えないゾンビ状態になる
        final LoaderManager lm = LoaderManager.getInstance(this);
        try {
            lm.destroyLoader(loader.getId());
        } catch (IllegalStateException e) {
            // 破棄済みの場合などに出るが影響はないので無視する
        }
        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LoaderManager lm = LoaderManager.getInstance(this);
        lm.destroyLoader(LOADER_ID);
    }
}
