package org.zaltalio;

/**
 * This object is associated with a row in ZaltaLio.
 */
public class ZaltaLioRow
{
    /**
     * Creates a ZaltaLioRow object.
     *
     * @param idx index of the row in plot
     * @param length dimension/number of columns
     */
    public ZaltaLioRow(int idx, int length)
    {
        _idx     = idx;
        // Indices are stored as short, so a column may hold at most Short.MAX_VALUE distinct
        // positions.
        _indices = new short[length];
    }

    /**
     * Returns the index of the row when loaded into a plot.
     *
     * @return index of row at the moment it was loaded in the plot.
     */
    public int getIndex()
    {
        return _idx;
    }

    /**
     * Returns the index of the row (a record) in a column (a dimension).
     *
     * @param dim dimension
     *
     * @return index of the row (a record) in column (a dimension)
     */
    public int getIndexAt(int dim)
    {
        // dim must be below the length passed to the constructor.
        return _indices == null ? -1 : _indices[dim];
    }

    /**
     * Sets the index of the row (a record) in a column (a dimension).
     *
     * @param index to store
     * @param dim dimension
     */
    public void setIndexAt(int index, int dim)
    {
        // Values above Short.MAX_VALUE wrap to negative numbers.
        _indices[dim] = (short) index;
    }

    /**
     * Check if row is in use.
     *
     * @return <code>true</code> if row is in use
     */
    public boolean isUsed()
    {
        return (_flags & IS_USED) != 0;
    }

    /**
     * Mark row as used (or not).
     *
     * @param isUsed
     */
    public void setIsUsed(boolean isUsed)
    {
        if (isUsed)
        {
            _flags |= IS_USED;
        }
        else
        {
            // Setting the bit and then XOR-ing clears it without touching the other flags.
            _flags = (_flags | IS_USED) ^ IS_USED;
        }
    }

    /**
     * Check if row is selected.
     *
     * @return <code>true</code> if the row is selected
     */
    public boolean isSelected()
    {
        return (_flags & IS_SELECTED) != 0;
    }

    /**
     * Mark row as selected (or not).
     *
     * @param isSelected
     */
    public void setIsSelected(boolean isSelected)
    {
        if (isSelected)
        {
            _flags |= IS_SELECTED;
        }
        else
        {
            _flags = (_flags | IS_SELECTED) ^ IS_SELECTED;
        }
    }

    /**
     * Check if row is highlighted.
     *
     * @return <code>true</code> if the row is highlighted
     */
    public boolean isHighlighted()
    {
        return (_flags & IS_HIGHLIGHTED) != 0;
    }

    /**
     * Mark row as highlighted (or not).
     *
     * @param isHighlighted
     */
    public void setIsHighlighted(boolean isHighlighted)
    {
        if (isHighlighted)
        {
            _flags |= IS_HIGHLIGHTED;
        }
        else
        {
            _flags = (_flags | IS_HIGHLIGHTED) ^ IS_HIGHLIGHTED;
        }
    }

    /**
     * Mark row as removed from plot.
     */
    public void markAsRemoved()
    {
        // Replaces every flag, so a removed row is no longer used, selected or highlighted.
        _flags = IS_REMOVED;
    }

    private short[] _indices;
    private int _flags;
    private int _idx;
    /**
     * Single-bit masks; new flags need distinct bits.
     */
    private static final int IS_SELECTED    = 0x01;
    private static final int IS_USED        = 0x02;
    private static final int IS_HIGHLIGHTED = 0x04;
    private static final int IS_REMOVED     = 0x08;
}
