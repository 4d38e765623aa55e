/*
 * Stand-in for ActionBar-PullToRefresh's OnRefreshListener
 * (uk.co.senab.actionbarpulltorefresh.library.listeners), which no registry serves. Here it is the
 * callback a stand-in PullToRefreshLayout calls when it is pulled down.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    void onRefreshStarted(View view);
}
