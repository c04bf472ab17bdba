package org.zaltalio;

/**
 * For a parallel plot, there are two columns, called x and y accordingly, and
 * values like x1->y1, x2->y2, x3->y3. When drawing a zaltalio, we have
 * to be able to calculate projections for each x and y.
 * This class provides access to row-ordered information.
 * */
public interface DataProvider{
	/** Either 1, 2 or 3 for, respectively, line, zaltalio and cubeplot */
	public int    getDimension();

	/** Every zaltalio has an x column. */
	public String getXAxisName();

	/** Only parplots have Y column, not lines. */
	public String getYAxisName();

	/** Only cubeplots have Z column. */
	public String getZAxisName();

	/** number of values */
	public int getValueCount();

	/**
	 * Returns the it-th unmapped X value.
	 * E.g., for a time series m: {(time1, value1), (time2 value2)...},
	 * getX(0) returns time1.
	 * */
	public Object getX(int it);
	
	/**
	 * Returns position of where the value is, mapped to interval (0 - 1).
	 */
	public double getXValuePosition(int i);

	/**
	 * Returns the it-th unmapped Y value.
	 * E.g., for a time series m: {(time1, value1), (time2 value2)...},
	 * getY(0) returns value1.
	 * */
	public Object getY(int it);
	
	/**
	 * Returns position of where the value is, mapped to interval (0 - 1).
	 */
	public double getYValuePosition(int i);

	/**
	 * Returns the i-th unmapped Z value.
	 * */
	public Object getZ(int i);

	/**
	 * Returns position of where the value is, mapped to interval (0 - 1).
	 */
	public double getZValuePosition(int i);	
}
