/*
 * Stand-in for ActionBar-PullToRefresh's Options (uk.co.senab.actionbarpulltorefresh.library),
 * which no registry serves. Here it carries the header layout shown while refreshing and the pull
 * distance, as a fraction of the layout's height, that starts a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {
    final int headerLayout;
    final float scrollDistance;

    private Options(int headerLayout, float scrollDistance) {
        this.headerLayout = headerLayout;
        this.scrollDistance = scrollDistance;
    }

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private int mHeaderLayout;
        private float mScrollDistance;

        public Builder scrollDistance(float scrollDistance) {
            mScrollDistance = scrollDistance;
            return this;
        }

        public Builder headerLayout(int headerLayout) {
            mHeaderLayout = headerLayout;
            return this;
        }

        public Options build() {
            return new Options(mHeaderLayout, mScrollDistance);
        }
    }
}
