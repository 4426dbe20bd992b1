/*
 * Shows a customer list in a PopupWindow at the top of the activity window. Tapping a row sends a
 * local broadcast with action "it.proxima.prowebmobilityteam.selectfromlista" and the entry's
 * idutenzainnerdb extra, then closes the popup. showLista and dismissLista keep a popup-visible
 * flag in Helper in step with the window.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class ListaUtenzePopup {

    private Activity ac;

    private Pref pref;

    /**
     * Builds the popup views and wires them once; utenzaposition is the row the list scrolls to.
     */
    public ListaUtenzePopup(Activity activ, ArrayList<UtenzaGiro> tmpList, int utenzaposition) {

        ac = activ;
        pref = new Pref(activ);
        innerDb = new InnerDb(activ);

        this.listaUtenze = tmpList;
        this.utenzaposition = utenzaposition;

        LayoutInflater inflater = (LayoutInflater)ac.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layout = inflater.inflate(R.layout.popup_lista_utenzegiro, null);
        // The last argument makes the popup not focusable.
        popupWin = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWin.setAnimationStyle(R.style.AnimationPopup);

        utenzeLister = (ListView)layout.findViewById(R.id.lista_utenzegiro_popup_utenze_listview);
        backArrow = (ImageView)layout.findViewById(R.id.lista_utenzegiro_popup_close_imageview);
        listaHeader = (TextView)layout.findViewById(R.id.lista_utenzegiro_popup_header_textview);
        initialize();
    }

    /**
     * Builds a new adapter over listaUtenze each time it runs, so the header count and the rows
     * match the list as it is at that moment. It also scrolls back to utenzaposition.
     */
    private void initialize() {

        listaAdapter = new ListaUtenzePopupAdapter(ac, R.layout.listapopup_utenzegiro_item, listaUtenze);
        utenzeLister.setAdapter(listaAdapter);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissLista();
            }
        });

        listaHeader.setText("Lista Utenze (" + listaAdapter.getCount() + ")");

        utenzeLister.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Receivers registered for this action with LocalBroadcastManager in the same app
                // get the id of the tapped entry.
                Intent rcv = new Intent("it.proxima.prowebmobilityteam.selectfromlista");
                rcv.putExtra("idutenzainnerdb", listaAdapter.getItem(i).getIdUtenzaInnerDb());

                LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);

                dismissLista();
            }
        });

        utenzeLister.setSelection(utenzaposition);
    }

    /**
     * Calls initialize again after showing, so the list is rebuilt and scrolled to utenzaposition
     * each time the popup opens.
     */
    public void showLista() {

        popupWin.showAtLocation(ac.getWindow().getDecorView(), Gravity.TOP, 0, 0);
        Helper.setListaPopupVisible(true);
        initialize();
    }

    /**
     * Clears the Helper flag set by showLista, whether the popup closes through the back arrow or
     * a row tap.
     */
    public void dismissLista() {

        popupWin.dismiss();
        Helper.setListaPopupVisible(false);
    }

    public boolean isShowing() {

        return popupWin.isShowing();
    }

    private InnerDb innerDb;

    private ArrayList<UtenzaGiro> listaUtenze;

    private TextView listaHeader;
    private ImageView backArrow;

    private PopupWindow popupWin;
    private View layout;

    private ListView utenzeLister;

    private ListaUtenzePopupAdapter listaAdapter;
    private int utenzaposition;
}
