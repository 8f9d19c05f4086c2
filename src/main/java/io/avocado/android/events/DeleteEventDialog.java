/*
 * Confirms deleting the calendar event passed in the "event" argument. Cancel only dismisses. If
 * the event repeats, delete passes the event and the DELETE verb to a new RepeatingEventDialog. If
 * it does not repeat, delete calls the host activity's onAllEventsSelected with DELETE directly.
 * Either way this dialog then dismisses itself.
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

public class DeleteEventDialog extends BaseDialog {

	AvocadoCalendarEvent deleteEvent;

	@Override
	protected int getMainLayoutId() {
		return R.layout.delete_event_dialog;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The event is read from the arguments first. baseView must be inflated before
		// onCreateDialogView, which looks its buttons up in it.
		deleteEvent = (AvocadoCalendarEvent) getArguments().getSerializable("event");
		baseView = inflater.inflate(getMainLayoutId(), container, false);

		onCreateDialogView();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	protected void onCreateDialogView() {

		final Button cancelButton = (Button) baseView.findViewById(R.id.cancel);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				DeleteEventDialog.this.dismiss();
			}
		});

		final Button deleteButton = (Button) baseView.findViewById(R.id.delete);
		Typefaces.setAppButtonTypeface(getAvocadoApp(), deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (deleteEvent.getRepeat() != null) {
					final RepeatingEventDialog repeatingEventDialog = new RepeatingEventDialog();
					final Bundle args = new Bundle();
					args.putSerializable("verb", RepeatingEventDialog.DialogVerb.DELETE);
					args.putSerializable("event", deleteEvent);
					repeatingEventDialog.setArguments(args);
					repeatingEventDialog.showDialog(getSherlockActivity());
					dismiss();
				} else {
					((RepeatingEventDialog.DialogResults) getActivity()).onAllEventsSelected(
							RepeatingEventDialog.DialogVerb.DELETE, deleteEvent);
					dismiss();
				}
			}
		});
	}
}
