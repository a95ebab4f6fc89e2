/*
 * Edits one photo into a cut-out: the finger erases, restores, lasso-crops or clears colour
 * regions on a screen-sized working copy, and the result is returned as PNG bytes. The photo
 * arrives as bytes in the launching intent, or later from the gallery or camera, and is fitted to
 * the view by createFittedBitmap. It then feeds four bitmaps: originalBitmap, workBitmap (the
 * fitted, unedited image), baseBitmap (the image with edits that left the undo window baked in)
 * and editBitmap, which the view shows. handleTouch maps screen points into bitmap coordinates,
 * then either draws live into editBitmap or runs a fill, and pushHistory records each edit in five
 * parallel history lists. redrawCanvas rebuilds editBitmap from baseBitmap by replaying those
 * lists, and undo, redo and tool changes depend on it; sharing scales the edit mask back onto the
 * full-size original when the image was shrunk.
 */
package com.Lorrabex.Photo.Editor.CityPhotoEditor.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Lorrabex.Photo.Editor.CityPhotoEditor.R;
import com.Lorrabex.Photo.Editor.CityPhotoEditor.Views.Erase_BrushView;
import com.Lorrabex.Photo.Editor.CityPhotoEditor.Views.TouchImageView;
import com.startapp.android.publish.adsCommon.Ad;
import com.startapp.android.publish.adsCommon.StartAppAd;
import com.startapp.android.publish.adsCommon.adListeners.AdDisplayListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;
import java.util.concurrent.Executors;

import unnamed.ProgressAlertDialog;

public class Activity_EraseImage extends Activity {
    /**
     * Full-resolution result built by prepareOutputBitmap and compressed by shareImage; being
     * static it outlives the instance until onDestroy recycles it.
     */
    public static Bitmap outputBitmap;
    /**
     * Request codes passed to startActivityForResult; onActivityResult matches them to tell a
     * gallery pick from a camera shot.
     */
    static final private int GALLERY_REQUEST = 1;
    static final private int CAMERA_REQUEST = 2;

    /**
     * Current tool: 1 erases, 2 restores unedited pixels, 3 clears every similar colour, 4
     * flood-clears the touched region, 7 keeps only the inside of a lasso. pushHistory maps these
     * to history type codes 1, 2, 6, 6 and 7.
     */
    public int toolMode = 1;

    /**
     * 0 means no touch in progress, 1 a one-finger edit, 5 a gesture handed to the zoom view;
     * undo, redo and share do nothing unless it is 0, and any finger lift sets it back to 0.
     */
    public int touchState = 0;


    /**
     * Softness of brush edges as a BlurMaskFilter radius; the smooth slider sets it to progress +
     * 1, so it ranges 1 to 100 and is never zero.
     */
    public float blurRadius = 1.0f;


    /**
     * Set by zoom mode; while true every touch goes to the zoom view and nothing is drawn.
     */
    public boolean drawingDisabled = false;

    /**
     * Set by any touch on the image and cleared when sharing starts; shareImage refuses to export
     * while it is false.
     */
    public static boolean isDrawn=false;


    public SeekBar lassoSeekBar = null;
    public Erase_BrushView brushView;
    public TouchImageView drawingView;
    public LinearLayout thresholdContainer,lassoContainer;

    /**
     * pathHistory, pointHistory, typeHistory, widthHistory and blurHistory are parallel lists,
     * indexed alike. The redo lists follow the same rule.
     */
    public ArrayList<Path> pathHistory = new ArrayList<>();
    public Path currentPath;

    public Vector<Integer> redoWidths = new Vector<>();
    public Vector<Integer> redoTypes = new Vector<>();
    public Vector<Float> redoBlurs = new Vector<>();
    public ArrayList<Path> redoPaths = new ArrayList<>();
    public ArrayList<Vector<Point>> redoPoints = new ArrayList<>();
    public ArrayList<Vector<Point>> pointHistory = new ArrayList<>();


    /**
     * 1 for brush tools with the round red cursor, 2 for the tap tools with the crosshair; it also
     * picks which vertical offset the magnifier uses.
     */
    public int shapeMode = 1;
    /**
     * Stroke width in bitmap pixels for the stroke being drawn: startStroke divides brushWidth by
     * the zoom, so 70 at zoom 2 becomes 35 and still looks 70 pixels wide on screen.
     */
    public int brushSize;
    /**
     * Moves counted in the current stroke, capped at maxPoints; a lift with zero moves records
     * nothing.
     */
    public int pointCount;
    public int maxPoints = 20;


    /**
     * Size of the image area in pixels, set by setupLayoutSizes and used by createFittedBitmap as
     * the fitting box.
     */
    public int viewWidth, viewHeight;
    /**
     * Per-channel colour tolerance for isColorSimilar; each flood tap resets it to 25, and the
     * threshold slider allows 0 to 50.
     */
    public int threshold = 50;


    /**
     * Distance above the finger that tap tools 3 and 4 aim at: 66 times the integer density, so
     * 132 pixels at density 2.
     */
    public float verticalOffset;


    public Point screenSize;




    /**
     * True only when createFittedBitmap shrank the photo; prepareOutputBitmap then rebuilds the
     * result at full size.
     */
    public boolean scaledOriginal;


    /**
     * True once the current stroke has put a point strictly inside the bitmap; a lasso is only
     * applied and recorded when it is.
     */
    public boolean strokeStarted;



    public Uri imageUri;
    public boolean thresholdChanged;


    /**
     * How far above the finger brush and lasso tools act, in screen pixels; shared by the offset
     * and lasso sliders, range 0 to 350.
     */
    public int offsetValue = 250;


    /**
     * Last touch position of the current stroke; the magnifier crops around it on the next move.
     */
    public float lastX = 0, lastY = 0;

    /**
     * Set after maxPoints moves; from then on a second finger no longer aborts the stroke, because
     * handleTouch accepts more pointers.
     */
    public boolean pointLimitReached;

    /**
     * True while the last flood or colour replace may be re-run: releasing the threshold slider
     * then reverts and redoes it. Undo, redo, reset and a new tap clear it.
     */
    public boolean applyPending;

    /**
     * When set, reloadBitmap starts from the PNG that onDestroy saved instead of the fitted photo,
     * falling back to the fitted photo if that file is missing.
     */
    public boolean loadSavedBitmap;



    /**
     * originalBitmap is the photo as loaded; workBitmap its fitted copy, the source for restoring
     * and reverting; baseBitmap holds workBitmap plus edits that left the undo window; editBitmap
     * is shown and drawn into through editCanvas, and takes baseBitmap's size.
     */
    public Bitmap baseBitmap, workBitmap, editBitmap, originalBitmap;

    /**
     * Brush diameter on screen: widthSeekBar sets progress + 20, so 20 to 120; it starts at 70.
     */
    public float brushWidth = 70;
    public Canvas editCanvas;
    /**
     * Bitmap pixel of the last flood or colour-replace tap, kept so a threshold change can redo it
     * at the same spot.
     */
    public int floodX, floodY;



    public TextView eraseLabel;
    public TextView undoLabel;
    public TextView redoLabel;
    public TextView zoomLabel;
    public TextView resetLabel;


    public ImageView strokeImage;
    public ImageView eraseButton;
    public LinearLayout bottomBar, bottomBarSecond;
    public RelativeLayout imageContainer;
    /**
     * Lists parallel to pathHistory: stroke width, type code (1, 2, 6 or 7) and blur radius of
     * each edit.
     */
    public Vector<Integer> widthHistory = new Vector<>();
    public Vector<Integer> typeHistory = new Vector<>();
    public Vector<Float> blurHistory = new Vector<>();
    public CircleImageView magnifier;
    public RelativeLayout magnifierLayout;
    public LinearLayout bannerContainer;


    public RelativeLayout headerLayout;
    public CheckBox magnifierCheckBox;


    public ProgressBar progressBar;
    public ImageView resetButton, shareButton, undoButton, redoButton;
    public LinearLayout widthContainer;
    public int buttonMargin = 0;
    /**
     * Display density truncated to an int, so 2.75 becomes 2; every dp size here is multiplied by
     * it.
     */
    public int density;
    public ImageView zoomButton;
    public SeekBar offsetSeekBar = null;
    /**
     * Most edits kept for undo; pushHistory bakes the oldest into baseBitmap once this many exist.
     */
    public int historyLimit = 10;
    public SeekBar thresholdSeekBar = null;
    public SeekBar widthSeekBar = null;
    public SeekBar smoothSeekBar = null;
    /**
     * Ad object; its lifecycle calls follow onResume, onPause and onBackPressed, and shareImage
     * finishes only after its ad is hidden or not shown.
     */
    public StartAppAd startAppAd = new StartAppAd(this);

