/*
 * Shows a full-screen camera dialog that previews the camera on a SurfaceView, takes a picture
 * stamped with a date and time, and saves it as a PNG named after the user position and that date
 * and time. onCreateView reads the arguments to choose one of three modes: an attempt already in
 * InnerDb ("idtentativo"), an unsaved attempt whose photo is replaced ("tentativoposition" with
 * "fotopath"), or a new attempt. The surface callbacks open and release the camera, the shutter
 * button hands each shot to rawCallback, and the save link runs SalvaFoto, which writes the file,
 * reports through a local broadcast and closes the dialog.
 */
package it.proxima.prowebmobilityteam.app;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback so the camera's life follows the preview surface: it is opened
 * in surfaceCreated and released in surfaceDestroyed.
 */
public class ScattaPhotoDialog extends DialogFragment implements SurfaceHolder.Callback{
    private Dialog dialog;

    //LAYOUT
    private Button scatta;
    private TextView salvaFoto;
    private SurfaceView cameraSurface;
    private ImageView anteprimaScatto;

    private InnerDb innerDb;

    /**
     * Fragment arguments. They must hold "idutenzainnerdb", and the optional keys choose the mode
     * in onCreateView, in rawCallback and in SalvaFoto.
     */
    private Bundle bndl;
    /**
     * Loaded only in the "idtentativo" mode. SalvaFoto sets its photo path and writes it back to
     * the database.
     */
    private TentativoLettura tentativo;
    /**
     * Image that the save link writes. It starts as the stored photo, if there is one, and each
     * new stamped shot replaces it. It stays null until one of these exists, which the save link
     * checks.
     */
    private Bitmap currentBitmap;

    private Camera camera;
    private SurfaceHolder surfaceHolder;

    /**
     * Created in SalvaFoto.onPreExecute and dismissed in onPostExecute.
     */
    private ProgressDialog pdiag;

    /**
     * Its LtUtPosiz is the first part of the saved file name.
     */
    private UtenzaGiro utenza;

    /**
     * File-name parts "ddMMyyyy" and "HHmm", set by setNameDateTime for a loaded photo or by
     * rawCallback for a new shot. dateTimeFoto is the "dd-MM-yyyy HH:mm:ss" stamp drawn on the
     * picture, and only rawCallback sets it.
     */
    private String dateFoto;
    private String timeFoto;
    private String dateTimeFoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = inflater.inflate(R.layout.dialog_takephoto, container, false);

        bndl = getArguments();
        innerDb = new InnerDb(getActivity());

        // The user is loaded first because getOutputMediaFile needs its position for every file
        // name.
        utenza = innerDb.getUtenzaGiro(bndl.getInt("idutenzainnerdb"));

        //INIZIALIZZO I LAYOUT
        scatta = (Button) rootView.findViewById(R.id.takephoto_dialog_scatta_button);
        salvaFoto = (TextView) rootView.findViewById(R.id.takephoto_dialog_salvafoto_textview);
        cameraSurface = (SurfaceView) rootView.findViewById(R.id.takephoto_dialog_fotosurface_surfaceview);
        anteprimaScatto = (ImageView) rootView.findViewById(R.id.takephoto_dialog_anteprima_imageview);


        if (bndl.containsKey("idtentativo")){ //Carica la foto del tentativo se esiste già
            tentativo = innerDb.getTentativoLettura(bndl.getInt("idtentativo"));
            // With no stored photo, currentBitmap stays null and the file-name parts wait for the
            // first shot.
            if (tentativo.getPhoto() != null){
                Bitmap tmp = Helper.getBitmap(tentativo.getPhoto());
                anteprimaScatto.setImageBitmap(tmp);
                currentBitmap=tmp;
                // The reading's stamp, not the current time, names the file, so saving the loaded
                // photo again gives the same name a new shot of this reading would.
                setNameDateTime(tentativo.getDataLettura());
            }
        }else if(bndl.containsKey("tentativoposition") && bndl.containsKey("fotopath")){ // Se ci sono il percorso foto ed il position vuol dire che bisogna solo cambiare la foto
            Bitmap tmp = Helper.getBitmap(bndl.getString("fotopath"));
            anteprimaScatto.setImageBitmap(tmp);
            currentBitmap=tmp;
            // "datetimelettura" must be in "dd-MM-yyyy HH:mm:ss", because setNameDateTime cuts it
            // at fixed offsets.
            setNameDateTime(bndl.getString("datetimelettura"));
        }

