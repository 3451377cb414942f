/*
 * Replacement for the preference-v7 support library's PreferenceViewHolder, which no registry
 * here serves: only what the app calls.
 */
package android.support.v7.preference;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds the view of one preference in a list.
 */
public class PreferenceViewHolder extends RecyclerView.ViewHolder {
    public PreferenceViewHolder(View itemView) {
        super(itemView);
    }

    /** The view of that id in the preference's view, or null. */
    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
