package priroto;

/** Which telemetry items getTelemetryData reads; with no profile set it reads them all. */
public class TelemetryProfile {
	public boolean inletTemperature = true;
	public boolean outletTemperature = true;
	public boolean outletAirflow = true;
}
