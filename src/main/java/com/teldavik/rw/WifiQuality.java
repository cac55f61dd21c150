/*
 * Rates a WiFi link on a NONE to BEST scale from five measurements: latency, loss, jitter, link
 * speed and signal. Each measurement is scored 0 to 5 by a static Ladder of thresholds. The scores
 * are combined into a weighted average that skips measurements still holding a negative value, and
 * the rounded average picks a Quality. If any hard cutoff is exceeded, a result at or above the
 * default quality is forced to NONE. The default quality is read once from a string resource and
 * cached.
 */
package com.teldavik.rw;

import android.content.Context;
import android.text.TextUtils;

import com.teldavik.rw.lib.R;

import java.util.Arrays;

/**
 * A class for evaluating the quality of a WiFi connection
 * based on several metrics
 */
public class WifiQuality {

    private final static String TAG = WifiQuality.class.getSimpleName();

    /**
     * Hard cutoffs used by failsCutoff: latency, loss and jitter fail at or above their value,
     * while link speed and signal fail at or below theirs.
     */
    private static double sLatencyCutoff = 500;
    private static double sLossCutoff = 20;
    private static double sJitterCutoff = 50;
    private static double sLinkSpeedCutoff = 1.0;
    private static double sSignalCutoff = 0;


    /**
     * Each ladder has five rungs, so scores run from 0 to 5. Latency, loss and jitter rungs
     * descend because lower is better; link speed and signal rungs ascend. For example, latency
     * 150 clears 300, 200 and 160 but not 120, so it scores 3.
     */
    private static Ladder sLatencyLadder = new Ladder(new double[] {300, 200, 160, 120, 80 });
    private static Ladder sLossLadder = new Ladder(new double[] {10, 5, 2, 1, .01 });
    private static Ladder sJitterLadder = new Ladder(new double[] {45, 40, 20, 15, 10 });
    private static Ladder sLinkSpeedLadder = new Ladder(new double[] { 6, 11, 54, 130, 270 });
    private static Ladder sSignalLadder = new Ladder(new double[] { 1.0, 2.0, 3.0, 4.0, 5.0});

    /**
     * Weights are indexed in Category order by getWeight: latency, loss, jitter, link speed,
     * signal. The array is public and mutable. If it has fewer than five entries,
     * compileScoreDefault pads it with zero weights.
     */
    public static double sAveragingWeights[] = { 40, 40, 40, 10, 20 };

    /**
     * A negative value marks a metric as unmeasured: it is left out of the weighted average, but
     * the score* methods still score it 0.
     */
    public double latency;
    public double loss;
    public double jitter;
    public double linkSpeed;
    public double signal;

    @Override
    public String toString() {
        return "latency=" + latency + ",loss=" + loss + ",jitter=" + jitter
            + ",linkspeed=" + linkSpeed + ",signal=" + signal;
    }

    public enum Category {
        LATENCY("latency"),
        LOSS("loss"),
        JITTER("jitter"),
        LINK_SPEED("link_speed"),
        SIGNAL("signal");

        private String mName;
        private Category(String name) {
            mName = name;
        }
        @Override
        public String toString() {
            return mName;
        }
    }

    public static Ladder getLadder(Category cat) {
        Ladder ladder = null;

        switch (cat) {
        case LATENCY:
            ladder = sLatencyLadder;
            break;
        case LOSS:
            ladder = sLossLadder;
            break;
        case JITTER:
            ladder = sJitterLadder;
            break;
        case LINK_SPEED:
            ladder = sLinkSpeedLadder;
            break;
        case SIGNAL:
            ladder = sSignalLadder;
            break;
        }
        return ladder;
    }

    /**
     * Each rating equals the 0 to 5 score that getQuality(Context) maps to that constant; UNKNOWN
     * (-1) covers any score outside that range.
     */
    public enum Quality {
        UNKNOWN("Unknown", -1),
        NONE("None", 0),
        HORRIBLE("Horrible", 1),
        BAD("Bad", 2),
        OK("OK", 3),
        GOOD("Good", 4),
        BEST("Best", 5);

        String name;
        int rating;
        Quality(String qualityName, int qualityRating) {
            name = qualityName;
            rating = qualityRating;
        }

        public String toString() {
            return name;
        }

        public int getRating() {
            return rating;
        }

        private static Quality sDefault = null;
        /**
         * The first call fixes the cached value for good. If that call gets a null context, BAD
         * stays cached even when later calls pass a context. The resource must spell a constant
         * name such as "OK"; anything else yields BAD.
         */
        public static Quality getDefaultQuality(Context context) {
            if (sDefault == null) {
                sDefault = BAD;
                if (context != null) {
                    String defaultThreshold = context.getResources()
                            .getString(R.string.wq_quality_threshold_default);
                    sDefault = getQuality(defaultThreshold, sDefault);
                }
            }
            return sDefault;
        }

