/*
 * Tests Activity_EraseImage in Robolectric with native graphics, so the pixels of editBitmap and
 * of drawn views hold real values that can be asserted. The helpers build the launch intent from a
 * PNG of a generated bitmap, turn bitmap points into screen points through the drawing view's
 * image matrix, and build multi-pointer MotionEvents, so each test gives its strokes in bitmap
 * coordinates at any zoom. Strokes are pushed down by offsetValue and taps by verticalOffset,
 * because the tools act above the finger. The tests read and set the activity's fields directly
 * and depend on them staying reachable from this package.
 */
package com.Lorrabex.Photo.Editor.CityPhotoEditor.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import com.Lorrabex.Photo.Editor.CityPhotoEditor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import unnamed.ProgressAlertDialog;

/**
 * Starts the screen as its caller does and works it through its controls and touches. Images are
 * 200x200 unless a test needs otherwise, so they are shown unscaled in the 320x278 image area.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EraseImageTest {

    /**
     * The controller is returned before setup, so a test can change system services first, as
     * bannerShowsOnlyOnline does.
     */
    static ActivityController<Activity_EraseImage> controller(Bitmap image) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so every colour reaches the activity exactly and the getPixel checks
        // can be exact.
        image.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Intent intent = new Intent().putExtra("image_Uri", stream.toByteArray());
        return Robolectric.buildActivity(Activity_EraseImage.class, intent);
    }

    static Activity_EraseImage start(Bitmap image) {
        // setup() runs the activity through create to resume and makes it visible, so its views
        // have sizes before any touch.
        Activity_EraseImage a = controller(image).setup().get();
        // A smaller finger offset keeps the finger inside the image area.
        a.offsetSeekBar.setProgress(100);
        return a;
    }

    static Bitmap plain(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return b;
    }

    static void touch(Activity_EraseImage a, int action, float... xy) {
        // xy holds one x, y pair per pointer, and any odd last value is dropped. Pointer ids equal
        // their indexes, which matches the index that a POINTER_DOWN or POINTER_UP action carries.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Through the image area, where the brush view lies over the image.
        a.imageContainer.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Where the image shows bitmap point (bx, by), by the view's own image matrix. */
    static float[] shown(Activity_EraseImage a, float bx, float by) {
        float[] p = {bx, by};
        // mapPoints writes in place, and the result is in the drawing view's space; touch passes
        // it to imageContainer unchanged, so the two views are taken to share an origin.
        a.drawingView.getImageMatrix().mapPoints(p);
        return p;
    }

    /** A one-finger stroke whose brush circle passes over the bitmap points (x, y pairs). */
    static void stroke(Activity_EraseImage a, float... bitmapXY) {
        for (int i = 0; i < bitmapXY.length; i += 2) {
            float[] p = shown(a, bitmapXY[i], bitmapXY[i + 1]);
            // The first pair is DOWN and the rest are MOVE, each placed offsetValue below the
            // target because the brush ring is drawn that far above the finger.
            touch(a, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, p[0], p[1] + a.offsetValue);
        }
        // UP repeats the last point so the gesture ends without a further displacement; at least
        // one pair is needed or the index goes negative.
        float[] p = shown(a, bitmapXY[bitmapXY.length - 2], bitmapXY[bitmapXY.length - 1]);
        touch(a, MotionEvent.ACTION_UP, p[0], p[1] + a.offsetValue);
    }

    /** A tap of the tap tools 3 and 4, which aim verticalOffset above the finger. */
    static void tap(Activity_EraseImage a, float bx, float by) {
        float[] p = shown(a, bx, by);
        // DOWN and UP at the same point with no MOVE, which is how a tap is recognised here.
        touch(a, MotionEvent.ACTION_DOWN, p[0], p[1] + a.verticalOffset);
        touch(a, MotionEvent.ACTION_UP, p[0], p[1] + a.verticalOffset);
    }

    /** Releases the threshold slider at progress. */
    static void releaseThreshold(Activity_EraseImage a, int progress) {
        a.thresholdSeekBar.setProgress(progress);
        // setProgress alone does not count as a release, so the listener that Robolectric's shadow
        // holds is called directly to start the rerun that a release triggers.
        shadowOf(a.thresholdSeekBar).getOnSeekBarChangeListener().onStopTrackingTouch(a.thresholdSeekBar);
    }

    static void fill(Bitmap b, int color, int left, int top, int right, int bottom) {
        Paint paint = new Paint();
        paint.setColor(color);
        // drawRect excludes right and bottom and a default Paint has no antialiasing, so fill(b,
        // c, 10, 10, 40, 40) paints exactly pixels 10 to 39.
        new Canvas(b).drawRect(left, top, right, bottom, paint);
    }

    static Bitmap draw(View v) {
        // The view must already be laid out, since a zero width makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Test
    public void opensImageFittedNeverEnlarged() {
        Activity_EraseImage a = start(plain(640, 400, Color.RED));
        // 640x400 is halved to 320x200, because width is the tighter limit: 640/320 = 2 is more
        // than 400/278.
        assertEquals(320, a.editBitmap.getWidth());
        assertEquals(200, a.editBitmap.getHeight());
        // (160, 139) is the centre of the 320x278 image area, so the fitted image must cover it.
        assertEquals(Color.RED, draw(a.drawingView).getPixel(160, 139));
        assertEquals(1, a.toolMode);
        assertEquals(View.VISIBLE, a.widthContainer.getVisibility());
        assertEquals(View.GONE, a.thresholdContainer.getVisibility());
        assertTrue(a.widthSeekBar.getWidth() > 0 && a.eraseLabel.getWidth() > 0 && a.magnifier.getLayoutParams().width > 0);
        assertEquals(140, ((BitmapDrawable) a.strokeImage.getDrawable()).getBitmap().getWidth());

        Activity_EraseImage small = start(plain(100, 80, Color.RED));
        // A 100x80 image already fits and keeps its size, so scaledOriginal stays false.
        assertEquals(100, small.editBitmap.getWidth());
        assertFalse(small.scaledOriginal);
    }

    @Test
    public void brushErasesUnderCircleAndSlidersChangeStroke() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        a.widthSeekBar.setProgress(0);
        stroke(a, 20, 50, 100, 50, 180, 50);
        // At the smallest width the cleared band stays narrow: row 50 is cleared and row 65, 15 px
        // away, keeps full alpha.
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(100, 50)));
        assertEquals(255, Color.alpha(a.editBitmap.getPixel(100, 65)));

        a.smoothSeekBar.setProgress(99);
        stroke(a, 20, 120, 100, 120, 180, 120);
        int centre = Color.alpha(a.editBitmap.getPixel(100, 120));
        // A softness of 99 leaves even the stroke's centre only partly cleared and the edge
        // feathered 15 px out.
        assertTrue(centre > 0 && centre < 255);
        assertTrue(Color.alpha(a.editBitmap.getPixel(100, 135)) < 255);
        // Undo and redo replay each stroke with the softness it was drawn with.
        a.smoothSeekBar.setProgress(0);
        a.findViewById(R.id.lin_undo).performClick();
        a.findViewById(R.id.lin_redo).performClick();
        assertEquals(centre, Color.alpha(a.editBitmap.getPixel(100, 120)), 40);
        assertTrue(Color.alpha(a.editBitmap.getPixel(100, 135)) < 255);
    }

    @Test
    public void zoomAndPanThenStrokeLandsUnderBrush() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        a.findViewById(R.id.lin_zoom).performClick();
        touch(a, MotionEvent.ACTION_DOWN, 100, 100);
        // The second finger goes down at 140, so the spacing is 40 and the midpoint is 120; the
        // move to 80 and 160 keeps that midpoint and doubles the spacing.
        touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 140, 100);
        touch(a, MotionEvent.ACTION_MOVE, 80, 100, 160, 100);
        // Lifting pointer 1 leaves the finger at 80 as the anchor, so the move to (60, 90) only
        // pans and the zoom stays 2.
        touch(a, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 80, 100, 160, 100);
        touch(a, MotionEvent.ACTION_MOVE, 60, 90);
        touch(a, MotionEvent.ACTION_UP, 60, 90);
        assertEquals(2f, a.getCurrentZoom(), 0.001f);
        // The width slider stays visible in zoom mode, ready for when erasing resumes.
        assertEquals(View.VISIBLE, a.widthContainer.getVisibility());

        a.findViewById(R.id.lin_eraser).performClick();
        a.widthSeekBar.setProgress(0);
        stroke(a, 60, 60, 80, 60);
        // After the zoom and pan, bitmap x 60 to 80 on row 60 is cleared while 10 px below and 40
        // px past the stroke's end stay opaque, which shows that touches map back through the
        // changed matrix.
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(70, 60)));
        assertEquals(255, Color.alpha(a.editBitmap.getPixel(70, 70)));
        assertEquals(255, Color.alpha(a.editBitmap.getPixel(120, 60)));
    }

    @Test
    public void magnifierShowsCloseUpWhileMoving() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        a.magnifierCheckBox.setChecked(true);
        float[] p = shown(a, 100, 100);
        touch(a, MotionEvent.ACTION_DOWN, p[0], p[1] + 100);
        touch(a, MotionEvent.ACTION_MOVE, p[0], p[1] + 100);
        touch(a, MotionEvent.ACTION_MOVE, p[0] + 5, p[1] + 100);
        // The close-up shows only while a finger moves with the magnifier box ticked.
        assertEquals(View.VISIBLE, a.magnifierLayout.getVisibility());
        Bitmap closeUp = ((BitmapDrawable) a.magnifier.getDrawable()).getBitmap();
        assertEquals(150, closeUp.getWidth());
        assertEquals(Color.RED, closeUp.getPixel(75, 10));
        touch(a, MotionEvent.ACTION_UP, p[0] + 5, p[1] + 100);
        // Lifting the finger hides the close-up again.
        assertEquals(View.GONE, a.magnifierLayout.getVisibility());
    }

    @Test
    public void backControlAndBackKeyClose() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        a.findViewById(R.id.lin_back).performClick();
        // The on-screen back control finishes the activity, and the system back below does the
        // same.
        assertTrue(a.isFinishing());

        Activity_EraseImage b = start(plain(200, 200, Color.RED));
        b.onBackPressed();
        assertTrue(b.isFinishing());
    }

    @Test
    public void bannerShowsOnlyOnline() {
        assertEquals(View.VISIBLE, start(plain(200, 200, Color.RED)).bannerContainer.getVisibility());

        ActivityController<Activity_EraseImage> offline = controller(plain(200, 200, Color.RED));
        // The active network is cleared before setup(), so the activity finds no connection from
        // its first lifecycle call.
        shadowOf((ConnectivityManager) offline.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(View.GONE, offline.setup().get().bannerContainer.getVisibility());
    }

    @Test
    public void undoRedoStepThroughEditsAndBakeOldestUnchanged() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        a.widthSeekBar.setProgress(0);
        View undo = a.findViewById(R.id.lin_undo), redo = a.findViewById(R.id.lin_redo);
        stroke(a, 20, 10, 180, 10);
        stroke(a, 20, 30, 180, 30);
        undo.performClick();
        assertEquals(255, Color.alpha(a.editBitmap.getPixel(100, 30)));
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(100, 10)));
        undo.performClick();
        assertEquals(255, Color.alpha(a.editBitmap.getPixel(100, 10)));
        // Two undos return to the start, so undo is disabled while both strokes wait to be redone.
        assertFalse(a.undoButton.isEnabled());
        assertTrue(a.redoButton.isEnabled());
        redo.performClick();
        redo.performClick();
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(100, 30)));
        assertFalse(a.redoButton.isEnabled());
        assertTrue(a.undoButton.isEnabled());

        // The eight strokes at rows 50 to 120 bring the history to ten edits.
        for (int y = 50; y < 130; y += 10) {
            stroke(a, 20, y, 180, y);
        }
        undo.performClick();
        redo.performClick();
        Bitmap replayed = a.editBitmap.copy(Bitmap.Config.ARGB_8888, false);
        // The 11th edit bakes the oldest into baseBitmap; replaying the rest must give the same picture.
        stroke(a, 20, 130, 180, 130);
        undo.performClick();
        assertEquals(9, a.pathHistory.size());
        assertTrue(replayed.sameAs(a.editBitmap));
    }

    @Test
    public void resetYesRestoresImageNoKeepsEdit() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        stroke(a, 20, 50, 180, 50);
        a.findViewById(R.id.lin_reset).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Progress will be lost. Are you sure?", shadowOf(dialog).getMessage().toString());
        // The neutral button keeps the edit and the negative button below resets it; idling the
        // looper runs whatever the click posted.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(100, 50)));
        assertTrue(a.undoButton.isEnabled());

        a.findViewById(R.id.lin_reset).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.RED, a.editBitmap.getPixel(100, 50));
        assertTrue(a.pathHistory.isEmpty());
        assertFalse(a.undoButton.isEnabled());
        a.findViewById(R.id.lin_undo).performClick();
        // Reset also empties the history, so undo afterwards changes nothing.
        assertEquals(Color.RED, a.editBitmap.getPixel(100, 50));
    }

    @Test
    public void doneReturnsFullSizePngOfEdit() {
        Bitmap original = plain(640, 400, Color.BLUE);
        original.setPixel(500, 300, Color.GREEN);
        // An edit on an earlier screen is no edit of this one.
        stroke(start(plain(200, 200, Color.RED)), 20, 50, 180, 50);
        Activity_EraseImage a = start(original);
        // With no edit on this screen, done only shows a toast and the screen stays open.
        a.findViewById(R.id.shareBtn).performClick();
        assertEquals("First Edit Image", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        a.widthSeekBar.setProgress(0);
        // Bitmap row 50 of the 320x200 edit is row 100 of the 640x400 original, and x 20 to 180
        // becomes 40 to 360, so the result is cleared at (200, 100) but not at (200, 300).
        stroke(a, 20, 50, 180, 50);
        a.shareButton.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressAlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The progress dialog shows until the posted save finishes; one second of idling lets it
        // run and dismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(a.isFinishing());
        assertEquals(2, shadowOf(a).getResultCode());
        byte[] png = shadowOf(a).getResultIntent().getByteArrayExtra("bytebmp");
        Bitmap result = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(640, result.getWidth());
        assertEquals(400, result.getHeight());
        assertEquals(0, Color.alpha(result.getPixel(200, 100)));
        assertEquals(Color.BLUE, result.getPixel(200, 300));
        // A single green pixel would not survive halving, so finding it proves the result is built
        // from the full-size original.
        assertEquals(Color.GREEN, result.getPixel(500, 300));
    }

    @Test
    public void editIsSavedOnDestroyAndReloaded() {
        ActivityController<Activity_EraseImage> first = controller(plain(200, 200, Color.RED)).setup();
        first.get().offsetSeekBar.setProgress(100);
        stroke(first.get(), 20, 50, 180, 50);
        // Destroying the screen saves its edit.
        first.pause().stop().destroy();

        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        assertEquals(Color.RED, a.editBitmap.getPixel(100, 50));
        a.loadSavedBitmap = true;
        // A new screen starts from its intent image and shows the saved edit only when
        // loadSavedBitmap is set and reloadBitmap runs.
        a.reloadBitmap();
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(100, 50)));
        assertEquals(Color.RED, a.editBitmap.getPixel(100, 150));
    }

    @Test
    public void restorePaintsBackUnderGreenTintOnlyInRestoreTool() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        a.widthSeekBar.setProgress(30);
        stroke(a, 20, 50, 180, 50);
        a.findViewById(R.id.lin_restore).performClick();
        assertEquals(2, a.toolMode);
        // In the restore tool, erased areas show at full alpha with a green tint, so (150, 50) on
        // the first stroke reads opaque and green.
        int tinted = a.editBitmap.getPixel(150, 50);
        assertEquals(255, Color.alpha(tinted));
        assertTrue(Color.green(tinted) > 100);
        stroke(a, 20, 50, 100, 50);
        assertEquals(Color.RED, a.editBitmap.getPixel(60, 50));

        a.findViewById(R.id.lin_eraser).performClick();
        assertEquals(Color.RED, a.editBitmap.getPixel(60, 50));
        // Back in the eraser tool the tint is gone: unrestored (150, 50) is clear again and
        // restored (60, 50) stays red.
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(150, 50)));
    }

    @Test
    public void colourReplaceClearsSimilarColourEverywhereAndRerunsOnThreshold() {
        Bitmap image = plain(200, 200, Color.BLUE);
        fill(image, Color.RED, 10, 10, 40, 40);
        fill(image, Color.RED, 150, 100, 190, 140);
        // Two red squares that do not touch and one darker red square at 220, all on blue.
        fill(image, Color.rgb(220, 0, 0), 60, 10, 90, 40);
        Activity_EraseImage a = start(image);
        a.findViewById(R.id.lin_colour).performClick();
        assertEquals(View.VISIBLE, a.thresholdContainer.getVisibility());
        assertEquals(View.GONE, a.widthContainer.getVisibility());
        tap(a, 20, 20);
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(170, 120)));
        // One tap at (20, 20) on the default threshold clears the other red square and the
        // near-red one, though none of them touch, and leaves blue alone.
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(70, 20)));
        assertEquals(Color.BLUE, a.editBitmap.getPixel(100, 100));

        releaseThreshold(a, 10);
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(170, 120)));
        // At threshold 10 the rerun uses the same tap and brings back the 220 red; the history
        // still holds one edit, so the rerun replaces the edit instead of adding one.
        assertEquals(Color.rgb(220, 0, 0), a.editBitmap.getPixel(70, 20));
        assertEquals(1, a.pathHistory.size());
    }

    @Test
    public void autoEraseClearsJoinedAreaToTheEdgesAndRerunsOnThreshold() {
        Bitmap image = plain(200, 200, Color.BLUE);
        fill(image, Color.RED, 100, 0, 110, 200);
        // A red bar at x 100 to 109 splits the blue, and a near-blue square sits inside the left
        // part.
        fill(image, Color.rgb(0, 40, 255), 40, 40, 60, 60);
        Activity_EraseImage a = start(image);
        a.findViewById(R.id.lin_auto).performClick();
        tap(a, 20, 100);
        // The auto erase finishes on posted work, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(0, 100)));
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(99, 0)));
        assertEquals(Color.rgb(0, 40, 255), a.editBitmap.getPixel(50, 50));
        assertEquals(Color.RED, a.editBitmap.getPixel(105, 100));
        // The joined blue is cleared right up to the image edges, while the near-blue square, the
        // red bar and the blue beyond the bar stay.
        assertEquals(Color.BLUE, a.editBitmap.getPixel(199, 100));

        releaseThreshold(a, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(50, 50)));
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(0, 100)));
        assertEquals(Color.BLUE, a.editBitmap.getPixel(199, 100));
        // At threshold 50 the near-blue square is cleared too, the right side still stays because
        // the bar separates it, and the rerun again leaves one edit.
        assertEquals(1, a.pathHistory.size());
    }

    @Test
    public void lassoKeepsOnlyInsideOfLoop() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        a.findViewById(R.id.lin_lasso).performClick();
        assertEquals(View.VISIBLE, a.lassoContainer.getVisibility());
        a.lassoSeekBar.setProgress(120);
        // Setting the lasso slider also sets the shared finger offset.
        assertEquals(120, a.offsetSeekBar.getProgress());
        // A lasso around (20, 70) cut short by a second finger must not join the next one.
        float[] p = shown(a, 10, 50);
        touch(a, MotionEvent.ACTION_DOWN, p[0], p[1] + a.offsetValue);
        for (float[] q : new float[][]{shown(a, 30, 50), shown(a, 30, 90), shown(a, 10, 90)}) {
            touch(a, MotionEvent.ACTION_MOVE, q[0], q[1] + a.offsetValue);
        }
        // The second finger's raw coordinates are not mapped, because this event only interrupts
        // the lasso.
        touch(a, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 10, 50, 50);
        touch(a, MotionEvent.ACTION_UP, 10, 10);
        stroke(a, 50, 30, 150, 30, 150, 110, 50, 110, 50, 30);
        assertEquals(Color.RED, a.editBitmap.getPixel(100, 70));
        // The interrupted loop around (20, 70) was neither applied nor joined to the next one, so
        // (20, 70) falls outside the kept loop and is cleared like (100, 150).
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(20, 70)));
        assertEquals(0, Color.alpha(a.editBitmap.getPixel(100, 150)));
    }

    /** Stands in for MediaStore: answers the picker's queries and streams one image. */
    public static class Gallery extends ContentProvider {
        /**
         * Must be set before the provider is registered and the picker reads from it.
         */
        static byte[] image;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < row.length; i++) {
                // Every requested column gets the path text except ORIENTATION, which gets 90, so
                // the picked image is turned.
                row[i] = projection[i].equals(MediaStore.Images.ImageColumns.ORIENTATION) ? (Object) 90 : "/sdcard/picked.png";
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // ParcelFileDescriptor.open needs a real file, so the bytes go to a new temporary
                // file on each open.
                File file = File.createTempFile("picked", ".png");
                Files.write(file.toPath(), image);
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public boolean onCreate() {
            // Returning true lets the provider load.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void galleryAndCameraPicturesReplaceImageAndClearHistory() {
        Activity_EraseImage a = start(plain(200, 200, Color.RED));
        stroke(a, 20, 50, 180, 50);
        Bitmap picked = plain(60, 40, Color.BLUE);
        fill(picked, Color.GREEN, 0, 0, 60, 10);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        picked.compress(Bitmap.CompressFormat.PNG, 100, stream);
        Gallery.image = stream.toByteArray();
        Robolectric.setupContentProvider(Gallery.class, "media");

        a.findViewById(R.id.lin_gallery).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        // Turned by its orientation of 90 degrees: the green top rows become the right columns.
        assertEquals(40, a.editBitmap.getWidth());
        assertEquals(60, a.editBitmap.getHeight());
        // Turned clockwise, 60x40 becomes 40x60 and rows 0 to 9 become columns 30 to 39, so x 35
        // is green and x 5 is blue.
        assertEquals(Color.GREEN, a.editBitmap.getPixel(35, 30));
        assertEquals(Color.BLUE, a.editBitmap.getPixel(5, 30));
        assertTrue(a.pathHistory.isEmpty());
        assertFalse(a.undoButton.isEnabled());

        stroke(a, 5, 10, 35, 10);
        a.findViewById(R.id.lin_camera).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The camera bitmap arrives in the data extra and keeps its 50 px width, since it already
        // fits.
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", plain(50, 30, Color.YELLOW)));
        assertEquals(50, a.editBitmap.getWidth());
        assertEquals(Color.YELLOW, a.editBitmap.getPixel(25, 10));
        assertTrue(a.pathHistory.isEmpty());
    }
}
