/*
 * Shows a date picker in a dialog with no title bar and, when the confirm button is pressed,
 * formats the picked day as dd-MM-yyyy, sends it in a local broadcast and closes. onCreateDialog
 * prepares the window first, then onCreateView inflates the picker and wires the button. The click
 * handler uses the arguments bundle read in onCreateView and copies its "from" value unchanged
 * into the reply, so a listener can tell which request the date answers.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DatePickerDialog extends DialogFragment {
	private Dialog dialog;
	private DatePicker datepicker;
	private Button confirm;
	private Bundle bndl;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState){
        View rootView = inflater.inflate(
             R.layout.dialog_datepicker_default, container, false);
        // The caller must set arguments holding a "from" string before showing the dialog, since
        // the click handler reads it from this bundle.
        bndl = this.getArguments();
        datepicker = (DatePicker)rootView.findViewById(R.id.datepicker);
        confirm = (Button)rootView.findViewById(R.id.datepicker_confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// getInstance starts from the current moment and set replaces only year, month and
				// day, so the time fields keep their current values, which the dd-MM-yyyy pattern
				// leaves out. DatePicker months are 0-based like Calendar's, so they pass through
				// as they are: month index 2 with day 5 formats as "05-03-" followed by the
				// four-digit year.
				Calendar chosendate = Calendar.getInstance();
				chosendate.set(datepicker.getYear(), datepicker.getMonth(), datepicker.getDayOfMonth());
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());   
				String choosenDate = sdf.format(chosendate.getTime());
				Intent i = new Intent("it.proxima.prowebmobilityteam.choosedate.response");
				i.putExtra("choosendate", choosenDate);
				i.putExtra("from", bndl.getString("from"));
				// A LocalBroadcastManager broadcast reaches only receivers registered in this
				// app's process.
				LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
				dismiss();
			}
		});

        return rootView;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before content is added to the window, and
        // onCreateDialog runs before the fragment's view is placed in the dialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroyView(){
	    super.onDestroyView();
	}

	@Override
	public void onDismiss(DialogInterface dialog){
	    super.onDismiss(dialog);
	}
}
