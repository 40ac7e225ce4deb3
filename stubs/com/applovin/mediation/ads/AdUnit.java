// Stand-in for the AppLovin MAX SDK (not the real SDK): the ad service's load and show of one ad
// unit, shared by the ad classes. All answers come posted on the main looper.
package com.applovin.mediation.ads;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxNetworkResponseInfo;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Collections;
import java.util.List;

class AdUnit {
    /**
     * The run's fill, read at each load: "unitId=revenue,unitId=revenue" with the revenue of one
     * impression in USD. A unit without an entry gets no fill.
     */
    static final String FILL_PROPERTY = "applovin.fill";

    private final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean loading;
    private Ad loaded;

    AdUnit(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    /** True from a filled load until the ad is shown. */
    public boolean isReady() {
        return loaded != null;
    }

    /** Answers onAdLoaded or onAdLoadFailed (204 "No Fill"); a load while one is pending is ignored. */
    public void loadAd() {
        if (loading) {
            return;
        }
        loading = true;
        long start = SystemClock.elapsedRealtime();
        Double revenue = fill(adUnitId);
        post(() -> {
            loading = false;
            if (revenue == null) {
                loaded = null;
                if (listener != null) {
                    listener.onAdLoadFailed(adUnitId, new Error(204, "No Fill"));
                }
                return;
            }
            loaded = new Ad(adUnitId, format, revenue, SystemClock.elapsedRealtime() - start);
            if (listener != null) {
                listener.onAdLoaded(loaded);
            }
        });
    }

    /**
     * Plays the ad: onAdDisplayed, for rewarded ads started, completed and onUserRewarded, then the
     * revenue, then onAdHidden. An ad that is not ready gives onAdDisplayFailed (-23 "Ad not ready").
     */
    public void showAd() {
        Ad ad = loaded;
        loaded = null;
        post(() -> {
            MaxAdListener l = listener;
            if (ad == null) {
                if (l != null) {
                    l.onAdDisplayFailed(new Ad(adUnitId, format, 0, 0), new Error(-23, "Ad not ready"));
                }
                return;
            }
            if (l != null) {
                l.onAdDisplayed(ad);
            }
            if (format == MaxAdFormat.REWARDED && l instanceof MaxRewardedAdListener) {
                MaxRewardedAdListener rewarded = (MaxRewardedAdListener) l;
                rewarded.onRewardedVideoStarted(ad);
                rewarded.onRewardedVideoCompleted(ad);
                rewarded.onUserRewarded(ad, new MaxReward() {
                });
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            if (l != null) {
                l.onAdHidden(ad);
            }
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(answer);
    }

    private static Double fill(String adUnitId) {
        for (String entry : System.getProperty(FILL_PROPERTY, "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0 && entry.substring(0, eq).trim().equals(adUnitId)) {
                return Double.valueOf(entry.substring(eq + 1).trim());
            }
        }
        return null;
    }

    private static final class Error implements MaxError {
        private final int code;
        private final String message;

        Error(int code, String message) {
            this.code = code;
            this.message = message;
        }

        public int getCode() {
            return code;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return "MaxError{code=" + code + ", message=" + message + "}";
        }
    }

    /** An ad, its waterfall and the waterfall's one network response, all from AppLovin. */
    private static final class Ad implements MaxAd, MaxAdWaterfallInfo, MaxNetworkResponseInfo {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final double revenue;
        private final long latencyMillis;
        private final Bundle credentials = new Bundle();

        Ad(String adUnitId, MaxAdFormat format, double revenue, long latencyMillis) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.revenue = revenue;
            this.latencyMillis = latencyMillis;
        }

        public String getAdUnitId() {
            return adUnitId;
        }

        public MaxAdFormat getFormat() {
            return format;
        }

        public String getNetworkName() {
            return "AppLovin";
        }

        public String getNetworkPlacement() {
            return adUnitId;
        }

        public double getRevenue() {
            return revenue;
        }

        public MaxAdWaterfallInfo getWaterfall() {
            return this;
        }

        public long getRequestLatencyMillis() {
            return latencyMillis;
        }

        public long getLatencyMillis() {
            return latencyMillis;
        }

        public List<MaxNetworkResponseInfo> getNetworkResponses() {
            return Collections.singletonList(this);
        }

        public String getMediatedNetwork() {
            return "AppLovin";
        }

        public Bundle getCredentials() {
            return credentials;
        }

        public MaxError getError() {
            return null;
        }

        @Override
        public String toString() {
            return "MaxAd{format=" + format.getLabel() + ", adUnitId=" + adUnitId
                    + ", network=AppLovin, revenue=" + revenue + "}";
        }
    }
}
