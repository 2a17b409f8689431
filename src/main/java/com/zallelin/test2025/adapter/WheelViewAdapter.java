package com.zallelin.test2025.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter interface for wheel view.
 * 滚轮视图的适配器接口
 */
public interface WheelViewAdapter {
    /**
     * 返回滚轮所需的视图数量
     *
     * @return the items count number
     */
    int getItemsCount();

    /**
     * 获取指定位置的视图
     *
     * @param index       the item index
     * @param convertView the old view to reuse if possible
     * @param parent      the parent that this view will eventually be attached to
     * @return view for item with specified index
     */
    View getItem(int index, View convertView, ViewGroup parent);

    /**
     * 获取空项目 将无限循环使用它
     *
     * @param convertView the old view to reuse if possible
     * @param parent      the parent that this view will eventually be attached to
     * @return empty view
     */
    View getEmptyItem(View convertView, ViewGroup parent);

    /**
     * Registers an observer for the changed data in adapter
     *
     * @param observer the observer object
     */
    void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregisters an observer for the changed data in adapter
     *
     * @param observer the observer object
     */
    void unregisterDataSetObserver(DataSetObserver observer);

    /**
     * Returns the index of the current item. Nothing in this interface ties it to getItemsCount(),
     * so check it against that count before passing it to getItem().
     */
    int getCurrentItem();
}
