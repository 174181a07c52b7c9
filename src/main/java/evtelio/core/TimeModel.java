package evtelio.core;

public class TimeModel {

	// YEAR, MONTH, DATE, HOUR, MINUTE, SECOND
	public short year;
	public short month;
	public short date;
	public short hour;
	public short minute;
	public short second;

}
