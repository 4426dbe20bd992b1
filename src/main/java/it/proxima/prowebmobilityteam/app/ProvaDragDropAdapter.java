/*
 * Binds ProvaDragDropItem rows to a list item layout that shows a title and a pipe image whose
 * orientation follows the item's direction. Touching the image starts a drag that carries the
 * item's data as plain text and passes the touched view as local state, so a drop target can read
 * either one.
 */
package it.proxima.prowebmobilityteam.app;

import android.content.ClipData;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ProvaDragDropAdapter extends ArrayAdapter<ProvaDragDropItem> {

    private Context context;
    private ArrayList<ProvaDragDropItem> items;
    private Pref pref;
    private PopupMenu poppi;

    /**
     * Cached child views for a recycled row, kept in the row's tag so that findViewById runs only
     * when the row is first inflated.
     */
    private class Holder
    {
        TextView title;
        ImageView img;
        RelativeLayout mainRel;
    }

    public ProvaDragDropAdapter(Context context, int textViewResourceId,
                  ArrayList<ProvaDragDropItem> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
        this.items = objects;
        pref = new Pref(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        Holder holder = null;

        if(v==null){

            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.prova_dragdrop_item, parent, false);

            holder = new Holder();
            holder.title = (TextView) v.findViewById(R.id.prova_dragdrop_item_title);
            holder.img = (ImageView) v.findViewById(R.id.prova_dragdrop_item_icon);
            holder.mainRel = (RelativeLayout) v.findViewById(R.id.prova_dragdrop_item_relativelayout);

            v.setTag(holder);
        }else
        {
            holder = (Holder)v.getTag();
        }

        final ProvaDragDropItem row = items.get(position);

        holder.title.setText(row.getTitle());
        // The vertical pipe is the default. Only the directions "left" and "right" switch to the
        // horizontal image; every other value stays vertical.
        int imageId = R.drawable.tubo_vertical;

        if(row.getDirection().equals("left") || row.getDirection().equals("right"))
        {
            imageId = R.drawable.tubo;
        }

        holder.img.setImageResource(imageId);

        // The listener is set again on every bind, so a recycled view always drags the row
        // currently at this position. The drag starts on ACTION_DOWN with the "jinfo" label, and
        // returning false leaves the event unconsumed for other handlers.
        holder.img.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    ClipData dragData = ClipData.newPlainText("jinfo", row.getDragDropItemData().toString());

                    v.startDrag(dragData, new View.DragShadowBuilder(v), v, 0);
                }

                return false;
            }
        });

        return v;

    }
}
