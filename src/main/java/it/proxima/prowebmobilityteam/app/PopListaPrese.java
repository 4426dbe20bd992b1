/*
 * Shows a list of MisuratoreCensimento items in a popup window centred over the activity. When the
 * user taps one, it sends that item's matricola as a local broadcast and closes the popup. The
 * constructor builds everything up front. show and dismiss then open and close that same
 * PopupWindow and keep Helper's prese-popup flag in step with it.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

public class PopListaPrese
{
	private Activity ac;
	private PopupWindow pop;
	private View layout;
	private String header;
	private ListView listPrese;
	private ArrayList<MisuratoreCensimento> list;
	private ListaPreseAdapter preseAdapter;
	
	public PopListaPrese(Activity ac, ArrayList<MisuratoreCensimento> list)
	{
		this.ac = ac;
		this.list = list;
	    LayoutInflater inflater = (LayoutInflater) ac.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    // Inflated with no parent, so the popup's size comes from the PopupWindow built below
	    // rather than from the root layout's own parameters.
	    layout = inflater.inflate(R.layout.pop_lista_prese, null);
	    listPrese = (ListView) layout.findViewById(R.id.pop_lista_prese_listView);
	    preseAdapter = new ListaPreseAdapter(ac, R.layout.lista_prese_item, list);
	    listPrese.setAdapter(preseAdapter);
        // The listener reads preseAdapter, which is assigned just above. It calls dismiss, which
        // needs pop, but taps can only arrive after show, and pop is set by then.
        listPrese.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
        	
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Only receivers registered inside this app for this action string get the tapped
            	// item's matricola. The popup closes only after the send.
            	Intent rcv = new Intent("it.proxima.prowebmobilityteam.popprese.selected.misuratore");
				rcv.putExtra("matricolamisuratore", preseAdapter.getItem(position).getMatricolaMisuratore());
				// Send local broadcast
               	LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
            	dismiss();
            }
        });

		// Width wraps the list content and height matches the parent, so the list can use the full
		// height of the screen.
		pop = new PopupWindow(
	    layout, 
	    LayoutParams.WRAP_CONTENT,  
	    LayoutParams.MATCH_PARENT
	    );	    
	}
	
	public void show()
	{
		pop.showAtLocation(ac.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	    Helper.dimBehind(pop);
	    Helper.setPresePopupVisible(true);
	}
	
	public void dismiss()
	{
		pop.dismiss();
		Helper.setPresePopupVisible(false); 
	}
	
	public boolean isShowing()
	{
		return pop.isShowing();
	}
}
