/*
 * Supplies the pages of the AlbumsActivity ViewPager from a list of views, where a view tagged
 * with an AlbumItem is turned into an album page when the pager asks for it. instantiateItem
 * inflates the album layout, fills in its image and text, lets the activity's gallery custom view
 * wrap it, and stores the wrapped view back into the list that getCount and getViewAt read. The
 * image comes from a local file or from a DownloadImageTask running off the main thread; otherwise
 * a placeholder is shown. Taps on a photo are passed on to the custom view.
 */
package com.garlalix.defaultapp.adapter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.manager.FileManager;
import com.garlalix.defaultapp.ui.AlbumsActivity;
import com.garlalix.defaultapp.util.Constants;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * This is an adapter class for AlbumsActivity view pager.
 *
 */
public class AlbumsPagerAdapter extends PagerAdapter implements Constants.HandlerConstants {

    protected Dialog mLoadingDlg;

    /** Instance of AlbumsActivity */
    private AlbumsActivity mActivity;

    private static final String TAG = AlbumsPagerAdapter.class.getSimpleName();

    private LayoutInflater mLayoutInflater;

    private View mImageDescriptionView;
    /**
     * Holds a copy of the constructor's list; instantiateItem replaces entries here in place, so
     * the caller's list is not altered.
     */
    List<View> mViews = new ArrayList<View>();

    /** touch slop */
    int mTouchSlop;

    /**
     * constructor method
     *
     * @param views
     * @param activity
     * @param viewHandler
     */
    public AlbumsPagerAdapter(List<View> views, AlbumsActivity activity,
                              Handler viewHandler) {

        mActivity = activity;

        mLayoutInflater = (LayoutInflater) mActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mViews.addAll(views);

        // touch-slope
        mTouchSlop = ViewConfiguration.get(mActivity).getScaledTouchSlop();

    }

    /**
     * get view count
     */
    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // The position must lie within the list given to the constructor.
        View view = mViews.get(position);

        if (view.getTag() != null && view.getTag() instanceof AlbumItem) {

            AlbumItem item = (AlbumItem) view.getTag();

            // inflate the layout which shows the image of the album item
            // together with its description
            View albumLayout = mLayoutInflater.inflate(
                    R.layout.album_item_layout, null);

            // image description
            mImageDescriptionView = albumLayout
                    .findViewById(R.id.image_description_layout);

            // imageview
            PhotoView imgView = (PhotoView) albumLayout
                    .findViewById(R.id.imageView_photo);

            // The image source is picked in order: a local copy in the splash data directory, then
            // a download when the network is available, else the no-internet placeholder. The
            // progress bar is hidden at once except while a download is pending.
            String localUrl = FileManager.getLocalPathInSplashData(mActivity, item.url);
            if (new File(localUrl).exists()) {
                final ProgressBar progress_bar = (ProgressBar) albumLayout.findViewById(R.id.progress_bar);
                progress_bar.setVisibility(View.GONE);
                loadLocalImage(imgView, localUrl);
            } else if (Utility.isNetworkAvailable(mActivity)) {
                imgView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.gallery_default_photo));
                new DownloadImageTask(imgView, albumLayout).execute(item.url);
            } else {
                imgView.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.gallery_no_internet_photo));
                final ProgressBar progress_bar = (ProgressBar) albumLayout.findViewById(R.id.progress_bar);
                progress_bar.setVisibility(View.GONE);
            }


            imgView.setTag(position);

            Log.d(TAG, "url: " + item.url);

            // set the desc and caption
            TextView title = (TextView) albumLayout.findViewById(R.id.title);
            TextView caption = (TextView) albumLayout
                    .findViewById(R.id.caption);
            if (!TextUtils.isEmpty(item.caption)) {
                caption.setText(item.caption);
            }
            if (!TextUtils.isEmpty(item.title)) {
                title.setText(item.title);
            }

            // let the custom view wrap the album layout
            view = mActivity
                    .getGalleryCustomView()
                    .getCustomView(position, albumLayout, item);

            // event on tap
            imgView.setOnPhotoTapListener(getOnPhotoTapListener(view));

            // Keeping the AlbumItem tag on the wrapped view makes the tag check above pass again,
            // so a later instantiateItem for this position rebuilds and rewraps the page.
            view.setTag(item);

            // put it back into the list
            mViews.set(position, view);
        }

        // Only a ViewPager container receives the view; the same view object is returned as the
        // page key, matching the identity check in isViewFromObject.
        if (container instanceof ViewPager) {
            ((ViewPager) container).addView(view, 0);
        }

        return view;
    }

    /**
     * Decodes the whole file at full size on the calling thread; an exception is printed and
     * leaves the image view unchanged.
     */
    private void loadLocalImage(PhotoView imgView, String localUrl) {
        try (FileInputStream in = new FileInputStream(new File(localUrl))) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            imgView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only detaches the view from the pager; its entry in mViews stays, so the page can be added
     * again later.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);

    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager drop and re-instantiate every page on
        // notifyDataSetChanged, which rebuilds album pages as described in instantiateItem.
        return POSITION_NONE;
    }

    /**
     * The tap on the photo is passed on to the custom view.
     *
     * @param view
     * @return
     */
    public PhotoViewAttacher.OnPhotoTapListener getOnPhotoTapListener(final View view) {
        // The listener captures the wrapped page view rather than the tapped PhotoView, so onTap
        // receives the whole page.
        return new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View v, float x, float y) {

                mActivity.getGalleryCustomView()
                        .onTap(view);
            }

        };
    }

    /**
     * get view
     *
     * @param position
     * int
     */
    public View getViewAt(int position) {
        // After a page has been instantiated this returns the custom-view wrapper; before that it
        // returns the original view passed to the constructor.
        return mViews.get(position);
    }

    /**
     * Downloads one image on a background thread and shows it on the main thread; each instance is
     * executed with a single URL.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        PhotoView mPhotoView;
        View mAlbumLayout;

        public DownloadImageTask(PhotoView photoView, View albumLayout) {
            this.mPhotoView = photoView;
            this.mAlbumLayout = albumLayout;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            // Only the first URL is used; any error, including a malformed URL, yields null.
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            try (InputStream in = new URL(urldisplay).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // The progress bar is hidden whether or not the download succeeded.
            if (mAlbumLayout.findViewById(R.id.progress_bar) != null) {
                mAlbumLayout.findViewById(R.id.progress_bar).setVisibility(View.GONE);
            }
            // a failed download keeps the default photo
            if (result != null) {
                mPhotoView.setImageBitmap(result);
            }
        }
    }
}
