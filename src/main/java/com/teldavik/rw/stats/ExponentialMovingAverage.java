package com.teldavik.rw.stats;

/**
 * An exponential moving average: each sample moves the average by the smoothing factor
 * (0..1) of its distance from it.
 */
public class ExponentialMovingAverage {
    private final double mSmoothing;
    private double mAverage;

    public ExponentialMovingAverage(double initial, double smoothing) {
        mAverage = initial;
        mSmoothing = smoothing;
    }

    public synchronized double average() {
        return mAverage;
    }

    public synchronized double average(double sample) {
        mAverage += mSmoothing * (sample - mAverage);
        return mAverage;
    }

    public synchronized void set(double value) {
        mAverage = value;
    }
}
