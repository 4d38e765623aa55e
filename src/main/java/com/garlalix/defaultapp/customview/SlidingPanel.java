/*
 * A DrawerLayout whose start drawer dims or pushes the main content as it opens, closes when the
 * area outside it is tapped, and saves section analytics on open to restore them on close. The
 * constructor installs the drawer listener and widens the left edge drag zone. Touch interception
 * is gated by one flag shared by all instances.
 */
package com.garlalix.defaultapp.customview;

import android.app.Activity;
import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

import com.garlalix.analytics.dto.AnalyticsInfo;
import com.garlalix.android.lib.R;
import com.garlalix.defaultapp.GarlalixCruzActivity;
import com.garlalix.defaultapp.util.Log;
import com.garlalix.defaultapp.util.Utility;

import java.lang.reflect.Field;

public class SlidingPanel extends DrawerLayout {
	/**
	 * Static, so setHandleTouch on any instance changes interception for every SlidingPanel.
	 */
	private static boolean mEnabled = false;
	public SlidingPanel(Context context) {
		this(context, null);
	}

	public SlidingPanel(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingPanel(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		setDrawerListener(getListener());
		setDrawerLockMode(LOCK_MODE_UNLOCKED);
		setDragMargin();
	}

	private void setOutSideClickListener() {
		findViewById(R.id.gw_main_center_dummy).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDrawer(Gravity.START);

			}
		});
	}

	private AnalyticsInfo previousAnalyticsInfo = null;
	
	private DrawerListener getListener() {
		return new DrawerLayout.SimpleDrawerListener() {
			
			@Override
			public void onDrawerStateChanged(int newState) {
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				// Maps the 0 to 1 slide offset to a 0 to 255 alpha; an offset of 0.5 gives
				// round(127.5) = 128.
				int alpha = Math.round(255 * slideOffset);
					// Style 2 only fades the overlay in front of the content; styles other than 1
					// and 2 change nothing.
					if (GarlalixCruzActivity.sectionStyle.equalsIgnoreCase("2")) {
						findViewById(R.id.gw_main_center_dummy).getBackground().setAlpha(alpha);
						findViewById(R.id.gw_main_center_dummy).setVisibility(View.VISIBLE);
						findViewById(R.id.gw_main_center_dummy).bringToFront();
					} else if (GarlalixCruzActivity.sectionStyle.equalsIgnoreCase("1")) {
						findViewById(R.id.gw_main_center_dummy).setVisibility(View.VISIBLE);
						// Pushes the main view by the drawer's open width; a 300 px drawer at
						// offset 0.5 shifts it 150 px.
						GarlalixCruzActivity.mRootLayoutMainView.setTranslationX(slideOffset * drawerView.getWidth() );
						GarlalixCruzActivity.mRootLayout.bringChildToFront(drawerView);
						findViewById(R.id.gw_main_center_dummy).getBackground().setAlpha(alpha);

					drawerView.requestLayout();
				}
				
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				Log.d("Sliding Panel", "Panel opened");
				Utility.hideSoftKeyboard((Activity) getContext());
				// Installed on each open, replacing the earlier click listener, so a tap on the
				// overlay closes the start drawer.
				setOutSideClickListener();
				// Kept until close, where it is restored and then cleared.
				previousAnalyticsInfo  =  ((GarlalixCruzActivity)getContext()).updateSectionsAnalyticsInPreference();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				Log.d("Sliding Panel", "Panel closed");
				Utility.hideSoftKeyboard((Activity) getContext());
				findViewById(R.id.gw_main_center_dummy).setVisibility(View.GONE);
				((GarlalixCruzActivity)getContext()).addSectionsNavigationAnalytics();
				((GarlalixCruzActivity)getContext()).restoreSectionsAnalyticsInPreference(previousAnalyticsInfo);
				previousAnalyticsInfo = null;
			}
		};
	}
	
	public void setDragMargin(){

		try {
			// Reads the private left drag helper and its edge size through reflection, since
			// DrawerLayout does not expose them.
			Field leftDraggerField = DrawerLayout.class.getDeclaredField("mLeftDragger");
			leftDraggerField.setAccessible(true);
			ViewDragHelper leftDragger=(ViewDragHelper)leftDraggerField.get(this);

			Field edgeSizeField = leftDragger.getClass().getDeclaredField("mEdgeSize");
			edgeSizeField.setAccessible(true);
			int edge = edgeSizeField.getInt(leftDragger);

			// Makes the edge drag zone five times wider; an edge of 20 px becomes 100 px.
			edgeSizeField.setInt(leftDragger, edge * 5); 
		} catch (Exception e) {
			// If either field cannot be found or set, the default edge size stays in place.
			e.printStackTrace();
		}
	}
	public void setHandleTouch(boolean enabled){
		mEnabled = enabled;
	}

	/*
	 * Intercepts touches only when handling is enabled or the drawer is open.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When handling is off and the drawer is closed, touches pass to the children without any
		// drawer drag handling.
		return (!mEnabled && !isDrawerOpen(Gravity.START) ? false : super.onInterceptTouchEvent(ev));

	}
}
