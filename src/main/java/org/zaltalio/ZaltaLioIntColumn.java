/*
 * Holds a column of integers: rejects missing input, boxes it, places each value on a 0 to 1 axis
 * between the first and last entries, and interpolates between neighbours with the result
 * truncated to an int.
 */
package org.zaltalio;

/**
 * Stores a column of integer values.
 */
class ZaltaLioIntColumn extends ZaltaLioColumn<Integer>
{
    ZaltaLioIntColumn(String name)
    {
        super(name);
        _class = Integer.class;
    }

    /**
     * Throws on null or empty input; otherwise boxes each int into a fresh array before init()
     * runs.
     */
    ZaltaLioIntColumn(String name, int[] data)
    {
        super(name);
        if (data == null || data.length == 0)
            throw new RuntimeException("bad int data");
        int i = 0;
        _origData = new Integer[data.length];
        for (int d : data)
        {
            _origData[i++] = d;
        }
        _class = Integer.class;
        init();
    }

    ZaltaLioIntColumn(String name, Integer[] data)
    {
        super(name);
        if (data == null || data.length == 0)
            throw new RuntimeException("bad int data");
        _origData = data;
        _class = Integer.class;
        init();
    }

    protected Integer interpolate(int idx, double fraction)
    {
        // Subtracts in double so the difference cannot overflow an int, and the cast truncates
        // toward zero: 1 and 4 at fraction 0.5 give 2.5, then 2, while -1 and -4 give -2.5, then
        // -2.
        return (int) (fraction * ((double) _data[idx + 1] - (double) _data[idx]) + (double) _data[idx]);
    }

    protected Integer[] allocateData(int len)
    {
        return new Integer[len];
    }

    boolean mayBeNonUniform()
    {
        return true;
    }

    protected void updatePositions()
    {
        Integer[] intg;
        int min, max;
        double diff;

        intg = _data;

        _pos = new double[intg.length];

        min = intg[0];
        max = intg[intg.length - 1];
        // diff is a double, so the division below is floating point: 10, 15, 30 give 0, 0.25, 1
        // rather than 0, 0, 1.
        diff = max - min;

        if (diff != 0)
            for (int i = 0; i < _pos.length; i++)
            {
                _pos[i] = (intg[i] - min) / diff;
            }
        else
            for (int i = 0; i < _pos.length; i++)
            {
                _pos[i] = 0.5;
            }
    }
}
