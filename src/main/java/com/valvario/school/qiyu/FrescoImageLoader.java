/*
 * Adapts the Fresco image pipeline to the UnicornImageLoader interface. loadImageSync answers only
 * from the decoded-bitmap memory cache and returns null on a miss. loadImage fetches and decodes
 * asynchronously, copies the bitmap on an AsyncTask, and reports to the listener on the UI thread.
 * Both paths hand out RGB_565 copies rather than the pipeline's own bitmap, so each result
 * outlives the closeable reference that is released afterwards.
 */
package com.valvario.school.qiyu;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.qiyukf.unicorn.api.ImageLoaderListener;
import com.qiyukf.unicorn.api.UnicornImageLoader;

public class FrescoImageLoader implements UnicornImageLoader {
    /**
     * Holds the application context, so a loader built from an Activity does not keep that
     * Activity alive.
     */
    private Context context;

    public FrescoImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        Bitmap bitmap = null;
        // The early check means a cache miss returns null at once and never starts a disk or
        // network fetch on the calling thread.
        if (imagePipeline.isInBitmapMemoryCache(Uri.parse(uri))) {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
            // Resizing applies only when both sizes are positive; for example, 0 by 200 decodes at
            // full size.
            if (width > 0 && height > 0) {
                builder.setResizeOptions(new ResizeOptions(width, height));
            }
            DataSource<CloseableReference<CloseableImage>> dataSource = imagePipeline.fetchImageFromBitmapCache(builder.build(), context);
            // The result can be null if the entry left the cache between the check and this fetch;
            // bitmap then stays null.
            CloseableReference<CloseableImage> imageReference = dataSource.getResult();
            if (imageReference != null) {
                try {
                    CloseableImage image = imageReference.get();
                    if (image != null && (image instanceof CloseableBitmap)) {
                        Bitmap origin = ((CloseableBitmap) image).getUnderlyingBitmap();
                        if (origin != null && !origin.isRecycled()) {
                            // The copy is immutable and has no alpha, taking 2 bytes per pixel
                            // instead of 4 for ARGB_8888. It stays valid after the reference is
                            // closed below.
                            bitmap = origin.copy(Bitmap.Config.RGB_565, false);
                        }
                    }
                } catch (Throwable e) {
                    // Releases both the data source and the reference before rethrowing, so a
                    // failed copy does not pin the cached image.
                    dataSource.close();
                    CloseableReference.closeSafely(imageReference);
                    throw e;
                }
            }

            dataSource.close();
            // closeSafely accepts null, so this runs even when no result came back.
            CloseableReference.closeSafely(imageReference);
        }
        return bitmap;
    }

    @Override
    public void loadImage(String uri, int width, int height, final ImageLoaderListener listener) {
        ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(uri));
        if (width > 0 && height > 0) {
            builder.setResizeOptions(new ResizeOptions(width, height));
        }
        ImageRequest request = builder.build();
        // Unlike the cache-only fetch above, this may read from disk or the network and completes
        // later.
        DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(request, context);
        BaseBitmapDataSubscriber bitmapDataSubscriber = new BaseBitmapDataSubscriber() {
            @Override
            public void onNewResultImpl(@Nullable final Bitmap bitmap) {
                if (listener != null) {
                    // The pipeline releases its bitmap when this callback returns, so a reference
                    // of our own keeps it until the copy is done.
                    final CloseableReference<CloseableImage> imageReference = dataSource.getResult();
                    // The copy is made off the UI thread. onPostExecute then runs back on the main
                    // thread, where the listener is called.
                    AsyncTask<Bitmap, Void, Bitmap> task = new AsyncTask<Bitmap, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(Bitmap... params) {
                            Bitmap origin = params[0];
                            Bitmap copy = null;
                            if (origin != null && !origin.isRecycled()) {
                                copy = origin.copy(Bitmap.Config.RGB_565, false);
                            }
                            // Drops the extra reference only after copying, so the original cannot
                            // be recycled mid-copy.
                            CloseableReference.closeSafely(imageReference);
                            return copy;
                        }

                        @Override
                        protected void onPostExecute(Bitmap copy) {
                            if (copy != null) {
                                listener.onLoadComplete(copy);
                            } else {
                                // A null or already recycled source bitmap leaves copy null, which
                                // is reported as a failure with no cause.
                                listener.onLoadFailed(null);
                            }
                        }
                    };
                    task.execute(bitmap);
                }
            }

            @Override
            public void onFailureImpl(@Nullable DataSource dataSource) {
                if (listener != null) {
                    // Passes the pipeline's own failure cause to the listener.
                    listener.onLoadFailed(dataSource.getFailureCause());
                }
            }
        };
        // The executor runs callbacks on the UI thread, so task.execute is always called from the
        // main thread.
        dataSource.subscribe(bitmapDataSubscriber, UiThreadImmediateExecutorService.getInstance());
    }
}
