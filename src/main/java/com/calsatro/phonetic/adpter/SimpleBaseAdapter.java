/*
 * Holds the given list by reference and a LayoutInflater for it; subclasses supply getItemId and
 * getView.
 */
package com.calsatro.phonetic.adpter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.List;

/** An adapter over a list; subclasses give the row views. */
public abstract class SimpleBaseAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected final List<T> datas;
    protected final LayoutInflater layoutInflater;

    public SimpleBaseAdapter(Context context, List<T> datas) {
        this.context = context;
        this.datas = datas;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so getItem is only asked for positions below this count.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }
}
