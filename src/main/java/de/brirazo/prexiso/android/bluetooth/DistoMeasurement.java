package de.brirazo.prexiso.android.bluetooth;

/**
 * One result sent by the meter: a distance or an inclination, each as text with its unit; "" where
 * absent.
 */
public class DistoMeasurement {
    public String m_Distance = "";
    public String m_DistanceUnit = "";
    public String m_Angle = "";
    public String m_AngleUnit = "";
}
