/*
 * Shows a grid of draggable items beside a drop area and builds a labelled pipe view wherever
 * plain-text JSON item data is dropped. onCreateView locks the screen to portrait.
 * onActivityCreated then finds the views, attaches an empty adapter and the drag listener, and
 * fills the grid through initialize. For a drop, the listener reads the JSON's title and
 * direction, picks a horizontal or vertical image and label, and clamps the position near the drop
 * area's edges before adding the view. Each onResume registers a local broadcast receiver for
 * three actions; onPause unregisters it and calls haltAll on a new Connection.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvaDragDropFragment extends Fragment{
    private Activity ac;
    private Pref pref;
    private InnerDb innerDb;
    private RelativeLayout relativeLayout;
    private GridView gridView;
    private ProvaDragDropAdapter adapter;
    private ArrayList<ProvaDragDropItem> inRoomList;
    private BroadcastReceiver mainBR;

    /**
     * Portrait is requested before the layout is inflated, so the drop-margin arithmetic below
     * always runs against the portrait size of the drop area.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return inflater.inflate(R.layout.prova_dragdrop_main, container, false);
    }

    /**
     * getView() is already set when this runs. The adapter must exist before initialize() adds
     * items to it, so the order of steps matters.
     */
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        ac = getActivity();
        pref = new Pref(ac);
        innerDb = new InnerDb(ac);
        inRoomList = new ArrayList<>();
        relativeLayout = (RelativeLayout) getView().findViewById(R.id.prova_dragdrop_main_framelayout);
        gridView = (GridView) getView().findViewById(R.id.prova_dragdrop_main_gridView);
        // The adapter starts with an empty list; initialize() fills it once the listener is
        // attached.
        adapter = new ProvaDragDropAdapter(ac, R.layout.prova_dragdrop_item, new ArrayList<ProvaDragDropItem>());
        gridView.setAdapter(adapter);

        // Only the enclosing RelativeLayout listens, so drops are placed relative to its top-left
        // corner.
        relativeLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Only drags that carry text/plain are accepted. Returning false means
                        // this view stops getting location and drop events for that drag.
                        if(event.getClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)){
                            return true;
                        }else{
                            return false;
                        }

                    // Returning true for these intermediate events keeps the view taking part in
                    // the drag without any visual feedback.
                    case DragEvent.ACTION_DRAG_LOCATION:
                        return true;

                    case DragEvent.ACTION_DRAG_ENTERED:
                        return true;

                    case DragEvent.ACTION_DRAG_EXITED:
                        return true;

                    case DragEvent.ACTION_DROP:
                        // The local state is expected to be the dragged View; its width and height
                        // centre the new view on the drop point.
                        View view = (View) event.getLocalState();
                        ClipData clipData = event.getClipData();
                        // Only the first clip item is read. Its text must be JSON with "title" and
                        // "direction" keys, as ProvaDragDropItem.getDragDropItemData produces.
                        ClipData.Item item = clipData.getItemAt(0);
                        CharSequence dragData = item.getText();

                        try{
                            // Malformed text or a missing key throws JSONException, which is
                            // caught below. Nothing is added, but the drop still returns true.
                            JSONObject itemData = new JSONObject(dragData.toString());
                            String direction = itemData.getString("direction");
                            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            RelativeLayout tmpRel = new RelativeLayout(ac);
                            // "left" and "right" count as horizontal; any other direction string,
                            // such as "top" or "bottom", gets the vertical image and a
                            // VeticalTextView.
                            tmpRel.setGravity(direction.equals("left") || direction.equals("right") ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
                            ImageView tmpImg = new ImageView(ac);
                            tmpImg.setImageResource(direction.equals("left") || direction.equals("right") ? R.drawable.tubo : R.drawable.tubo_vertical);
                            tmpImg.setScaleType(ImageView.ScaleType.CENTER);
                            RelativeLayout.LayoutParams txtparams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            txtparams.addRule(RelativeLayout.CENTER_IN_PARENT);
                            TextView tmpText = direction.equals("left") || direction.equals("right") ? new TextView(ac) : new VeticalTextView(ac, null);
                            tmpText.setText(itemData.getString("title"));
                            tmpText.setTextColor(Color.BLACK);
                            tmpText.setLayoutParams(txtparams);
                            tmpText.setGravity(Gravity.CENTER);
                            tmpRel.addView(tmpImg);
                            tmpRel.addView(tmpText);

                            // Each axis is clamped. Example: with a drop area 1000 wide and an
                            // image 200 wide, x=900 (>800) gives leftMargin 790, and x=150 (<180)
                            // gives 5. With a dragged view 100 wide, x=500 gives 500-50=450.
                            if(itemData.getString("direction").equals("left") || itemData.getString("direction").equals("right")){
                                if((int) event.getX() > (relativeLayout.getWidth() - tmpImg.getDrawable().getIntrinsicWidth())){
                                    lparams.leftMargin = relativeLayout.getWidth() - tmpImg.getDrawable().getIntrinsicWidth() - 10;
                                }else if((int) event.getX() < tmpImg.getDrawable().getIntrinsicWidth() - 20){
                                    lparams.leftMargin = 5;
                                }else{
                                    lparams.leftMargin = (int) event.getX() - (view.getWidth() / 2);
                                }
                                // Example with an area 1500 high and an image 100 high: y=1450
                                // (>1400) gives topMargin 1390, y=50 (<100) gives 5, and y=700
                                // with a view 60 high gives 700-30+20=690.
                                if((int) event.getY() > (relativeLayout.getHeight() - tmpImg.getDrawable().getIntrinsicHeight())){
                                    lparams.topMargin = relativeLayout.getHeight() - tmpImg.getDrawable().getIntrinsicHeight() - 10;
                                }else if((int) event.getY() < (tmpImg.getDrawable().getIntrinsicHeight())){
                                    lparams.topMargin = 5;
                                }else{
                                    lparams.topMargin = (int) event.getY() - (view.getHeight() / 2) + 20;
                                }
                            }else{
                                // The vertical case mirrors the horizontal one. Here the low-x
                                // threshold has no -20, the low-y threshold does, and the +20
                                // offset moves from topMargin to leftMargin.
                                if((int) event.getX() > (relativeLayout.getWidth() - tmpImg.getDrawable().getIntrinsicWidth())){
                                    lparams.leftMargin = relativeLayout.getWidth() - tmpImg.getDrawable().getIntrinsicWidth() - 10;
                                }else if((int) event.getX() < tmpImg.getDrawable().getIntrinsicWidth()){
                                    lparams.leftMargin = 5;
                                }else{
                                    lparams.leftMargin = (int) event.getX() - (view.getWidth() / 2) + 20;
                                }
                                if((int) event.getY() > (relativeLayout.getHeight() - tmpImg.getDrawable().getIntrinsicHeight())){
                                    lparams.topMargin = relativeLayout.getHeight() - tmpImg.getDrawable().getIntrinsicHeight() - 10;
                                }else if((int) event.getY() < (tmpImg.getDrawable().getIntrinsicHeight() - 20)){
                                    lparams.topMargin = 5;
                                }else{
                                    lparams.topMargin = (int) event.getY() - (view.getHeight() / 2);
                                }
                            }
                            // With no alignment rules, these margins are offsets from the drop
                            // area's top-left corner.
                            tmpRel.setLayoutParams(lparams);
                            relativeLayout.addView(tmpRel);

                            Toast.makeText(ac, "Dragged data is " + dragData.toString(), Toast.LENGTH_LONG).show();
                            Toast.makeText(ac, "Coords: " + event.getX() + " x " + event.getY() + " y", Toast.LENGTH_LONG).show();
                            Log.d("Drop coords", event.getX() + " x " + event.getY() + " y");

                        }catch(JSONException e){
                            e.printStackTrace();
                        }
                        // Returning true makes event.getResult() true in ACTION_DRAG_ENDED, even
                        // when JSON parsing failed.
                        return true;

                    // getResult() reports whether the view that got the drop returned true.
                    // invalidate() redraws the listener's view.
                    case DragEvent.ACTION_DRAG_ENDED: {
                        v.invalidate();
                        final boolean result = event.getResult();
                        if (result) {
                            Toast.makeText(ac, "The drop was handled.", Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(ac, "The drop didn't work.", Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;

                    // Unknown actions are logged and fall through to return false.
                    default:
                        Log.e("DragDrop Example", "Unknown action type received by OnDragListener.");
                        break;
                }
                return false;
            }
        });

        initialize();
    }

    /**
     * Builds 23 fixed items, each with both ids set to 0, and appends them to the adapter in this
     * order.
     */
    private void initialize(){
        ArrayList<ProvaDragDropItem> itemlist = new ArrayList<>();
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 12", "Chiusa semplice verso nord", "left"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 14", "Chiusa semplice verso nord", "right"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 15", "Chiusa semplice verso nord", "top"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 16", "Chiusa semplice verso nord", "bottom"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "right"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "top"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "left"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "right"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "left"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "top"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "right"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "left"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "top"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "top"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "left"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "top"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "left"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "bottom"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "top"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "left"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "bottom"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "left"));
        itemlist.add(new ProvaDragDropItem(0,0,"Chiave da 20", "Chiusa semplice verso nord", "bottom"));
        adapter.addAll(itemlist);
        adapter.notifyDataSetChanged();
    }

    /**
     * Registration here pairs with the unregister in onPause, so the receiver is only active while
     * the fragment is resumed.
     */
    public void onResume(){
        super.onResume();
        initLocalReceiver();
    }

    public void onPause(){
        super.onPause();
        // Removes mainBR from all three filters it was registered under.
        LocalBroadcastManager.getInstance(ac).unregisterReceiver(mainBR);

        Connection db = new Connection();
        db.haltAll();
    }


    /**
     * A new receiver object is created on each resume; the previous one was already unregistered
     * in onPause.
     */
    private void initLocalReceiver(){
        mainBR = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent){
                String action = intent.getAction();

                // String.matches treats the action as a regular expression, so each dot matches
                // any character. Only the three registered actions are delivered anyway.
                if(action.matches("prova.prova.prova")){

                }else if(action.matches("prova.prova.prove")){

                }else if(action.matches("it.proxima.prowebmobilityteam.connection.notavailable")){

                }
            }
        };

        restoreBroadCastIntents();
    }

    /**
     * The same receiver is registered three times, once for each action, so one unregisterReceiver
     * call removes all three.
     */
    private void restoreBroadCastIntents(){
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("it.proxima.prowebmobilityteam.connection.notavailable"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("prova.prova.prova"));
        LocalBroadcastManager.getInstance(ac).registerReceiver(mainBR, new IntentFilter("prova.prova.prove"));
    }

}
