/*
 * Loads bitmaps into ImageViews off the UI thread. loadImage shows a cached bitmap at once;
 * otherwise it cancels any task on the view that is bound to other data and installs an
 * AsyncDrawable placeholder that refers to a new BitmapWorkerTask. The task waits while work is
 * paused, asks the subclass's processBitmap for the bitmap and caches it when a cache is set. Back
 * on the UI thread, the task shows the bitmap only if the view's drawable still refers to that
 * task.
 */
package jp.com.quavetia.contactsxpro.loader;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.RejectedExecutionException;

import jp.com.quavetia.contactsxpro.util.ContactUtils;

public abstract class ImageLoader {

    /**
     * Placeholder shown for null data and while loading; it stays null until setLoadingImage is
     * called.
     */
    private Bitmap loadingBitmap;

    Resources resources;
    protected int imageSize;
    /**
     * While this is null, every loadImage call starts a background task and nothing is cached.
     */
    BitmapCache bitmapCache;
    public boolean fadeIn = true;
    boolean paused = false;
    final Object pauseLock = new Object();

    /*
     * コンストラクタ
     *
     * @param Context context
     */
    protected ImageLoader(Context context, int size) {

        resources = context.getResources();
        imageSize = size;
    }

    /*
     * リソースIDが指定された場合、そのIDに基づいてBitmapを生成し、セットする。
     * @param int resId
     */
    public final void setLoadingImage(int resId) {

        loadingBitmap = BitmapFactory.decodeResource(resources, resId);
    }

    /*
     * バイナリデータ生成用の抽象メソッド
     */
    protected abstract Bitmap processBitmap(Object data);

    /*
     * データからImageViewにセットするBitmapデータを生成する。
     *
     * @param Object data
     *
     * @param ImageView imageView
     */
    public final void loadImage(Object data, ImageView imageView) {
        if (data == null) {

            // Replacing the drawable also detaches any task still running for this view, because
            // that task's getAttachedImageView no longer finds its AsyncDrawable.
            imageView.setImageBitmap(loadingBitmap);

            return;
        }

        Bitmap bitmap = null;
        if (bitmapCache != null) {
            bitmap = bitmapCache.get(String.valueOf(data));
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (cancelPotentialWork(data, imageView)) {
            final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            final AsyncDrawable asyncDrawable
                    = new AsyncDrawable(resources, loadingBitmap, task);
            // The placeholder must be set before execute, because the task checks through the
            // view's drawable that it is still the current task before it decodes.
            imageView.setImageDrawable(asyncDrawable);
            try {
                // If the executor rejects the task, the view keeps a placeholder that refers to a
                // task that never runs.
                task.execute(data);
            } catch (RejectedExecutionException e) {
                e.printStackTrace();
            }
        }
    }

    final class BitmapWorkerTask extends AsyncTask {

        private final WeakReference<ImageView> imageViewReference;
        /**
         * Set on the worker thread when doInBackground starts; until then cancelPotentialWork sees
         * null and cancels the task even for equal data.
         */
        private Object data;

        public BitmapWorkerTask(ImageView imageView) {
            // A WeakReference helps ensure that the ImageView can be garbage collected
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected final Object doInBackground(Object... params) {

            return decodeBitmap(params);
        }

        private Bitmap decodeBitmap(Object... params) {
            data = params[0];

            final String dataString = String.valueOf(data);
            Bitmap bitmap = null;

            synchronized (pauseLock) {
                // cancel(true) interrupts the worker, which ends the wait with
                // InterruptedException; the loop then sees isCancelled and exits.
                while (paused && !isCancelled()) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // Skips the decode when the task is cancelled or the view has since been rebound.
            if (!isCancelled() && getAttachedImageView() != null) {
                bitmap = processBitmap(params[0]);
            }

            if (bitmap != null && bitmapCache != null) {
                BitmapCache cache = bitmapCache;
                if (dataString != null && bitmap != null && cache.cache != null
                        && cache.cache.get(dataString) == null) {
                    cache.cache.put(dataString, bitmap);
                }
            }

            return bitmap;
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Bitmap bitmap = (Bitmap) arg;
            if (isCancelled()) {
                bitmap = null;
            }

            ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                // The current drawable is passed to ContactUtils.setViewBackground before the view
                // switches to a transition from transparent to the bitmap over 200 ms.
                if (fadeIn) {
                    final TransitionDrawable td =
                            new TransitionDrawable(new Drawable[]{
                                    new ColorDrawable(android.graphics.Color.TRANSPARENT),
                                    new BitmapDrawable(resources, bitmap)
                            });
                    ContactUtils.setViewBackground(imageView, imageView.getDrawable());

                    imageView.setImageDrawable(td);
                    td.startTransition(200);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        @Override
        protected final void onCancelled(Object arg) {
            super.onCancelled((Bitmap) arg);
            // notifyAll wakes every waiting worker; each one re-checks paused and its own
            // cancellation, and waits again if work is still paused.
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }
        }

        /**
         * Returns the view only while its drawable still refers to this task, so a result for a
         * rebound view is dropped.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            if (this == bitmapWorkerTask) {
                return imageView;
            }
            return null;
        }
    }

    /**
     * A custom Drawable that will be attached to the imageView while the work is in progress.
     * Contains a reference to the actual worker task, so that it can be stopped if a new binding is
     * required, and makes sure that only the last started worker task can bind its result.
     */
    static final class AsyncDrawable extends BitmapDrawable {

        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference<>(bitmapWorkerTask);
        }

        public final BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    /*
     * @param Object data
     *
     * @param ImageView imageView
     *
     * @return boolean
     */
    private static boolean cancelPotentialWork(Object data, ImageView imageView) {
        // Returns true when a new task should start: either the view has no task, or its task is
        // for different data and is cancelled with interruption. Returns false when the running
        // task has equal data.
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);

            } else {
                // The same work is already in progress.

                return false;
            }
        }

        return true;
    }

    /*
     * @param ImageView
     *
     * @return BitmapWorkerTask
     */
    static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // Returns null for a null view, for a drawable that is not an AsyncDrawable, or for a task
        // that has been garbage collected.
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }

    /*
     * @param boolean pause 一時停止状態
     */
    public final void setPauseWork(boolean pause) {
        // Pausing holds back only tasks that have not yet passed the wait loop; a decode already
        // under way still finishes.
        synchronized (pauseLock) {
            paused = pause;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    /**
     * options must already hold outWidth and outHeight, for example from a bounds-only decode.
     * Example: a 4000 by 1000 image for a 200 by 200 target gives ratios 20 and 5, so the sample
     * size starts at 5. The pixel cap is 80000, and 4000000 divided by 25, 36 and 49 stays above
     * it until 64 gives 62500, so the result is 8.
     */
    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {

        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image no larger than the target in both dimensions keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;

            // Keep increasing the sample size while the decoded image would
            // exceed twice the requested pixel count.
            final float totalPixels = width * height;
            final float totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
                inSampleSize++;
            }
        }

        return inSampleSize;
    }
}
