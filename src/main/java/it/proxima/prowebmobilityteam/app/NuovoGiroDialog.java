/*
 * Collects input for a new reading round: a round number in an EditText and four dates picked
 * through DatePickerDialog. Each date button opens a picker whose "from" argument names the button
 * that asked. The public setters relabel those buttons with a date string supplied by whoever
 * calls them. Confirm broadcasts the "nuovo.giro" action and closes, and cancel only closes.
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NuovoGiroDialog extends DialogFragment {

    private Button inizioLetture;
    private Button fineLetture;
    private Button inizioRange;
    private Button fineRange;
    private EditText numgiro;
    private TextView cancel;
    private TextView confirm;
    private Dialog dialog;
    private Bundle args;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_nuovogiroletture,container,false);

        numgiro = (EditText) rootView.findViewById(R.id.dialog_nuovogiro_numerogiro_edittext);

        inizioLetture = (Button) rootView.findViewById(R.id.dialog_nuovogiro_rangedateletture_button_first);
        fineLetture = (Button) rootView.findViewById(R.id.dialog_nuovogiro_rangedateletture_button_last);
        inizioRange = (Button) rootView.findViewById(R.id.dialog_nuovogiro_rangedateconsumi_button_first);
        fineRange = (Button) rootView.findViewById(R.id.dialog_nuovogiro_rangedateconsumi_button_last);

        inizioLetture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The four buttons differ only in this value: "inizioletture", "fineletture",
                // "iniziorange" or "finerange". All of them show the picker under the same tag,
                // "choosedate".
                Bundle bndl = new Bundle();
                bndl.putString("from","inizioletture");
                DatePickerDialog dtp = new DatePickerDialog();
                dtp.setArguments(bndl);
                dtp.show(getFragmentManager(),"choosedate");
            }
        });

        fineLetture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bndl = new Bundle();
                bndl.putString("from","fineletture");
                DatePickerDialog dtp = new DatePickerDialog();
                dtp.setArguments(bndl);
                dtp.show(getFragmentManager(),"choosedate");
            }
        });

        inizioRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bndl = new Bundle();
                bndl.putString("from","iniziorange");
                DatePickerDialog dtp = new DatePickerDialog();
                dtp.setArguments(bndl);
                dtp.show(getFragmentManager(),"choosedate");
            }
        });

        fineRange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Bundle bndl = new Bundle();
                bndl.putString("from","finerange");
                DatePickerDialog dtp = new DatePickerDialog();
                dtp.setArguments(bndl);
                dtp.show(getFragmentManager(),"choosedate");
            }
        });

        cancel = (TextView) rootView.findViewById(R.id.dialog_nuovogiro_cancel);
        confirm = (TextView) rootView.findViewById(R.id.dialog_nuovogiro_confirm);


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchManageGiro();
            }
        });

        return rootView;
    }

    private void launchManageGiro() {
        // The intent has no extras, so the number typed in and the dates on the buttons are not
        // sent with it.
        Intent rcv = new Intent("it.proxima.prowebmobilityteam.nuovo.giro");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rcv);
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before content is added to the window, and
        // onCreateDialog runs before that happens.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Full screen width, with height following the content, unlike the full-screen map
            // dialog.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * The buttons are assigned in onCreateView, so these setters must only be called after the
     * view exists.
     */
    public void setRangeDateLettureFirst(String data) {
        inizioLetture.setText(data);
    }

    public void setRangeDateLettureLast(String data) {
       fineLetture.setText(data);
    }

    public void setRangeDateConsumiFirst(String data) {
        inizioRange.setText(data);
    }

    public void setRangeDateConsumiLast(String data) {
        fineRange.setText(data);
    }

}
