package org.zaltalio;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Implements default  parallel plot model that is created from arrays of Objects.
 * This model does not support updating of rows.
 */

public class DefaultZaltaLioModel implements ZaltaLioModel{
    ////////////////////////////////////////////////////////////////////////////
    public DefaultZaltaLioModel(ZaltaLioColumn[] cols){
        // Only names and positions are set here; the rows stay null until data arrives, so
        // getRowCount returns 0 and rows must come later through addRows, setRows or addRow.
        _cols = cols;
        int pos = 0;
        for(ZaltaLioColumn c: _cols){
            c.setModel( this );
            c.setPosition( pos++ );
        }
    }
    
    ////////////////////////////////////////////////////////////////////////////
    public DefaultZaltaLioModel(ZaltaLioColumn[] cols, ArrayList<Object[]> rows){
        // The list is kept by reference, not copied, so later changes by the caller reach the
        // model's rows.
        _cols = cols;
        _rowData = rows;
        // Each column gets the distinct sorted values of its slot, and every row is rebuilt as
        // value indices into those columns.
        updateStructure();
    }

    ////////////////////////////////////////////////////////////////////////////
    public void addRows(ArrayList<Object[]> rows){
        if(_rowData == null)
            _rowData = new ArrayList<Object[]>();
        
        // The whole structure is rebuilt after adding, so each column's value set and every row
        // index reflect the merged data.
        _rowData.addAll( rows );
        updateStructure();

        firePlotDataChanged();
    }

    ////////////////////////////////////////////////////////////////////////////
    public void setRows(ArrayList<Object[]> rows){
        // A fresh list is made, so later changes to the caller's list do not reach the model.
        _rowData = new ArrayList<Object[]>();
        _rowData.addAll( rows );
        updateStructure();

        firePlotDataChanged();
    }

    ////////////////////////////////////////////////////////////////////////////
    public void addRow(Object[] row){
        if(_rowData == null)
            _rowData = new ArrayList<Object[]>();
        
        _rowData.add( row );
        updateStructure();

        firePlotDataChanged();
    }

    ////////////////////////////////////////////////////////////////////////////
    public void removeRows(int first, int last){
        // Nothing to remove before any data has been loaded.
        if(_rows == null)
            return;
        // The range is inclusive of both ends; removing index first each time works because the
        // later rows shift down into that slot.
        for(int i = first;i <= last; i++){
            // This marks the old row objects; they stay marked even though updateStructure then
            // builds new ones.
            _rows.get(i).markAsRemoved();
            _rowData.remove(first);
        }
        updateStructure();
        firePlotDataChanged();
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    // ZaltaLioModel public methods
    ////////////////////////////////////////////////////////////////////////////////////////
    public int getColumnCount(){
        return _cols == null ? 0 : _cols.length;
    }
    public ZaltaLioColumn getColumn(int col){
        return _cols == null ? null : _cols[col];
    }
    /**
     * returns the number of rows.
     */
    public int getRowCount(){
        return _rows == null ? 0 : _rows.size();
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Returns the row. A row is basically a re-ordering of all column's value
     * indices, that is, it maps values onto their real position.
     */
    public ZaltaLioRow getRow(int row){
        return _rows == null ? null : _rows.get(row);
    }
    ////////////////////////////////////////////////////////////////////////////
    public void moveColumn(int from, int to){
        // The moved column is carried one step at a time toward its target, shifting the columns
        // between them by one place the other way.
        int delta = from < to ? 1 : -1;

        // Every row's raw values and value indices are rotated the same way, so the row data and
        // index views stay in step. A model of columns alone has no rows to rotate yet.
        for(int i = 0; _rowData != null && i < _rowData.size();i++){
            Object[] d = _rowData.get( i );
            Object data = d[from];
            ZaltaLioRow row = _rows.get(i);
            int idx = row.getIndexAt(from);
            // For example, from 1 to 3 gives d[1]=d[2], d[2]=d[3], then d[3] takes the saved
            // value.
            for(int c = from; c != to; c += delta){
                d[c] = d[c + delta];
                row.setIndexAt(row.getIndexAt( c + delta ), c);
            }
            d[to] = data;
            row.setIndexAt( idx, to );
        }
        // The column array is rotated the same way as the rows, and each moved column takes its
        // new place as its position.
        ZaltaLioColumn col = _cols[from];
        for(int c = from; c != to; c += delta){
            _cols[c] = _cols[c + delta];
            _cols[c].setPosition( c );
        }
        _cols[to] = col;
        col.setPosition( to );
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    public void setPlot(ZaltaLio plot){
        // A model can be attached to one plot only; a second attach throws.
        if(_plot != null)
            throw new RuntimeException("ZaltaLio already not null");
        _plot = plot;
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    public Object getValueAt(int row, int col){
        
        return _rowData.get( row )[col];
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    // ZaltaLioModel's private methods
    ////////////////////////////////////////////////////////////////////////////////////////
    private void updateStructure(){
        int colIdx = 0;
        // The TreeSet sorts the values and drops duplicates, so the column holds each distinct
        // value once and binary search can find it.
        TreeSet set = new TreeSet();
        
        for(ZaltaLioColumn c: _cols){
            if(c != null){
                c.setModel( this );
                // colIdx only advances for non-null columns, so it is both the column's position
                // and its slot in each data row.
                c.setPosition( colIdx );
                set.clear();
                for(Object[] d: _rowData){
                    // Values must be mutually comparable, and a null value cannot go into the
                    // TreeSet.
                    set.add( d[colIdx] );
                }
                c.setData( set.toArray() );
                colIdx++;
            }
        } //for cols
        //now we may populate row view
        _rows = new ArrayList<ZaltaLioRow>();
        _rows.ensureCapacity( _rowData.size() );
        int idx = 0;
        for(Object[] d:_rowData ){
            ZaltaLioRow row = new ZaltaLioRow(idx ++, _cols.length);
            colIdx = 0;
            for(ZaltaLioColumn c:_cols){
                if(c != null){
                    // Every value comes from the same set the column was given, so the search
                    // finds an index that is not negative.
                    row.setIndexAt( c.getValueIndex(d[colIdx]), colIdx);
                    colIdx++;
                }
            }
            _rows.add(row);
        }//for rows
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    // Model changes reporting methods
    ////////////////////////////////////////////////////////////////////////////////////////
    public void firePlotDataChanged(){
        // Changes made before a plot is attached are not reported.
        if(_plot == null)
            return;
        _plot.onModelDataChanged(this);
    }
    ////////////////////////////////////////////////////////////////////////////////////////
    public void columnRoleChanged(ZaltaLioColumn col){
        // This assumes a plot is attached.
        _plot.onColumnRoleChange( col );
    }
    public int getColumnPosition(ZaltaLioColumn col){
        for(int i = 0; i < _cols.length; i++)
            if(_cols[i] == col)
                return i;
        // -1 means the column is not part of this model.
        return -1;
    }
    ////////////////////////////////////////////////////////////////////////////
    private ZaltaLio _plot;
    private ZaltaLioColumn[] _cols;
    private ArrayList<Object[]> _rowData;
    /** 
     * Rows: every row represents the index of a value in nth column. 
     * It is rebuilt whenever the data changes.
     * We don't support any functionality with rows, that is, data in rows
     * column-wise, except calculating row's indices in columns.
     * */
    private ArrayList<ZaltaLioRow>   _rows;
}
