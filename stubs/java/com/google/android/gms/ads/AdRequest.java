/*
 * Stand-in for Google Mobile Ads' AdRequest (com.google.android.gms.ads), which no registry serves.
 * Here a request carries nothing; it only names the no-fill error code the stand-in ads report.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