        // Tapping the preview opens a second, translucent full-screen dialog that shows
        // currentBitmap as it is at tap time. That dialog closes with its button or, since it is
        // cancelable, with back.
        anteprimaScatto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Dialog nagDialog = new Dialog(getActivity(),android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
                nagDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                nagDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
                nagDialog.setCancelable(true);
                nagDialog.setContentView(R.layout.dialog_fullscreen_image);
                Button btnClose = (Button)nagDialog.findViewById(R.id.fullscreen_image_dialog_close_button);
                ImageView ivPreview = (ImageView)nagDialog.findViewById(R.id.fullscreen_image_dialog_photo_imageview);
                ivPreview.setImageBitmap(currentBitmap);
                btnClose.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        nagDialog.dismiss();
                    }
                });
                nagDialog.show();
            }
        });

        // Install a SurfaceHolder.Callback so we get notified when the
        // underlying surface is created and destroyed.
        surfaceHolder = cameraSurface.getHolder();
        surfaceHolder.addCallback(this);
        // deprecated setting
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        //------------------------------------------------------------------------------------------------------
        rawCallback = new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                // A separate bitmap of the same size is needed because a Canvas can draw only into
                // a mutable bitmap, and decodeByteArray returns an immutable one.
                Bitmap dest = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);

                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                SimpleDateFormat sdfData = new SimpleDateFormat("ddMMyyyy");
                SimpleDateFormat sdfTime = new SimpleDateFormat("HHmm");

                // For an existing attempt the stamp is the reading's date and time, parsed and
                // formatted again, not the moment of the shot. Only a new attempt uses the current
                // time.
                if(bndl.containsKey("idtentativo")) {
                    Log.d("DateTime photo",tentativo.getDataLettura());
                    Date newDate = null;
                    try {
                        newDate = sdf.parse(tentativo.getDataLettura());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dateTimeFoto = sdf.format(newDate);
                    dateFoto = sdfData.format(newDate);
                    timeFoto = sdfTime.format(newDate);
                }else if (bndl.containsKey("tentativoposition")) {
                    Date newDate = null;
                    try {
                        newDate = sdf.parse(bndl.getString("datetimelettura"));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    dateTimeFoto = sdf.format(newDate);
                    dateFoto = sdfData.format(newDate);
                    timeFoto = sdfTime.format(newDate);
                }else{
                    Date now = Calendar.getInstance().getTime();
                    dateTimeFoto = sdf.format(now);
                    dateFoto = sdfData.format(now);
                    timeFoto = sdfTime.format(now);
                }

                Canvas cs = new Canvas(dest);
                Paint tPaint = new Paint();
                tPaint.setTextSize(48);
                tPaint.setColor(Color.BLUE);
                tPaint.setStyle(Paint.Style.FILL);
                // The photo is drawn first so that the stamp lands on top of it.
                cs.drawBitmap(bm, 0f, 0f, null);
                // measureText gives the width of "yY", not a height. That width plus 15 px becomes
                // the text baseline, so the blue stamp sits near the top, 20 px from the left
                // edge.
                float height = tPaint.measureText("yY");
                cs.drawText(dateTimeFoto, 20f, height+15f, tPaint);
                anteprimaScatto.setImageBitmap(dest);
                currentBitmap = dest;
                // The camera stops its preview after takePicture, so it is restarted here to allow
                // another shot.
                camera.startPreview();
            }
        };
        shutterCallback = new Camera.ShutterCallback() {

            @Override
            public void onShutter() {
                Log.i("Log", "onShutter'd");
            }
        };
        jpegCallback = new Camera.PictureCallback() {

            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                FileOutputStream outStream = null;

                // Write to SD Card

                try {
                    outStream = new FileOutputStream(String.format(
                            "/sdcard/%d.jpg", System.currentTimeMillis()));
                    outStream.write(data);
                    outStream.close();


                    Log.d("Log", "onPictureTaken - wrote bytes: " + data.length);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d("Log", "onPictureTaken - jpeg");

            }
        };
        //------------------------------------------------------------------------------------------------------

        scatta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each press replaces currentBitmap with a new stamped shot. Nothing is written to
                // storage until the save link is pressed.
                camera.takePicture(null, null, rawCallback);
            }
        });

        salvaFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving with no photo only shows a toast, and the dialog stays open.
                if (currentBitmap==null){
                    Toast.makeText(getActivity(),"Nessuna foto scattata",Toast.LENGTH_LONG).show();
                }else {
                    // A new task is created on each press because an AsyncTask instance can run
                    // only once.
                    SalvaFoto savep = new SalvaFoto();
                    savep.execute(currentBitmap);
                }
            }
        });

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title feature has to be requested before any content is set on the window, which is
        // why it is done here and not in onCreateView.
        dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window is stretched in onStart, once the dialog exists, so that the camera preview
        // fills the screen.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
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

    Camera.PictureCallback rawCallback;
    Camera.ShutterCallback shutterCallback;
    Camera.PictureCallback jpegCallback;


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The Surface has been created, now tell the camera where to draw the preview.
        prepareCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Surface will be destroyed when we return, so release the camera.
        camera.release();
        // Cleared so that prepareCamera does not release the same camera again.
        camera = null;
    }

    /**
     * Opens the default camera, picks a picture size, sets automatic modes and full JPEG quality,
     * then attaches the preview to surfaceHolder. Any camera still held is released first, because
     * Camera.open fails while the device is in use.
     */
    private void prepareCamera() {
        if (camera != null){
            camera.release();
            camera = null;
        }
        camera = Camera.open();

        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPictureSizes();
        // Falls back to the first listed size. Otherwise it takes the first size whose width is
        // strictly between 600 and 1024: for widths 1920, 1280, 800, 640 in that order it picks
        // 800, and for 1920 and 480 only it keeps 1920.
        Camera.Size mSize = sizes.get(0);
        for (int i = 0; i < sizes.size(); i++) {
            Log.d("CameraSizes", "Width: " + sizes.get(i).width + " Height: " + sizes.get(i).height + " Prog: " + i);
            if (sizes.get(i).width < 1024 && sizes.get(i).width > 600) {
                mSize = sizes.get(i);
                break;
            }
        }

        params.setPictureSize(mSize.width, mSize.height);
        params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
        params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        params.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
        params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
        params.setExposureCompensation(0);
        params.setPictureFormat(ImageFormat.JPEG);
        params.setJpegQuality(100);
        // setRotation turns the saved JPEG by 180 degrees, while setDisplayOrientation below turns
        // only the on-screen preview by 90. The two settings are independent.
        params.setRotation(180);

        camera.setParameters(params);

        // Failures while attaching or starting the preview are only logged.
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (Exception e) {
            Log.e("ProvaCamera", "init_camera: " + e);
        }
    }



    /**
     * Builds external storage/Android/data/<package>/Files/<LtUtPosiz>_<dateFoto>_<timeFoto>.png
     * and creates the folder if needed. It returns null only when the folder cannot be created.
     * dateFoto and timeFoto must already be set, so two saves for the same position and minute
     * name the same file.
     */
    private File getOutputMediaFile(){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory()+"/Android/data/"+ getActivity().getPackageName()+"/Files");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }
        // Create a media file name
        String mImageName = utenza.getLtUtPosiz()+"_" + dateFoto +"_"+timeFoto +".png";
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator + mImageName);
        return mediaFile;
    }

    /**
     * Takes the file name's date and time from a "dd-MM-yyyy HH:mm:ss" stamp, for a stored photo
     * that is saved again without a new picture.
     */
    private void setNameDateTime(String dateTime) {
        // With "dd-MM-yyyy HH:mm:ss", characters 0 to 9 are "dd-MM-yyyy", which gives "ddMMyyyy",
        // and characters 11 to 15 are "HH:mm", which gives "HHmm". A string shorter than 16
        // characters throws.
        dateFoto = dateTime.substring(0, 10).replace("-", "");
        timeFoto = dateTime.substring(11, 16).replace(":", "");
    }

    /**
     * Removes the file only if it exists and prints whether that worked. A missing file is
     * skipped, and a failed delete is not reported to the caller.
     */
    private void deletePhoto(String path){
        File fdelete = new File(path);
        if (fdelete.exists()) {
            if (fdelete.delete()) {
                System.out.println("file Deleted :" + path);
            } else {
                System.out.println("file not Deleted :" + path);
            }
        }
    }

    // Saves the photo in background and notifies the result with a local broadcast
    private class SalvaFoto extends AsyncTask<Bitmap, Integer, Void> {

        /**
         * rcv is the broadcast filled in over the task's steps, and oldPhoto is the path to remove
         * after a successful save. saved becomes true only once the PNG is fully written and
         * closed.
         */
        private Intent rcv;
        private String oldPhoto;
        private boolean saved;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread. The previous photo file is noted here, and deleted once the new
            // one is written.
            super.onPreExecute();
            pdiag = new ProgressDialog(getActivity());
            pdiag.setCancelable(false);
            pdiag.setMessage("Salvataggio foto in corso...");
            pdiag.show();
            rcv = new Intent("it.proxima.prowebmobilityteam.choosenphoto");

            // The old path comes from the stored attempt or from "fotopath". A new attempt has
            // none, so nothing is deleted.
            if(bndl.containsKey("idtentativo")) {
                if (tentativo.getPhoto() != null && !tentativo.getPhoto().matches("")) {
                    oldPhoto = tentativo.getPhoto();
                }
            }else if (bndl.containsKey("tentativoposition") && bndl.containsKey("fotopath")){
                oldPhoto = bndl.getString("fotopath");
            }
        }

        @Override
        protected Void doInBackground(Bitmap... bitmapPhoto) {

            File pictureFile = getOutputMediaFile();
            if (pictureFile == null) {
                Log.d("FotoLettura",
                        "Error creating media file, check storage permissions: ");
            } else {
                try {
                    // The quality value 90 has no effect, because PNG compression is lossless.
                    FileOutputStream fos = new FileOutputStream(pictureFile);
                    bitmapPhoto[0].compress(Bitmap.CompressFormat.PNG, 90, fos);
                    fos.close();
                    saved = true;
                    // The old file is kept when its path equals the new one, because the new PNG
                    // has just overwritten it there.
                    if (oldPhoto != null && !oldPhoto.equals(pictureFile.getPath()))
                        deletePhoto(oldPhoto);
                } catch (FileNotFoundException e) {
                    Log.d("FotoLettura", "File not found: " + e.getMessage());
                } catch (IOException e) {
                    Log.d("FotoLettura", "Error accessing file: " + e.getMessage());
                }
            }
            // "photochanged" means the stored attempt was already updated. "photochangedtosave"
            // and "newtentativo" pass the path and stamp on for the receiver to store.
            // "photonotsaved" leaves the attempt as it was.
            if(!saved) {
                rcv.putExtra("result","photonotsaved");
            }else if(bndl.containsKey("idtentativo")) {
                tentativo.setPhoto(pictureFile.getPath());
                innerDb.updateTentativoLettura(tentativo);
                rcv.putExtra("result","photochanged");
            }else if (bndl.containsKey("tentativoposition")){
                rcv.putExtra("position",bndl.getInt("tentativoposition"));
                rcv.putExtra("fotopath",pictureFile.getPath());
                rcv.putExtra("fotodatetime",bndl.getString("datetimelettura"));
                rcv.putExtra("result","photochangedtosave");
            }else{
                rcv.putExtra("fotopath",pictureFile.getPath());
                rcv.putExtra("fotodatetime",dateTimeFoto);
                Log.d("FotoLettura","Fotopath: "+pictureFile.getPath());
                rcv.putExtra("result","newtentativo");
            }


            return null;
        }


        @Override
        protected void onProgressUpdate(Integer... values) {}


        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, so rcv is complete. The broadcast is
            // sent even when saving failed, with "photonotsaved".
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(rcv);
            if (!saved)
                Toast.makeText(getActivity(), "Errore nel salvataggio della foto", Toast.LENGTH_LONG).show();
            pdiag.dismiss(); // spengo il pdialog
            dismiss();
            Log.d("SalvaFoto", "Done");
        }
    }
}
