/*
 * Lists the quick notes so the user can pick one, with an edit row at the end. Picking a note sets
 * RESULT_OK with that note under the extra "message" and closes the screen. The edit row starts
 * QuickNotesEditorActivity for a result; when it returns, the list is read again from the app.
 */
package io.avocado.android.messages;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;

import java.util.List;

public class QuickNotesLeaf extends TitleBarActivity implements android.widget.AdapterView.OnItemClickListener {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "AvocadoQuicknotesActivity";

    public static final int QUICKNOTES_EDITOR_ACTIVITY_ID = 1;
    private ListView quickNotesListView = null;
    private List<String> quickNotes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quicknotes_layout);
        setSaveButtonHidden(true);
        setThinTypefaceByViewId(R.id.quicknotes_title_view);
        quickNotesListView =(ListView) findViewById(R.id.quicknotes_list_view);
        quickNotesListView.setOnItemClickListener(this);

        reloadQuickNotes();
    }

    @Override
    protected void onCancelClicked() {
        finish();
    }

    @Override
    protected void onSaveClicked() {
    }

    public void reloadQuickNotes() {
        quickNotes = getAvocadoApp().getQuickNotes();
        // The EDIT type makes the adapter's last row the edit button.
        QuickNotesAdapter adapter = new QuickNotesAdapter(this,R.layout.quicknote_item, R.id.quicknote_item_text, quickNotes, QuickNotesAdapter.QUICK_NOTES_ADAPTER_TYPE_EDIT);
        quickNotesListView.setAdapter(adapter);
    }

  @Override
  public void onItemClick(final AdapterView<?> parent, View view, int position, final long id) {
        if (parent == quickNotesListView) {
        // Positions below the count are notes, and the position equal to the count is the edit
        // row.
        if (position < quickNotes.size()) {
            String quickNote = quickNotes.get(position);
            // The result is set before finish so that the caller receives it.
            quickNoteSelected(quickNote);
            finish();
        } else if (position == quickNotes.size()) {
            quickNoteEditRequested();
        }
        }
    }

  public void quickNoteEditRequested() {
        Intent intent = new Intent(this, QuickNotesEditorActivity.class);
        startActivityForResult(intent, QUICKNOTES_EDITOR_ACTIVITY_ID);
    }

    /** Reloads the quick notes when the quick notes editor returns. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        // The list is reloaded whatever the editor's result code is.
        if (requestCode == QUICKNOTES_EDITOR_ACTIVITY_ID) {
            reloadQuickNotes();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

  private void quickNoteSelected(String str) {
    publishMessage(str);
  }
    private void publishMessage(String message) {
        // Callers read the picked text from the "message" extra.
        Intent data = new Intent();
        data.putExtra("message", message);
        setResult(RESULT_OK, data);
    }

}
