/*
 * Stand-in for Google Play services' map (play-services-maps), which draws the map through Google Play
 * services on a device and cannot run here. It keeps only the members that MapChooseDialog calls.
 */
package com.google.android.gms.maps;

import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A flat map: the view's centre shows the camera's target, and a pixel spans 360 / (256 * 2^zoom)
 * degrees either way. Taps reach the map-click listener, a touch that starts on the marker drags
 * it, and the location button (top right, while enabled) reaches its listener.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    /** Side of the location button and the distance within which a touch takes the marker, in px. */
    static final int TOUCH_SIZE = 48;

    private final UiSettings uiSettings = new UiSettings();
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private LatLng cameraTarget = new LatLng(0, 0);
    private float zoom = 2;
    private Marker marker;
    private boolean dragging;
    private OnMapClickListener onMapClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnMyLocationButtonClickListener onMyLocationButtonClickListener;

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        onMyLocationButtonClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        marker = new Marker(options);
        return marker;
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.target;
        zoom = update.zoom;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    boolean showsLocationButton() {
        return myLocationEnabled && uiSettings.myLocationButtonEnabled;
    }

    Marker getMarker() {
        return marker;
    }

    private double degreesPerPixel() {
        return 360.0 / (256.0 * Math.pow(2, zoom));
    }

    LatLng toLatLng(float x, float y, int width, int height) {
        double d = degreesPerPixel();
        return new LatLng(cameraTarget.latitude - (y - height / 2f) * d, cameraTarget.longitude + (x - width / 2f) * d);
    }

    float[] toPoint(LatLng point, int width, int height) {
        double d = degreesPerPixel();
        return new float[]{(float) (width / 2f + (point.longitude - cameraTarget.longitude) / d),
                (float) (height / 2f - (point.latitude - cameraTarget.latitude) / d)};
    }

    /** Handles a touch on the map's view of the given size; true when the view should redraw. */
    boolean onTouch(MotionEvent event, int width, int height) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                if (marker != null && marker.isDraggable()) {
                    float[] p = toPoint(marker.getPosition(), width, height);
                    dragging = Math.abs(p[0] - x) <= TOUCH_SIZE && Math.abs(p[1] - y) <= TOUCH_SIZE;
                    if (dragging && onMarkerDragListener != null)
                        onMarkerDragListener.onMarkerDragStart(marker);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    marker.setPosition(toLatLng(x, y, width, height));
                    if (onMarkerDragListener != null)
                        onMarkerDragListener.onMarkerDrag(marker);
                }
                return dragging;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    marker.setPosition(toLatLng(x, y, width, height));
                    if (onMarkerDragListener != null)
                        onMarkerDragListener.onMarkerDragEnd(marker);
                } else if (showsLocationButton() && x >= width - TOUCH_SIZE && y <= TOUCH_SIZE) {
                    if (onMyLocationButtonClickListener != null)
                        onMyLocationButtonClickListener.onMyLocationButtonClick();
                } else if (onMapClickListener != null) {
                    onMapClickListener.onMapClick(toLatLng(x, y, width, height));
                }
                return true;
            default:
                return false;
        }
    }
}
