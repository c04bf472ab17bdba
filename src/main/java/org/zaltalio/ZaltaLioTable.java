/*
 * Shows the rows of a ZaltaLioModel in a Swing table: three fixed leading columns (display number,
 * row index, a checkbox) and then one column per model column, with cell values and colours taken
 * from a ZaltaLioModelView. The inner MyModel reads everything from the shared _rows list, and
 * setRows swaps in a new list; every handler indexes that list by table row. A left double-click
 * on a data cell keeps only the rows holding that value. Any other mouse button opens a popup to
 * check, uncheck, remove or copy rows to the system clipboard as HTML, CSV, space or tab text.
 * Incoming events reorder column widths, repaint rows or reload rows from the view, and changes
 * are reported back through _view.onSelectionChanged.
 */
package org.zaltalio;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
*
*   Table with the parral lines info
*
*/

public class ZaltaLioTable extends JTable
    implements ZaltaLioConstants, ZaltaLioEventListener, ClipboardOwner
{
    ZaltaLioModel     _ppmodel;
    ZaltaLioModelView _view;
    MyModel          _model;
    /**
     * Rows now displayed, in table order; null until setRows is first called, and MyModel then
     * reports zero rows.
     */
    ArrayList<ZaltaLioRow> _rows;

    public ZaltaLioTable( ZaltaLioModel ppmodel, ZaltaLioModelView view )
    {
	// Both arguments are required; a null one throws RuntimeException before any field is set.
	if ( ppmodel == null ) {
	    throw new RuntimeException( "null ppmodel in ZaltaLioTable constructor" );
	}
	if ( view == null ) {
	    throw new RuntimeException( "null view in ZaltaLioTable constructor" );
	}

	_ppmodel = ppmodel;
	_view    = view;
	_model   = new MyModel();

        // The model must be installed before setProperties, which looks up the columns that
        // setModel creates from it.
        setModel( _model );
	setProperties( null );

        // Each selection change sends the selected rows that are also checked to the view for
        // highlighting.
        getSelectionModel().addListSelectionListener( new ListSelectionListener() {
                public void valueChanged( ListSelectionEvent e ) {
		    onSelectionChange();
                }
            } );

	addMouseListener( new MouseAdapter() {
		public void mouseClicked( MouseEvent e ) {
		    onMouseClick( e );
		}
		public void mousePressed( MouseEvent e ) {
		    onMousePressed( e );
		}
	    } );
    }

    /**
     * colwidth, when given, has one width per table column, fixed columns first. When null,
     * defaults apply: 40, 50 and 30 for the fixed columns, 110 for Date data columns and 50 for
     * the others. It is rerun after each structure change because rebuilding the columns drops the
     * widths and renderers set here.
     */
    private void setProperties( int[] colwidth )
    {
	// Columns keep the preferred widths set below instead of being stretched to fit the table.
	setAutoResizeMode( JTable.AUTO_RESIZE_OFF );

	getTableHeader().setFont( HEADER_FONT );
	// Drag reordering is off, so table column positions always match model positions, which the
	// COL_OFFSET arithmetic throughout relies on.
	getTableHeader().setReorderingAllowed( false );

	if ( colwidth == null ) {
	    getColumnModel().getColumn( COL_NMB ).setPreferredWidth( 40 );
	    getColumnModel().getColumn( COL_IDX ).setPreferredWidth( 50 );
	    getColumnModel().getColumn( COL_SEL ).setPreferredWidth( 30 );
	}
	else {
	    getColumnModel().getColumn( COL_NMB ).setPreferredWidth( colwidth[ COL_NMB ] );
	    getColumnModel().getColumn( COL_IDX ).setPreferredWidth( colwidth[ COL_IDX ] );
	    getColumnModel().getColumn( COL_SEL ).setPreferredWidth( colwidth[ COL_SEL ] );
	}
        // One renderer is shared by all columns except COL_SEL, which keeps JTable's default
        // checkbox rendering because getColumnClass reports Boolean there.
        MyCellRenderer renderer = new MyCellRenderer();
        getColumnModel().getColumn( COL_NMB ).setCellRenderer( renderer );
        getColumnModel().getColumn( COL_IDX ).setCellRenderer( renderer );

	for ( int col = 0 ; col < _ppmodel.getColumnCount() ; ++col ) {
	    Class cls = _ppmodel.getColumn( col ).getDataClass();
	    // Model column col is shown at table column COL_OFFSET + col.
	    TableColumn column = getColumnModel().getColumn( COL_OFFSET + col );
	    if ( colwidth != null ) {
		column.setPreferredWidth( colwidth[ col + COL_OFFSET ] );
	    }
	    else {
		if ( cls.equals( Date.class ) ) {
		    column.setPreferredWidth( 110 );
		}
		else {
		    column.setPreferredWidth( 50 );
		}
	    }
	    column.setCellRenderer( renderer );
	}
    }

    private void onSelectionChange()
    {
	// Also runs with an empty selection, in which case the view gets an empty list.
	int[] sel = getSelectedRows();
	LinkedList<ZaltaLioRow> rows = new LinkedList<ZaltaLioRow>();
	for ( int r : sel ) {
	    ZaltaLioRow row = _rows.get( r );
	    if ( row.isSelected() ) {
		rows.add( row );
	    }
	}
	_view.highlightRows( rows );
    }

    private void onMouseClick( MouseEvent e )
    {
	// Only a left double-click on a data cell acts; clicks outside any row or on the fixed columns
	// are ignored.
	if ( e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1 ) {
	    int r = rowAtPoint( e.getPoint() );
	    if ( r < 0 ) { return; }
	    int c = columnAtPoint( e.getPoint() );
	    if ( c < COL_OFFSET ) { return; }
	    // The value is read with the table column index, before c is shifted to a model column
	    // index.
	    Object o = _model.getValueAt( r, c );

	    c -= COL_OFFSET;
	    ArrayList<ZaltaLioRow> rows = new ArrayList<ZaltaLioRow>();
	    // Every displayed row is checked if its value in that column equals the clicked one and
	    // unchecked otherwise, and only the checked rows stay. Example: double-clicking value 7 in
	    // table column 3 keeps the rows whose view value at model column 0 equals 7.
	    for ( ZaltaLioRow row : _rows ) {
		if ( _view.getRowValueAt( row.getIndex(), c ).equals( o ) ) {
		    rows.add( row );
		    row.setIsSelected( true );
		}
		else {
		    row.setIsSelected( false );
		}
	    }
	    setRows( rows );
	    return;
	}
    }

    private void onMousePressed( MouseEvent e )
    {
	// Only a non-left press opens the menu, and only with at least one selected row.
	if ( e.getButton() == MouseEvent.BUTTON1 ) {
	    return;
	}

	// The selection is captured at press time, so the menu actions below act on these indices even
	// if the selection changes later.
	int[] sel = getSelectedRows();
	if ( sel.length == 0 ) {
	    return;
	}
	JPopupMenu m = new JPopupMenu();

	m.add( new AbstractAction( "Check selected",
				   new ImageIcon( ZaltaLio.class.getResource( "img/sel-check.png" ) ) ) {
		public void actionPerformed( ActionEvent e ) {
		    // Each chosen row is repainted after its flag changes, then the highlight is
		    // recomputed and the view is told.
		    for ( int r : sel ) {
			_rows.get( r ).setIsSelected( true );
		        _model.fireTableRowsUpdated( r, r );
		    }
		    onSelectionChange();
		    _view.onSelectionChanged( ZaltaLioTable.this );
		}
		} ).setFont( MENU_FONT );
	
	m.add( new AbstractAction( "Uncheck selected",
				   new ImageIcon( ZaltaLio.class.getResource( "img/sel-uncheck.png" ) ) ) {
		public void actionPerformed( ActionEvent e ) {
		    for ( int r : sel ) {
			_rows.get( r ).setIsSelected( false );
		        _model.fireTableRowsUpdated( r, r );
		    }
		    onSelectionChange();
		    _view.onSelectionChanged( ZaltaLioTable.this );
		}
		} ).setFont( MENU_FONT );
	
	m.add( new AbstractAction( "Remove selected",
				   new ImageIcon( ZaltaLio.class.getResource( "img/sel-rem-sel.png" ) ) ) {
		public void actionPerformed( ActionEvent e ) {
		    ArrayList<ZaltaLioRow> rows = new ArrayList<ZaltaLioRow>();
		    // Keeps only rows outside the selection, marks the kept rows checked and the dropped
		    // rows unchecked. Example: four rows with rows 1 and 3 selected leaves rows 0 and 2,
		    // both checked.
		    for ( int i = 0 ; i < _rows.size() ; ++i ) {
			boolean selected = false;
			for ( int s : sel ) {
			    if ( s == i ) {
				selected = true;
				break;
			    }
			}
			ZaltaLioRow row = _rows.get( i );
			if ( selected == false ) {
			    rows.add( row );
			}
			row.setIsSelected( ! selected );
		    }
		    setRows( rows );
		}
		} ).setFont( MENU_FONT );
	
	m.add( new AbstractAction( "Remove unselected",
				   new ImageIcon( ZaltaLio.class.getResource( "img/sel-rem-unsel.png" ) ) ) {
		public void actionPerformed( ActionEvent e ) {
		    ArrayList<ZaltaLioRow> rows = new ArrayList<ZaltaLioRow>();
		    // Opposite of the action above: keeps only the selected rows and checks them, and
		    // unchecks the rest.
		    for ( int i = 0 ; i < _rows.size() ; ++i ) {
			boolean selected = false;
			for ( int s : sel ) {
			    if ( s == i ) {
				selected = true;
				break;
			    }
			}
			ZaltaLioRow row = _rows.get( i );
			if ( selected == true ) {
			    rows.add( row );
			}
			row.setIsSelected( selected );
		    }
		    setRows( rows );
		}
		} ).setFont( MENU_FONT );

	// The Copy menu and its three submenus only carry a label and icon; their own actions do
	// nothing, and the format items hold the work.
	JMenu copy = new JMenu( new AbstractAction( "Copy",
		new ImageIcon( ZaltaLio.class.getResource( "img/copy.png" ) ) ) {
		public void actionPerformed( ActionEvent e ) {}
	    } );
	copy.setFont( MENU_FONT );
	m.add( copy );

	JMenu copyAll = new JMenu( new AbstractAction( "All",
		new ImageIcon( ZaltaLio.class.getResource( "img/list-all.png" ) ) ) {
		public void actionPerformed( ActionEvent e ) {}
		} );
	copyAll.setFont( MENU_FONT );
	JMenu copySel = new JMenu( new AbstractAction( "Selected",
		new ImageIcon( ZaltaLio.class.getResource( "img/list-sel.png" ) ) ) {
		public void actionPerformed( ActionEvent e ) {}
		} );
	copySel.setFont( MENU_FONT );
	JMenu copyUnsel = new JMenu( new AbstractAction( "Unselected",
		new ImageIcon( ZaltaLio.class.getResource( "img/list-unsel.png" ) ) ) {
		public void actionPerformed( ActionEvent e ) {}
		} );
	copyUnsel.setFont( MENU_FONT );
	// Indexed by CopyType ordinal, so this order must match the enum: ALL, SELECTED, UNSELECTED.
	JMenu[] copySubmenu = { copyAll, copySel, copyUnsel };

	// Each submenu gets the same four format items, each capturing its own ct.
	for ( CopyType ct : CopyType.values() ) {
	    JMenu submenu = copySubmenu[ ct.ordinal() ];

	    submenu.add( new AbstractAction( "HTML",
		    new ImageIcon( ZaltaLio.class.getResource( "img/copy-html.png" ) ) ) {
		    public void actionPerformed( ActionEvent e ) {
			copyIntoClipboard( ct, CopyFormat.HTML );
		    }
		} ).setFont( MENU_FONT );
	    submenu.add( new AbstractAction( "Comma separated",
		    new ImageIcon( ZaltaLio.class.getResource( "img/copy-csv.png" ) ) ) {
		    public void actionPerformed( ActionEvent e ) {
			copyIntoClipboard( ct, CopyFormat.CSV );
		    }
		} ).setFont( MENU_FONT );
	    submenu.add( new AbstractAction( "White space separated",
		    new ImageIcon( ZaltaLio.class.getResource( "img/copy-space.png" ) ) ) {
		    public void actionPerformed( ActionEvent e ) {
			copyIntoClipboard( ct, CopyFormat.SPACE );
		    }
		} ).setFont( MENU_FONT );
	    submenu.add( new AbstractAction( "Tab separated",
		    new ImageIcon( ZaltaLio.class.getResource( "img/copy-tab.png" ) ) ) {
		    public void actionPerformed( ActionEvent e ) {
			copyIntoClipboard( ct, CopyFormat.TAB );
		    }
		} ).setFont( MENU_FONT );

	    copy.add( submenu );
	}

	m.show( ZaltaLioTable.this, e.getX(), e.getY() );
    }

    public void onZaltaLioEvent( ZaltaLioEvent ev )
    {
	// Events whose source is this table are ignored.
	if ( ev.getSource() == this ) {
	    return;
	}
	// The event gives data-column positions, shifted here to table indices. Current widths are
	// read, the moved width is lifted out, the ones between move one step toward from, and the
	// moved width lands at to. Example: widths 40,50,30,60,70,80 with from 0 and to 2 (3 and 5
	// after the shift) become 40,50,30,70,80,60.
	if ( ev.getType() == ZaltaLioEvent.Type.COLUMN_MOVING_END ) {
	    int[] sel = getSelectedRows();
	    int from  = ev.getColumnPosition();
	    int to    = ev.getNewColumnPosition();
	    from += COL_OFFSET;
	    to   += COL_OFFSET;
	    int delta = ( from < to ) ? 1 : -1;
	    int[] width = new int[ _model.getColumnCount() ];
	    for ( int c = 0 ; c < _model.getColumnCount() ; ++c ) {
		width[c] = getColumnModel().getColumn( c ).getWidth();
	    }
	    int w = width[ from ];
	    for ( int c = from ; c != to ; c+=delta ) {
		width[ c ] = width[ c + delta ];
	    }
	    width[ to ] = w;

	    // The structure change rebuilds the columns and clears the selection, so widths are
	    // reapplied and the rows saved in sel are reselected.
	    _model.fireTableStructureChanged();

	    setProperties( width );
	    ListSelectionModel lsm = getSelectionModel();
	    for ( int r : sel ) {
		lsm.addSelectionInterval( r, r );
	    }
	}
	else if ( ev.getType() == ZaltaLioEvent.Type.VERTICAL_SELECTION_END ||
		  ev.getType() == ZaltaLioEvent.Type.THROTTLE_MOVING_END    ||
		  ev.getType() == ZaltaLioEvent.Type.SCALE_CHANGED ) {
	    // The guard avoids firing an update for the range 0..-1 when there are no rows.
	    if ( _rows != null && _rows.size() > 0 ) {
		_model.fireTableRowsUpdated( 0, _rows.size() - 1 );
	    }
	}
	else if ( ev.getType() == ZaltaLioEvent.Type.SELECTION_CHANGED ||
		  ev.getType() == ZaltaLioEvent.Type.ROW_LIST_MODIFIED    ) {
	    // Replaces the displayed rows with the view's selected rows.
	    setRows( _view.getSelectedRows() );
	}
    }

    /**
     * Nothing is kept that depends on owning the clipboard.
     */
    public void lostOwnership( Clipboard clipboard, Transferable contents ) {}

    /**
     * Replaces the rows, then tells the view; callers set the rows' checked flags before calling
     * it.
     */
    public void setRows( ArrayList<ZaltaLioRow> rows )
    {
	_model.setRows( rows );
	_view.onSelectionChanged( ZaltaLioTable.this );
    }

    private void copyIntoClipboard( CopyType what, CopyFormat fmt )
    {
	StringBuilder sb = new StringBuilder();
	// The format ordinal indexes the TABLE_, HEADER_, ROW_ and COL_ arrays, so their entries must
	// stay in CopyFormat order.
	int f = fmt.ordinal();
	int nbcol = _ppmodel.getColumnCount();

	sb.append( TABLE_START [f] );
	sb.append( HEADER_START[f] );
	sb.append( COL_START   [f] );
	// The header holds the Row column and the model column names; the N° and Sel columns are not
	// copied.
	sb.append( _model.getColumnName( COL_IDX ) );
	sb.append( COL_END     [f] );
	for ( int col = 0 ; col < nbcol ; ++col ) {
	    sb.append( COL_START[f] );
	    sb.append( _ppmodel.getColumn( col ).getName() );
	    // Text formats omit the separator after the last cell, while HTML always needs its closing
	    // tag. Example for CSV with columns A and B: "Row,A,B" and then lines such as "5,x,y".
	    if ( col != nbcol - 1 || fmt == CopyFormat.HTML ) {
		sb.append( COL_END  [f] );
	    }
	}
	sb.append( HEADER_END  [f] );

	// Rows are matched against the selection by their position idx in _rows.
	int[] sel = getSelectedRows();
	int idx = 0;
	for ( ZaltaLioRow row : _rows ) {
	    if ( what == CopyType.ALL ||
		 ( what == CopyType.SELECTED   &&       isInArray( sel, idx ) ) ||
		 ( what == CopyType.UNSELECTED && ! isInArray( sel, idx ) ) ) {
		sb.append( ROW_START[f] );
		sb.append( COL_START[f] );
		// The Row column holds getIndex()+1, as the table displays it.
		sb.append( row.getIndex() + 1 );
		sb.append( COL_END  [f] );
		for ( int col = 0 ; col < nbcol ; ++col ) {
		    sb.append( COL_START[f] );
		    sb.append( _view.getRowValueAt( row.getIndex(), col ) );
		    if ( col != nbcol - 1 || fmt == CopyFormat.HTML ) {
			sb.append( COL_END  [f] );
		    }
		}
		sb.append( ROW_END[f] );
	    }
	    ++idx;
	}

	sb.append( TABLE_END[f] );

	StringSelection ss = new StringSelection( sb.toString() );
	Toolkit.getDefaultToolkit().getSystemClipboard().setContents( ss, this );
    }

    public String getToolTipText( MouseEvent ev )
    {
	Point p   = ev.getPoint();
	int   row = rowAtPoint( p );
	int   col = columnAtPoint( p );

	// Points outside any cell get no tooltip.
	if ( row < 0 || col < 0 ) {
	    return null;
	}
	if ( col == COL_IDX ) {
	    return "Index";
	}
	if ( col == COL_NMB ) {
	    return "Row number";
	}
	if ( col == COL_SEL ) {
	    // The checkbox tip depends on the row's current checked state.
	    if ( _rows.get( row ).isSelected() ) {
		return "Uncheck to exclude row from selection";
	    }
	    return "Check to include row into selection";
	}
	
	// Columns at or past COL_OFFSET reach here.
	return "<html>Double click to remain <b>" + _model.getColumnName( col ) +
	    "</b> only with value <b>" + _model.getValueAt( row, col ) +
	    "</b></html>";
    }

    protected JTableHeader createDefaultTableHeader()
    {
	return new JTableHeader( columnModel ) {
	    public String getToolTipText( MouseEvent ev ) {
		// The header column under the mouse is mapped to its model index before comparing with the
		// fixed column indices.
		int c   = columnModel.getColumn( columnModel.getColumnIndexAtX( ev.getPoint().x ) ).getModelIndex();
		if ( c == COL_IDX ) { return "Index"; }
		if ( c == COL_NMB ) { return "Row number"; }
		if ( c == COL_SEL ) { return "Uncheck to exclude row from selection"; }
		return "Double click the cell with value you want to remain";
	    }
	};
    }
    
    /**
     * Overrides reading and writing so data comes from _rows, _ppmodel and _view rather than
     * DefaultTableModel's own storage.
     */
    private class MyModel extends DefaultTableModel
    {
	public int getRowCount()
	{
	    return _rows == null ? 0 : _rows.size();
	}

	public int getColumnCount()
	{
	    return COL_OFFSET + _ppmodel.getColumnCount();
	}

	/**
	 * Data columns ask the view for the row's index and model column; N° is the 1-based display
	 * position and Row is the 1-based row index. Example: the third displayed row with index 41
	 * shows N° 3 and Row 42.
	 */
	public Object getValueAt( int row, int col )
	{
	    if ( col >= COL_OFFSET ) {
		return _view.getRowValueAt( _rows.get( row ).getIndex(), col - COL_OFFSET );
	    }
	    else {
		if ( col == COL_NMB ) {
		    return Integer.valueOf( row + 1 );
		}
		if ( col == COL_IDX ) {
		    return Integer.valueOf( _rows.get( row ).getIndex() + 1 );
		}
		return _rows.get( row ).isSelected();
	    }
	}

	public void setValueAt( Object obj, int row, int col )
	{
	    // Only COL_SEL is editable, so obj is the Boolean from the checkbox; the flag is set, the
	    // view notified, the highlight recomputed and the row repainted.
	    _rows.get( row ).setIsSelected( ( Boolean )obj );
	    _view.onSelectionChanged( ZaltaLioTable.this );
	    onSelectionChange();
	    fireTableRowsUpdated( row, row );
	}

	public Class<?> getColumnClass( int col )
	{
	    // Boolean for COL_SEL makes JTable use a checkbox there; data columns report String
	    // whatever their data class.
	    if ( col == COL_NMB || col == COL_IDX ) {
		return Integer.class;
	    }
	    if ( col == COL_SEL ) {
		return Boolean.class;
	    }
	    return String.class;
	}

	public String getColumnName( int col )
	{
	    if ( col == COL_NMB ) {
		return "N°";
	    }
	    if ( col == COL_IDX ) {
		return "Row";
	    }
	    if ( col == COL_SEL ) {
		return "Sel";
	    }
	    return _ppmodel.getColumn( col - COL_OFFSET ).getName();
	}

	public boolean isCellEditable( int row, int col )
	{
	    return col == COL_SEL;
	}

	void setRows( ArrayList<ZaltaLioRow> rows )
	{
	    // _rows is set to null before the delete event so listeners see zero rows while the old
	    // ones are removed; then the new list is set and inserted. Empty lists fire no event.
	    ArrayList<ZaltaLioRow> old = _rows;
	    _rows = null;
	    if ( old != null && old.size() > 0 ) {
		fireTableRowsDeleted( 0, old.size() - 1 );
	    }
	    _rows = rows;
	    if ( _rows != null && _rows.size() > 0 ) {
		fireTableRowsInserted( 0, _rows.size() - 1 );
	    }
	}
    }

    private class MyCellRenderer extends DefaultTableCellRenderer 
    {
	
	public Component getTableCellRendererComponent( JTable table, Object value,
							boolean isSelected, boolean hasFocus,
							int row, int col )
	{
	    super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, col );
	    ZaltaLioRow r = _rows.get( row );
	    // Rows marked unused are drawn in italics and, in data columns, in grey.
	    setFont( r.isUsed() ? CONTENT_FONT : HIDDEN_FONT );
	    setHorizontalAlignment( RIGHT );
	    // The background is set only for unselected cells, so the selection colour from the
	    // superclass stays on selected ones.
	    if ( ! isSelected ) {
		if ( col == COL_NMB || col == COL_IDX ) {
		    setBackground( IDX_BG_COLOR );
		}
		else {
		    setBackground( _view.getRowBackground( r, col - COL_OFFSET ) ); 
		}
	    }
	    // Columns past COL_SEL are data columns, so COL_OFFSET is subtracted to give the view a
	    // model column index.
	    if ( col > COL_SEL ) {
		setForeground( r.isUsed() ? _view.getRowColor( r, col - COL_OFFSET ) : Color.GRAY );
	    }
	    else {
		setForeground( Color.BLACK );
	    }
	    return this;
	}
    }

    /**
     * Linear scan; an empty array gives false.
     */
    private static boolean isInArray( int[] array, int key )
    {
	for ( int i : array ) {
	    if ( key == i ) {
		return true;
	    }
	}
	return false;
    }

    private static final Color IDX_BG_COLOR = new Color( 230, 230, 230 );
    /**
     * Fixed column indices; COL_OFFSET is their count and must stay one past the last of them.
     */
    private static final int   COL_NMB      = 0;
    private static final int   COL_IDX      = 1;
    private static final int   COL_SEL      = 2;
    private static final int   COL_OFFSET   = 3;
    private static final Font  CONTENT_FONT = new Font( "Arial", Font.PLAIN, 10 );
    private static final Font  HIDDEN_FONT  = new Font( "Arial", Font.ITALIC, 10 );
    private static final Font  HEADER_FONT  = new Font( "Arial", Font.BOLD,  10 );

    /**
     * Both enums' ordinals are used as array indices, so their constant order matters.
     */
    private enum CopyType { ALL, SELECTED, UNSELECTED }
    private enum CopyFormat { HTML, CSV, SPACE, TAB }
    /**
     * One entry per CopyFormat in enum order. The text formats only add a separator after each
     * cell but the last and a newline after the header and after each row.
     */
    private final String[] TABLE_START  = { "<TABLE>\n", "",  "",  ""  };
    private final String[] TABLE_END    = { "</TABLE>\n", "",  "",  ""  };
    private final String[] HEADER_START = { "<HEADER>",   "",  "",  ""  };
    private final String[] HEADER_END   = { "</HEADER>\n","\n", "\n","\n"};
    private final String[] ROW_START    = { "<TR>",       "",  "",  ""  };
    private final String[] ROW_END      = { "</TR>\n",    "\n","\n","\n"};
    private final String[] COL_START    = { "<TD>",       "",  "",  ""  };
    private final String[] COL_END      = { "</TD>",      ",", " ", "\t"};
}