    static {
        Executors.newSingleThreadScheduledExecutor();
    }


    /**
     * Overridden method executed when the activity is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        startAppAd.onResume();
    }

    /**
     * Zoom tool: disabling drawing makes handleTouch pass every touch to the zoom view, and brush
     * view mode 0 is set as selectTool does for the tap tools.
     */
    public void enterZoomMode() {

        drawingDisabled = true;
        brushView.setMode(0);
        brushView.invalidate();
    }
    /**
     * Lasso commit: keeps only the pixels of editBitmap inside currentPath. A copy of the layer is
     * taken, the layer cleared, the path filled with an opaque paint (the fill closes the path),
     * and the copy drawn back so it survives only where the fill is.
     */
    public final void applyEraseMask() {
        // Create a copy of the edited layer
        Bitmap tempBitmap = editBitmap.copy(editBitmap.getConfig(), true);
        new Canvas(tempBitmap).drawBitmap(editBitmap, 0, 0, null);
        editCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        Paint p = new Paint();
        p.setAntiAlias(true);

        editCanvas.drawPath(currentPath, p);
        // SRC_IN keeps the copy's colour but the destination's coverage, which is the filled
        // lasso.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        editCanvas.drawBitmap(tempBitmap, 0, 0, p);
        drawingView.invalidate();
    }
    /**
     * Draws the whole currentPath again on each move, not just the newest segment, with the width
     * and blur of the current settings.
     */
    public final void drawBrushStroke() {
        Paint brushPaint = new Paint();
        BlurMaskFilter blur = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
        brushPaint.setMaskFilter(blur);

        // Erase: SRC writes the paint's transparent colour instead of blending over, so pixels
        // under the stroke become clear, with edges softened by the blur filter.
        if (toolMode == 1) {
            brushPaint.setStrokeWidth(brushSize);
            brushPaint.setColor(Color.TRANSPARENT);
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setAntiAlias(true);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
            PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.SRC);
            brushPaint.setXfermode(xfer);
        } else if (toolMode == 2) {
            brushPaint.setStrokeWidth(brushSize);
            brushPaint.setStyle(Paint.Style.STROKE);
            brushPaint.setAntiAlias(true);
            brushPaint.setStrokeJoin(Paint.Join.ROUND);
            brushPaint.setStrokeCap(Paint.Cap.ROUND);
            BitmapShader brushShader = new BitmapShader(workBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            brushPaint.setColor(Color.WHITE);
            brushPaint.setShader(brushShader);

        }


        editCanvas.drawPath(currentPath, brushPaint);

        drawingView.invalidate();
    }

    /**
     * Selects tool 1. Leaving tool 2 with edits recorded triggers a redraw that drops the green
     * restore overlay; drawing is re-enabled in case zoom mode was on.
     */
    public void setEraseTool() {
        setBrushCursor((int) brushWidth, 1);
        widthContainer.setVisibility(View.VISIBLE);
        thresholdContainer.setVisibility(View.GONE);
        lassoContainer.setVisibility(View.GONE);
        if (toolMode == 2) {
            toolMode = 1;
            if (pathHistory.size() > 0) {
                redrawCanvas(false);
            }
        }
        drawingDisabled = false;
        toolMode = 1;
        brushView.setMode(1);
        brushView.invalidate();
    }

    /**
     * Selects tool 2, 3, 4 or 7 the way setEraseTool selects tool 1. Only the tool's own slider
     * container shows, and the canvas is redrawn when the tool-2 green overlay comes or goes. The
     * tap tools 3 and 4 aim verticalOffset above the finger, so they show the crosshair cursor and
     * no brush circle.
     */
    public void selectTool(int mode) {
        // Example: mode 4 gives shapeMode 2, so the threshold slider shows and the width slider
        // hides.
        shapeMode = (mode == 3 || mode == 4) ? 2 : 1;
        setBrushCursor((int) brushWidth, shapeMode);
        widthContainer.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        thresholdContainer.setVisibility(shapeMode == 2 ? View.VISIBLE : View.GONE);
        lassoContainer.setVisibility(mode == 7 ? View.VISIBLE : View.GONE);
        // Only a switch into or out of tool 2 adds or removes the overlay, so other switches skip
        // the redraw.
        boolean overlayChanged = (toolMode == 2) != (mode == 2);
        toolMode = mode;
        if (overlayChanged) {
            redrawCanvas(false);
        }
        drawingDisabled = false;
        brushView.setMode(shapeMode == 1 ? 1 : 0);
        brushView.invalidate();
    }

    /**
     * Reads the PNG written by saveBitmapToStorage; returns null when that file does not exist.
     */
    public Bitmap loadEditedBitmap() {
        FileInputStream fis = null;
        System.out.println("dhaka gatBmEditedfromInternalStorage");
        try {
            fis = this.openFileInput("BITMAP_EDITED");
            Bitmap bitmap = BitmapFactory.decodeStream(fis);

            fis.close();

            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("dhaka FileNotFoundException");
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("dhaka IOException");
            return null;
        }
    }

    /**
     * Translation of the image inside the zoom view in screen pixels; with getCurrentZoom it maps
     * screen points to bitmap pixels.
     */
    public PointF getImageTransform() {

        return drawingView.getTransForm();
    }

    public float getCurrentZoom() {

        return drawingView.getCurrentZoom();
    }

