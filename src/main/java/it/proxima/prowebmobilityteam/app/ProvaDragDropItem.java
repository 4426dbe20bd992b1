/*
 * Holds one draggable item: two inner-database ids, title, description, direction and an optional
 * bitmap icon. getDragDropItemData turns it into the JSON whose "title" and "direction" keys the
 * drop handler reads.
 */
package it.proxima.prowebmobilityteam.app;

import android.graphics.Bitmap;

import org.json.JSONException;
import org.json.JSONObject;

public class ProvaDragDropItem{
    private String title;
    private String description;
    private String direction;
    private int idDragDropItemInnerDb;
    private int idStanzettaInnerDb;
    /**
     * Not set by the constructor; stays null until setIcon is called.
     */
    private Bitmap icon;

    public ProvaDragDropItem(int idDragDropItemInnerDb, int idStanzettaInnerDb, String title, String description, String direction){
        this.idDragDropItemInnerDb = idDragDropItemInnerDb;
        this.idStanzettaInnerDb = idStanzettaInnerDb;
        this.title = title;
        this.description = description;
        this.direction = direction;
    }

    public int getIdDragDropItemInnerDb(){
        return idDragDropItemInnerDb;
    }

    public void setIdDragDropItemInnerDb(int idDragDropItemInnerDb){
        this.idDragDropItemInnerDb = idDragDropItemInnerDb;
    }

    public int getIdStanzettaInnerDb(){
        return idStanzettaInnerDb;
    }

    public void setIdStanzettaInnerDb(int idStanzettaInnerDb){
        this.idStanzettaInnerDb = idStanzettaInnerDb;
    }

    public String getTitle(){
        return title;
    }

    public void setTitle(String title){
        this.title = title;
    }

    public String getDescription(){
        return description;
    }

    public void setDescription(String description){
        this.description = description;
    }

    public String getDirection(){
        return direction;
    }

    public void setDirection(String direction){
        this.direction = direction;
    }

    public Bitmap getIcon(){
        return icon;
    }

    public void setIcon(Bitmap icon){
        this.icon = icon;
    }


    /**
     * Both ids are stored as strings, and the two id keys differ in case, so readers must use the
     * exact key names. With Android's org.json, putting a null value removes the key, so a null
     * title or direction leaves it out, and the drop handler's getString then throws.
     */
    public JSONObject getDragDropItemData(){
        JSONObject itemData = new JSONObject();
        try{
            itemData.put("title", title);
            itemData.put("description", description);
            itemData.put("direction", direction);
            itemData.put("iddragdropiteminnerdb", "" + idDragDropItemInnerDb);
            itemData.put("idStanzettaInnerDb", "" + idStanzettaInnerDb);
        }catch(JSONException e){
            e.printStackTrace();
        }
        return itemData;
    }
}
