/*
 * Lets the user add, change and delete quick notes from the app's list. Tapping a note opens a
 * dialog to change it, and tapping the trailing add row opens one for a new note. Long-pressing a
 * note offers removal. Each change goes through commitQuickNotesAndReload, which saves the notes,
 * rebuilds the adapter and sets RESULT_OK for the calling screen. positionBeingEdited carries the
 * tapped row to the change dialog's callback.
 */
package io.avocado.android.messages;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.avocado.android.ItemInputDialog;
import io.avocado.android.R;
import io.avocado.android.TitleBarActivity;

import java.util.List;

public class QuickNotesEditorActivity extends TitleBarActivity implements android.widget.AdapterView.OnItemClickListener, View.OnClickListener  {

    private List<String> quickNotes = null;
    private ListView quickNotesListView = null;
    /**
     * Index of the note open in the change dialog, or -1 while adding a note.
     */
    private int positionBeingEdited = -1;

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view, int position, final long id) {
      // The trailing row, at the position equal to the note count, is the add button.
      if (position == quickNotes.size()) {
        positionBeingEdited = -1;
        launchAddDialog();
      } else {
        positionBeingEdited = position;
          String quickNoteItem = quickNotes.get(position);
          launchUpdateDialog(quickNoteItem, position);
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.quicknotes_editor);
        setCustomCancelStringResource(R.string.button_close);
        setSaveButtonHidden(true);
        quickNotesListView =(ListView) findViewById(R.id.quicknotes_editor_listview);
        quickNotesListView.setOnItemClickListener(this);
        registerForContextMenu(quickNotesListView);
        reloadQuickNotes();
    }

  @Override
  protected void onCancelClicked() {
      finish();
  }

  @Override
  protected void onSaveClicked() {
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  private void reloadQuickNotes() {
    quickNotes = getAvocadoApp().getQuickNotes();
    // The ADD type makes the adapter's last row the add button, which matches the position check
    // in onItemClick.
    QuickNotesAdapter adapter = new QuickNotesAdapter(this,R.layout.quicknote_item, R.id.quicknote_item_text, quickNotes, QuickNotesAdapter.QUICK_NOTES_ADAPTER_TYPE_ADD);
    quickNotesListView.setAdapter(adapter);
  }

  private void commitQuickNotesAndReload() {
    // Saves before reloading, so the rebuilt adapter shows the changed list.
    getAvocadoApp().saveQuickNotes();
    reloadQuickNotes();
    setResult(RESULT_OK);
  }

  public void launchUpdateDialog(String item, int position) {
    ItemInputDialog uid = new ItemInputDialog(item, null, getString(R.string.quicknotes_item_dialog_change_button), null) {
        @Override
      protected void textCommitted(String str) {
        // A negative position means no note is being changed; the dialog then stays open.
        if (positionBeingEdited > -1) {
          editQuickNote(positionBeingEdited, str);
          this.dismiss();
        }
      }
    };
    uid.showDialog(this);
  }


  public void launchAddDialog() {

    ItemInputDialog uid = new ItemInputDialog("", getString(R.string.quicknotes_item_dialog_add_hint), getString(R.string.quicknotes_item_dialog_add_button), null) {
        @Override
      protected void textCommitted(String str) {
        addQuickNote(str);
        this.dismiss();
      }
    };
    uid.showDialog(this);
  }

  private void addQuickNote(String str) {
    quickNotes.add(str);
    commitQuickNotesAndReload();
  }

  private void editQuickNote(int position, String str) {

    // Replaces the note at the row recorded when it was tapped, then saves and reloads.
    quickNotes.set(positionBeingEdited, str);
    commitQuickNotesAndReload();
  }
  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.quicknote_item_longpress_menu, menu);
  }


  @Override
    public boolean onContextItemSelected(MenuItem item) {
      AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
      // The add row has no note behind it, so only positions below the note count can be removed.
      if (info.position < quickNotes.size()) {
        switch (item.getItemId()) {
            case R.id.remove_quicknote_item:
                quickNotes.remove(info.position);
                commitQuickNotesAndReload();
                return true;
        }
      }
      return false;
    }


}
