/*
 * Holds a column of doubles: rejects missing input, boxes it, maps each value onto a 0 to 1 axis
 * between the first and last entries, and interpolates linearly between neighbours.
 */
package org.zaltalio;

class ZaltaLioDoubleColumn extends ZaltaLioColumn<Double>
{
    ZaltaLioDoubleColumn(String name)
    {
        super(name);
        _class = Double.class;
    }

    /**
     * Rejects null or empty input, then copies the primitives into a new boxed array before init()
     * runs.
     */
    ZaltaLioDoubleColumn(String name, double[] data)
    {
        super(name);
        if (data == null || data.length == 0)
            throw new RuntimeException("bad double data");
        int i = 0;
        _origData = new Double[data.length];
        for (double d : data)
        {
            _origData[i++] = d;
        }
        _class = Double.class;
        init();
    }

    ZaltaLioDoubleColumn(String name, Double[] data)
    {
        super(name);
        if (data == null || data.length == 0)
            throw new RuntimeException("bad double data");
        // Stores the caller's array itself as _origData, without copying it.
        _origData = data;
        _class = Double.class;
        init();
    }

    protected Double interpolate(int idx, double fraction)
    {
        // For example, neighbours 2.0 and 6.0 at fraction 0.25 give 3.0.
        return fraction * (_data[idx + 1] - _data[idx]) + _data[idx];
    }

    protected Double[] allocateData(int len)
    {
        return new Double[len];
    }

    boolean mayBeNonUniform()
    {
        return true;
    }

    protected void updatePositions()
    {
        Double[] dbl;
        double min, max, diff;

        dbl = _data;

        _pos = new double[dbl.length];

        // Values 10, 15, 30 map to 0, 0.25, 1; equal first and last values put every entry at 0.5
        // instead of dividing by zero.
        min = dbl[0];
        max = dbl[dbl.length - 1];
        diff = max - min;

        if (diff != 0)
            for (int i = 0; i < _pos.length; i++)
            {
                _pos[i] = (dbl[i] - min) / diff;
            }
        else
            for (int i = 0; i < _pos.length; i++)
            {
                _pos[i] = 0.5;
            }
    }
}
