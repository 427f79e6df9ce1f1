/*
 * A bar of four filter buttons and a delete button, inflated from one layout. Each filter button
 * carries its filter code as a view tag. A click compares that code with the current filter,
 * updates the selected states and tells the filter listener the old and new codes. The delete
 * button asks the delete listener to remove all call logs and leaves the filter unchanged. Labels
 * are re-read from resources when the language changes.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrito.android.common.listener.OnDeleteCallLogsListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.common.view.listener.OnFilterChangeEventListener;

import org.belrito.android.R;

/**
 * Filter buttons (16 all, 32 missed, 64 received, 128 placed; the chosen one is selected) and a
 * button that deletes the call logs.
 */
public class CallLogTypeSwitcherBar extends LinearLayout implements View.OnClickListener, OnLanguageChangedListener {

    private final Button all;
    private final Button missed;
    private final Button received;
    private final Button placed;
    private final Button delete;
    /**
     * Starts at 16 (all), which matches the selection the constructor shows.
     */
    private int currentFilter = 16;
    private OnFilterChangeEventListener filterListener;
    private OnDeleteCallLogsListener deleteListener;

    public CallLogTypeSwitcherBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.call_log_type_switcher_bar, this, true);
        all = (Button) findViewById(R.id.filter_all);
        missed = (Button) findViewById(R.id.filter_missed);
        received = (Button) findViewById(R.id.filter_received);
        placed = (Button) findViewById(R.id.filter_placed);
        delete = (Button) findViewById(R.id.filter_delete);
        // onClick and showSelection read these tags back; the delete button gets none.
        all.setTag(16);
        missed.setTag(32);
        received.setTag(64);
        placed.setTag(128);
        for (Button b : new Button[] {all, missed, received, placed, delete}) {
            b.setOnClickListener(this);
        }
        showSelection();
    }

    @Override
    public void onClick(View v) {
        // This check comes first because the delete button has no tag, and unboxing its null tag
        // below would throw.
        if (v == delete) {
            if (deleteListener != null) {
                deleteListener.onDeleteAllCallLogs();
            }
            return;
        }
        int filter = (Integer) v.getTag();
        // Clicking the filter already chosen does nothing, with no redraw and no listener call.
        // Example: from 16, pressing missed stores 32 and reports (16, 32).
        if (filter != currentFilter) {
            int old = currentFilter;
            currentFilter = filter;
            showSelection();
            if (filterListener != null) {
                filterListener.onFilterChanged(old, filter);
            }
        }
    }

    private void showSelection() {
        for (Button b : new Button[] {all, missed, received, placed}) {
            // The Integer tag is unboxed before the comparison, so == compares values rather than
            // references.
            b.setSelected((Integer) b.getTag() == currentFilter);
        }
    }

    public int getCurrentFilter() {
        return currentFilter;
    }

    public void setFilterChangedListener(OnFilterChangeEventListener listener) {
        filterListener = listener;
    }

    public void setDeleteCallLogsListener(OnDeleteCallLogsListener listener) {
        deleteListener = listener;
    }

    /**
     * Hiding does not change currentFilter, so a hidden filter that is current stays in force.
     */
    public void hideRecievedFilter() {
        received.setVisibility(View.GONE);
    }

    public void hidePlacedFilter() {
        placed.setVisibility(View.GONE);
    }

    @Override
    public void onLanguageChanged() {
        all.setText(R.string.filter_all);
        missed.setText(R.string.missed);
        received.setText(R.string.received);
        placed.setText(R.string.placed);
        delete.setText(R.string.filter_delete);
    }
}
