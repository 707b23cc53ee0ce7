package com.bridarix.impl.stats;

/**
 * Interface for a data point that is an average over a collection of values that are averaged.
 */
public interface IAverage {

    /**
     * Number of values behind this data point.
     */
    int getNum();

    double getSum();

    double getAvg();

    double getMax();

    double getAvg2();
}
