/*
 * Asks whether a verb, Delete or Change, applies to one occurrence of a repeating event or to the
 * whole series. onCreateView reads the verb and event from the arguments, inflates baseView and
 * then wires the buttons. The choice is reported to the hosting activity through DialogResults,
 * after which the dialog closes. Cancel just closes it.
 */
package io.avocado.android.events;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import io.avocado.android.BaseDialog;
import io.avocado.android.R;
import io.avocado.android.Typefaces;
import io.avocado.apiclient.AvocadoCalendarEvent;

import java.io.Serializable;

public class RepeatingEventDialog extends BaseDialog implements View.OnClickListener {

    private AvocadoCalendarEvent theEvent;
    private Button thisEventButton;
    private Button allEventsButton;
    private Button cancelButton;
    private DialogVerb verb;

    /**
     * toString returns the display word that is inserted into both button labels; for example,
     * DELETE gives "Delete".
     */
    public enum DialogVerb implements Serializable {
        DELETE("Delete"),
        CHANGE("Change");
        private String name;
        private DialogVerb(String name) {
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }

    public interface DialogResults {
        void onThisEventSelected(DialogVerb verb, AvocadoCalendarEvent event);
        void onAllEventsSelected(DialogVerb verb, AvocadoCalendarEvent event);
    }

    @Override
    protected int getMainLayoutId() {
        return R.layout.edit_recurring_event_dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Both "verb" and "event" arguments are read before the view is built, since the button
        // labels use the verb.
        verb = (DialogVerb) args.getSerializable("verb");
        theEvent = (AvocadoCalendarEvent) args.getSerializable("event");
        // baseView must be set before onCreateDialogView, which looks up every button in it.
        baseView = inflater.inflate(getMainLayoutId(), container, false);
        onCreateDialogView();
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected void onCreateDialogView() {
        cancelButton = (Button)baseView.findViewById(R.id.cancel);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), cancelButton);
        // Cancel dismisses without calling the host, so neither DialogResults method runs.
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RepeatingEventDialog.this.dismiss();
            }
        });

        thisEventButton = (Button)baseView.findViewById(R.id.recurring_dialog_this_event_only);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), thisEventButton);
        thisEventButton.setOnClickListener(this);
        allEventsButton = (Button)baseView.findViewById(R.id.recurring_dialog_all_future_events);
        Typefaces.setAppButtonTypeface(getAvocadoApp(), allEventsButton);
        allEventsButton.setOnClickListener(this);

        // Adjust text
        thisEventButton.setText(String.format(getString(R.string.event_delete_only_this), verb.toString()));
        // The same verb word fills both strings, e.g. "Change" for DialogVerb.CHANGE.
        allEventsButton.setText(String.format(getString(R.string.event_change_all_events_series), verb.toString()));
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by identity against the fields. The hosting activity must implement
        // DialogResults or the cast throws; the host is notified before the dialog is dismissed.
        if (v == cancelButton) {
            dismiss();
        } else if (v == thisEventButton) {
            ((DialogResults)getActivity()).onThisEventSelected(verb, theEvent);
            dismiss();
        } else if (v == allEventsButton) {
            ((DialogResults)getActivity()).onAllEventsSelected(verb, theEvent);
            dismiss();
        }
    }
}
