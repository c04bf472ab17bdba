/*
 * Holds one plot column as a sorted array of original values, plus a visible window of those
 * values, produced by zooming, whose positions are spread over 0..1. setData or the array
 * constructor sorts the data and calls init, which sets the full window and its positions, so
 * positions must not be queried before that. Indexes passed to getValue, getValuePosition and
 * isIndexInRange are global indexes into the sorted original data, and _minIdx maps them into the
 * window. Throttles narrow the visible range without changing the window. The static factories
 * choose a typed subclass by value class.
 */
package org.zaltalio;

import java.util.Arrays;
import java.util.Date;

/**
 * A parallel plot column that keeps its values sorted and maps
 * rows onto values. Every row is overlapposed onto all zaltalio columns,
 * then all rows are connected with lines.
 * The constructors are protected; columns are created through the
 * static factory methods and controlled from ZaltaLioModel.
 */
public class ZaltaLioColumn<T>  {
    ////////////////////////////////////////////////////////////////////////////////
    // statics
    ////////////////////////////////////////////////////////////////////////////////
    public static ZaltaLioColumn<Object> createColumn(String name, Object[] data){
        // Builds a base column whose original data is the given array itself, sorted in place by
        // init.
        return new ZaltaLioColumn<Object>(name, data);
    }
     public static ZaltaLioColumn createColumn(String typename, String name){
         // Converts the type name to a class through ZaltaLioUtil.stringToType and lets the
         // class-based factory below choose the column.
         return createColumn( ZaltaLioUtil.stringToType(typename), name);
     }
    public static ZaltaLioColumn createColumn(Class klass, String name){
        // Only exactly Date, Integer and Double get typed columns; subclasses of these and every
        // other class fall through to an object column. Columns made here hold no data until
        // setData is called.
        if(klass.equals( Date.class ))
            return createDateColumn( name );
        else if(klass.equals( Integer.class ))
            return createIntegerColumn( name );
        else if(klass.equals( Double.class ))
            return createDoubleColumn( name );
        else
            return createObjectColumn( name );
    }
    public static ZaltaLioColumn<Object> createObjectColumn(String name){
        return new ZaltaLioColumn<Object>(name);
    }

    public static ZaltaLioColumn<Date> createColumn(String name, Date[] data){
        return new ZaltaLioDateColumn(name, data);
    }
    public static ZaltaLioColumn<Date> createDateColumn(String name){
        return new ZaltaLioDateColumn(name);
    }
    //primitive doubles are converted to Doubles
    public static ZaltaLioColumn<Double> createColumn(String name, double[] data){
        return new ZaltaLioDoubleColumn(name, data);
    }
    public static ZaltaLioColumn<Double> createColumn(String name, Double[] data){
        return new ZaltaLioDoubleColumn(name, data);
    }
    public static ZaltaLioColumn<Double> createDoubleColumn(String name){
        return new ZaltaLioDoubleColumn(name);
    }
    //primitive integers are converted to Integers
    public  static ZaltaLioColumn<Integer> createIntegerColumn(String name){
        return new ZaltaLioIntColumn(name);
    }
    public  static ZaltaLioColumn<Integer> createColumn(String name, int[] data){
        return new ZaltaLioIntColumn(name, data);
    }
    public  static ZaltaLioColumn<Integer> createColumn(String name, Integer[] data){
        return new ZaltaLioIntColumn(name, data);
    }
    ////////////////////////////////////////////////////////////////////////////////
    public static enum Role{X, Y, Z, NONE};
    ////////////////////////////////////////////////////////////////////////////////
    // methods called by subclasses
    ////////////////////////////////////////////////////////////////////////////////
    protected ZaltaLioColumn(String name) { _name = name; }
    /**
     * Throws on null or empty data. The array is cast, not copied, so init's sort reorders the
     * caller's array, and the element class is taken from its first element.
     */
    protected ZaltaLioColumn(String name, Object[] data) // does not allow null data
    {
        _name = name;
        if(data == null || data.length == 0)
            throw new RuntimeException("bad Object data");
        _origData = (T[]) data;
        _class = data[0].getClass();
        init();
    }
    /**
     * Sorting comes before resetZoom because positions and binary searches rely on ascending
     * order; Arrays.sort throws if the elements are not mutually Comparable. _origPos keeps the
     * unzoomed positions, because later zooms allocate a new _pos.
     */
    protected void init(){
        if(_origData == null)
            return;
        Arrays.sort(_origData);
        resetZoom();
        _origPos = _pos;
    }
    ////////////////////////////////////////////////////////////////////////////////
    // public methods
    ////////////////////////////////////////////////////////////////////////////////
    public String getName() {
        return _name;
    }

