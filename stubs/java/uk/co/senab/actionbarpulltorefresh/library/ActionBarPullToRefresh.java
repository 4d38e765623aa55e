/*
 * Stand-in for ActionBar-PullToRefresh's ActionBarPullToRefresh
 * (uk.co.senab.actionbarpulltorefresh.library), which no registry serves. Here it is only the
 * set-up chain from(activity).options(..).allChildrenArePullable().listener(..).setup(layout),
 * which hands the options and the listener to the stand-in PullToRefreshLayout.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    public static class SetupWizard {
        private final Activity mActivity;
        private Options mOptions;
        private OnRefreshListener mListener;

        private SetupWizard(Activity activity) {
            mActivity = activity;
        }

        public SetupWizard options(Options options) {
            mOptions = options;
            return this;
        }

        /**
         * Every child of the layout can be pulled; this stand-in knows no other mode.
         */
        public SetupWizard allChildrenArePullable() {
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(mActivity, mOptions, mListener);
        }
    }
}