        /**
         * Safe version of getQuality - if invalid values are passed into this function
         * the default value is returned.
         * @param str String representation of Quality
         * @param defaultValue value to be returned if string is invalid
         */
        public static Quality getQuality(String str, Quality defaultValue) {
            Quality quality = defaultValue;
            if (!TextUtils.isEmpty(str)) {
                try {
                    // valueOf matches the constant name exactly and is case sensitive, so "GOOD"
                    // works but the display name "Good" falls back to defaultValue.
                    quality = Enum.valueOf(Quality.class, str);
                } catch (NullPointerException | IllegalArgumentException e) {
                    // fall through to default case, quality = defaultValue
                }
            }

            return quality;
        }

    }

    /**
     * Starts every metric at -1 so that any metric never passed to set counts as unmeasured.
     */
    public WifiQuality() {
        set(-1, -1, -1, -1, -1);
    }

    public void set(double lat, double los, double jit, double lin, double sig) {
        latency = lat;
        loss = los;
        jitter = jit;
        linkSpeed = lin;
        signal = sig;
    }

    /**
     * Maps a value to the number of leading rungs it clears, in rung order.
     */
    private static class Ladder {

        static enum Trend {
            INCREASING,
            DECREASING
        }

        Trend trend;
        double[] rungValues;

        public Ladder(double[] rungs) {
            set(rungs);
        }
        /**
         * The trend comes from comparing the first and last rungs: first <= last means INCREASING.
         * With zero or one rung it stays INCREASING.
         */
        public void set(double[] rungs) {
            rungValues = rungs;
            if (rungValues != null && rungValues.length > 1) {
                if (rungValues[0] <= rungValues[rungValues.length-1]) {
                    trend = Trend.INCREASING;
                } else {
                    trend = Trend.DECREASING;
                }
            } else {
                trend = Trend.INCREASING;
            }
        }

        /**
         * Counts rungs from the start and stops at the first one the value fails. Under INCREASING
         * the value must be at least the rung; under DECREASING it must be at most the rung. Equal
         * values clear the rung. For example, link speed 54 clears 6, 11 and 54, fails 130, and
         * scores 3.
         */
        public int score(double val) {
            int score = 0;
            for (double rungValue : rungValues) {
                switch (trend) {
                case INCREASING:
                    if (val < rungValue) {
                        // we've hit a rung value that the observed value is less than
                        // so we're done here
                        return score;
                    }
                    break;
                default:
                case DECREASING:
                    if (val > rungValue) {
                        // we've hit a rung value that the observed value is greater than
                        // so we're done here
                        return score;
                    }
                    break;
                }

                score += 1;
            }

            return score;
        }
    }

    /**
     * The rounded score chooses the Quality; the cutoff check can then lower it.
     */
    public Quality getQuality(Context context) {
        Quality quality = Quality.UNKNOWN;

        switch (score(context)) {
        case 0:
            quality = Quality.NONE;
            break;
        case 1:
            quality = Quality.HORRIBLE;
            break;
        case 2:
            quality = Quality.BAD;
            break;
        case 3:
            quality = Quality.OK;
            break;
        case 4:
            quality = Quality.GOOD;
            break;
        case 5:
            quality = Quality.BEST;
            break;
        }

        // Check if the quality is below the cutoff, and if it is, drop it down
        // to NONE
        if (failsCutoff()) {
            // compareTo follows declaration order, which is also rating order. For example, with
            // default BAD, an OK result with latency 600 becomes NONE, while a HORRIBLE result is
            // left unchanged.
            if (quality.compareTo(Quality.getDefaultQuality(context)) >= 0) {
                quality = Quality.NONE;
            }
        }


        return quality;
    }

    /**
     * An unset link speed or signal (-1) always fails here, because -1 is at or below both
     * cutoffs. Unset latency, loss and jitter (-1) do not fail.
     */
    private boolean failsCutoff() {
        return latency >= sLatencyCutoff ||
             loss >= sLossCutoff ||
             jitter >= sJitterCutoff ||
             linkSpeed <= sLinkSpeedCutoff ||
             signal <= sSignalCutoff;
    }

