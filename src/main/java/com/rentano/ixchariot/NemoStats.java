/*
 * Plain mutable holder for a system type string and two integer signal readings, with no logic or
 * validation.
 */
package com.rentano.ixchariot;

public class NemoStats {
    public String systemType;
    public int signalStrength;
    public int signalQuality;
}
