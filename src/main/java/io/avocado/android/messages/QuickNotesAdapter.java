/*
 * Adapts the quick-note strings to a list with one extra row at the end. That row shows either an
 * edit button or an add button, chosen by the adapter type given at construction. Rows before it
 * are filled by ArrayAdapter from the list and then given the app's light typeface. The footer row
 * is inflated from its own layout.
 */
package io.avocado.android.messages;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.avocado.android.BaseActivity;
import io.avocado.android.R;
import io.avocado.android.Typefaces;

import java.util.List;

public class QuickNotesAdapter extends ArrayAdapter<String> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_EDIT = 1;
    private static final int TYPE_ADD = 1;
    private BaseActivity baseActivity = null;

    public static final int QUICK_NOTES_ADAPTER_TYPE_EDIT = 1;
    public static final int QUICK_NOTES_ADAPTER_TYPE_ADD = 2;
    /**
     * Either QUICK_NOTES_ADAPTER_TYPE_EDIT or QUICK_NOTES_ADAPTER_TYPE_ADD; it picks the footer's
     * layout.
     */
    int adapterType = 1;

    private final List<String> quickNotes;
    public QuickNotesAdapter(BaseActivity activity, int resource, int textViewResourceId, List<String> objects, int adapterTypeArg) {
        super(activity, resource, textViewResourceId, objects);
        quickNotes = objects;
        adapterType = adapterTypeArg;
        baseActivity = activity;
    }

    /**
     * Returns the number of types of Views that will be created by getView(int, View, ViewGroup)
     */
    @Override
      public int getViewTypeCount() {
          return 3;
      }

      /**
       * Get the type of View that will be created by getView(int, View, ViewGroup)
       * for the specified item.
       */
      @Override
      public int getItemViewType(int position) {
        // The index just past the notes is the footer; for example, with 3 notes it is position 3.
        if (position == quickNotes.size()) {
          if (adapterType == QUICK_NOTES_ADAPTER_TYPE_EDIT) {
            return TYPE_EDIT;
          } else {
            return TYPE_ADD;
          }
        }
          return TYPE_ITEM;
      }

    @Override
    public int getCount() {
      // One more than the number of notes, to make room for the footer row.
      return quickNotes.size()+1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      if (position == quickNotes.size()) {
        if (adapterType == QUICK_NOTES_ADAPTER_TYPE_EDIT) {
          View row = convertView;
          // The footer's text never changes, so a recycled row is returned as it is. Only a fresh
          // inflation sets the typeface.
          if(row == null) {
              LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              row = inflater.inflate(R.layout.quicknote_item_edit, null);
              TextView text = (TextView)row.findViewById(R.id.quicknotes_edit_button_text);

              Typefaces.setAppLightTypeface(baseActivity.getAvocadoApp(), text);
          }
          return row;
        } else {
          View row = convertView;
          if(row == null) {
            LayoutInflater inflater = (LayoutInflater) baseActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              row = inflater.inflate(R.layout.quicknote_item_add, null);
              TextView text = (TextView)row.findViewById(R.id.quicknotes_add_button_text);

              Typefaces.setAppLightTypeface(baseActivity.getAvocadoApp(), text);
            }
          return row;
        }
      } else {
        // ArrayAdapter inflates or reuses the row and writes the note into the text view id given
        // at construction.
        View row = super.getView(position,convertView,parent);
        TextView text = (TextView)row.findViewById(R.id.quicknote_item_text);

        Typefaces.setAppLightTypeface(baseActivity.getAvocadoApp(), text);
        return row;
      }

    }
}
