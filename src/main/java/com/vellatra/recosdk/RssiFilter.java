/*
 * Smooths RSSI readings over a ring buffer of the last five samples. Each sample is stored as
 * converted by BeaconUtils.dbmToMilliwatts, and the mean is converted back with milliwattsToDbm.
 */
package com.vellatra.recosdk;

public class RssiFilter {

    private double[] samples = new double[5];
    private int index;

    protected RssiFilter() {
        this.reset();
    }

    private void reset() {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }
        index = 0;
    }

    private int average() {
        double average = 0;
        int nSamples = 0;
        for (int i = 0; i < samples.length; i++) {
            // Zero marks an empty slot, so after two samples the sum is divided by 2, not 5.
            if (samples[i] != 0) {
                average += samples[i];
                nSamples++;
            }
        }
        average /= nSamples;
        return BeaconUtils.milliwattsToDbm(average);
    }

    protected int filter(int sample) {
        samples[index] = BeaconUtils.dbmToMilliwatts(sample);
        index++;
        // Wraps to slot 0 so the newest sample overwrites the oldest.
        if (index >= samples.length) {
            index = index % samples.length;
        }
        return average();
    }

}