    public Class<T> getDataClass(){ return _class; }
    ////////////////////////////////////////////////////////////////////////////////
    public int           getValueCount(){ return _data == null ? 0 : _data.length; }
    public int getTotalValueCount(){ return _origData == null ? 0 : _origData.length; }
    public Object getOriginalValue(int idx){ return _origData == null ? null : _origData[idx]; }
    /**
     * Warning:We work with system wide index!
     * */
    public Object getValue(int idx){ return _data == null ? null : _data[ idx - _minIdx]; }
    ////////////////////////////////////////////////////////////////////////////////
    public Object getMinValue(){ return _data.length == 0 ? null : _data[0]; }
    public Object getMaxValue(){ return _data.length == 0 ? null : _data[_data.length - 1]; }
    ////////////////////////////////////////////////////////////////////////////////
    /*package*/ boolean isIndexInRange(int idx){ 
        // True only for an index inside the visible window whose position lies between the lower
        // and upper throttles, both bounds inclusive.
        return idx >= _minIdx && idx <= _maxIdx && 
        _pos[idx - _minIdx] <= _upperThrottlePos &&
        _pos[idx-_minIdx] >= _lowerThrottlePos; 
    }
    ////////////////////////////////////////////////////////////////////////////////
    /*package*/int    getValueIndex(Object val)               { return Arrays.binarySearch(_origData, val); }
    /**
     * Warning:all indexes work with global index.
     * */
    /*package*/double getValuePosition(int valueIdx)           {  
        return _pos[ valueIdx-_minIdx ]; 
    }
    ////////////////////////////////////////////////////////////////////////////////
    public double[] getValuePositions(){ return _pos; }
    public T[] getValues(){ return _data; }
    ////////////////////////////////////////////////////////////////////////////////
    T getValueAt(double pos){
        // Finds the first neighbouring pair of positions enclosing pos, then picks the nearer one.
        // With positions 0, .25, .5, .75, 1, pos .6 gives prev 2 and f .4, hence _data[2]; pos .7
        // gives f .8, hence _data[3]. If no pair encloses pos, prev stays 0.
        if(_pos == null)
            return null;
        // A single value has only one position, so there is no pair to search.
        if(_pos.length == 1)
            return _data[0];
        int prev = 0;
        for(int i = 0; i < _pos.length - 1; i++)
            if(_pos[i] <= pos && _pos[i+1] >= pos){
                prev = i;
                break;
            }
        double f = (pos - _pos[prev]) / (_pos[prev + 1] - _pos[prev]);
        return interpolate(prev, f);
    }