    /**
     * Every metric is scored, including unmeasured ones; compileScoreDefault then drops the
     * unmeasured ones by checking the raw value, not the score.
     */
    private int score(Context context) {
        // Score each value
        int latencyScore = scoreLatency(latency);
        int lossScore = scoreLoss(loss);
        int jitterScore = scoreJitter(jitter);
        int linkSpeedScore = scoreLinkSpeed(linkSpeed);
        int signalScore = scoreSignal(signal);

        RwLog.d(TAG, "Values:");
        RwLog.d(TAG, "\tlatency=" + latency);
        RwLog.d(TAG, "\tloss=" + loss);
        RwLog.d(TAG, "\tjitter=" + jitter);
        RwLog.d(TAG, "\tlinkSpeed=" + linkSpeed);
        RwLog.d(TAG, "\tsignal=" + signal);

        RwLog.d(TAG, "Scores:");
        RwLog.d(TAG, "\tlatencyScore=" + latencyScore);
        RwLog.d(TAG, "\tlossScore=" + lossScore);
        RwLog.d(TAG, "\tjitterScore=" + jitterScore);
        RwLog.d(TAG, "\tlinkSpeedScore=" + linkSpeedScore);
        RwLog.d(TAG, "\tsignalScore=" + signalScore);


        return compileScore(context,
                latency, latencyScore,
                loss, lossScore,
                jitter, jitterScore,
                linkSpeed, linkSpeedScore,
                signal, signalScore);
    }

    private int compileScore(Context context,
            double latency, int latencyScore,
            double loss, int lossScore,
            double jitter, int jitterScore,
            double linkSpeed, int linkSpeedScore,
            double signal, int signalScore) {
        // Combines the scores using the shared static weights.
        return compileScoreDefault(sAveragingWeights,
                latency, latencyScore,
                loss, lossScore,
                jitter, jitterScore,
                linkSpeed, linkSpeedScore,
                signal, signalScore);
    }

    private int compileScoreDefault(double averagingWeights[],
            double latency, int latencyScore,
            double loss, int lossScore,
            double jitter, int jitterScore,
            double linkSpeed, int linkSpeedScore,
            double signal, int signalScore) {

        // copyOf pads missing entries with 0.0, so those categories add nothing to either sum. The
        // caller's array is left unchanged.
        if (averagingWeights.length < 5) {
            averagingWeights = Arrays.copyOf(averagingWeights, 5);
        }
        double weightedSum = 0;
        double weightSum = 0;

        // A metric takes part when its value is zero or more; zero counts as measured.
        if (latency >= 0) {
            double weight = getWeight(Category.LATENCY, averagingWeights);
            weightedSum += (latencyScore * weight);
            weightSum += weight;
        }
        if (loss >= 0) {
            double weight = getWeight(Category.LOSS, averagingWeights);
            weightedSum += (lossScore * weight);
            weightSum += weight;
        }
        if (jitter >= 0) {
            double weight = getWeight(Category.JITTER, averagingWeights);
            weightedSum += (jitterScore * weight);
            weightSum += weight;
        }
        if (linkSpeed >= 0) {
            double weight = getWeight(Category.LINK_SPEED, averagingWeights);
            weightedSum += (linkSpeedScore * weight);
            weightSum += weight;
        }
        if (signal >= 0) {
            double weight = getWeight(Category.SIGNAL, averagingWeights);
            weightedSum += (signalScore * weight);
            weightSum += weight;
        }


        // Worked example with all five metrics measured: scores 3, 4, 2, 5, 1 and weights 40, 40,
        // 40, 10, 20 give 430 / 150 = 2.87, which rounds to 3. If no metric is measured, or the
        // weight sum truncates to 0, the result is 0.
        return ((int) weightSum) == 0 ? 0 : (int) Math.round(weightedSum / weightSum);
    }

    /**
     * The index follows Category declaration order, matching the layout of sAveragingWeights.
     */
    private double getWeight(Category cat, double[] averagingWeights) {
        int ind = 0;
        switch (cat) {
        case LATENCY:
            ind = 0;
            break;
        case LOSS:
            ind = 1;
            break;
        case JITTER:
            ind = 2;
            break;
        case LINK_SPEED:
            ind = 3;
            break;
        case SIGNAL:
            ind = 4;
            break;
        }

        return averagingWeights[ind];
    }

    /**
     * Each score* method replaces a negative input with a value that clears no rung: MAX_VALUE for
     * latency and jitter, 100 for loss, 0 for link speed and signal. An unmeasured metric
     * therefore scores 0.
     */
    public static int scoreLatency(double latency) {
        if (latency < 0) {
            latency = Double.MAX_VALUE;
        }
        return getLadder(Category.LATENCY).score(latency);
    }

    public static int scoreLoss(double loss) {
        if (loss < 0) {
            loss = 100;
        }
        return getLadder(Category.LOSS).score(loss);
    }

    public static int scoreJitter(double jitter) {
        if (jitter < 0) {
            jitter = Double.MAX_VALUE;
        }
        return getLadder(Category.JITTER).score(jitter);
    }

    public static int scoreLinkSpeed(double linkSpeed) {
        if (linkSpeed < 0) {
            linkSpeed = 0;
        }
        return getLadder(Category.LINK_SPEED).score(linkSpeed);
    }

    public static int scoreSignal(double signal) {
        if (signal < 0) {
            signal = 0;
        }
        return getLadder(Category.SIGNAL).score(signal);
    }
}
