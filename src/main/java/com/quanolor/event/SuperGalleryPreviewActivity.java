/*
 * Shows an image given by Uri, lets the user try five colour-matrix effects on it, and returns the
 * image with the chosen effect. onCreate sets a cancelled result and starts load, which decodes a
 * downsampled bitmap off the main thread; when it arrives, showEffects builds one thumbnail button
 * per entry of EFFECTS. A button stores its index in effect and filters the preview. Use it hands
 * photo and effect to save, which renders them into a new bitmap, writes a JPEG to the temp
 * directory and finishes with that file's Uri. An EFFECTS index is also the case number getEffect
 * switches on, so the two must stay in step.
 */
package com.quanolor.event;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanolor.event.utils.ImagePicker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Preview of a picked photo with colour effects. "Use it" writes the photo with the chosen effect
 * to a file and returns its Uri as the result data; "Retake" and back return nothing.
 */
public class SuperGalleryPreviewActivity extends Activity {

    private static final GlomperLogger log = GlomperLogger.getLogger();

    /**
     * The photo is read at most this many pixels on its longer side.
     */
    private static final int MAX_SIDE = 1024;
    /**
     * Labels by index: 0 has no case in getEffect and so gets the identity matrix, and 1 to 4
     * match getEffect's cases.
     */
    private static final String[] EFFECTS = {"Normal", "Gray", "Sepia", "Cold", "Warm"};

    private ImageView preview;
    private View effectsPanel;
    private LinearLayout effects;
    private Bitmap photo;
    /**
     * Starts at 0, so a photo saved without choosing an effect is written unchanged.
     */
    private int effect;

    /**
     * The result comes back to the activity under request code 0.
     */
    public static void start(Activity activity, Uri image) {
        Intent intent = new Intent(activity, SuperGalleryPreviewActivity.class);
        intent.setData(image);
        // The caller receives the result in onActivityResult under request code 0.
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_gallery_preview_activity);
        // Cancelled is set first, so every exit before a successful save returns RESULT_CANCELED:
        // Retake, back, or an unreadable photo.
        setResult(RESULT_CANCELED);

        preview = (ImageView) findViewById(R.id.gl_view);
        effectsPanel = findViewById(R.id.shader_gallery_panel);
        effects = (LinearLayout) findViewById(R.id.shaders);

        findViewById(R.id.retake).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.use_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photo is null until load finishes, so a tap before then does nothing.
                if (photo != null) {
                    // Disabling the button stops a second save from starting while the first is
                    // still writing.
                    v.setEnabled(false);
                    save();
                }
            }
        });
        findViewById(R.id.effect_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel's current visibility decides the direction: a visible panel is hidden,
                // and a hidden or gone one is shown.
                boolean show = effectsPanel.getVisibility() != View.VISIBLE;
                effectsPanel.startAnimation(AnimationUtils.loadAnimation(SuperGalleryPreviewActivity.this,
                        show ? R.anim.shader_gallery_show : R.anim.shader_gallery_hide));
                effectsPanel.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

        load(getIntent().getData());
    }

    private void load(final Uri uri) {
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels
                    // are allocated. That first pass uses up the stream, so the Uri is opened
                    // again for the real decode.
                    bounds.inJustDecodeBounds = true;
                    InputStream in = getContentResolver().openInputStream(uri);
                    BitmapFactory.decodeStream(in, null, bounds);
                    in.close();

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    // The sample size doubles until the longer side divided by it is at most
                    // MAX_SIDE. For a 4000x3000 photo, 4000/1 and 4000/2 are too big and 4000/4 =
                    // 1000 fits, so it decodes at about 1000x750.
                    while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
                        options.inSampleSize *= 2;
                    }
                    in = getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
                    in.close();
                    return bitmap;
                } catch (Exception e) {
                    log.e(e, "SuperGalleryPreviewActivity: cannot read %s", uri);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A photo that cannot be read leaves nothing to preview.
                if (bitmap == null) {
                    finish();
                    return;
                }
                photo = bitmap;
                preview.setImageBitmap(photo);
                showEffects();
            }
        }.execute();
    }

    /**
     * One shader_item per effect, its icon a thumbnail of the photo with that effect.
     */
    private void showEffects() {
        // A 64dp thumbnail converted to pixels; at density 2.0 that is 128 px square.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        // extractThumbnail centre-crops to a square. The one thumbnail is shared by every item,
        // and each icon applies its own colour filter at draw time, so the shared bitmap is never
        // altered.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(photo, size, size);
        for (int i = 0; i < EFFECTS.length; i++) {
            View item = View.inflate(this, R.layout.shader_item, null);
            ImageView icon = (ImageView) item.findViewById(R.id.shader_icon);
            icon.setImageBitmap(thumb);
            icon.setColorFilter(new ColorMatrixColorFilter(getEffect(i)));
            ((TextView) item.findViewById(R.id.shader_label)).setText(EFFECTS[i]);
            // A final copy of the loop index, for the click listener to capture.
            final int index = i;
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    effect = index;
                    // The filter only changes how the preview is drawn; photo's pixels stay as
                    // decoded until save bakes the effect in.
                    preview.setColorFilter(new ColorMatrixColorFilter(getEffect(effect)));
                }
            });
            effects.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Any index outside 1 to 4 returns the identity matrix, which means no change.
     */
    private static ColorMatrix getEffect(int index) {
        ColorMatrix matrix = new ColorMatrix();
        switch (index) {
            case 1:
                matrix.setSaturation(0);
                break;
            case 2:
                // Sepia first removes saturation, then postConcat applies the tone after it. A
                // grey value of 200 comes out as R 200, G 190, B 164.
                matrix.setSaturation(0);
                ColorMatrix tone = new ColorMatrix();
                tone.setScale(1f, 0.95f, 0.82f, 1f);
                matrix.postConcat(tone);
                break;
            case 3:
                // The cold and warm effects scale channels directly; the filter clamps results to
                // 0–255, so warm turns a red of 240 into 255 and not 276.
                matrix.setScale(0.9f, 1f, 1.15f, 1f);
                break;
            case 4:
                matrix.setScale(1.15f, 1f, 0.85f, 1f);
                break;
        }
        return matrix;
    }

    /**
     * Writes the photo with its effect as a JPEG among the temporary images and returns it.
     */
    private void save() {
        new AsyncTask<Void, Void, Uri>() {
            @Override
            protected Uri doInBackground(Void... params) {
                // The effect is baked in by drawing photo through the colour filter onto a new
                // ARGB_8888 bitmap of the same size.
                Bitmap result = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                paint.setColorFilter(new ColorMatrixColorFilter(getEffect(effect)));
                new Canvas(result).drawBitmap(photo, 0, 0, paint);
                File file = new File(ImagePicker.getTempDir(SuperGalleryPreviewActivity.this),
                        "preview_" + System.currentTimeMillis() + ".jpg");
                try {
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG at quality 90; any alpha channel is dropped.
                    result.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                    return Uri.fromFile(file);
                } catch (Exception e) {
                    log.e(e, "SuperGalleryPreviewActivity: cannot write %s", file);
                    return null;
                } finally {
                    // The temporary render is recycled whether or not the write succeeded; photo
                    // itself stays for the preview.
                    result.recycle();
                }
            }

            @Override
            protected void onPostExecute(Uri uri) {
                // When the write failed, the RESULT_CANCELED set in onCreate still stands.
                if (uri != null) {
                    setResult(RESULT_OK, new Intent().setData(uri));
                }
                finish();
            }
        }.execute();
    }
}
