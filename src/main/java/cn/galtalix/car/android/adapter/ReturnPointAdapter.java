/*
 * Shows each return point in the platform's single-text row using the item's toString, so the raw
 * list may hold any objects.
 */
package cn.galtalix.car.android.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * 可还车点列表，一行一个还车点
 */
public class ReturnPointAdapter extends ArrayAdapter<Object> {

    public ReturnPointAdapter(List returnPoints, Context context) {
        super(context, android.R.layout.simple_list_item_1, returnPoints);
    }
}
