/*
 * Shows a 24-hour TimePicker in an untitled dialog. On confirm it formats the time as HH:mm and
 * sends it in a local broadcast, echoing the "from" argument so the receiver knows which request
 * it answers, then dismisses. Arguments must be set before the dialog is shown, since the confirm
 * handler reads them.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TimePicker;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class TimePickerDialog extends DialogFragment {

    private Bundle bndl;
    private TimePicker timepicker;
    private Button confirm;
    private Dialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_timepicker_default, container, false);

        bndl = this.getArguments();

        timepicker = (TimePicker)rootView.findViewById(R.id.timepicker);
        timepicker.setIs24HourView(true);

        confirm = (Button)rootView.findViewById(R.id.timepicker_confirm_button);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String choosenTime;

                // API 23 replaced getCurrentHour/getCurrentMinute with getHour/getMinute; %02d
                // pads both, so 9 and 5 become "09:05".
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                    choosenTime = String.format("%02d", timepicker.getCurrentHour()) + ":"
                                + String.format("%02d", timepicker.getCurrentMinute());
                else
                    choosenTime = String.format("%02d", timepicker.getHour()) + ":"
                                + String.format("%02d", timepicker.getMinute());

                Intent intent = new Intent("it.proxima.prowebmobilityteam.choosetime.response");
                intent.putExtra("choosentime", choosenTime);
                intent.putExtra("from", bndl.getString("from"));
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dialog without title bar
        dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature only works before content is installed, and onCreateDialog runs before
        // the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart()
    {
        super.onStart();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


}
