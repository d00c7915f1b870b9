/*
 * An ImageView that shows a picture kept in a local cache file keyed by its URL, and downloads
 * that file first when it is absent. startLoadImage records the URL and returns early if the URL
 * is empty or the view has no parent. Otherwise it either posts a decode of the cached file or
 * queues a download, and the download's completion callback runs the same decode. The private
 * setImageBitmap() passes a usable bitmap to the overridden setImageBitmap(Bitmap), which tells
 * any registered LoadImageListener, and otherwise schedules a retry. mImageUrl is the state shared
 * by the callbacks and retries, and each call to startLoadImage replaces it.
 */
package com.dalvevan.beluga.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dalvevan.beluga.util.CacheFileHelper;
import com.dalvevan.beluga.util.ImageManager;
import com.dalvevan.beluga.util.LogHelper;
import com.dalvevan.beluga.util.downloadhelper.DownloadManager;
import com.dalvevan.beluga.util.downloadhelper.DownloadManager.DownloadListener;
import com.dalvevan.beluga.util.downloadhelper.DownloadManager.DownloadTask;

import java.io.File;

public class CachedImageView extends ImageView {
    private static final String TAG = "CachedImageView";
    /**
     * Delay before a retry after a failed decode; postDelayed reads this value as milliseconds.
     */
    private static final int RELOAD_IMAGE_INTERVAL = 500;//ms.
    /**
     * Latest requested URL; the decode, the download callback and pending retries all read it at
     * run time, so a newer request changes which file they use.
     */
    private String mImageUrl;
    DownloadListener downloadListener = new DownloadListener() {

        @Override
        public void onDownloadTaskChange(DownloadTask task) {
        }

        @Override
        public void onDownloadComplete() {
            // The callback carries no URL, so this decodes the file for whatever mImageUrl holds
            // when the download completes.
            setImageBitmap();
        }

        @Override
        public void onDownloadBegin() {
        }
    };

    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    private LoadImageListener mListener;
    public LoadImageListener getListener() {
        return mListener;
    }
    public void setLoadImageListener(LoadImageListener listener){
        this.mListener = listener;
    }
    public CachedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void startLoadImage(final String imageUrl) {

        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }
        mImageUrl = imageUrl;
        // Without a parent the URL is stored, but no decode or download starts.
        if (getParent() == null) {
            return;
        }

        if (CacheFileHelper.isCacheFileExist(mImageUrl)) {
            // The decode is posted, so it runs from the view's message queue after this call
            // returns rather than inline.
            post(new Runnable() {
                @Override
                public void run() {
                    setImageBitmap();
                }
            });

        } else {

            File file = CacheFileHelper.getCacheFile(mImageUrl);
            DownloadManager manager = DownloadManager.getInstance(getContext());
            // The target file is derived from the URL, so the download writes to the same path the
            // decode later reads.
            manager.appendDownloadLink(mImageUrl, false, file, false, downloadListener);
            manager.startDownloadService();

        }



    }
    private void setImageBitmap(){
        LogHelper.d(TAG, "setImageBitmap ...");
        Bitmap bitmap = BitmapFactory.decodeFile(CacheFileHelper.getCacheFileAbsolutePath(mImageUrl));
        if (ImageManager.isBitmapAvailable(bitmap)) {
            setImageBitmap(bitmap);

        } else {
            //LoadImage again.
            final String url = mImageUrl;
            // A file that can't be decoded is deleted, so the retry downloads it again.
            CacheFileHelper.getCacheFile(url).delete();
            // While the decoded bitmap is unusable, this retries every 500 ms with no limit. The
            // retry is dropped once the view has been given another URL.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.d(TAG, " reload image after : " + RELOAD_IMAGE_INTERVAL);
                    if (url.equals(mImageUrl)) {
                        startLoadImage(url);
                    }
                }
            }, RELOAD_IMAGE_INTERVAL);

        }
    }

  public   interface LoadImageListener{
        public void OnFinished(CachedImageView cachedImageView);
    }

    /**
     * Because of this override, any bitmap set on the view notifies the listener, not only bitmaps
     * loaded from the cache.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        if(mListener!=null){
            // The listener is told after the new bitmap is applied.
            mListener.OnFinished(this);
        }
    }

}
