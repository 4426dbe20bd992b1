/*
 * Presents MisuratoreCensimento search results in a centred popup. Tapping a row broadcasts that
 * row's matricola inside the app and closes the popup. All views, the adapter and the PopupWindow
 * are created in the constructor, so show, dismiss and isShowing act only on that one window. show
 * sets Helper's search-popup flag and dismiss clears it.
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

public class PopSearchMisuratori
{
	private Activity ac;
	private PopupWindow pop;
	private View layout;
	private String header;
	private ListView listMisuratori;
	private ArrayList<MisuratoreCensimento> list;
	private SearchMisuratoriAdapter searchAdapter;
	
	public PopSearchMisuratori(Activity ac, ArrayList<MisuratoreCensimento> list)
	{
		this.ac = ac;
		this.list = list;
	    LayoutInflater inflater = (LayoutInflater) ac.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    // Inflated with a null root, so the layout's own root parameters are ignored and the
	    // window size set below applies.
	    layout = inflater.inflate(R.layout.pop_search_misuratori, null);
	    listMisuratori = (ListView) layout.findViewById(R.id.pop_search_misuratori_listView);
	    searchAdapter = new SearchMisuratoriAdapter(ac, R.layout.list_search_misuratori_item, list);
	    listMisuratori.setAdapter(searchAdapter);
        // searchAdapter is assigned before this listener is attached, and dismiss relies on pop,
        // which exists by the time any row can be tapped.
        listMisuratori.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
        	
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// The action string differs from the one PopListaPrese sends while the extra key
            	// is the same, so a receiver can tell a search pick from a prese pick by the
            	// action alone.
            	Intent rcv = new Intent("it.proxima.prowebmobilityteam.search.misuratore");
				rcv.putExtra("matricolamisuratore", searchAdapter.getItem(position).getMatricolaMisuratore());
				// Send local broadcast
               	LocalBroadcastManager.getInstance(ac).sendBroadcast(rcv);
            	dismiss();
            }
        });

		pop = new PopupWindow(
	    layout, 
	    LayoutParams.WRAP_CONTENT,  
	    LayoutParams.MATCH_PARENT
	    );	    
	}
	
	public void show()
	{
		// Anchored to the decor view with zero offsets, so Gravity.CENTER centres the popup on the
		// activity's window. Helper.dimBehind is handed the popup only once it is showing.
		pop.showAtLocation(ac.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	    Helper.dimBehind(pop);
	    Helper.setSearchPopupVisible(true);
	}
	
	public void dismiss()
	{
		// Dismissing here also clears the search-popup flag, whether the popup closes through a
		// tap or through a caller.
		pop.dismiss();
		Helper.setSearchPopupVisible(false); 
	}
	
	public boolean isShowing()
	{
		return pop.isShowing();
	}
}
