package com.garlalix.defaultapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.garlalix.analytics.AnalyticsFactory;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.adapter.AlbumsPagerAdapter;
import com.garlalix.defaultapp.dto.AlbumItem;
import com.garlalix.defaultapp.io.gallery.PhotoViewerActionUtils;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Photo gallery opened by an appsurl/imageviewer link (extra "album_url"). The link's query
 * gives the photos and the options:
 * images = JSON array of {url, title, caption}; index = first photo shown (default 0);
 * share, showCaption, albumView = "true" to enable; every parameter is also a share parameter.
 */
public class AlbumsActivity extends BaseActivity {

    private static final String TAG = AlbumsActivity.class.getSimpleName();
    public static final String ALBUM_URL = "album_url";

    /** The gallery on screen, null once it finishes. */
    private static AlbumsActivity sInstance = null;

    private Map<String, String> mParams = new HashMap<String, String>();
    private List<AlbumItem> mItems = new ArrayList<AlbumItem>();
    private ViewPager mViewPager;
    private PhotoViewerActionUtils mActionUtils;
    private GalleryCustomView mGalleryCustomView = new GalleryCustomView();
    /** Back stack depth of GarlalixCruzActivity after a navigation from the gallery. */
    private int mBackStackCount;
    /** True while a navigation from the gallery waits for its page to show. */
    private boolean mIsForeground;
    private Date mPhotoStartTime;
    private int mCurrentPosition;

    public static AlbumsActivity getInstance() {
        return sInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_layout);
        Utility.setActivity(AlbumsActivity.class);
        sInstance = this;
        mActionUtils = new PhotoViewerActionUtils(this);

        String albumUrl = getIntent().getStringExtra(ALBUM_URL);
        Log.d(TAG, "album url: " + albumUrl);
        try {
            mParams = Utility.parseUrl(new URL(albumUrl).getQuery());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (mParams.get("images") != null) {
            for (AlbumItem item : new Gson().fromJson(mParams.get("images"), AlbumItem[].class)) {
                mItems.add(item);
            }
        }

        // Each page starts as a placeholder tagged with its item; the adapter builds the page.
        List<View> views = new ArrayList<View>();
        for (AlbumItem item : mItems) {
            View view = new View(this);
            view.setTag(item);
            views.add(view);
        }
        mViewPager = (ViewPager) findViewById(R.id.albumViewPager);
        mViewPager.setAdapter(new AlbumsPagerAdapter(views, this, new Handler()));
        if (mParams.get("index") != null) {
            mCurrentPosition = Integer.parseInt(mParams.get("index"));
            mViewPager.setCurrentItem(mCurrentPosition, false);
        }
        mPhotoStartTime = new Date();
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                reportPhotoView();
                mCurrentPosition = position;
            }
        });

        findViewById(R.id.album_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack();
            }
        });
        findViewById(R.id.prev_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prev();
            }
        });
        findViewById(R.id.next_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        View shareButton = findViewById(R.id.share_btn);
        shareButton.setVisibility(isShareEnabled() ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActionUtils.share(mItems.get(mViewPager.getCurrentItem()));
            }
        });
    }

    /**
     * Reports the photo that was on screen since mPhotoStartTime and restarts the clock.
     */
    private void reportPhotoView() {
        if (AnalyticsFactory.getAnalyticsInstance() != null) {
            AlbumItem item = mItems.get(mCurrentPosition);
            AnalyticsFactory.getAnalyticsInstance().reportGalleryView(mPhotoStartTime, item.url, item.title);
        }
        mPhotoStartTime = new Date();
    }

    public GalleryCustomView getGalleryCustomView() {
        return mGalleryCustomView;
    }

    public boolean isShareEnabled() {
        return "true".equalsIgnoreCase(mParams.get("share"));
    }

    public boolean isDefaultShowCaptionEnabled() {
        return "true".equalsIgnoreCase(mParams.get("showCaption"));
    }

    public boolean isAlbumViewEnabled() {
        return "true".equalsIgnoreCase(mParams.get("albumView"));
    }

    /**
     * A fresh copy of the link's parameters, for the share helper.
     */
    public Map<String, String> getShareParams() {
        return new HashMap<String, String>(mParams);
    }

    public int getBackStackCount() {
        return mBackStackCount;
    }

    public void setBackStackCount(int backStackCount) {
        mBackStackCount = backStackCount;
    }

    public void setIsForeground(boolean isForeground) {
        mIsForeground = isForeground;
    }

    /**
     * Called when the page a gallery link navigated to has loaded: brings GarlalixCruzActivity in
     * front of the gallery, which stays in the task for Back.
     */
    public void pushToBackground() {
        if (mIsForeground) {
            mIsForeground = false;
            Intent intent = new Intent(this, GarlalixCruzActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    }

    public void next() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
    }

    public void prev() {
        mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
    }

    public void handleBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        handleBack();
    }

    @Override
    public void finish() {
        // Cleared before super.finish, so a gallery opened right after this one keeps its own.
        sInstance = null;
        if (!mItems.isEmpty()) {
            reportPhotoView();
        }
        super.finish();
    }

    /**
     * Wraps each photo page and takes the taps on its photo.
     */
    public class GalleryCustomView {

        /**
         * Returns the page for the album layout; its caption shows when showCaption is set.
         */
        public View getCustomView(int position, View albumLayout, AlbumItem item) {
            albumLayout.findViewById(R.id.image_description_layout)
                    .setVisibility(isDefaultShowCaptionEnabled() ? View.VISIBLE : View.GONE);
            return albumLayout;
        }

        /**
         * A tap on the photo shows or hides the bars and the page's caption.
         */
        public void onTap(View page) {
            View topLayout = findViewById(R.id.album_top_layout);
            int visibility = topLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
            topLayout.setVisibility(visibility);
            findViewById(R.id.bottom_layout).setVisibility(visibility);
            page.findViewById(R.id.image_description_layout).setVisibility(visibility);
        }
    }
}
