/*
 * An auto-complete field that can rerun filtering on demand with a stored text instead of the
 * typed one.
 */
package ru.quavinia.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class InstantAutoComplete extends AutoCompleteTextView {

    private String filterText = "";

    public InstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    /**
     * Filters again with the saved text, which is the empty string by default, passing key code 0.
     */
    public void resetFilter() {
        performFiltering(filterText, 0);
    }
}
