package org.zaltalio;

/**
 * Describes one change in a ZaltaLio; extra fields are filled in only for the event types that use
 * them.
 */
public class ZaltaLioEvent
{
    public enum Type
    {
        /** Selection of rows in plot has changed. */
        ROW_LIST_MODIFIED,
        /** Start of vertical selection using SHIFT key. */
        VERTICAL_SELECTION_START,
        /** End of vertical selection using SHIFT key. */
        VERTICAL_SELECTION_END,
        /** Start of dragging of a throttle. */
        THROTTLE_MOVING_START,
        /** End of dragging of a throttle. */
        THROTTLE_MOVING_END,
        /** Start of dragging of a column. */
        COLUMN_MOVING_START,
        /** End of dragging of a column. */
        COLUMN_MOVING_END,
        /** Colour scale has changed. */
        SCALE_CHANGED,
        /**
         * These three types have no description; the ROLE and DIMENSION types carry a column or a
         * dimension.
         */
        SELECTION_CHANGED, COLUMN_ROLE_CHANGED, DIMENSION_CHANGED
    };

    /**
     * Constructor.
     * @param plot a {@link ZaltaLio} object
     * @param type event type
     */
    public ZaltaLioEvent(ZaltaLio plot, Type type)
    {
        // Plot and type are required; toString switches on _type and would fail on null.
        if (plot == null)
            throw new RuntimeException("null plot in ZaltaLioEvent()");
        if (type == null)
            throw new RuntimeException("null event type in ZaltaLioEvent()");
        _plot = plot;
        _type = type;
    }

    /**
     * Same as the two-argument form, plus an optional source object, which may be null.
     */
    public ZaltaLioEvent(ZaltaLio plot, Type type, Object src)
    {
        if (plot == null)
            throw new RuntimeException("null plot in ZaltaLioEvent()");
        if (type == null)
            throw new RuntimeException("null event type in ZaltaLioEvent()");
        _plot = plot;
        _type = type;
        _src  = src;
    }

    /**
     * Conversion to string.
     * @return a string describing this event
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("ZaltaLioEvent ");
        sb.append(_type);
        // Adds only the fields that matter for this type. COLUMN_ROLE_CHANGED needs setColumn
        // called first, or _column is null.
        switch(_type)
        {
        case THROTTLE_MOVING_START:
        case THROTTLE_MOVING_END:
            sb.append(" ");
            sb.append(_throttle);
            break;
        case COLUMN_MOVING_START:
            sb.append(" ");
            sb.append(_colIdx);
            break;
        case COLUMN_MOVING_END:
            sb.append(" from ");
            sb.append(_colIdx);
            sb.append(" to ");
            sb.append(_newColumn);
            break;
        case COLUMN_ROLE_CHANGED:
            sb.append(" ");
            sb.append("'");
            sb.append(_column.getName());
            sb.append("' = ");
            sb.append(_column.getRole());
            break;
        case DIMENSION_CHANGED:
            sb.append(" ");
            sb.append(_dim);
            break;
        default:
            break;
        }
        return sb.toString();
    }
    /**
     * Get column index for column-events.
     * @return column index
     */
    public int getColumnPosition()
    {
        // Stays -1 when the event was never given a column.
        return _colIdx;
    }

    /**
     * Set column index for column-events.
     * @param colIdx column index
     */
    void setColumnPosition(int colIdx)
    {
        _colIdx = colIdx;
    }

    /**
     * Get new column position for column-events.
     * @return column index
     */
    public int getNewColumnPosition()
    {
        return _newColumn;
    }

    /**
     * Set new column position for column-events.
     * @param colIdx column index
     */
    void setNewColumnPosition(int colIdx)
    {
        _newColumn = colIdx;
    }

    public ZaltaLioColumn getColumn()
    {
        return _column;
    }

    void setColumn(ZaltaLioColumn column)
    {
        _column = column;
    }

    public Type getType()
    {
        return _type;
    }
    /**
     * Get throttle associated with THROTTLE_MOVING_* event.
     * @return throttle associated with event
     */
    public ZaltaLio.Throttle getThrottle()
    {
        return _throttle;
    }

    /**
     * Set throttle associated with THROTTLE_MOVING_* event.
     * @param throttle throttle type
     */
    void setThrottle(ZaltaLio.Throttle throttle)
    {
        _throttle = throttle;
    }

    public Object getSource()
    {
        return _src;
    }

    public boolean isChangingColumnRoles()
    {
        return _isChangingColumnRoles;
    }
    
    void setChangingColumnRoles(boolean on)
    {
        _isChangingColumnRoles = on;
    }
    
    public int getDimension()
    {
        return _dim;
    }
    void setDimension(int dim)
    {
        _dim = dim;
    }

    /**
     * Default values: NONE throttle and -1 indices mean "not set".
     */
    private ZaltaLio.Throttle _throttle = ZaltaLio.Throttle.NONE;
    private Type _type;
    private int _colIdx = -1;
    private int _newColumn = -1;
    private ZaltaLioColumn _column;
    private boolean _isChangingColumnRoles = false;
    private int _dim;
    private ZaltaLio _plot;
    private Object _src;
}
