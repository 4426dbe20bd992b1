/*
 * Lets the user pick one geographic point on a full-screen hybrid map and returns it through a
 * local broadcast. A point can come from four sources: a map tap, a marker drag, a one-shot
 * location fix started from the my-location button, or coordinates passed in the arguments. Each
 * source writes choosenPoint, and all except the drag move the single marker through renderMarker.
 * A fix request holds a wake lock and keeps a listener registered until one of three things
 * happens: the fix arrives, a tap or drag replaces it, or the dialog closes. Each of these
 * unregisters the listener and releases the lock. Confirm sends the point only when one is set,
 * and every close also sends a separate dismiss broadcast.
 */
package it.proxima.prowebmobilityteam.app;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Acts as the map's OnMapReadyCallback, so the getMapAsync(this) call in onCreateView leads to
 * onMapReady once the map has loaded.
 */
public class MapChooseDialog extends DialogFragment implements OnMapReadyCallback {

    private MapFragment mapFragment;
    private GoogleMap map;
    private Marker marker;
    private Button confirm;
    /**
     * Arguments bundle. onMapReady reads "latitudine"/"longitudine" for a saved point and
     * "lastlatitudine"/"lastlongitudine" for a starting camera position, and renderMarker reads
     * "numeropresa" for the marker title.
     */
    private Bundle bndl;
    private Dialog dialog;
    /**
     * The point sent on confirm. It stays null until a tap, drag, fix or argument coordinates set
     * it, and each of these overwrites it, so the latest source wins.
     */
    private LatLng choosenPoint;
    private LocationManager lm;
    /**
     * The listener registered for the pending fix. It is replaced on each my-location press, and
     * every removeUpdates(ll) call depends on this field naming the currently registered listener.
     */
    private LocationListener ll;
    private Criteria criteria;
    private FusedLocationProviderApi mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dialog_map_choose,container,false);

        // onMapReady and renderMarker call methods on this bundle directly, so the dialog must be
        // shown with arguments set.
        bndl = getArguments();

        // The map fragment is looked up in the activity's fragment manager, not a child manager,
        // which is why onDestroyView removes it from that manager explicitly.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.field_map_dialog_mapfrag);
        mapFragment.getMapAsync(this);

        lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        ll = new MyLocationListener();
        // Provider selection for requestLocationUpdates in startLocalizationNow: fine and high
        // horizontal and vertical accuracy, high power and cost allowed, no altitude, speed or
        // bearing needed.
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_HIGH);
        criteria.setAltitudeRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);
        criteria.setBearingRequired(false);
        criteria.setHorizontalAccuracy(Criteria.ACCURACY_HIGH);
        criteria.setVerticalAccuracy(Criteria.ACCURACY_HIGH);


        confirm = (Button) rootView.findViewById(R.id.map_dialog_save_button);

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a location permission onMapReady installs no tap or button listeners, so
                // choosenPoint stays null and only this toast appears, with the dialog left open.
                if(choosenPoint==null) {
                    Toast.makeText(getActivity(),
                            "E' necessario toccare un punto sulla mappa oppure il tasto per la localizzazione automatica prima di confermare",
                            Toast.LENGTH_SHORT).show();
                }
                else {
                    // The extras are doubles. dismiss() then triggers onDismiss, so receivers get
                    // this coordinate broadcast before the ".dismiss" one.
                    Intent rcv = new Intent("it.proxima.prowebmobilityteam.coordinate");
                    rcv.putExtra("latitudine",choosenPoint.latitude);
                    rcv.putExtra("longitudine",choosenPoint.longitude);
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rcv);
                    dismiss();
                }
            }
        });


        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = super.onCreateDialog(savedInstanceState);
        // A window feature must be requested before content is added. onCreateDialog runs before
        // the view from onCreateView is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The dialog window exists by onStart, and it is stretched to fill the screen in both
            // directions.
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        getFragmentManager().beginTransaction().remove(mapFragment).commit();
        super.onDestroyView();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops any pending fix while a location permission is held, then notifies listeners of
        // the ".dismiss" action. This happens on every close, confirmed or not.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            lm.removeUpdates(ll);
        }
        lasciaDormire();
        Intent rcv = new Intent("it.proxima.prowebmobilityteam.coordinate.dismiss");
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rcv);
        super.onDismiss(dialog);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomGesturesEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setScrollGesturesEnabled(true);
        map.getUiSettings().setMapToolbarEnabled(true);
        map.setMapType(GoogleMap.MAP_TYPE_HYBRID);

        // All listeners and the argument handling below depend on this permission. Without it the
        // map only displays, taps do nothing and argument coordinates are ignored.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {

            map.setMyLocationEnabled(true);
            map.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    startLocalizationNow();
                    // Returning false keeps the map's default behaviour of moving the camera to
                    // the current location, alongside the fix request started here.
                    return false;
                }
            });
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    choosenPoint = latLng;
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        // Cancels any pending fix so a late one cannot replace the point just
                        // tapped.
                        lm.removeUpdates(ll);
                        lasciaDormire();
                        renderMarker(choosenPoint);
                    }
                }
            });
            // Saved coordinates take precedence: they set choosenPoint and place the marker, so
            // confirm works at once. The last-known pair only moves the camera to zoom 21 and
            // leaves choosenPoint null.
            if(bndl.containsKey("latitudine") && bndl.containsKey("longitudine")) {
                choosenPoint = new LatLng(bndl.getDouble("latitudine"), bndl.getDouble("longitudine"));
                renderMarker(choosenPoint);
            }
            else if(bndl.containsKey("lastlatitudine") && bndl.containsKey("lastlongitudine")) {
                LatLng lastPoint = new LatLng(bndl.getDouble("lastlatitudine"), bndl.getDouble("lastlongitudine"));
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(lastPoint, 21));
            }

        }

    }

    /**
     * Acquires the wake lock first; onLocationChanged releases it once a fix arrives. If GPS is
     * off, the location settings open instead and the lock is released, and the user must press
     * the button again after enabling it.
     */
    private void startLocalizationNow() {
        tieniSveglio();
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED) {
            // lm is fetched again here, although onCreateView already set it.
            lm = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                getActivity().startActivity(myIntent);
                lasciaDormire();
            }
            else {
                // A fix still pending from an earlier press is replaced by this one.
                lm.removeUpdates(ll);
                ll = new MyLocationListener();
                // Requests updates every 1000 ms or 1 m, with the provider chosen by criteria. The
                // null looper delivers callbacks on the calling thread's looper.
                lm.requestLocationUpdates(1000, 1.0f, criteria, ll, null);
            }
        }
    }

    /**
     * Keeps a single marker: the first call creates it titled "Presa n°: " plus the numeropresa
     * argument and makes it draggable, and later calls only move it.
     */
    private void renderMarker(LatLng point) {
        if(marker==null) {
            marker = map.addMarker(new MarkerOptions()
                    .position(point)
                    .title("Presa n\u00B0: " + bndl.getString("numeropresa")));

            marker.setDraggable(true);

            // Registered once, together with the marker. Dragging updates choosenPoint but does
            // not call renderMarker, so the camera stays where it is.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }

                @Override
                public void onMarkerDrag(Marker marker) {

                }

                @Override
                public void onMarkerDragEnd(Marker marker) {
                    choosenPoint = marker.getPosition();
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED
                            || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        // As with a tap, a dragged position cancels a pending fix so the fix
                        // cannot move the marker afterwards.
                        lm.removeUpdates(ll);
                        lasciaDormire();
                    }

                }
            });
        }
        else {
            marker.setPosition(point);
        }

        marker.showInfoWindow();
        // Zoom 21 frames the point very closely, matching the zoom used for the last-known
        // position.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(point, 21));

    }


    /**
     * One-shot listener: the first fix places the marker, becomes choosenPoint, unregisters and
     * releases the wake lock.
     */
    private final class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {

                renderMarker(new LatLng(loc.getLatitude(), loc.getLongitude()));
                choosenPoint = new LatLng(loc.getLatitude(), loc.getLongitude());
                // ll refers to this instance because startLocalizationNow assigns it before
                // registering.
                lm.removeUpdates(ll);
                lasciaDormire();
            }

        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }


    /**
     * FULL_WAKE_LOCK keeps the screen and CPU on while waiting for a fix. Each call releases the
     * previous lock and stores a newly acquired one in wakeLock.
     */
    private void tieniSveglio(){
        lasciaDormire();
        powerManager = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK,
                "SynchronizingCensimento");
        wakeLock.acquire();
        Log.d("Wake","aquired");
    }

    /**
     * Can be called at any time: it does nothing when no lock exists or the lock is no longer
     * held, though it still logs "released".
     */
    private void lasciaDormire(){
        if(wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        Log.d("Wake","released");
    }
}