    /**
     * Looks up the widgets and gives every slider the same progress drawable. Must run before
     * setupLayoutSizes and the slider setup in onCreate, which use these fields.
     */
    public void bindViews() {
        LinearLayout mainLayout = findViewById(R.id.mainLayOut);
        widthContainer = findViewById(R.id.widthcontainer);
        thresholdContainer = findViewById(R.id.thresholdcontainer);
        lassoContainer = findViewById(R.id.lassocontainer);
        thresholdContainer.setVisibility(View.GONE);
        lassoContainer.setVisibility(View.GONE);
        drawingView = findViewById(R.id.drawingImageView);
        brushView = findViewById(R.id.brushContainingView);
        headerLayout = findViewById(R.id.Header);
        bottomBar = findViewById(R.id.bottomBar);
        bottomBarSecond = findViewById(R.id.bottomBar1);
        imageContainer = findViewById(R.id.imageViewContainer);
        resetButton = findViewById(R.id.resetBtn);
        shareButton = findViewById(R.id.shareBtn);
        undoButton = findViewById(R.id.undoBtn);
        redoButton = findViewById(R.id.redoBtn);
        eraseButton = findViewById(R.id.eraseBtn);
        zoomButton = findViewById(R.id.zoomBtn);
        lassoSeekBar = findViewById(R.id.lassoSeekBar);
        lassoSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        offsetSeekBar = findViewById(R.id.offsetSeekBar);
        offsetSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        smoothSeekBar = findViewById(R.id.smoothSeekBar);
        smoothSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        widthSeekBar = findViewById(R.id.widthSeekBar);
        widthSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        thresholdSeekBar = findViewById(R.id.thresholdSeekBar);
        thresholdSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar));
        TextView offset = findViewById(R.id.ofsetText);
    }



    // =========== basic func========== //

    public boolean isNetworkAvailable() {
        // The ad banner shows only when a network is connected or connecting; a null NetworkInfo
        // means none is active.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }
    /**
     * Builds outputBitmap. When the photo was shrunk, the edited layer's alpha becomes a full-size
     * mask so the cut is applied to the full-resolution original; otherwise the edited layer is
     * copied as is.
     */
    public final void prepareOutputBitmap() {
        if (scaledOriginal) {

            Bitmap modifiedMask = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
            Canvas c = new Canvas(modifiedMask);
            Paint p = new Paint();

            p.setColor(Color.WHITE);
            Rect src = new Rect(0, 0, editBitmap.getWidth(), editBitmap.getHeight());
            Rect dest = new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());
            // The mask starts white everywhere; drawing editBitmap stretched over it with DST_OUT
            // removes the mask where the edit is opaque, so it remains only where pixels were
            // erased.
            c.drawRect(dest, p);
            p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            c.drawBitmap(editBitmap, src, dest, p);
            outputBitmap = null;

            outputBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
            Log.e("#high",outputBitmap.getWidth()+"="+outputBitmap.getHeight());
            Canvas c1 = new Canvas(outputBitmap);
            c1.drawBitmap(originalBitmap, 0, 0, null);
            Paint p1 = new Paint();

            // Removing the mask from the original clears exactly the erased areas, scaled up.
            // Example: a 1080-pixel-wide edit over a 3000-pixel original is stretched by about 2.8
            // before masking.
            p1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            c1.drawBitmap(modifiedMask, 0, 0, p1);

        } else {
            outputBitmap = null;

            outputBitmap = editBitmap.copy(editBitmap.getConfig(), true);
        }
    }

    /**
     * Clears the highlight from every toolbar control. Each of the four tool layouts must hold an
     * ImageView at child 0 and a TextView at child 1, as ToolClickListener also assumes.
     */
    public final void resetToolColors() {
        eraseButton.setColorFilter(null);
        undoButton.setColorFilter(null);
        redoButton.setColorFilter(null);
        zoomButton.setColorFilter(null);
        resetButton.setColorFilter(null);
        eraseLabel.setTextColor(getResources().getColor(R.color.textcolor));
        undoLabel.setTextColor(getResources().getColor(R.color.textcolor));
        redoLabel.setTextColor(getResources().getColor(R.color.textcolor));
        zoomLabel.setTextColor(getResources().getColor(R.color.textcolor));
        resetLabel.setTextColor(getResources().getColor(R.color.textcolor));
        for (int id : new int[]{R.id.lin_restore, R.id.lin_colour, R.id.lin_auto, R.id.lin_lasso}) {
            LinearLayout control = findViewById(id);
            ((ImageView) control.getChildAt(0)).setColorFilter(null);
            ((TextView) control.getChildAt(1)).setTextColor(getResources().getColor(R.color.textcolor));
        }
    }

    /**
     * Marks its control like the lin_eraser listener, then selects its tool with selectTool.
     */
    public class ToolClickListener implements View.OnClickListener {
        public final int mode;

        public ToolClickListener(int mode) {
            this.mode = mode;
        }

        @Override
        public void onClick(View v) {
            resetToolColors();
            LinearLayout control = (LinearLayout) v;
            ((ImageView) control.getChildAt(0)).setColorFilter(getResources().getColor(R.color.selected));
            ((TextView) control.getChildAt(1)).setTextColor(getResources().getColor(R.color.selected));
            selectTool(mode);
        }
    }

    /**
     * Moves the newest redo entry back onto all five history lists, the mirror of undo. This is
     * ignored while a touch is in progress.
     */
    public void redo() {
        if (touchState != 0) {

            System.out.println("redoBtnClicked return");
            return;
        }
        // The history top is no longer the last tap edit, so a threshold change must not revert
        // it.
        applyPending = false;

        int redoHistorySize = redoPaths.size();

        if (redoHistorySize != 0) {
            // Redo is disabled before the last entry moves, so the button matches the lists after
            // this call.
            if (redoHistorySize == 1) {
                redoButton.setEnabled(false);
            }
            // All five lists lose the same index, keeping them aligned.
            pointHistory.add(redoPoints.remove(redoHistorySize - 1));
            pathHistory.add(redoPaths.remove(redoHistorySize - 1));
            typeHistory.add(redoTypes.remove(redoHistorySize - 1));
            widthHistory.add(redoWidths.remove(redoHistorySize - 1));
            blurHistory.add(redoBlurs.remove(redoHistorySize - 1));
            if (!undoButton.isEnabled()) {
                undoButton.setEnabled(true);
            }
            redrawCanvas(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);


        if (resultCode != RESULT_CANCELED) {

            if ((requestCode == CAMERA_REQUEST) && (resultCode == RESULT_OK)) {

                if (originalBitmap != null) {
                    originalBitmap.recycle();
                    originalBitmap = null;
                }
                // The camera returns a small bitmap in the data extra; it replaces the photo, and
                // reloadBitmap rebuilds the working bitmaps and clears history.
                originalBitmap = (Bitmap) data.getExtras().get("data");

                loadSavedBitmap = false;

                reloadBitmap();

            } else if ((requestCode == GALLERY_REQUEST) && (resultCode == RESULT_OK)) {
                imageUri = data.getData();

                getRealPathFromUri(this, imageUri);

                try {

                    // Old bitmaps are recycled before the new photo is decoded, so their memory is
                    // freed first.
                    if (originalBitmap != null) {
                        originalBitmap.recycle();
                        originalBitmap = null;
                    }

                    if (workBitmap != null) {
                        workBitmap.recycle();
                        workBitmap = null;
                    }

                    if (editBitmap != null) {
                        editBitmap.recycle();
                        editBitmap = null;
                    }


                    originalBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri));

                    Matrix mat = new Matrix();
                    System.out.println("dhaka before setBitMap");
                    // Rotates by the orientation stored in the media store so the picture appears
                    // upright.
                    mat.postRotate(getImageOrientation(getBaseContext(), data.getData()));

                    originalBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight(), mat, true);

                    loadSavedBitmap = false;

                    reloadBitmap();


                } catch (FileNotFoundException e) {

                    System.out.println("dhaka before FileNotFoundException");


                    e.printStackTrace();
                }

            }
        }

    }




    @Override
    public void onBackPressed() {
        startAppAd.onBackPressed();
        super.onBackPressed();
    }

    public void onClickback(final View v) {
        finish();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_eraseimage);
        bannerContainer = findViewById(R.id.baannnerbottom);
        if (isNetworkAvailable()) {
            bannerContainer.setVisibility(View.VISIBLE);
        } else {
            bannerContainer.setVisibility(View.GONE);
        }

        magnifier = findViewById(R.id.imageMag);
        magnifierLayout = findViewById(R.id.relMag);
        strokeImage = findViewById(R.id.imageStroke);
        magnifierCheckBox = findViewById(R.id.checkbox);

        //text view of buttons
        eraseLabel = findViewById(R.id.t1);
        undoLabel = findViewById(R.id.t2);
        redoLabel = findViewById(R.id.t3);
        zoomLabel = findViewById(R.id.t4);
        resetLabel  = findViewById(R.id.t5);

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        this.progressBar = findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);

        // currentPath and currentPoints must exist before any touch or history push.
        resetCurrentPath();


        // Order matters: views are bound, then sizes set (viewWidth, viewHeight and screenSize),
        // and only then can reloadBitmap fit the image and setBrushPosition centre the cursor.
        bindViews();
        setupLayoutSizes();
        setupToolbarListeners();

        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        // The launching intent passes the photo as encoded image bytes under this key.
        byte[] byteArray = getIntent().getByteArrayExtra("image_Uri");
        originalBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        Log.e("#originalBitmap",String.valueOf(originalBitmap));
        // isDrawn is static: a touch on an earlier screen must not count as an edit of this one.
        isDrawn = false;
        loadSavedBitmap = false;
        reloadBitmap();
        setBrushPosition(screenSize.x / 2, screenSize.y / 2);
        drawingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                handleTouch(v, event);

                return true;
            }
        });
        // Progress 0 to 99 gives blur radius 1 to 100.
        smoothSeekBar.setMax(99);
        smoothSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                blurRadius = progress + 1;
            }
        });
        widthSeekBar.setMax(100);

        // The slider shows brushWidth minus its 20-pixel minimum, so 70 starts at 50.
        widthSeekBar.setProgress((int) (brushWidth - 20));
        setBrushCursor((int) brushWidth, 1);
        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brushWidth = progress + 20;
                updateBrushRadius();
                setBrushCursor((int) brushWidth, 1);
            }
        });


        offsetSeekBar.setMax(350);
        offsetSeekBar.setProgress(offsetValue);
        offsetSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The offset and lasso sliders share offsetValue and mirror each other, so both
                // show the same value.
                offsetValue = progress;
                updateBrushOffset();
                lassoSeekBar.setProgress(progress);
            }
        });

        lassoSeekBar.setMax(350);
        lassoSeekBar.setProgress(offsetValue);
        lassoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                offsetValue = progress;
                updateBrushOffset();
                offsetSeekBar.setProgress(progress);
            }
        });

        // Range 0 to 50, starting at the tolerance a flood tap resets to.
        thresholdSeekBar.setMax(50);
        thresholdSeekBar.setProgress(25);
        thresholdSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only on release, and only for a tap tool with an open last edit, is that edit
                // redone with the new tolerance; moving the slider alone changes nothing.
                if (toolMode == 3 || toolMode == 4) {
                    threshold = seekBar.getProgress();
                    if (applyPending) {
                        // Tool 4 reverts inside floodWithProgress because thresholdChanged is set.
                        if (toolMode == 4) {
                            thresholdChanged = true;
                            floodWithProgress();
                        } else if (toolMode == 3) {
                            // The last replace made the tapped pixel transparent, so it is reverted
                            // first, as floodWithProgress does for tool 4.
                            revertFloodPixels();
                            // After the revert the tapped pixel has its unedited colour again, so
                            // it is read afresh as the colour to clear.
                            replaceColorGlobally(editBitmap, editBitmap.getPixel(floodX, floodY), Color.TRANSPARENT);
                            pushHistory();
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });
    }


    /**
     * Saves the edit for a later reload, then recycles every bitmap.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("dhaka:onDestroy");
        // A clean redraw removes the tool-2 green overlay before saving, and both steps must come
        // before the bitmaps are recycled.
        redrawCanvas(true);
        saveBitmapToStorage(editBitmap);
        if (baseBitmap != null) {
            baseBitmap.recycle();
            baseBitmap = null;
        }
        if (originalBitmap != null) {
            originalBitmap.recycle();
            originalBitmap = null;
        }
        if (workBitmap != null) {
            workBitmap.recycle();
            workBitmap = null;
        }
        if (editBitmap != null) {
            editBitmap.recycle();
            editBitmap = null;
        }
        // outputBitmap is static; sharing has already turned it into PNG bytes for the result.
        if (outputBitmap != null) {
            outputBitmap.recycle();
            outputBitmap = null;
        }
    }

    @Override
    public void onPause() {

        super.onPause();
        startAppAd.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        System.out.println("dhaka:onSaveInstanceState");
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("dhaka:onStop");
    }

    /**
     * Asks before discarding all edits. Yes empties history, paints the unedited fitted image back
     * and rebuilds baseBitmap from it, so edits already baked into the base are lost too.
     */
    public void showResetDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Warning!");
        alertDialogBuilder.setMessage("Progress will be lost. Are you sure?");
        alertDialogBuilder.setNeutralButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        alertDialogBuilder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                clearHistory();
                editCanvas.drawBitmap(workBitmap, 0, 0, null);
                if (baseBitmap != null) {
                    baseBitmap.recycle();
                    baseBitmap = null;
                }
                baseBitmap = workBitmap.copy(workBitmap.getConfig(), true);
                drawingView.invalidate();
                undoButton.setEnabled(false);
                redoButton.setEnabled(false);
                applyPending = false;
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Empties all ten lists and disables both buttons; used when a new image loads and on reset.
     */
    public void clearHistory() {
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);
        pointHistory.clear();
        redoPoints.clear();
        pathHistory.clear();
        widthHistory.clear();
        typeHistory.clear();
        blurHistory.clear();
        redoPaths.clear();
        redoWidths.clear();
        redoTypes.clear();
        redoBlurs.clear();
    }

    /**
     * Drops the redo branch; called when a new edit starts so redo cannot reapply edits undone
     * before it.
     */
    public void clearRedoHistory() {
        redoButton.setEnabled(false);
        redoPoints.clear();
        redoPaths.clear();
        redoWidths.clear();
        redoTypes.clear();
        redoBlurs.clear();
    }

    /**
     * Rebuilds the working bitmaps from originalBitmap: fits it, chooses the base (saved file or
     * fitted image), creates a fresh editBitmap of the base's size, shows it, clears history and
     * switches to the eraser. Requires viewWidth and viewHeight to be set.
     */
    public void reloadBitmap() {
        scaledOriginal = false;
        if (workBitmap != null) {
            workBitmap.recycle();
            workBitmap = null;
        }
        if (editBitmap != null) {
            editBitmap.recycle();
            editBitmap = null;
        }
        editCanvas = null;

        workBitmap = createFittedBitmap(true);
        if (loadSavedBitmap) {
            Bitmap savedBitmap = loadEditedBitmap();
            if (savedBitmap != null) {
                // Copied to ARGB_8888 so the base is mutable and has an alpha channel for erased
                // pixels.
                baseBitmap = savedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                savedBitmap.recycle();
            } else {
                baseBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        } else {
            baseBitmap = workBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        editBitmap = Bitmap.createBitmap(baseBitmap.getWidth(),
                baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);

        editCanvas = new Canvas(editBitmap);
        editCanvas.drawBitmap(baseBitmap, 0, 0, null);

        drawingView.setImageBitmap(editBitmap);
        clearHistory();
        setEraseTool();
    }


    /**
     * Wires the toolbar: each control clears all highlights, marks itself, then runs its action.
     */
    public void setupToolbarListeners() {
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                shareImage();
            }
        });

        findViewById(R.id.lin_undo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToolColors();
                undoButton.setColorFilter(getResources().getColor(R.color.selected));
                undoLabel.setTextColor(getResources().getColor(R.color.selected));
                undo();
            }
        });

        findViewById(R.id.lin_redo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToolColors();
                redoButton.setColorFilter(getResources().getColor(R.color.selected));
                redoLabel.setTextColor(getResources().getColor(R.color.selected));
                redo();
            }
        });

        findViewById(R.id.lin_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToolColors();
                resetButton.setColorFilter(getResources().getColor(R.color.selected));
                resetLabel.setTextColor(getResources().getColor(R.color.selected));
                showResetDialog();
            }
        });

        findViewById(R.id.lin_eraser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToolColors();
                eraseButton.setColorFilter(getResources().getColor(R.color.selected));
                eraseLabel.setTextColor(getResources().getColor(R.color.selected));
                selectEraser();
            }

            // shapeMode is set before setEraseTool so the cursor and magnifier use brush geometry.
            public final void selectEraser() {
                shapeMode = 1;
                setEraseTool();
            }
        });

        findViewById(R.id.lin_zoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetToolColors();
                zoomButton.setColorFilter(getResources().getColor(R.color.selected));
                zoomLabel.setTextColor(getResources().getColor(R.color.selected));
                enterZoomMode();
            }
        });

        // Tools 2, 3, 4 and 7 share one listener type that passes its mode to selectTool.
        findViewById(R.id.lin_restore).setOnClickListener(new ToolClickListener(2));
        findViewById(R.id.lin_colour).setOnClickListener(new ToolClickListener(3));
        findViewById(R.id.lin_auto).setOnClickListener(new ToolClickListener(4));
        findViewById(R.id.lin_lasso).setOnClickListener(new ToolClickListener(7));

        findViewById(R.id.lin_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), GALLERY_REQUEST);
            }
        });

        findViewById(R.id.lin_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST);
            }
        });
    }

    // Calculate and apply layout sizes
    public void setupLayoutSizes() {
        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        density = (int) getResources().getDisplayMetrics().density;
        verticalOffset = density * 66;

        Rect r = new Rect();
        Window w = getWindow();
        w.getDecorView().getWindowVisibleDisplayFrame(r);


        // The image area gets the screen height minus the header and both bottom bars; it reads
        // their layout-param heights, so those must be fixed sizes.
        int imageViewHeight = screenSize.y - (headerLayout.getLayoutParams().height + bottomBar.getLayoutParams().height + bottomBarSecond.getLayoutParams().height);
        imageContainer.getLayoutParams().height = imageViewHeight;

        // Subtracts 33 dp from each centre coordinate. Example: 1080 pixels wide at density 3
        // gives 540 - 99 = 441.
        progressBar.setTranslationX(screenSize.x / 2 - 33 * density);
        progressBar.setTranslationY(imageContainer.getLayoutParams().height / 2 - 33 * density);

        viewWidth = screenSize.x;
        viewHeight = imageContainer.getLayoutParams().height;
        // The width and offset sliders share what is left after 105 dp: at 1080 pixels and density
        // 3 that is 765, so 382 each.
        int availableWidth = screenSize.x - (55 + 50) * density;

        LinearLayout.LayoutParams widthParams = (LinearLayout.LayoutParams) widthSeekBar.getLayoutParams();
        LinearLayout.LayoutParams offsetParams = (LinearLayout.LayoutParams) offsetSeekBar.getLayoutParams();
        widthParams.width = availableWidth / 2;
        offsetParams.width = availableWidth / 2;

        // The threshold slider spans the width minus 80 dp but at most 350 dp: 2560 pixels at
        // density 2 gives 2400, which is over 350 dp, so it becomes 700.
        int maxWidth = screenSize.x - 80 * density;
        if (maxWidth / density > 350) {
            maxWidth = 350 * density;
        }

        LinearLayout.LayoutParams thresholdParams = (LinearLayout.LayoutParams) thresholdSeekBar.getLayoutParams();
        thresholdParams.width = maxWidth;
        thresholdSeekBar.setLayoutParams(thresholdParams);

        // Separate calculations for each button
        // Reset button: 6 equal parts
        LinearLayout.LayoutParams resetparams = (LinearLayout.LayoutParams) resetButton.getLayoutParams();
        resetparams.width = screenSize.x / 6 - buttonMargin;  // 1 out of 6 parts
        resetButton.setLayoutParams(resetparams);

        // Undo button: 6 equal parts
        LinearLayout.LayoutParams undoparams = (LinearLayout.LayoutParams) undoButton.getLayoutParams();
        undoparams.width = screenSize.x / 6 - buttonMargin;  // 1 out of 6 parts
        undoButton.setLayoutParams(undoparams);

        // Redo button: 6 equal parts
        LinearLayout.LayoutParams redoparams = (LinearLayout.LayoutParams) redoButton.getLayoutParams();
        redoparams.width = screenSize.x / 6 - buttonMargin;  // 1 out of 6 parts
        redoButton.setLayoutParams(redoparams);

        // Share button: 6 equal parts
        LinearLayout.LayoutParams shareparams = (LinearLayout.LayoutParams) shareButton.getLayoutParams();
        shareparams.width = screenSize.x / 6 - buttonMargin;  // 1 out of 6 parts
        shareButton.setLayoutParams(shareparams);

        // Eraser button: one fifth of the screen width
        LinearLayout.LayoutParams eraseparams = (LinearLayout.LayoutParams) eraseButton.getLayoutParams();
        eraseparams.width = screenSize.x / 5;
        eraseButton.setLayoutParams(eraseparams);

        // Zoom button: one fifth of the screen width
        LinearLayout.LayoutParams zoomparams = (LinearLayout.LayoutParams) zoomButton.getLayoutParams();
        zoomparams.width = screenSize.x / 5;
        zoomButton.setLayoutParams(zoomparams);
    }

    /**
     * Exports the edit: refused before any touch and during a touch. It builds outputBitmap, shows
     * a wait dialog and, a second later, returns the PNG bytes under bytebmp with result code 2
     * once the ad closes or fails to show.
     */
    public void shareImage() {

        if (isDrawn) {
            Log.e("#checkdraw", String.valueOf(isDrawn));
            if (touchState != 0) {
                System.out.println("shareBtnClicked return");

                return;
            }
            if (toolMode == 2) {
                Log.e("#if","shareif");

                // In tool 2 editBitmap holds the green overlay, so it is redrawn clean before the
                // output is built and the overlay is painted back afterwards.
                redrawCanvas(true);
                prepareOutputBitmap();

                Bitmap editedLayer = editBitmap.copy(editBitmap.getConfig(), false);
                editCanvas.drawBitmap(workBitmap, 0, 0, null);
                // Same overlay as redrawCanvas: unedited image, green tint of alpha 150, then the
                // edits on top, so restorable areas show tinted.
                editCanvas.drawColor(Color.argb(150, 0, 255, 20));
                editCanvas.drawBitmap(editedLayer, 0, 0, null);
            } else {
                Log.e("#else","shareelse");

                prepareOutputBitmap();
            }
            progressBar.setVisibility(View.VISIBLE);


            final ProgressAlertDialog.Builder dialog = new ProgressAlertDialog.Builder(this);

            dialog.title("Please Wait");
            dialog.message("Image is saving");

            dialog.progress(true, 0);

            final ProgressAlertDialog progressDialog = dialog.build();
            progressDialog.show();

            // Compression runs one second later on the main thread, after the dialog is shown.
            new Handler().postDelayed(new Runnable() {

                public void run() {

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    final byte[] bytes = stream.toByteArray();
                    Log.e("#byteArray",String.valueOf(bytes.length));
                    Log.e("#doneclick",String.valueOf(outputBitmap));
                    progressDialog.dismiss();

                    startAppAd.showAd(new AdDisplayListener() {
                        @Override
                        public void adHidden(Ad ad) {
                            Intent intent = new Intent();
                            // The bytes, not outputBitmap, go back, so the result does not depend
                            // on the bitmap that onDestroy recycles.
                            intent.putExtra("bytebmp", bytes);
                            setResult(2, intent);
                            finish();
                        }

                        @Override
                        public void adDisplayed(Ad ad) {

                        }

                        @Override
                        public void adClicked(Ad ad) {

                        }

                        @Override
                        public void adNotDisplayed(Ad ad) {
                            Intent intent = new Intent();
                            intent.putExtra("bytebmp", bytes);
                            setResult(2, intent);
                            finish();
                        }
                    });

                }

            }, 1000);

            // Cleared at once, so a second tap before the delay ends shows the toast instead of
            // exporting again.
            isDrawn=false;
        }
        else{
            Toast.makeText(Activity_EraseImage.this,"First Edit Image",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Moves the newest entry of all five history lists to the redo lists. This is ignored while a
     * touch is in progress.
     */
    public void undo() {
        if (touchState != 0) {

            System.out.println("undoBtnClicked return");

            return;
        }
        // The top entry may be the last flood; once it moves to redo, a threshold change must not
        // revert it.
        applyPending = false;
        int currentPathHistorySize = pathHistory.size();
        if (currentPathHistorySize != 0) {
            // Undo is disabled before the last entry moves, mirroring redo.
            if (currentPathHistorySize == 1) {
                undoButton.setEnabled(false);
            }
            redoPoints.add(pointHistory.remove(currentPathHistorySize - 1));
            redoPaths.add(pathHistory.remove(currentPathHistorySize - 1));
            redoTypes.add(typeHistory.remove(currentPathHistorySize - 1));
            redoWidths.add(widthHistory.remove(currentPathHistorySize - 1));
            redoBlurs.add(blurHistory.remove(currentPathHistorySize - 1));
            if (!redoButton.isEnabled()) {
                redoButton.setEnabled(true);
            }
            redrawCanvas(false);
        }
    }

    /**
     * Undoes the newest edit if it is a flood or replace (type 6): each recorded pixel gets its
     * workBitmap colour back and the entry leaves all five lists. Other types are left alone.
     * Expects at least one entry.
     */
    public void revertFloodPixels() {
        int pos = pathHistory.size() - 1;
        int pathType = typeHistory.get(pos);
        if (pathType == 6) {
            Vector<Point> points = pointHistory.get(pos);
            for (int i = 0; i < points.size(); i++) {
                Point pt = points.get(i);
                editBitmap.setPixel(pt.x, pt.y, workBitmap.getPixel(pt.x, pt.y));
            }

            pointHistory.remove(pos);
            pathHistory.remove(pos);
            typeHistory.remove(pos);
            widthHistory.remove(pos);
            blurHistory.remove(pos);

        }
    }


    /**
     * Moves touchY by the same amount as offset, so touchY minus offset stays the same when the
     * slider moves. Example: offset 250 to 300 with touchY 800 gives touchY 850.
     */
    public void updateBrushOffset() {
        float beforeOffset = brushView.offset;
        brushView.touchY += (offsetValue - beforeOffset);
        brushView.offset = offsetValue;
        brushView.invalidate();
    }

    public void updateBrushRadius() {
        brushView.radius = brushWidth / 2;
        brushView.invalidate();
    }


    /**
     * Reads the orientation column for the picked image; returns -1 when the query yields no row.
     * The cursor is closed even if reading fails.
     */
    public static int getImageOrientation(Context context, Uri imageUri) {
        int orientation = -1;
        Cursor cursor = context.getContentResolver().query(imageUri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        try {
            if (cursor.moveToFirst()) {
                orientation = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        return orientation;
    }

    /**
     * Moves currentPath and currentPoints into the five parallel history lists and starts fresh
     * ones. The stored objects are then not touched by later drawing. The five lists always grow
     * and shrink together, so index i in each describes the same edit.
     */
    public final void pushHistory() {
        // At the limit the oldest edit is baked into baseBitmap before it is dropped, so
        // redrawCanvas still shows it. Example: with 10 entries, entry 0 goes into the base and
        // the new edit becomes entry 9.
        if (pathHistory.size() >= historyLimit) {

            applyHistoryToBase();
            pointHistory.remove(0);
            pathHistory.remove(0);
            typeHistory.remove(0);
            widthHistory.remove(0);
            blurHistory.remove(0);
        }
        // First entry: undo becomes possible.
        if (pathHistory.size() == 0) {
            undoButton.setEnabled(true);
            redoButton.setEnabled(false);
        }
        // Tools 3 and 4 share code 6 because both are replayed from their pixel lists; the other
        // types are replayed from their paths.
        if (toolMode == 1) {
            typeHistory.add(1);
        } else if (toolMode == 2) {
            typeHistory.add(2);
        } else if (toolMode == 4 || toolMode == 3) {
            typeHistory.add(6);
        } else if (toolMode == 7) {
            typeHistory.add(7);
        }
        widthHistory.add(brushSize);
        blurHistory.add(blurRadius);
        pathHistory.add(currentPath);
        // Fresh objects replace the stored ones, so the next edit cannot change a recorded entry.
        currentPath = new Path();
        pointHistory.add(currentPoints);
        currentPoints = new Vector<>();
    }

    /**
     * Runs the tool-4 fill with the screen blocked: the threshold bar hides, the window stops
     * taking touches, and the fill runs 100 ms later on the main thread. On a threshold change the
     * previous fill is reverted first. Another 100 ms after the fill, touches return and the bar
     * reappears if tool 4 is still active.
     */
    public final void floodWithProgress() {
        thresholdContainer.setVisibility(View.GONE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        thresholdSeekBar.setEnabled(false);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if (thresholdChanged) {
                    Log.e("async", "exceute for thresold change");
                    revertFloodPixels();
                }
                floodFill(editBitmap, new Point(floodX, floodY), editBitmap.getPixel(floodX, floodY), Color.TRANSPARENT);
                // floodFill clears applyPending when the tapped pixel is transparent, and then
                // nothing is pushed.
                if (applyPending) {
                    Log.e("come from","apply flood with progressbar");
                    pushHistory();
                    clearRedoHistory();
                    undoButton.setEnabled(true);
                    redoButton.setEnabled(false);
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("async", "handler");
                        if (toolMode == 4) {
                            thresholdContainer.setVisibility(View.VISIBLE);
                        }
                        thresholdSeekBar.setEnabled(true);
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }, 100);
            }
        }, 100);
    }

    /**
     * Main touch handler. One finger, or any count once a stroke has passed maxPoints moves,
     * edits: down starts a stroke, moves extend and draw it, and the lift commits it or runs the
     * tap tool. Otherwise an early stroke is discarded and the event goes to the zoom view for
     * pinch and pan.
     */
    public final void handleTouch(View v, MotionEvent event) {
        // Any touch, even a zoom gesture, marks the image as edited for shareImage.
        this.isDrawn=true;
        Log.e("#check",String.valueOf(isDrawn));
        int action = event.getAction();

        if (!drawingDisabled && (event.getPointerCount() == 1 || pointLimitReached)) {

            if (action == MotionEvent.ACTION_DOWN) {
                strokeStarted = false;
                drawingView.onTouchEvent(event);

                touchState = 1;
                pointCount = 0;
                pointLimitReached = false;
                // Tap tools 3 and 4 act only on lift, so down starts a path for brush and lasso
                // tools only.
                if (toolMode == 1 || toolMode == 2 || toolMode == 7) {
                    startStroke((TouchImageView) v, editBitmap, event.getX(), event.getY());
                }
                if (toolMode == 7) {
                    brushView.startLasso(event.getX(), event.getY());
                }
                setBrushPosition(event.getX(), event.getY());
            } else if (action == MotionEvent.ACTION_MOVE) {

                //Magnifier
                if (magnifierCheckBox.isChecked()) {
                    try {
                        magnifierLayout.setVisibility(View.VISIBLE);
                        v.setDrawingCacheEnabled(true);
                        v.buildDrawingCache();
                        Bitmap mainBitmap = v.getDrawingCache();
                        // A 150-pixel square around the point the tool acts on, lifted by the
                        // brush offset or the tap-tool offset; near an edge the square leaves the
                        // view, createBitmap throws and the catch skips that frame.
                        float x = lastX - 75;
                        float y = 0;
                        if (shapeMode == 1) {
                            y = lastY - 75 - brushView.offset;
                        } else if (shapeMode == 2) {
                            y = lastY - 75 - verticalOffset;
                        }
                        Matrix matrix = new Matrix();
                        matrix.postScale(1f, 1f);
                        Bitmap croppedBitmap = Bitmap.createBitmap(mainBitmap, Math.round(x), Math.round(y), 150, 150, matrix, true);

                        magnifier.setImageBitmap(croppedBitmap);
                        magnifier.invalidate();
                        v.destroyDrawingCache();
                        v.setDrawingCacheEnabled(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Magnifier End

                if (touchState == 1) {

                    lastX = event.getX();
                    lastY = event.getY();

                    if (toolMode == 7) {
                        brushView.addLassoPoint(event.getX(), event.getY());
                    }

                    setBrushPosition(lastX, lastY);

                    if (toolMode == 1 || toolMode == 2 || toolMode == 7) {
                        continueStroke((TouchImageView) v, editBitmap,
                                lastX, lastY);
                        // A lasso is not painted while drawn; only the outline in brushView moves,
                        // and the mask is applied on lift.
                        if (toolMode != 7) {
                            drawBrushStroke();
                        }
                    }
                }
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                if (touchState == 1) {
                    // Each flood tap starts at tolerance 25, and the slider is set to show it.
                    if (toolMode == 4) {
                        threshold = 25;
                        thresholdSeekBar.setProgress(threshold);
                        floodFillAt(event.getX(), event.getY());
                    } else if (toolMode == 3) {
                        applyColorReplace(event.getX(), event.getY());
                    } else if (toolMode == 1 || toolMode == 2 || toolMode == 7) {
                        // A lift with no move records nothing.
                        if (pointCount > 0) {
                            if (toolMode == 7) {
                                brushView.lassoPath.reset();
                                brushView.invalidate();
                                if(strokeStarted) {applyEraseMask();}
                            }
                            // A brush just outside the bitmap can still reach its border, so
                            // only a lasso must have entered it to be recorded.
                            if(strokeStarted || toolMode != 7)
                                pushHistory();
                        }
                    }
                }
                pointLimitReached = false;
                pointCount = 0;
                touchState = 0;
            }
        } else {
            // A second finger before maxPoints moves: a partial brush stroke is wiped by redrawing
            // from history and the path cleared; a lasso outline is just erased.
            if (pointCount > 0) {
                if (toolMode == 1 || toolMode == 2) {
                    redrawCanvas(false);
                    currentPath.reset();
                } else if (toolMode == 7) {
                    brushView.lassoPath.reset();
                    brushView.invalidate();
                }
                pointCount = 0;
            }
            drawingView.onTouchEvent(event);
            // State 5 blocks undo, redo and share until the finger lifts.
            touchState = 5;
        }


        // Runs after every branch, including zoom gestures and disabled drawing.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            magnifierLayout.setVisibility(View.GONE);
            touchState = 0;
        }
    }
    /**
     * Draws the cursor preview into strokeImage. Shape 1 is a filled translucent red disc of the
     * brush diameter, doubled on phones (120 becomes 240 pixels); shape 2 is a fixed 70-pixel ring
     * with a crosshair marking the tap target.
     */
    public void setBrushCursor(int w, int shapeMode) {
        Bitmap b = null;
        Canvas c;
        Paint p;
        Matrix m;
        boolean isTablet = isTablet(getApplicationContext());
        if (shapeMode == 1) {
            b = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            p = new Paint();
            p.setAntiAlias(true);
            p.setColor(Color.argb(200, 255, 0, 0));
            c.drawCircle(w / 2, w / 2, w / 2, p);
            if (!isTablet) {
                m = new Matrix();
                m.postScale(2, 2);
                b = Bitmap.createBitmap(b, 0,
                        0, b.getWidth(), b.getHeight(), m, true);
            }
        } else if (shapeMode == 2) {
            int size = 70;
            b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            p = new Paint();
            p.setColor(Color.argb(200, 255, 0, 0));
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(4);
            p.setAntiAlias(true);
            c.drawCircle(size / 2, size / 2, (size / 2) - 2, p);
            p.setStrokeWidth(1);
            c.drawLine(0, size / 2, size, size / 2, p);
            c.drawLine(size / 2, 0, size / 2, size, p);
        }
        strokeImage.setImageBitmap(b);
        strokeImage.invalidate();
    }



    /**
     * Places the brushView cursor at a screen point and syncs its offset and radius with the
     * current settings; the radius is half of brushWidth, 35 for 70.
     */
    public void setBrushPosition(float x, float y) {
        brushView.offset = offsetValue;
        brushView.touchX = x;
        brushView.touchY = y;
        brushView.radius = brushWidth / 2;
        brushView.invalidate();
    }

    /**
     * Scales the photo to fit the image area: a landscape photo fills viewWidth, any other fills
     * viewHeight, keeping the aspect ratio. Example: 3000 by 2000 with viewWidth 1080 gives 1080
     * by 720 at scale 0.36. If that box is larger than the photo on either side, the photo itself
     * is returned unscaled and scaledOriginal stays false.
     */
    public Bitmap createFittedBitmap(boolean fit) {

        float originW = originalBitmap.getWidth();
        float originH = originalBitmap.getHeight();
        float newW;
        float newH;

        if (originW > originH) {
            newW = viewWidth;
            newH = originH * newW / originW;
        } else {
            newH = viewHeight;
            newW = originW * newH / originH;
        }


        if (newW > originW || newH > originH) {
            return originalBitmap;
        }
        Bitmap bitmap = Bitmap.createBitmap((int) newW, (int) newH,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float scale = newW / originW;
        Matrix transform = new Matrix();
        // dy works out to zero up to rounding, since in both branches the scale maps originH
        // exactly to newH.
        float dy = ((newH - (originH * scale)) / 2);
        transform.postTranslate(0, dy);
        // preScale makes the scale apply before the translation.
        transform.preScale(scale, scale);
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(originalBitmap, transform, paint);
        scaledOriginal = true;


        return bitmap;
    }

    /**
     * Begins a stroke. A screen point maps to bitmap pixels by lifting it offsetValue, subtracting
     * the image translation and dividing by zoom. Example: touch (500, 900), offset 250,
     * translation (40, 100), zoom 2 gives (230, 275). A new stroke also drops the redo branch.
     */
    public final void startStroke(TouchImageView v, Bitmap bmp, float sx, float sy) {
        float geometry_currentZoom = getCurrentZoom();
        float geometry_extraY = offsetValue;
        float geom_x, geom_y, geom_px, geom_py;
        if (redoPaths.size() > 0) {
            clearRedoHistory();
        }
        geom_x = sx;
        geom_y = sy - geometry_extraY;
        PointF geometry_imgPoint = getImageTransform();
        geom_px = geom_x - geometry_imgPoint.x;
        geom_py = geom_y - geometry_imgPoint.y;
        // Each stroke starts on a fresh path, so a lasso that was not recorded does not join it.
        currentPath.reset();
        currentPath.moveTo((int) (geom_px / geometry_currentZoom), (int) (geom_py / geometry_currentZoom));
        // The width is fixed per stroke in bitmap pixels, so a zoom change mid-stroke does not
        // alter it.
        brushSize = (int) (brushWidth / geometry_currentZoom);
    }

    /**
     * Tool 3 tap: maps the point as startStroke does but with verticalOffset, ignores taps outside
     * the bitmap or on a cleared pixel, then clears every similar pixel of the whole bitmap and
     * records them as one type-6 entry.
     */
    public final void applyColorReplace(float sx, float sy) {
        applyPending = false;
        float geometry_currentZoom = getCurrentZoom();
        float geometry_extraY = verticalOffset;
        float geom_x, geom_y, geom_px, geom_py;
        geom_x = sx;
        geom_y = sy - geometry_extraY;
        PointF geom_imgPoint = getImageTransform();
        geom_px = geom_x - geom_imgPoint.x;
        geom_py = geom_y - geom_imgPoint.y;
        int x = (int) (geom_px / geometry_currentZoom);
        int y = (int) (geom_py / geometry_currentZoom);
        if (x < 0 || x >= editBitmap.getWidth() || y < 0 || y >= editBitmap.getHeight()) {
            return;
        }
        if (editBitmap.getPixel(x, y) == Color.TRANSPARENT) {
            return;
        }
        floodX = x;
        floodY = y;
        replaceColorGlobally(editBitmap, editBitmap.getPixel(x, y), Color.TRANSPARENT);
        // The tapped pixel itself matches, so at least it is recorded.
        if (currentPoints.size() != 0) {
            applyPending = true;
            if (redoPaths.size() > 0) {
                clearRedoHistory();
            }
            Log.e("come from","apply replace color");

            pushHistory();
        }
    }

    public final void resetCurrentPath() {
        currentPath = new Path();
        currentPoints = new Vector<>();
    }

    /**
     * Bakes history entry 0 into baseBitmap with the same per-type drawing as redrawCanvas;
     * pushHistory calls it just before removing that entry. The loop runs once, for index 0 only.
     */
    public void applyHistoryToBase() {
        Canvas tempCanvas = new Canvas(baseBitmap);
        int size = 1;
        for (int i = 0; i < size; i++) {
            int strokeWidth = widthHistory.get(i);
            int pathType = typeHistory.get(i);
            Paint p = new Paint();
            // Strokes are replayed with the softness they were drawn with.
            p.setMaskFilter(new BlurMaskFilter(blurHistory.get(i), BlurMaskFilter.Blur.NORMAL));

            if (pathType == 1) {
                p.setColor(Color.TRANSPARENT);

                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.SRC);
                p.setXfermode(xfer);

                p.setStrokeWidth(strokeWidth);
                tempCanvas.drawPath(pathHistory.get(i), p);
            } else if (pathType == 2) {
                p.setStrokeWidth(strokeWidth);
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                BitmapShader brushShader = new BitmapShader(workBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                p.setColor(Color.WHITE);
                p.setShader(brushShader);

                tempCanvas.drawPath(pathHistory.get(i), p);
            } else if (pathType == 7) {
                Bitmap tempBitmap = baseBitmap.copy(baseBitmap.getConfig(), true);
                new Canvas(tempBitmap).drawBitmap(baseBitmap, 0, 0, null);
                tempCanvas = new Canvas(baseBitmap);
                tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Paint p1 = new Paint();
                p1.setAntiAlias(true);
                tempCanvas.drawPath(pathHistory.get(i), p1);
                p1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                tempCanvas.drawBitmap(tempBitmap, 0, 0, p1);
            } else if (pathType == 6) {
                Vector<Point> points = pointHistory.get(i);
                for (int j = 0; j < points.size(); j++) {
                    Point pt = points.get(j);
                    baseBitmap.setPixel(pt.x, pt.y, Color.TRANSPARENT);
                }
            }
        }
    }

    /**
     * Returns the DATA column of the first row for a content URI, closing the cursor in finally;
     * getColumnIndexOrThrow throws if the column does not exist.
     */
    public String getRealPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Large and extra-large screen buckets count as tablets; setBrushCursor skips the 2x
     * enlargement on them.
     */
    public boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Same mapping as startStroke. A lasso only counts once a point lands strictly inside the
     * bitmap. Until then strokeStarted stays false and lifting the finger records nothing.
     */
    public final void continueStroke(TouchImageView v, Bitmap bmp, float sx, float sy) {
        // Counts moves up to maxPoints and flags the limit, then adds a line to the mapped point.
        // Example: the 20th move sets pointLimitReached.
        float geometry_currentZoom;
        float geometry_extraY;
        float geom_x, geom_y, geom_px, geom_py;
        if (pointCount < maxPoints) {
            pointCount++;
            if (pointCount == maxPoints) {
                pointLimitReached = true;
            }
        }
        geometry_currentZoom = getCurrentZoom();
        geometry_extraY = offsetValue;
        geom_x = sx;
        geom_y = sy - geometry_extraY;
        PointF img = getImageTransform();
        geom_px = geom_x - img.x;
        geom_py = geom_y - img.y;

        int x = (int) (geom_px / geometry_currentZoom);
        int y = (int) (geom_py / geometry_currentZoom);
        // Strict comparisons: a point on row or column 0 does not start a lasso.
        if (!strokeStarted && x > 0 && x < bmp.getWidth() && y > 0
                && y < bmp.getHeight()) {
            strokeStarted = true;
        }
        currentPath.lineTo(x, y);
    }

    /**
     * Tool 4 tap: maps the point with verticalOffset, ignores taps outside the bitmap, remembers
     * the pixel and starts a new fill with thresholdChanged false, so nothing is reverted.
     */
    public final void floodFillAt(float sx, float sy) {
        Log.e("appply","flood fill");
        applyPending = false;
        float geometry_currentZoom = getCurrentZoom();
        float geometry_extraY = verticalOffset;
        float geom_x, geom_y, geom_px, geom_py;
        geom_x = sx;
        geom_y = sy - geometry_extraY;
        PointF geom_imgPoint = getImageTransform();
        geom_px = geom_x - geom_imgPoint.x;
        geom_py = geom_y - geom_imgPoint.y;
        int x = (int) (geom_px / geometry_currentZoom);
        int y = (int) (geom_py / geometry_currentZoom);
        if (x < 0 || x >= editBitmap.getWidth() || y < 0 || y >= editBitmap.getHeight()) {
            return;
        }
        applyPending = true;
        floodX = x;
        floodY = y;
        thresholdChanged = false;
        floodWithProgress();
    }

    /**
     * Rebuilds editBitmap: clears it, draws baseBitmap and replays every history entry in order,
     * so later entries act on earlier results. Lasso entries clear everything outside their path,
     * and type 6 entries clear their recorded pixels. With clean true it stops there; otherwise
     * tool 2 adds the green overlay and the view is refreshed.
     */
    public void redrawCanvas(boolean clean) {
        editCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        editCanvas.drawBitmap(baseBitmap, 0, 0, null);
        for (int i = 0; i < pathHistory.size(); i++) {
            int strokeWidth = widthHistory.get(i);
            int pathType = typeHistory.get(i);
            Paint p = new Paint();
            // Strokes are replayed with the softness they were drawn with.
            p.setMaskFilter(new BlurMaskFilter(blurHistory.get(i), BlurMaskFilter.Blur.NORMAL));
            if (pathType == 1) {
                p.setColor(Color.TRANSPARENT);
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                PorterDuffXfermode xfer = new PorterDuffXfermode(PorterDuff.Mode.SRC);
                p.setXfermode(xfer);
                p.setStrokeWidth(strokeWidth);
                editCanvas.drawPath(pathHistory.get(i), p);
            } else if (pathType == 2) {

                p.setStrokeWidth(strokeWidth);
                p.setStyle(Paint.Style.STROKE);
                p.setAntiAlias(true);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setStrokeCap(Paint.Cap.ROUND);
                BitmapShader brushShader = new BitmapShader(workBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                p.setColor(Color.WHITE);
                p.setShader(brushShader);
                editCanvas.drawPath(pathHistory.get(i), p);
            } else if (pathType == 7) {
                // Lasso replay works as applyEraseMask does, but on the layer built so far.
                Bitmap tempBitmap = editBitmap.copy(editBitmap.getConfig(), true);
                new Canvas(tempBitmap).drawBitmap(editBitmap, 0, 0, null);
                Canvas tempCanvas = new Canvas(editBitmap);
                tempCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                Paint p1 = new Paint();
                tempCanvas.drawPath(pathHistory.get(i), p1);
                p1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                tempCanvas.drawBitmap(tempBitmap, 0, 0, p1);
            } else if (pathType == 6) {
                Vector<Point> points = pointHistory.get(i);
                for (int j = 0; j < points.size(); j++) {
                    Point pt = points.get(j);
                    editBitmap.setPixel(pt.x, pt.y, Color.TRANSPARENT);
                }
            }
        }
        if (clean) return;
        // Overlay: unedited image under a green tint of alpha 150, with the edits drawn on top, so
        // erased areas show tinted and restorable.
        if (toolMode == 2) {
            Bitmap editedLayer = editBitmap.copy(editBitmap.getConfig(), false);
            editCanvas.drawBitmap(workBitmap, 0, 0, null);

            editCanvas.drawColor(Color.argb(150, 0, 255, 20));
            editCanvas.drawBitmap(editedLayer, 0, 0, null);
        }
        drawingView.invalidate();
    }

    /**
     * Pixels changed by the current flood or colour replace; pushHistory moves it into
     * pointHistory.
     */
    public Vector<Point> currentPoints;

    /**
     * Scanline flood fill from pt, breadth first: each dequeued pixel still similar to the target
     * is extended left and right along its row, every filled pixel is set to the replacement and
     * recorded, and similar pixels above and below are queued. With a transparent replacement, as
     * here, a pixel queued twice is skipped later because a transparent pixel never matches. A
     * transparent target fills nothing and clears applyPending.
     */
    public final void floodFill(final Bitmap bmp, final Point pt, int targetColor, final int replacementColor) {
        if (targetColor == Color.TRANSPARENT) {

            applyPending = false;
            return;
        }
        Queue<Point> queue = new LinkedList<>();
        queue.add(pt);

        while (queue.size() > 0) {
            Point p = queue.poll();
            int color = bmp.getPixel(p.x, p.y);
            if (isColorSimilar(color, targetColor)) {
                // The right scan starts one past the seed, since the left scan covers the seed.
                Point w = new Point(p.x + 1, p.y);

                while (p.x >= 0 && isColorSimilar(bmp.getPixel(p.x, p.y), targetColor)) {
                    bmp.setPixel(p.x, p.y, replacementColor);
                    currentPoints.add(new Point(p.x, p.y));
                    if (p.y > 0 && isColorSimilar(bmp.getPixel(p.x, p.y - 1), targetColor)) {
                        queue.add(new Point(p.x, p.y - 1));
                    }

                    if (p.y < bmp.getHeight() - 1 && isColorSimilar(bmp.getPixel(p.x, p.y + 1), targetColor)) {
                        queue.add(new Point(p.x, p.y + 1));
                    }
                    p.x--;
                }
                while (w.x < bmp.getWidth() && isColorSimilar(bmp.getPixel(w.x, w.y), targetColor)) {
                    bmp.setPixel(w.x, w.y, replacementColor);
                    currentPoints.add(new Point(w.x, w.y));
                    if (w.y > 0 && isColorSimilar(bmp.getPixel(w.x, w.y - 1), targetColor)) {
                        queue.add(new Point(w.x, w.y - 1));
                    }
                    if (w.y < bmp.getHeight() - 1 && isColorSimilar(bmp.getPixel(w.x, w.y + 1), targetColor)) {
                        queue.add(new Point(w.x, w.y + 1));
                    }
                    w.x++;
                }
            }
        }
    }

    /**
     * Clears every similar pixel in the whole bitmap, connected or not, recording each in
     * currentPoints; it costs one getPixel per pixel.
     */
    public void replaceColorGlobally(Bitmap pBitmap, int pColorToReplace, int pNewColor) {
        for (int x = 0; x < pBitmap.getWidth() ; x++) {
            for (int y = 0; y < pBitmap.getHeight(); y++) {
                int color = pBitmap.getPixel(x, y);
                if (isColorSimilar(color, pColorToReplace)) {
                    pBitmap.setPixel(x, y, pNewColor);
                    currentPoints.add(new Point(x, y));
                }
            }
        }
        Log.e("invalidate", "occur");
       drawingView.invalidate();
    }

    /**
     * Two colours match when neither equals Color.TRANSPARENT and each of red, green and blue
     * differs by at most threshold; alpha is ignored. Example at 25: (200, 100, 50) and (220, 90,
     * 50) differ by 20, 10 and 0, so they match.
     */
    public boolean isColorSimilar(int color1, int color2) {
        if (color1 == Color.TRANSPARENT || color2 == Color.TRANSPARENT) {
            return false;
        }
        if (color1 == color2) return true;
        int r = Math.abs(Color.red(color1) - Color.red(color2));
        int g = Math.abs(Color.green(color1) - Color.green(color2));
        int b = Math.abs(Color.blue(color1) - Color.blue(color2));
        return r <= threshold && g <= threshold && b <= threshold;
    }

    /**
     * Writes the bitmap as PNG to private internal storage under BITMAP_EDITED, where
     * loadEditedBitmap reads it; PNG ignores the quality value.
     */
    public void saveBitmapToStorage(Bitmap bitmap) {
        FileOutputStream fos = null;
        System.out.println("dhaka saveBitmapToInternalStorage");
        try {
            fos = this.openFileOutput("BITMAP_EDITED", Context.MODE_PRIVATE);
            // Use the compress method on the BitMap object to write image to
            // the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            System.out.println("dhaka FileNotFoundException");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("dhaka IOException");
        }
    }

}
