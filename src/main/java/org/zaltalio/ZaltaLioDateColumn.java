/*
 * Holds a column of dates, places each one on a 0 to 1 axis by its millisecond time, and produces
 * in-between dates by linear interpolation of neighbouring entries.
 */
package org.zaltalio;

import java.util.Date;

class ZaltaLioDateColumn extends ZaltaLioColumn<java.util.Date>
{
    ZaltaLioDateColumn(String name)
    {
        super(name);
        _class = Date.class;
    }

    ZaltaLioDateColumn(String name, Date[] data)
    {
        super(name, data);
        _class = Date.class;
    }

    protected Date[] allocateData(int len)
    {
        return new Date[len];
    }

    protected Date interpolate(int idx, double fraction)
    {
        // Interpolates on epoch milliseconds, e.g. times 1000 and 3000 at fraction 0.25 give 1500;
        // the result is the single shared _date object, overwritten on each call.
        _date.setTime((long) (fraction *
                              (_data[idx + 1].getTime() - _data[idx].getTime()) +
                              _data[idx].getTime()));
        return _date;
    }

    boolean mayBeNonUniform()
    {
        return true;
    }

    protected void updatePositions()
    {
        Date[] date;
        double min, max, diff;

        date = _data;

        _pos = new double[date.length];

        // Scales against the first and last entries rather than scanning for extremes: times 1000,
        // 2000, 5000 give 0, 0.25, 1, and equal ends put every entry at 0.5.
        min = date[0].getTime();
        max = date[date.length - 1].getTime();
        diff = max - min;

        if (diff != 0)
            for (int i = 0; i < _pos.length; i++)
            {
                _pos[i] = (date[i].getTime() - min) / diff;
            }
        else
            for (int i = 0; i < _pos.length; i++)
            {
                _pos[i] = 0.5;
            }
    }

    private Date _date = new Date();
}
