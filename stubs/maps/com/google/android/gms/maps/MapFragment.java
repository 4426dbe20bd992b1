/*
 * Stand-in for Google Play services' map (play-services-maps), which draws the map through Google Play
 * services on a device and cannot run here. It keeps only the members that MapChooseDialog calls.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/** Shows one GoogleMap: a plain field with the marker as a red dot and the location button as a blue square. */
public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext());
    }

    /** Hands the map to the callback on the main thread, as the real fragment does once the map is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private final class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0xC8, 0xE6, 0xC9));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (map.onTouch(event, getWidth(), getHeight()))
                invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (map.getMarker() != null) {
                float[] p = map.toPoint(map.getMarker().getPosition(), getWidth(), getHeight());
                paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
                canvas.drawCircle(p[0], p[1], GoogleMap.TOUCH_SIZE / 2f, paint);
            }
            if (map.showsLocationButton()) {
                paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
                canvas.drawRect(getWidth() - GoogleMap.TOUCH_SIZE, 0, getWidth(), GoogleMap.TOUCH_SIZE, paint);
            }
        }
    }
}
