/*
 * Backs a list of data selfies. A null list becomes an empty one, so getCount is 0, and a non-null
 * list is kept as the same object rather than a copy.
 */
package com.mivilia.hgr.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mivilia.hgr.R;
import com.mivilia.hgr.domain.DataSelfie;

import java.util.ArrayList;

public class DataSelfieAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<DataSelfie> mSelfies;

    public DataSelfieAdapter(Context context, ArrayList<DataSelfie> selfies) {
        mContext = context;
        if (selfies != null) {
            mSelfies = selfies;
        } else {
            mSelfies = new ArrayList<DataSelfie>();
        }
    }

    @Override
    public int getCount() {
        return mSelfies.size();
    }

    @Override
    public Object getItem(int position) {
        return mSelfies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(R.layout.data_selfie_list_item,
                    parent, false);
        return view;
    }
}