    protected T interpolate(int prev, double f) {
        // Values are not blended: f below one half picks the lower neighbour, otherwise the upper
        // one.
        return _data[ f < 0.5 && prev < _data.length - 1 ? prev : prev + 1];
    }
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Sets data as `original'.
     * The data is copied and sorted.
     * */
    void setData(T[] data){
        // Unlike the array constructor, this copies into a fresh array from allocateData before
        // init sorts it, so the caller's array keeps its order. It throws on null or empty data.
        if(data == null || data.length == 0)
            throw new RuntimeException("bad Object data");
        _origData = allocateData(data.length);
        for(int i = 0; i < data.length; i++)
            _origData[i] = data[i];
        _class = data[0].getClass();
        init();
    }
    ////////////////////////////////////////////////////////////////////////////////
    /// Zooming and position handling
    ////////////////////////////////////////////////////////////////////////////////
    /**
     * Returns true if only a part of the original data is visible.
     * */
    public boolean isZoomed(){
        if(_data == null)
            return false;
        // Only lengths are compared, so a zoom range that covers every value reports false.
        return _data.length != _origData.length;
    }
    public void resetZoom(){
        // Shows all original data again with window 0..length-1, evenly spread positions and
        // throttles opened to the full 0..1.
        _data = _origData;
        _minIdx = 0;
        _maxIdx = _origData.length - 1;
        if(_maxIdx < 0)
            _maxIdx = 0;
        updatePositions();
        // In this class mayBeNonUniform returns false, so this sets _isUniform to true.
        _isUniform = !mayBeNonUniform();
        _lowerThrottlePos = 0;
        _upperThrottlePos = 1.;
    }
    ////////////////////////////////////////////////////////////////////////////////
    /** positions of the visible range within the unzoomed column */
    double getMinVisiblePosition(){ return _origPos[_minIdx]; }
    double getMaxVisiblePosition(){ return _origPos[_maxIdx]; }
    ////////////////////////////////////////////////////////////////////////////////
    public boolean applyZoom(double from, double to){
        // Swapping makes a range dragged in either direction work.
        if(from > to){
            double tmp = from;
            from = to;
            to = tmp;
        }
        int minIdx = -1, maxIdx = -1;
        // minIdx is the first position at or above from, and maxIdx the last at or below to. Both
        // are searched over the current window, so zooms nest. With positions 0, .25, .5, .75, 1
        // and range .3 to .8, minIdx is 2 and maxIdx 3, so two values remain and _minIdx grows by
        // 2.
        for (int i = 0; minIdx < 0 && i < _pos.length; i++)
            if(_pos[i] >= from)
                minIdx = i;
        for (int i = _pos.length - 1; maxIdx < 0 && i >= 0; i--)
            if(_pos[i] <= to)
                maxIdx = i;
        // When no position falls inside the range, the column is left unchanged and false is
        // returned.
        if(minIdx > maxIdx || minIdx < 0)
            return false;

        // reallocate minimal subdata
        T[] newdata = allocateData( maxIdx - minIdx + 1 );
        for(int i = minIdx, j = 0; i <= maxIdx; j++, i++)
            newdata[j] = _data[i];
        _data = newdata;
        // Adding the previous _minIdx keeps the window bounds global across repeated zooms.
        int offset = _minIdx;
        _minIdx = offset + minIdx;
        _maxIdx = offset + maxIdx;

        // Throttle positions referred to the old spread, so they are reopened.
        _lowerThrottlePos = 0.f;
        _upperThrottlePos = 1.f;

        updatePositions();
        // Runs only when the column was uniform, mayBeNonUniform reports true and more than two
        // positions exist; mayBeNonUniform is false in this class.
        if(_isUniform && mayBeNonUniform() && _pos.length > 2)
            makeUniformPositions();

        return true;
    }
    ///////////////////////////////////////////////////////////////////////
    protected void updatePositions(){
        if(_data == null)
            return;
        // n values sit at i/(n-1), so 5 values get 0, .25, .5, .75 and 1; a single value is
        // centred at 0.5.
        _pos = new double[_data.length];
        if(_pos.length == 1)
            _pos[0] = 0.5;
        else{
            double diff = (_pos.length  - 1);
            for(int i = 0; i < _pos.length; i++)
                _pos[i] = i / diff;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////
    /** allocates `len' length array. Used by `applyZoom()' and `setData()'*/
    protected T [] allocateData(int len){ return (T[]) new Object[len]; }
    ////////////////////////////////////////////////////////////////////////////////
    public ZaltaLioModel getModel(){ return _model; }
    ////////////////////////////////////////////////////////////////////////////////
    /** called from model */
    void setModel(ZaltaLioModel model){
        _model = model;
    }
    ////////////////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////
    double getAxisPosition(){ return _axisPos; }
    void setAxisPosition(double axisPos){ _axisPos = axisPos; }
    ////////////////////////////////////////////////////////////////////////////////
    boolean isUniform() { return _pos.length <= 2 || _isUniform; }
    ////////////////////////////////////////////////////////////////////////////////
    void makeUniformPositions(){
        // Respaces the current positions in place with the same i/(n-1) rule and marks the column
        // uniform.
        if(_pos.length < 3)
            return;
        for(int i = 0; i < _pos.length; i++)
            _pos[i] = (double)i / (_pos.length - 1);
        _isUniform = true;
        _lowerThrottlePos = 0.f;    // sync throttle
        _upperThrottlePos = 1.f;
    }
    ////////////////////////////////////////////////////////////////////////////////
    boolean mayBeNonUniform() { return false; }
    ////////////////////////////////////////////////////////////////////////////////
    void resetPositions() {
        // Like resetZoom, but keeps the current window and only rebuilds its positions.
        updatePositions();
        _isUniform = !mayBeNonUniform();
        _lowerThrottlePos = 0.f;    // sync throttle
        _upperThrottlePos = 1.f;
    }
    public double getUpperThrottlePosition(){ return _upperThrottlePos; }
    /**
     * Values above 0.999 snap to 1, so 0.9995 becomes fully open; renderBody shades only below 1.
     */
    public void setUpperThrottlePosition(double upperThrottlePos){ 
        _upperThrottlePos = upperThrottlePos;
        if(_upperThrottlePos > 0.999)
            _upperThrottlePos = 1.;
    }
    ////////////////////////////////////////////////////////////////////////////////
    public double getLowerThrottlePosition(){ return _lowerThrottlePos; }
    /**
     * Values below 0.001 snap to 0, so a throttle dragged near the bottom counts as fully open.
     */
    public void setLowerThrottlePosition(double lowerThrottlePos){ 
        _lowerThrottlePos = lowerThrottlePos; 
        if(_lowerThrottlePos < 0.001)
            _lowerThrottlePos = 0;
    }
    ////////////////////////////////////////////////////////////////////////////////
    public Role getRole() {
        return _role;
    }
    /**
     * The model is told only when the column is already attached to one.
     */
    public void setRole(Role _role) {
        this._role = _role;
        if(_model != null)
            _model.columnRoleChanged( this );
    }

    
    public int getPosition() {
        return _position;
    }

    /**
     * Set by the model whenever it lays out or moves columns.
     */
    void setPosition(int pos) {
        this._position = pos;
    }
    
    ////////////////////////////////////////////////////////////////////////////////
    // members
    ////////////////////////////////////////////////////////////////////////////////
    protected String     _name;
    protected Class      _class = Object.class;
    /**
     * _data is the visible window and _origData the whole sorted data; they are the same array
     * when unzoomed.
     */
    protected T[] _data, _origData;
    protected double[]   _pos, _origPos;
    /**
     * Global inclusive bounds of the visible window within _origData.
     */
    protected int        _minIdx, _maxIdx;
    protected ZaltaLioModel _model;
    protected boolean    _isUniform = false;
    protected double     _axisPos  = 0.5;
    /**
     * Throttle bounds compared against the visible positions, 0 at the bottom and 1 at the top.
     */
    protected double     _upperThrottlePos = 1.;
    protected double     _lowerThrottlePos = 0.;
    private Role         _role = Role.NONE;
    protected int _position;
}
