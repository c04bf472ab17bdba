package org.zaltalio;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * Represents the core functionality for the parallel coordinates plot.
 * Most logic for managing and manipulating the plot are handled by this class.
 */

@SuppressWarnings("serial")
public class ZaltaLio extends JPanel implements DataProvider, MouseMotionListener, ZaltaLioModelView, ZaltaLioConstants {

    /**
     * The data model.
     */
    private ZaltaLioModel _model;
    /**
     * The column renderer.
     */
    private ZaltaLioColumnRenderer _colRenderer = new ZaltaLioColumnRenderer();
    /**
     * The row renderer.
     */
    private ZaltaLioRowRenderer _rowRenderer = new ZaltaLioRowRenderer();
    /**
     * The row selection dialog.
     */
    private ZaltaLioRowListDialog _selectionDialog;
    /**
     * The update flag matrix, used to decide whether a segment is to be
     * rendered.
     */
    private short _updateFlags[][];
    /**
     * The column being hovered over.
     */
    private ZaltaLioColumn _hoverColumn;
    /**
     * The buffer image.
     */
    private BufferedImage _offscreen;
    /**
     * The icon to be used during asynchronous offscreen rendering.
     */
    private ImageIcon _preparingProgress;
    /**
     * Repaint rectangle, used for partial repaints.
     */
    private Rectangle _repaintRect = new Rectangle(0, 0, 1, 1);
    /**
     * The current dragging type.
     */
    private DragType _dragType = DragType.NONE;
    /**
     * The throttle in the process of being dragged.
     */
    private Throttle _draggedThrottle = Throttle.NONE;
    /**
     * The default cursor.
     */
    private Cursor _defaultCursor;
    /**
     * The axis moving cursor.
     */
    private Cursor _moveAxisCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
    /**
     * The upper throttle moving cursor.
     */
    private Cursor _moveUpperThrottleCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
    /**
     * The lower throttle moving cursor.
     */
    private Cursor _moveLowerThrottleCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
    /**
     * The title moving cursor.
     */
    private Cursor _moveTitleCursor = new Cursor(Cursor.HAND_CURSOR);
    /**
     * Whether only the selected records are shown.
     */
    private boolean _showOnlySelected = false;
    /**
     * The maximum intensity level.
     */
    private short _maxIntensity;
    /**
     * The columns' maximum intensity level.
     */
    private short _maxColIntensity[];
    /**
     * The columns' minimum intensity level.
     */
    private short _minColIntensity[];
    /**
     * The intensity mode.
     */
    private IntensityMode _intensityMode = IntensityMode.PER_COLUMN;
    /**
     * Whether the user is allowed to display the row selection dialog.
     */
    private boolean _allowSelectionDialog = true;
    /**
     * Whether the user is allowed to move the columns.
     */
    private boolean _allowColumnMove = true;
    /**
     * Whether the user can't do anything else except look at the plot.
     */
    private boolean _viewOnly = false;
    /**
     * Whether the plot is in highlighting mode.
     */
    private boolean _isHighlighting = false;
    /**
     * Whether the plot is in the middle of offscreen rendering.
     */
    private boolean _renderingOffscreen = false;
    /**
     * Whether rendering should be done asynchronously.
     */
    private boolean _asyncOffscreenRendering = false;
    /**
     * The offscreen renderer, used only when doing asynchronous rendering.
     */
    private OffscreenRenderer _offscreenRenderer;
    /**
     * The value of the next offscreen rendering.
     */
    private volatile long _nextOffscreenRendering = 0;
    /**
     * The value of the current offscreen rendering.
     */
    private volatile long _currentOffscreenRendering = 0;
    /**
     * The fraction of the offscreen image that is rendered.
     */
    private double _renderedFraction;
    /**
     * Rectangle used for the box graphics during rendering.
     */
    private Rectangle _renderProgressBox = new Rectangle();
    /**
     * The dimension of the plot.
     */
    private Dimension _dim = new Dimension(800, 800);
    /**
     * The role dimension.
     */
    private ColumnRoleDimension _colRoleDim = ColumnRoleDimension.XY;
    /**
     * The column assigned to each role.
     */
    private ZaltaLioColumn _roleToColumn[] = new ZaltaLioColumn[4];
    /**
     * Whether user is changing column roles.
     */
    private volatile boolean _isChangingColumnRoles = false;
    /**
     * Left edge of the plot area.
     */
    private int _x0 = MARGIN;
    /**
     * Top edge of the column bodies.
     */
    private int _y0 = 52;
    /**
     * Each column's height.
     */
    private int _colHeight = 1;
    /**
     * Each column's width.
     */
    private int _colWidth = 1;
    /**
     * y-coordinate of the horizontal cursor.
     */
    private int _horCurY = 0;
    /**
     * User-selected y-coordinate.
     */
    private int _verSelY = -1;
    /**
     * Mouse screen x-coordinate.
     */
    private int _mouseX;
    /**
     * Mouse screen y-coordinate.
     */
    private int _mouseY;
    /**
     * Mouse cursor column.
     */
    private int _hoverColumnIdx = -1;
    /**
     * The index of the column for which the throttle is being moved.
     */
    private int _draggedThrottleColumn = -1;
    /**
     * The index of the column for which the title is being moved.
     */
    private int _draggedTitleColumn = -1;
    /**
     * The index of the column for which the title is dropped.
     */
    private int _dropTitleColumn = 0;
    /**
     * x-coordinate of column when dragging axis.
     */
    private int _draggedAxisX = -1;
    /**
     * y-coordinate of throttle when dragging a throttle.
     */
    private int _draggedThrottleY = -1;
    /**
     * x-coordinate of a column title when being dragged.
     */
    private int _draggedTitleX = -1;
    /**
     * The last pressed button.
     */
    private int _lastPressedButton = 0;
    /**
     * List of event listeners.
     */
    private LinkedList<ZaltaLioEventListener> _listeners = new LinkedList<ZaltaLioEventListener>();
    /**
     * Selected rows.
     */
    private ArrayList<ZaltaLioRow> _selectedRows;
    /**
     * Highlighted rows.
     */
    private LinkedList<ZaltaLioRow> _highlightedRows;
    /**
     * Bounds of the rendering progress box, relative to the progress icon.
     */
    private static final Rectangle RENDER_PROGRESS_BOX = new Rectangle(26, 72, 168, 12);
    /**
     * Border color of the rendering progress box.
     */
    private static final Color RENDER_BOX_BORDER_COLOR = new Color(35, 29, 114);
    /**
     * Background color of the rendering progress box.
     */
    private static final Color RENDER_BOX_BACKGROUND = new Color(232, 231, 253);
    /**
     * Foreground color of the rendering progress box.
     */
    private static final Color RENDER_BOX_FOREGROUND = new Color(92, 86, 169);

    /**
     * Dragging types for the plot.
     */
    private enum DragType {

        /**
         * The default cursor mode.
         */
        NONE,
        /**
         * Cursor mode where the user is selecting ranges along an axis.
         */
        VERTICAL_SELECTION,
        /**
         * Cursor mode where the user is moving the upper throttle.
         */
        UPPER_THROTTLE,
        /**
         * Cursor mode where the user is moving the lower throttle.
         */
        LOWER_THROTTLE,
        /**
         * Cursor mode where the user is moving an axis.
         */
        COLUMN_AXIS,
        /**
         * Cursor mode where the user is moving a column header.
         */
        COLUMN_TITLE
    };

    /**
     * Throttle enumerations (used to select a throttle).
     */
    public enum Throttle {

        /**
         * Represents no throttle.
         */
        NONE,
        /**
         * Represents the upper throttle.
         */
        UPPER,
        /**
         * Represents the lower throttle.
         */
        LOWER
    };

    /**
     * The enumerations used to represent the different intensity mode.
     */
    public enum IntensityMode {

        /**
         * Indicates that no intensity
         */
        NONE,
        /**
         * Indicates that intensity is per column.
         */
        PER_COLUMN,
        /**
         * Indicates that intensity is global.
         */
        GLOBAL
    };

    /**
     * The enumerations used to represent the different column role dimension.
     */
    public enum ColumnRoleDimension {

        /**
         * X and Y are roles to be plotted
         */
        XY(2),
        /**
         * X, Y and Z are roles to be plotted
         */
        XYZ(3);
        /**
         * The value of the dimension, either 2 or 3.
         */
        int value;

        /**
         * Constructor for the a ColumnRoleDimension enumeration.
         *
         * @param val Either 2 or 3 depending on the dimension.
         */
        ColumnRoleDimension(int val) {
            value = val;
        }
    };

    /**
     * Constructor for ZaltaLio.
     */
    protected ZaltaLio() {
        _defaultCursor = this.getCursor();
        _colRenderer = createColumnRenderer();
        _rowRenderer = createRowRenderer();

        this.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                onMouseClicked(e);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                onMousePressed(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                onMouseReleased(e);
            }
        });
        this.addMouseMotionListener(this);
        _preparingProgress = new ImageIcon(ZaltaLio.class.getResource("img/preparing.png"));
        _offscreenRenderer = new OffscreenRenderer();
        // The render thread starts in the constructor even when rendering is synchronous. It then
        // waits in wait() until a request arrives. As a daemon it does not keep the program running.
        _offscreenRenderer.setDaemon(true);
        _offscreenRenderer.start();
    }

    /**
     * Constructor for ZaltaLio.
     *
     * @param model Should store values to be mapped unto the column and rows.
     *
     */
    public ZaltaLio(ZaltaLioModel model) {
        this();
        setModel(model);
    }

    /**
     * Accesses the model interface to initialize the ZaltaLio.
     *
     * @param model Should store values to be mapped unto the column and rows.
     */
    protected void setModel(ZaltaLioModel model) {
        // A model with fewer than 2 columns has no segments. Every segment loop and the flag
        // arrays assume at least one adjacent pair.
        if (model == null) {
            throw new RuntimeException("null model");
        }
        if (model.getColumnCount() < 2) {
            throw new RuntimeException("model must have at least 2 columns");
        }
        _model = model;
        // The model is linked back to the plot before the flag arrays are built. Model callbacks
        // can therefore reach this plot from then on.
        _model.setPlot(this);
        modelChanged();
    }

    /**
     * Adds listener to the list of event listeners.
     *
     * @param listener Listener
     *
     */
    public void addEventListener(ZaltaLioEventListener listener) {
        if (listener != null) {
            // The same listener is never added twice, so each event reaches it only once.
            if (!_listeners.contains(listener)) {
                _listeners.add(listener);
            }
        }

    }

    /**
     * Removes listener to the list of event listeners.
     *
     * @param listener Listener
     *
     */
    public void removeEventListener(ZaltaLioEventListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Handles the logic of the mouse being dragged. It determines the cursor
     * type (whether you're moving the column title, axis, throttles, etc) and
     * repaints/re-renders accordingly.
     *
     * @param e Information about the event and the source component.
     */
    @Override
    public void mouseDragged(MouseEvent e) {
        if (_renderingOffscreen || _viewOnly) {
            return;
        }

        if (_model == null || _model.getRowCount() <= 0 || _lastPressedButton != MouseEvent.BUTTON1) {
            return;
        }

        if (_dragType == DragType.NONE) {
            _hoverColumnIdx = getColumnAt(e.getX(), e.getY());
            ZaltaLioColumn col = (_hoverColumnIdx >= 0) ? _model.getColumn(_hoverColumnIdx) : null;
            // The throttle grab is set up in mouseMoved while the cursor hovers near a throttle
            // handle. A throttle drag starts only if the press followed such a hover.
            if (_draggedThrottleColumn >= 0 && _draggedThrottle != Throttle.NONE) {
                _dragType = (_draggedThrottle == Throttle.UPPER) ? DragType.UPPER_THROTTLE : DragType.LOWER_THROTTLE;
                ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.THROTTLE_MOVING_START);
                ev.setColumnPosition(_draggedThrottleColumn);
                ev.setThrottle(_draggedThrottle);
                deliverEvent(ev);
            } else if (col != null) {
                _hoverColumn = col;
                // A press within 6 pixels of the axis starts an axis move. Anywhere else in the
                // column body it starts a range selection.
                if (Math.abs(e.getX() - getColumnCenter(_hoverColumnIdx)) < MOUSE_PRECISION) {
                    _dragType = DragType.COLUMN_AXIS;
                } else if (_verSelY <= 0) {
                    _dragType = DragType.VERTICAL_SELECTION;
                    ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.VERTICAL_SELECTION_START);
                    ev.setColumnPosition(_hoverColumnIdx);
                    deliverEvent(ev);
                }
            } else if (e.getY() < 20) {
                if (_allowColumnMove) {
                    for (int colIdx = 0; colIdx < _model.getColumnCount(); colIdx++) {
                        if (e.getX() > getColumnXmin(colIdx) && e.getX() < getColumnXmax(colIdx)) {
                            _draggedTitleColumn = colIdx;
                            _dropTitleColumn = colIdx;
                            _dragType = DragType.COLUMN_TITLE;
                            ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.COLUMN_MOVING_START);
                            ev.setColumnPosition(colIdx);
                            deliverEvent(ev);
                            break;
                        }
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }

        if (_dragType == DragType.COLUMN_TITLE) {
            if (_draggedTitleX < 0) {
                _draggedTitleX = e.getX();
                paintDraggedTitle(true);
            } else {
                int x = e.getX();
                // The dragged title's center is clamped so the whole title stays inside the panel.
                // The drop target, however, is chosen from the raw mouse x.
                if (x < MARGIN + _colWidth / 2) {
                    x = MARGIN + _colWidth / 2;
                }
                if (x > getWidth() - MARGIN - _colWidth / 2) {
                    x = getWidth() - MARGIN - _colWidth / 2;
                }
                if (x != _draggedTitleX) {
                    paintDraggedTitle(false);
                    _draggedTitleX = x;
                    for (int colIdx = 0; colIdx < _model.getColumnCount(); colIdx++) {
                        if (e.getX() > getColumnXmin(colIdx) && e.getX() < getColumnXmax(colIdx)) {
                            _dropTitleColumn = colIdx;
                            break;
                        }
                    }
                    paintDraggedTitle(true);
                }
            }
        } else if (_dragType == DragType.UPPER_THROTTLE) {
            if (_draggedThrottleY < 0) {
                _draggedThrottleY = e.getY();
                paintHorizontalCursor(false);
                paintThrottleCursor(true);
            } else {
                int y = e.getY();
                if (y < _y0) {
                    y = _y0;
                }
                // The upper throttle may not pass below the lower one, and the lower throttle
                // clamp below mirrors this. The two throttles can meet but never cross.
                int ylower = positionToY(_model.getColumn(_draggedThrottleColumn).getLowerThrottlePosition());
                if (y > ylower) {
                    y = ylower;
                }
                if (y != _draggedThrottleY) {
                    paintThrottleCursor(false);
                    _draggedThrottleY = y;
                    paintThrottleCursor(true);
                }
            }
        } else if (_dragType == DragType.LOWER_THROTTLE) {
            if (_draggedThrottleY < 0) {
                _draggedThrottleY = e.getY();
                paintHorizontalCursor(false);
                paintThrottleCursor(true);
            } else {
                int y = e.getY();
                int yupper = positionToY(_model.getColumn(_draggedThrottleColumn).getUpperThrottlePosition());
                if (y < yupper) {
                    y = yupper;
                }
                if (y > _y0 + _colHeight) {
                    y = _y0 + _colHeight;
                }
                if (y != _draggedThrottleY) {
                    paintThrottleCursor(false);
                    _draggedThrottleY = y;
                    paintThrottleCursor(true);
                }
            }
        } else if (_dragType == DragType.VERTICAL_SELECTION) {
            int newY = -1;
            if (_verSelY < 0) {
                int idx = getColumnAt(e.getX(), e.getY());
                if (idx >= 0) {
                    newY = e.getY();
                    // The selection is anchored at the last horizontal cursor row. The anchor is
                    // set only when the drag starts inside a column body.
                    _verSelY = _horCurY;
                }

            } else {
                newY = e.getY();
                if (newY < _y0) {
                    newY = _y0;
                }
            }
            // Values of 0 or less in _verSelY mean no selection is active. The selection end is
            // clamped to the column bottom.
            if (newY != _verSelY && _verSelY > 0) {
                paintVerticalSelection(false);
                _verSelY = newY;
                if (_verSelY > _y0 + _colHeight) {
                    _verSelY = _y0 + _colHeight;
                }
                paintVerticalSelection(true);
            }
        } else if (_dragType == DragType.COLUMN_AXIS) {
            if (_draggedAxisX < 0) {
                _draggedAxisX = e.getX();
                paintHorizontalCursor(false);
                paintColumnAxisCursor(true);
            } else {
                int x = e.getX();
                // During a drag the axis can move only within its own column's x range.
                if (x < getColumnXmin(_hoverColumnIdx)) {
                    x = getColumnXmin(_hoverColumnIdx);
                }
                if (x > getColumnXmax(_hoverColumnIdx)) {
                    x = getColumnXmax(_hoverColumnIdx);
                }
                if (x != _draggedAxisX) {
                    paintColumnAxisCursor(false);
                    _draggedAxisX = x;
                    paintColumnAxisCursor(true);
                }
            }
        }
    }

    /**
     * Handles the logic of the mouse getting clicked. On a double-click it
     * selects the rows passing near the cursor and re-renders the plot.
     *
     * @param e MouseEvent Information about the event and the source
     * component.
     */
    private void onMouseClicked(final MouseEvent e) {
        if (_renderingOffscreen || _viewOnly) {
            return;
        }
        if (_model == null || _model.getRowCount() <= 0) {
            return;
        }
        if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2) {
            ArrayList<ZaltaLioRow> rows = getRowsAt(e.getX(), e.getY(), 5);
            // Because the new list is freshly built, this reference test only filters out the case
            // where both lists are null.
            if (rows != _selectedRows) {
                // In show-only-selected mode, a click that hits nothing leaves the selection
                // alone, so the view is not emptied.
                if (!_showOnlySelected || rows != null) {
                    for (int r = 0; r < _model.getRowCount(); r++) {
                        _model.getRow(r).setIsSelected(false);
                    }
                    if (e.isShiftDown() || e.isControlDown()) {
                        // Shift or Ctrl extends the current selection. The new rows are appended,
                        // so a row that was already selected can appear twice in the list.
                        if (_selectedRows == null) {
                            _selectedRows = rows;
                        } else if (rows != null) {
                            _selectedRows.addAll(rows);
                        }
                    } else {
                        _selectedRows = rows;
                    }
                    if (_selectedRows != null) {
                        for (ZaltaLioRow r : _selectedRows) {
                            r.setIsSelected(true);
                        }
                    }
                    // Selection colours are drawn only with intensity off, so the mode is forced
                    // to NONE to make the new selection visible.
                    _intensityMode = IntensityMode.NONE;
                    paintOffscreenImage(_offscreen.getGraphics(), true);
                    repaint();
                    deliverEvent(new ZaltaLioEvent(this, ZaltaLioEvent.Type.SELECTION_CHANGED));
                }
            }
        }
    }

    /**
     * Handles the logic of the mouse being pressed. It shows a pop-up menu
     * with the corresponding actions for the column it clicked.
     *
     * @param e MouseEvent Information about the event and the source
     * component.
     */
    private void onMousePressed(final MouseEvent e) {
        if (_renderingOffscreen || _viewOnly) {
            return;
        }
        if (_model == null || _model.getRowCount() <= 0) {
            return;
        }

        _lastPressedButton = e.getButton();

        if (_lastPressedButton == MouseEvent.BUTTON1) {
            return;
        }

        JPopupMenu m = new JPopupMenu();
        final int colIdx = getColumnAt(e.getX());
        final ZaltaLioColumn col = (colIdx >= 0) ? _model.getColumn(colIdx) : null;
        if (col != null) {
            JMenuItem item = null;

            if (col.isZoomed()) {
                item = m.add(new AbstractAction(
                        "Reset zoom",
                        new ImageIcon(ZaltaLio.class.getResource("img/col-reset-zoom.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        col.resetZoom();
                        ZaltaLioEvent ev = new ZaltaLioEvent(ZaltaLio.this, ZaltaLioEvent.Type.SCALE_CHANGED);
                        ev.setColumnPosition(colIdx);
                        deliverEvent(ev);
                        resetGraphics();
                    }
                });
                item.setFont(MENU_FONT);
            }

            // The menu entry is shown only when the axis is off center. An exact double comparison
            // is enough, because centering always stores exactly 0.5.
            if (col.getAxisPosition() != 0.5) {
                item = m.add(new AbstractAction(
                        "Center axis",
                        new ImageIcon(ZaltaLio.class.getResource("img/col-center-axis.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        col.setAxisPosition(0.5);
                        resetGraphics(false);
                    }
                });
                item.setFont(MENU_FONT);
            }

            if (!col.isUniform() && col.getValueCount() > 2) {
                item = m.add(new AbstractAction(
                        "Make uniform",
                        new ImageIcon(ZaltaLio.class.getResource("img/col-uniform.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        col.makeUniformPositions();
                        resetGraphics();
                        ZaltaLioEvent ev = new ZaltaLioEvent(ZaltaLio.this, ZaltaLioEvent.Type.SCALE_CHANGED);
                        ev.setColumnPosition(colIdx);
                        deliverEvent(ev);
                    }
                });
                item.setFont(MENU_FONT);
            }

            if (col.isUniform() && col.getValueCount() > 2 && col.mayBeNonUniform()) {
                item = m.add(new AbstractAction(
                        "Reset positions",
                        new ImageIcon(ZaltaLio.class.getResource("img/col-reset-pos.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        col.resetPositions();
                        resetGraphics();
                        ZaltaLioEvent ev = new ZaltaLioEvent(ZaltaLio.this, ZaltaLioEvent.Type.SCALE_CHANGED);
                        ev.setColumnPosition(colIdx);
                        deliverEvent(ev);
                    }
                });
                item.setFont(MENU_FONT);
            }

            if (_colRoleDim == ColumnRoleDimension.XY) {
                JMenu role = new JMenu(new AbstractAction(
                        "Column role",
                        new ImageIcon(ZaltaLio.class.getResource("img/role-xy.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                    }
                });
                role.setFont(MENU_FONT);
                m.add(role);
                if (col.getRole() != ZaltaLioColumn.Role.X) {
                    role.add(new AbstractAction(
                            "X axis",
                            new ImageIcon(ZaltaLio.class.getResource("img/role-xy-x.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setColumnRole(col, ZaltaLioColumn.Role.X);
                        }
                    }).setFont(MENU_FONT);
                }
                if (col.getRole() != ZaltaLioColumn.Role.Y) {
                    role.add(new AbstractAction(
                            "Y axis",
                            new ImageIcon(ZaltaLio.class.getResource("img/role-xy-y.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setColumnRole(col, ZaltaLioColumn.Role.Y);
                        }
                    }).setFont(MENU_FONT);
                }
                if (col.getRole() != ZaltaLioColumn.Role.NONE) {
                    role.add(new AbstractAction(
                            "None",
                            new ImageIcon(ZaltaLio.class.getResource("img/role-xy-none.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setColumnRole(col, ZaltaLioColumn.Role.NONE);
                        }
                    }).setFont(MENU_FONT);
                }
            } else {
                JMenu role = new JMenu(new AbstractAction(
                        "Column role",
                        new ImageIcon(ZaltaLio.class.getResource("img/role-xyz.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                    }
                });
                role.setFont(MENU_FONT);
                m.add(role);
                if (col.getRole() != ZaltaLioColumn.Role.X) {
                    role.add(new AbstractAction(
                            "X axis",
                            new ImageIcon(ZaltaLio.class.getResource("img/role-xyz-x.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setColumnRole(col, ZaltaLioColumn.Role.X);
                        }
                    }).setFont(MENU_FONT);
                }
                if (col.getRole() != ZaltaLioColumn.Role.Y) {
                    role.add(new AbstractAction("Y axis",
                            new ImageIcon(ZaltaLio.class.getResource("img/role-xyz-y.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setColumnRole(col, ZaltaLioColumn.Role.Y);
                        }
                    }).setFont(MENU_FONT);
                }
                if (col.getRole() != ZaltaLioColumn.Role.Z) {
                    role.add(new AbstractAction(
                            "Z axis",
                            new ImageIcon(ZaltaLio.class.getResource("img/role-xyz-z.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setColumnRole(col, ZaltaLioColumn.Role.Z);
                        }
                    }).setFont(MENU_FONT);
                }
                if (col.getRole() != ZaltaLioColumn.Role.NONE) {
                    role.add(new AbstractAction(
                            "None",
                            new ImageIcon(ZaltaLio.class.getResource("img/role-xyz-none.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            setColumnRole(col, ZaltaLioColumn.Role.NONE);
                        }
                    }).setFont(MENU_FONT);
                }
            }

            // item still holds the last column action added, if any. The separator appears only
            // when at least one column action exists.
            if (item != null) {
                m.addSeparator();
            }

            JMenu imode = new JMenu(new AbstractAction(
                    "Intensity mode",
                    new ImageIcon(ZaltaLio.class.getResource("img/int-mode.png"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
            imode.setFont(MENU_FONT);
            m.add(imode);

            if (_intensityMode != IntensityMode.PER_COLUMN) {
                imode.add(new AbstractAction(
                        "Per column",
                        new ImageIcon(ZaltaLio.class.getResource("img/int-col.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        _intensityMode = IntensityMode.PER_COLUMN;
                        resetGraphics();
                    }
                }).setFont(MENU_FONT);
            }
            if (_intensityMode != IntensityMode.GLOBAL) {
                imode.add(new AbstractAction(
                        "All columns",
                        new ImageIcon(ZaltaLio.class.getResource("img/int-all.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        _intensityMode = IntensityMode.GLOBAL;
                        resetGraphics();
                    }
                }).setFont(MENU_FONT);
            }
            if (_intensityMode != IntensityMode.NONE) {
                imode.add(new AbstractAction(
                        "None",
                        new ImageIcon(ZaltaLio.class.getResource("img/int-none.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        _intensityMode = IntensityMode.NONE;
                        resetGraphics();
                    }
                }).setFont(MENU_FONT);
            }

            m.add(new AbstractAction(
                    "Make all uniform",
                    new ImageIcon(ZaltaLio.class.getResource("img/col-uniform-all.png"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    makeAllUniform();
                }
            }).setFont(MENU_FONT);

            m.add(new AbstractAction(
                    "Reset all",
                    new ImageIcon(ZaltaLio.class.getResource("img/col-reset-all.png"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    _showOnlySelected = false;
                    resetAll();
                }
            }).setFont(MENU_FONT);

            if (_selectedRows != null) {
                m.add(new AbstractAction(
                        "Clear selection",
                        new ImageIcon(ZaltaLio.class.getResource("img/sel-clear.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        _showOnlySelected = false;
                        for (ZaltaLioRow r : _selectedRows) {
                            r.setIsSelected(false);
                        }
                        _selectedRows = null;
                        resetAll();
                    }
                }).setFont(MENU_FONT);
            }

            if (_intensityMode == IntensityMode.NONE) {
                if (_showOnlySelected) {
                    m.add(new AbstractAction(
                            "Show not only selected",
                            new ImageIcon(ZaltaLio.class.getResource("img/sel-show-all.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            _intensityMode = IntensityMode.NONE;
                            _showOnlySelected = false;
                            resetGraphics();
                        }
                    }
                    ).setFont(MENU_FONT);
                } else {
                    m.add(new AbstractAction(
                            "Show only selected",
                            new ImageIcon(ZaltaLio.class.getResource("img/sel-show.png"))) {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            _intensityMode = IntensityMode.NONE;
                            _showOnlySelected = true;
                            resetGraphics();
                        }
                    }
                    ).setFont(MENU_FONT);
                }
            }

            if (_allowSelectionDialog) {
                m.add(new AbstractAction(
                        "Selection dialog",
                        new ImageIcon(ZaltaLio.class.getResource("img/sel-dialog.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        if (_selectionDialog == null) {
                            selectAllIfNothingIsSelected();

                            _selectionDialog = new ZaltaLioRowListDialog(ZaltaLio.this, "ZaltaLio selection");
                            addEventListener(_selectionDialog.getRowTable());
                            _selectionDialog.addWindowListener(new WindowAdapter() {

                                @Override
                                public void windowClosing(WindowEvent e) {
                                    // Closing the dialog unregisters its table and clears all
                                    // highlight flags. The overlay is then repainted only if it
                                    // was showing.
                                    removeEventListener(_selectionDialog.getRowTable());
                                    _selectionDialog = null;
                                    for (int r = 0; r < _model.getRowCount(); r++) {
                                        _model.getRow(r).setIsHighlighted(false);
                                    }
                                    if (_isHighlighting) {
                                        _isHighlighting = false;
                                        repaint();
                                    }
                                }
                            });

                        }
                        _selectionDialog.setVisible(true);
                        _selectionDialog.setRows(_selectedRows);
                    }
                }).setFont(MENU_FONT);
            }

            JMenu axis = new JMenu(new AbstractAction(
                    "Column axis dimension",
                    new ImageIcon(ZaltaLio.class.getResource("img/axis-role.png"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                }
            });
            axis.setFont(MENU_FONT);
            m.add(axis);

            item = axis.add(new AbstractAction(
                    "(X,Y)",
                    new ImageIcon(ZaltaLio.class.getResource("img/axis-xy.png"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    setColumnRoleDimension(ColumnRoleDimension.XY);
                }
            });
            item.setFont(MENU_FONT);
            if (_colRoleDim == ColumnRoleDimension.XY) {
                item.setEnabled(false);
            }

            item = axis.add(new AbstractAction(
                    "(X,Y,Z)",
                    new ImageIcon(ZaltaLio.class.getResource("img/axis-xyz.png"))) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    setColumnRoleDimension(ColumnRoleDimension.XYZ);
                }
            });
            item.setFont(MENU_FONT);
            // XYZ needs a third column, so the entry is disabled for two-column models.
            if (_colRoleDim == ColumnRoleDimension.XYZ || _model.getColumnCount() < 3) {
                item.setEnabled(false);
            }

            if (_colRoleDim == ColumnRoleDimension.XY) {
                m.add(new AbstractAction(
                        "Clear all column axes",
                        new ImageIcon(ZaltaLio.class.getResource("img/role-xy-none.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        clearColumnRoles();
                    }
                }).setFont(MENU_FONT);
            }
            if (_colRoleDim == ColumnRoleDimension.XYZ) {
                m.add(new AbstractAction(
                        "Clear all column axes",
                        new ImageIcon(ZaltaLio.class.getResource("img/role-xyz-none.png"))) {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        clearColumnRoles();
                    }
                }).setFont(MENU_FONT);
            }

            m.show(this, e.getX(), e.getY());
        }

    }

    /**
     * Selects all rows if none is selected, and rebuilds the list of selected
     * rows.
     */
    private void selectAllIfNothingIsSelected() {
        boolean hasSelection = false;
        int r = 0;
        // The scan stops at the first selected row. When nothing is selected, every row gets
        // selected, so the dialog always has rows to list.
        while (!hasSelection && r < _model.getRowCount()) {
            hasSelection = _model.getRow(r).isSelected();
            r++;
        }
        if (_selectedRows == null) {
            _selectedRows = new ArrayList<ZaltaLioRow>();
        }
        // The list is rebuilt from the row flags every time, so rows added with duplicates by
        // Shift-click are collapsed here.
        _selectedRows.clear();
        for (r = 0; r < _model.getRowCount(); r++) {
            ZaltaLioRow row = _model.getRow(r);
            if (!hasSelection) {
                row.setIsSelected(true);
            }
            if (row.isSelected()) {
                _selectedRows.add(row);
            }

        }
        if (!hasSelection) {
            _intensityMode = IntensityMode.NONE;
            paintOffscreenImage(_offscreen.getGraphics(), true);
            repaint();
            deliverEvent(new ZaltaLioEvent(this, ZaltaLioEvent.Type.SELECTION_CHANGED));
        }
    }

    /**
     * Sets the role of a column. When only one column is left without a role,
     * it gets the remaining free role.
     *
     * @param col Column whose role is to be set.
     * @param role Role to be set for the column.
     *
     */
    private void setColumnRole(ZaltaLioColumn col, ZaltaLioColumn.Role role) {
        // setRole reaches onColumnRoleChange, which rebuilds the role table.
        col.setRole(role);
        if (role == ZaltaLioColumn.Role.NONE) {
            return;
        }
        // When all columns but one have a role, and the column count equals the dimension, the
        // last column gets the first free role below the dimension.
        if ((_colRoleDim == ColumnRoleDimension.XYZ && _model.getColumnCount() == 3)
                || (_colRoleDim == ColumnRoleDimension.XY && _model.getColumnCount() == 2)) {

            int emptyRoleCount = 0;
            ZaltaLioColumn col2 = null;
            for (int c = 0; c < _model.getColumnCount(); c++) {
                ZaltaLioColumn column = _model.getColumn(c);
                if (column.getRole() == ZaltaLioColumn.Role.NONE) {
                    emptyRoleCount++;
                    col2 = column;
                }
            }
            if (emptyRoleCount == 1) {
                for (int i = 0; i < _colRoleDim.value; i++) {
                    if (_roleToColumn[i] == null) {
                        col2.setRole(ZaltaLioColumn.Role.values()[i]);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Sets the dimension for the columns.
     *
     * @param dim ColumnRoleDimension
     *
     */
    public void setColumnRoleDimension(ColumnRoleDimension dim) {
        // The dimension is stored after the 3-column check, so a failing XYZ request leaves the
        // dimension as it was.
        if (dim == ColumnRoleDimension.XYZ) {
            if (_model.getColumnCount() < 3) {
                throw new RuntimeException("There must be at least 3 columns!");
            }
        } else {
            // Going back to XY drops every Z role, since Z has no meaning in two dimensions.
            for (int colIdx = 0; colIdx < _model.getColumnCount(); colIdx++) {
                ZaltaLioColumn column = _model.getColumn(colIdx);
                if (column.getRole() == ZaltaLioColumn.Role.Z) {
                    column.setRole(ZaltaLioColumn.Role.NONE);

                }
            }
        }
        _colRoleDim = dim;
        ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.DIMENSION_CHANGED);
        ev.setDimension(_colRoleDim.value);
        deliverEvent(ev);
    }

    /**
     * Clears all roles from all columns.
     */
    public void clearColumnRoles() {
        for (int colIdx = 0; colIdx < _model.getColumnCount(); colIdx++) {
            ZaltaLioColumn column = _model.getColumn(colIdx);
            if (column.getRole() != ZaltaLioColumn.Role.NONE) {
                column.setRole(ZaltaLioColumn.Role.NONE);
            }
        }
    }

    /**
     * Sets the column renderer.
     *
     * @param r ZaltaLioColumnRenderer
     *
     */
    public void setColumnRenderer(ZaltaLioColumnRenderer r
    ) {
        if (r != null) {
            _colRenderer = r;
        }
    }

    /**
     * Sets the row renderer.
     *
     * @param r ZaltaLioRowRenderer
     *
     */
    public void setRowRenderer(ZaltaLioRowRenderer r
    ) {
        if (r != null) {
            _rowRenderer = r;
        }

    }

    /**
     * Handles the logic of the mouse being released. It moves the column, if
     * applicable. It also applies the throttle positions, the zoom or the axis
     * position for the selected column.
     *
     * @param e MouseEvent Information about the event and the source
     * component.
     */
    private void onMouseReleased(final MouseEvent e) {
        if (_renderingOffscreen || _viewOnly) {
            return;
        }

        if (_model == null || _model.getRowCount() <= 0) {
            return;
        }
        if (_dragType == DragType.COLUMN_TITLE) {
            // Dropping a title onto its own column just clears the overlay.
            if (_draggedTitleColumn == _dropTitleColumn) {
                _draggedTitleColumn = -1;
                paintDraggedTitle(false);
            } else {
                // After the move, the flag arrays must be rebuilt for the new adjacent pairs
                // before the render that resetGraphics triggers.
                _model.moveColumn(_draggedTitleColumn, _dropTitleColumn);
                this.modelChanged();
                fireColumnMoved(_draggedTitleColumn, _dropTitleColumn);
                _draggedTitleColumn = -1;
                _draggedTitleX = -1;
                _hoverColumn = null;
                resetGraphics();
            }
        }
        if (_dragType == DragType.UPPER_THROTTLE) {
            ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.THROTTLE_MOVING_END);
            ev.setColumnPosition(_draggedThrottleColumn);
            ev.setThrottle(_draggedThrottle);
            // The throttle is applied from the pixel value reached during the drag. The event is
            // built first but delivered only after the re-render.
            _model.getColumn(_draggedThrottleColumn).setUpperThrottlePosition(yToPosition(_draggedThrottleY));
            _draggedThrottleColumn = -1;
            paintOffscreenImage(_offscreen.getGraphics(), true);
            _dragType = DragType.NONE;
            repaint();
            deliverEvent(ev);
        } else if (_dragType == DragType.LOWER_THROTTLE) {
            ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.THROTTLE_MOVING_END);
            ev.setColumnPosition(_draggedThrottleColumn);
            ev.setThrottle(_draggedThrottle);
            _model.getColumn(_draggedThrottleColumn).setLowerThrottlePosition(yToPosition(_draggedThrottleY));
            _draggedThrottleColumn = -1;
            paintOffscreenImage(_offscreen.getGraphics(), true);
            _dragType = DragType.NONE;
            repaint();
            deliverEvent(ev);
        } else if (_dragType == DragType.VERTICAL_SELECTION) {
            ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.VERTICAL_SELECTION_END);
            ev.setColumnPosition(_hoverColumnIdx);
            double y1 = yToPosition(_horCurY);
            double y2 = yToPosition(_verSelY);
            // applyZoom gets the two ends in position space. If no zoom was applied, only the
            // selection overlay is erased.
            boolean zoomed = _hoverColumn.applyZoom(y1, y2);
            if (zoomed) {
                _dragType = DragType.NONE;
                paintOffscreenImage(_offscreen.getGraphics(), true);
                _verSelY = -1;
                _horCurY = -1;
                repaint();
            } else {
                paintVerticalSelection(false);
            }
            deliverEvent(ev);
        } else if (_dragType == DragType.COLUMN_AXIS) {
            // The axis position is the offset of the dragged x from the column's left edge, as a
            // fraction of the width. For example, an x 50 pixels into a 200-pixel column gives
            // 0.25.
            _hoverColumn.setAxisPosition((double) (_draggedAxisX - getColumnXmin(_hoverColumnIdx)) / _colWidth);
            _draggedAxisX = -1;
            _dragType = DragType.NONE;
            // Moving the axis changes only the geometry and not the segment counts, so the
            // intensity matrix is kept.
            paintOffscreenImage(_offscreen.getGraphics(), false);
            repaint();
        }
        _dragType = DragType.NONE;
    }

    /**
     * Handles the logic of the cursor movement. It sets the cursor type
     * depending on where the mouse is positioned, such as whether it is on the
     * axis, on the header of the column, above the throttles, or below the
     * throttles.
     *
     * @param e MouseEvent Information about the event and the source
     * component.
     */
    @Override
    public void mouseMoved(MouseEvent e) {
        if (_renderingOffscreen || _viewOnly) {
            return;
        }
        if (_model == null || _model.getRowCount() <= 0) {
            return;
        }

        // The throttle grab is cleared on every move and set again only while the mouse stays
        // within 6 pixels of a handle, so mouseDragged starts a throttle drag only from a handle.
        this._draggedThrottleColumn = -1;
        this._draggedThrottle = Throttle.NONE;
        if (e.getY() < 20) {
            this.setCursor(this._moveTitleCursor);
            return;
        }
        for (int colIdx = 0; colIdx < _model.getColumnCount(); colIdx++) {
            ZaltaLioColumn column = _model.getColumn(colIdx);
            int xc = getColumnCenter(colIdx);
            int y = positionToY(column.getUpperThrottlePosition());
            // The upper handle is hit-tested 6 pixels above the throttle line, and the lower
            // handle 6 pixels below it.
            if (Math.abs(xc - e.getX()) < MOUSE_PRECISION && Math.abs((y - 6) - e.getY()) < MOUSE_PRECISION) {
                if (this._hoverColumn != null) {
                    this.paintHorizontalCursor(false);
                }
                this._hoverColumn = null;
                this.setCursor(this._moveUpperThrottleCursor);
                this._draggedThrottleColumn = colIdx;
                this._draggedThrottle = Throttle.UPPER;
                return;
            }
            y = positionToY(column.getLowerThrottlePosition());
            if (Math.abs(xc - e.getX()) < MOUSE_PRECISION && Math.abs((y + 6) - e.getY()) < MOUSE_PRECISION) {
                if (this._hoverColumn != null) {
                    this.paintHorizontalCursor(false);
                }
                this._hoverColumn = null;
                this.setCursor(this._moveLowerThrottleCursor);
                this._draggedThrottleColumn = colIdx;
                this._draggedThrottle = Throttle.LOWER;
                return;
            }
        }

        this._hoverColumnIdx = getColumnAt(e.getX(), e.getY());
        final ZaltaLioColumn col = (_hoverColumnIdx >= 0) ? _model.getColumn(_hoverColumnIdx) : null;

        if (_hoverColumn != null) {
            this.paintHorizontalCursor(false);
        }

        if (col != null) {
            _hoverColumn = col;
            _horCurY = e.getY();
            this._mouseX = e.getX();
            this._mouseY = e.getY();
            if (Math.abs(this._mouseX - getColumnCenter(this._hoverColumnIdx)) < MOUSE_PRECISION) {
                this.setCursor(this._moveAxisCursor);
            } else if (this.getCursor() != this._defaultCursor) {
                this.setCursor(this._defaultCursor);
            }
            this.paintHorizontalCursor(true);
        } else {
            _hoverColumn = null;
            if (this.getCursor() != this._defaultCursor) {
                this.setCursor(this._defaultCursor);
            }
        }
    }

    /**
     * Resets zoom, axis position and value positions of all columns, and,
     * consequently, the graphics of the ZaltaLio.
     */
    private void resetAll() {
        for (int colIdx = 0; colIdx < _model.getColumnCount(); colIdx++) {
            ZaltaLioColumn col = _model.getColumn(colIdx);
            col.resetZoom();
            col.setAxisPosition(0.5);
            col.resetPositions();
        }
        resetGraphics();
        deliverEvent(new ZaltaLioEvent(this, ZaltaLioEvent.Type.SCALE_CHANGED));
    }

    /**
     * Makes all the columns uniform in terms of the separation between the
     * points.
     */
    private void makeAllUniform() {
        for (int colIdx = 0; colIdx < _model.getColumnCount(); colIdx++) {
            _model.getColumn(colIdx).makeUniformPositions();
        }
        resetGraphics();
    }

    /**
     * Resets the graphics.
     */
    private void resetGraphics() {
        resetGraphics(true);
    }

    /**
     * Resets the graphics depending on the value of invalidate intensity.
     */
    private void resetGraphics(boolean invalidateIntensity) {
        if (_offscreen == null) {
            return;
        }
        paintOffscreenImage(_offscreen.getGraphics(), invalidateIntensity);
        _verSelY = -1;
        _horCurY = -1;
        _hoverColumn = null;
        _dragType = DragType.NONE;
        repaint();
    }

    /**
     * Paints the parts of the column axis where the user selected a range along
     * the axis.
     */
    private void paintVerticalSelection(boolean on) {
        if (_hoverColumn == null) {
            return;
        }
        // The repaint area covers the selection plus room for a label above and below it.
        int h = _horCurY - _verSelY;
        int y = _verSelY;
        if (h < 0) {
            y = _horCurY;
            h = -h;
        }
        this._repaintRect.setRect(this.getColumnXmin(_hoverColumnIdx) - 2,
                y - LABEL_FONT.getSize() - 4,
                _colWidth + 4,
                h + 1 + LABEL_FONT.getSize() * 2 + 12);
        if (!on) {
            _verSelY = -1;
        }

        this.repaint(_repaintRect);
    }

    /**
     * Repaints the area of the horizontal cursor that marks the mouse position.
     */
    private void paintHorizontalCursor(boolean on) {
        // A 40-pixel band around the cursor row is repainted across the full width, so the labels
        // beside each axis are included.
        _repaintRect.setRect(0, _horCurY - 20, this.getWidth(), 40);
        this.repaint(_repaintRect);
    }

    /**
     * Paints the column axis when the user is allowed to move it.
     */
    private void paintColumnAxisCursor(boolean on) {
        // The rectangle's width and height are passed as absolute coordinates, which covers more
        // area than the axis strip.
        _repaintRect.setRect(_draggedAxisX - 5, _y0, _draggedAxisX + 5, _y0 + _colHeight);
        if (!on) {
            _draggedAxisX = -1;
        }
        this.repaint(_repaintRect);
    }

    /**
     * Paints the throttle cursors.
     */
    private void paintThrottleCursor(boolean on) {
        if (_dragType == DragType.UPPER_THROTTLE) {
            _repaintRect.setRect(this.getColumnXmin(_draggedThrottleColumn) - 2, _y0 - THROTTLE_HEIGHT,
                    _colWidth + 4, _draggedThrottleY - _y0 + THROTTLE_HEIGHT + 1);
        } else {
            _repaintRect.setRect(this.getColumnXmin(_draggedThrottleColumn) - 2, _draggedThrottleY, _colWidth + 4,
                    _y0 + _colHeight + THROTTLE_HEIGHT - _draggedThrottleY + 1);
        }
        if (!on) {
            _draggedThrottleY = -1;
        }
        this.repaint(_repaintRect);
    }

    /**
     * Paints the column title for a column when the title is being dragged.
     */
    private void paintDraggedTitle(boolean on) {
        _repaintRect.setRect(0, 0, this.getWidth(), 20);
        if (!on) {
            _draggedTitleX = -1;
        }
        this.repaint(_repaintRect);
    }

    /**
     * Gets the column that the mouse is hovering over.
     */
    private int getColumnAt(int x, int y) {
        if (x > _x0 && x < getWidth() - MARGIN && y > _y0 && y < _y0 + _colHeight) {
            // Each column occupies its width plus a 4-pixel gap. The 4-pixel gap right after a
            // column maps to the next index.
            int idx = (x - _x0) / (_colWidth + MARGIN);
            if (idx >= 0 && idx < _model.getColumnCount()) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Gets the index of the column at the given x-position, regardless of
     * the y-position.
     */
    private int getColumnAt(int x) {
        if (x > _x0 && x < getWidth() - MARGIN) {
            int idx = (x - _x0) / (_colWidth + MARGIN);
            if (idx >= 0 && idx < _model.getColumnCount()) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Returns the rows at the selected position of the plot.
     *
     * @param x
     * @param y
     * @param dist
     *
     */
    public ArrayList<ZaltaLioRow> getRowsAt(int x, int y, int dist) {
        ArrayList<ZaltaLioRow> rows = null;
        if (x > _x0 && x < getWidth() - MARGIN && y > _y0 && y < _y0 + _colHeight) {
            int xleft = getColumnCenter(0);
            // Clicks left of the first axis lie on no segment, and null is returned.
            if (x < xleft) {
                return rows;
            }
            for (int colIdx = 1; colIdx < _model.getColumnCount(); colIdx++) {
                int xright = getColumnCenter(colIdx);
                if (x >= xleft && x <= xright) {
                    ZaltaLioColumn lcol = _model.getColumn(colIdx - 1);
                    ZaltaLioColumn rcol = _model.getColumn(colIdx);
                    for (int r = 0; r < _model.getRowCount(); r++) {
                        ZaltaLioRow row = _model.getRow(r);
                        if (row.isUsed()) {
                            int xx = x - xleft;
                            int y1 = _y0 + _colHeight - (int) (lcol.getValuePosition(row.getIndexAt(colIdx - 1)) * _colHeight);
                            int y2 = _y0 + _colHeight - (int) (rcol.getValuePosition(row.getIndexAt(colIdx)) * _colHeight);
                            // The row's y is linearly interpolated along the segment at the
                            // clicked x, using integer division. A row counts as hit when that y
                            // lies within dist pixels of the click.
                            int yy = y1 + xx * (y2 - y1) / (xright - xleft + 1);
                            if (Math.abs(y - yy) <= dist) {
                                if (rows == null) {
                                    rows = new ArrayList<ZaltaLioRow>();
                                }
                                rows.add(row);
                            }
                        }
                    }
                    // null is returned when no row is near the click, not an empty list. Callers
                    // compare this result with _selectedRows by reference.
                    return rows;
                } else {
                    xleft = xright;
                }
            }
        }
        return rows;
    }

    /**
     * Gets the central axis of the column.
     *
     * @param col
     *
     */
    private final int getColumnCenter(int col) {
        // The axis sits at a fraction of the column width taken from the column's axis position.
        // For example, with x0=4, width 195, column 1 and axis 0.5, the center is 4 + 199 + 97 =
        // 300.
        return _x0 + col * (_colWidth + MARGIN) + (int) (_colWidth * _model.getColumn(col).getAxisPosition());
    }

    /**
     * Gets the x-value of the minimum boundary of the column.
     *
     * @param col
     *
     */
    private final int getColumnXmin(int col) {
        return _x0 + col * (_colWidth + MARGIN);
    }

    /**
     * Gets the x-value of the maximum boundary of the column.
     *
     * @param col
     *
     */
    private final int getColumnXmax(int col) {
        return _x0 + col * (_colWidth + MARGIN) + _colWidth;
    }

    /**
     * Converts a relative position on the column to a screen y-coordinate.
     *
     * @param pos
     *
     */
    private final int positionToY(double pos) {
        // Converts a relative position to screen y, where 1 is the top (_y0) and 0 is the bottom.
        // For example, with height 400, pos 0.25 gives _y0 + (int)(299.5) = _y0 + 299.
        return _y0 + (int) ((1 - pos) * _colHeight - 0.5);
    }

    /**
     * Converts a screen y-coordinate to a relative position on the column.
     *
     * @param y
     *
     */
    private final double yToPosition(int y) {
        // This is the inverse of positionToY, without the rounding: _y0 maps to 1.0 and _y0 +
        // _colHeight maps to 0.0.
        return (double) (_colHeight - (y - _y0)) / _colHeight;
    }

    /**
     * Renders ZaltaLio components when called. It draws the offscreen image and
     * the cursors, selections and dragged elements on top of it. While an
     * offscreen rendering is pending, a progress indicator is shown instead.
     *
     * @param gr
     */
    @Override
    public void paintComponent(Graphics gr) {
        Graphics2D g = (Graphics2D) gr;
        // In async mode, nothing has been rendered yet while the counter is still 0. The progress
        // icon is shown instead of an empty buffer.
        if (_renderingOffscreen || (_asyncOffscreenRendering && _currentOffscreenRendering == 0)) {
            super.paintComponent(g);
            int w = _preparingProgress.getIconWidth();
            int h = _preparingProgress.getIconHeight();
            int x = (getWidth() - w) / 2;
            int y = (getHeight() - h) / 2;
            if (x < 0) {
                x = 0;
            }
            if (y < 0) {
                y = 0;
            }
            _preparingProgress.paintIcon(this, g, x, y);
            // The progress bar is placed at a fixed offset inside the icon image. Its filled width
            // is proportional to _renderedFraction, for example 0.5 * 168 = 84 pixels.
            h = (int) RENDER_PROGRESS_BOX.getHeight();
            x += (int) RENDER_PROGRESS_BOX.getX();
            y += (int) RENDER_PROGRESS_BOX.getY();
            _renderProgressBox.setRect(x, y, RENDER_PROGRESS_BOX.getWidth(), h);
            g.setPaint(RENDER_BOX_BACKGROUND);
            g.fill(_renderProgressBox);
            w = (int) (_renderedFraction * RENDER_PROGRESS_BOX.getWidth());
            g.setPaint(RENDER_BOX_FOREGROUND);
            g.fillRect(x, y, w, h);
            g.setPaint(RENDER_BOX_BORDER_COLOR);
            g.draw(_renderProgressBox);

            // A resize during the progress view still starts a new render, so the new buffer gets
            // filled. Intensity is rebuilt only if nothing has been rendered before.
            if (offscreenResized()) {
                paintOffscreenImage(_offscreen.getGraphics(), _currentOffscreenRendering == 0);
            }
            return;
        }

        if (offscreenResized()) {
            paintOffscreenImage(_offscreen.getGraphics(), _currentOffscreenRendering == 0);
        }

        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Rectangle clip = g.getClipBounds();
        Rectangle rect = new Rectangle();
        g.drawImage(_offscreen, 0, 0, null);

        // Perform highlighting
        if (_isHighlighting && _highlightedRows != null) {
            int nbcol = _model.getColumnCount();
            for (ZaltaLioRow row : _highlightedRows) {
                if (!row.isUsed()) {
                    continue;
                }

                ZaltaLioColumn prevCol = _model.getColumn(0);
                int prev = row.getIndexAt(0);
                int mul = prevCol.getValueCount();
                for (int col = 1; col < nbcol; col++) {
                    int next = row.getIndexAt(col);
                    ZaltaLioColumn nextCol = _model.getColumn(col);
                    int colSize = nextCol.getValueCount();
                    int pos = mul * next + prev;
                    // Only segments flagged as drawn in the last full render are outlined in
                    // highlight mode. This keeps highlights inside the current throttle ranges and
                    // the current selection filter.
                    short flag[] = _updateFlags[col - 1];
                    if (flag[pos] > 0) {
                        int yprev = _y0 + _colHeight - (int) (prevCol.getValuePosition(prev) * _colHeight);
                        int ynext = _y0 + _colHeight - (int) (nextCol.getValuePosition(next) * _colHeight);
                        int xprev = getColumnCenter(col - 1);
                        int xnext = getColumnCenter(col);
                        _rowRenderer.renderSegment(prevCol, nextCol, g, xprev, yprev, xnext, ynext, true, false, 0);
                    }
                    mul = colSize;
                    prev = next;
                    prevCol = nextCol;
                }
            }

        }

        // perform column moving
        if (_dragType == DragType.COLUMN_TITLE && _draggedTitleX > 0) {
            ZaltaLioColumn col = _model.getColumn(_draggedTitleColumn);
            int y = MARGIN;

            if (_dropTitleColumn != _draggedTitleColumn) {
                g.setComposite(AlphaComposite.Src);
                g.setPaint(_colRenderer.getTitleCursorFg(_model.getColumn(_dropTitleColumn)));
                g.drawRect(getColumnXmin(_dropTitleColumn), y, _colWidth, 15);
            }
            g.setComposite(SELECTION_COMPOSITE);
            g.setPaint(_colRenderer.getTitleCursorBg(col));
            g.fillRect(_draggedTitleX - _colWidth / 2, y, _colWidth, TITLE_HEIGHT);
            g.setPaint(_colRenderer.getTitleTextColor(col));
            _colRenderer.renderTitle(
                    col,
                    g,
                    _draggedTitleX - _colWidth / 2, y, _colWidth, 15);
            g.setComposite(AlphaComposite.Src);
            return;
        }
        if (_dragType == DragType.UPPER_THROTTLE && _draggedThrottleY > 0) {
            int xcol = getColumnXmin(_draggedThrottleColumn);
            g.setComposite(SELECTION_COMPOSITE);
            g.setPaint(THR_CURSOR_COLOR);
            g.fillRect(xcol, _y0, _colWidth, _draggedThrottleY - _y0 + 1);
            g.setComposite(AlphaComposite.Src);
            _colRenderer.renderUpperThrottle(
                    _model.getColumn(_draggedThrottleColumn),
                    g,
                    getColumnCenter(_draggedThrottleColumn), _draggedThrottleY);
            g.setPaint(THR_CURSOR_HLIGHT);
            g.drawLine(xcol, _draggedThrottleY, getColumnXmax(_draggedThrottleColumn), _draggedThrottleY);
            return;
        }
        if (_dragType == DragType.LOWER_THROTTLE && _draggedThrottleY > 0) {
            int xcol = getColumnXmin(_draggedThrottleColumn);
            g.setComposite(SELECTION_COMPOSITE);
            g.setPaint(THR_CURSOR_COLOR);
            g.fillRect(xcol, _draggedThrottleY, _colWidth, _y0 + _colHeight - _draggedThrottleY + 1);
            g.setComposite(AlphaComposite.Src);
            _colRenderer.renderLowerThrottle(
                    _model.getColumn(_draggedThrottleColumn),
                    g,
                    getColumnCenter(_draggedThrottleColumn), _draggedThrottleY);
            g.setPaint(THR_CURSOR_HLIGHT);
            g.drawLine(xcol, _draggedThrottleY, getColumnXmax(_draggedThrottleColumn), _draggedThrottleY);
            return;
        }

        if (_hoverColumn != null) {
            int dragh = 0;
            int dragy = 0;
            boolean dragup = true;
            if (_dragType == DragType.VERTICAL_SELECTION) {
                dragh = _horCurY - _verSelY;
                if (dragh < 0) {
                    dragy = _horCurY + 1;
                    dragh = -dragh;
                    dragup = false;
                } else {
                    dragy = _verSelY;
                }
            }

            // Paint the horizontal cursor
            if ((_dragType == DragType.NONE || _dragType == DragType.VERTICAL_SELECTION)
                    && ((clip == null) || (_horCurY >= clip.getY() && _horCurY <= clip.getY() + clip.getHeight()))) {
                g.setPaint(HOR_CURSOR_COLOR);
                g.drawLine(_x0, _horCurY, this.getWidth() - MARGIN, _horCurY);
                int x = getColumnCenter(_hoverColumnIdx);
                if (_verSelY <= 0) {
                    if (Math.abs(_mouseX - x) < MOUSE_PRECISION) {
                        g.drawLine(x - 3, _horCurY - 10, x - 3, _horCurY + 10);
                        g.drawLine(x - 4, _horCurY - 10, x - 4, _horCurY + 10);
                        g.drawLine(x + 3, _horCurY - 10, x + 3, _horCurY + 10);
                        g.drawLine(x + 4, _horCurY - 10, x + 4, _horCurY + 10);
                    } else {
                        int x1 = this.getColumnXmin(_hoverColumnIdx);
                        int x2 = this.getColumnXmax(_hoverColumnIdx);
                        g.drawLine(x1, _horCurY - 2, x2, _horCurY - 2);
                        g.drawLine(x1, _horCurY + 2, x2, _horCurY + 2);
                    }
                }

                for (int colIdx = 0; colIdx < _model.getColumnCount(); colIdx++) {
                    ZaltaLioColumn column = _model.getColumn(colIdx);
                    // The position is measured from the bottom of the column: 1 at _y0 and 0 at
                    // _y0 + _colHeight.
                    Object label = column.getValueAt((double) (_colHeight - (_horCurY - _y0)) / _colHeight);
                    if ((label != null) && (_horCurY > _y0) && (_horCurY < _y0 + _colHeight)) {
                        String str = _colRenderer.columnObjectToString(column, label);
                        if (str != null) {
                            Font f = LABEL_FONT;
                            final FontMetrics mtx = gr.getFontMetrics(f);
                            int sw = mtx.stringWidth(str);
                            g.setFont(f);
                            int x1 = getColumnCenter(colIdx) + 6;
                            int y1 = _horCurY;
                            // When dragging downward, the label on the hovered column goes above
                            // the cursor, so it does not overlap the label at the selection edge.
                            if (!dragup && colIdx == _hoverColumnIdx) {
                                y1 -= 3;
                            } else {
                                y1 += 3 + f.getSize() + 2;
                            }
                            g.setComposite(LABEL_COMPOSITE);
                            g.setPaint(Color.WHITE);
                            rect.setRect(x1 - 1, y1 - f.getSize() - 1, sw + 2, f.getSize() + 2);
                            // clip is used here without a null check, unlike the check above, so
                            // this path assumes a repaint that carries clip bounds.
                            if (clip.intersects(rect)) {
                                g.fill(rect);
                                g.setPaint(HOR_CURSOR_HLIGHT);
                                g.setComposite(AlphaComposite.Src);
                                g.drawString(str, x1, y1 - 1);
                            }
                        }
                    }

                }
            }
            if (_dragType == DragType.VERTICAL_SELECTION) {
                int xcol = getColumnXmin(_hoverColumnIdx);
                g.setComposite(SELECTION_COMPOSITE);
                g.setPaint(_colRenderer.getVerticalSelectionColor(_model.getColumn(_hoverColumnIdx)));
                g.fillRect(xcol, dragy, _colWidth, dragh);
                g.setComposite(AlphaComposite.Src);
                g.setPaint(HOR_CURSOR_COLOR);
                g.drawLine(xcol, _verSelY, xcol + _colWidth, _verSelY);
                ZaltaLioColumn column = _model.getColumn(_hoverColumnIdx);
                Object label = column.getValueAt((double) (_colHeight - (_verSelY - _y0)) / _colHeight);
                if ((label != null) && (_verSelY > _y0) && (_verSelY < _y0 + _colHeight)) {
                    String str = _colRenderer.columnObjectToString(column, label);
                    if (str != null) {
                        Font f = LABEL_FONT;
                        final FontMetrics mtx = gr.getFontMetrics(f);
                        int sw = mtx.stringWidth(str);
                        g.setFont(f);
                        int x1 = getColumnCenter(_hoverColumnIdx) + 4;
                        int y1 = _verSelY;
                        if (!dragup) {
                            y1 += 3 + f.getSize() + 2;
                        } else {
                            y1 -= 3;
                        }
                        g.setComposite(LABEL_COMPOSITE);
                        g.setPaint(Color.WHITE);
                        rect.setRect(x1 - 1, y1 - f.getSize() - 1, sw + 2, f.getSize() + 2);
                        if (clip.intersects(rect)) {
                            g.fill(rect);
                            g.setPaint(HOR_CURSOR_HLIGHT);
                            g.setComposite(AlphaComposite.Src);
                            g.drawString(str, x1, y1 - 1);
                        }
                    }

                }
            } else if (_dragType == DragType.COLUMN_AXIS) {
                g.setComposite(AlphaComposite.Src);
                g.setPaint(_colRenderer.getRuleColor(_model.getColumn(_hoverColumnIdx)));
                g.drawLine(_draggedAxisX - 3, _y0, _draggedAxisX - 3, _y0 + this._colHeight);
                g.drawLine(_draggedAxisX + 3, _y0, _draggedAxisX + 3, _y0 + this._colHeight);
            }
        }

    }

    /**
     * Recreates the offscreen buffer image when the component size no longer
     * matches it. Returns true if a new buffer was created.
     */
    private boolean offscreenResized() {
        // The buffer is replaced whenever the panel size changes, but never at zero width or
        // height, because BufferedImage rejects zero sizes.
        if (_offscreen == null || _offscreen.getWidth() != this.getWidth() || _offscreen.getHeight() != this.getHeight()) {
            if (this.getWidth() != 0 && this.getHeight() != 0) {
                _offscreen = new BufferedImage(this.getWidth(), this.getHeight(), BufferedImage.TYPE_USHORT_565_RGB);
                System.gc();
                return true;
            }
        }
        return false;
    }

    /**
     * Re-renders the offscreen image, depending on whether rendering is
     * asynchronous or not.
     *
     * @param gr Graphics context (opposed to a Graphics2D context).
     */
    private void paintOffscreenImage(Graphics gr, boolean invalidateIntensity) {
        if (_asyncOffscreenRendering) {
            // The graphics context and the flag are passed through plain fields. A second call
            // made before the thread reads them replaces them, and only the latest values are
            // used.
            _offscreenRenderer.gr = gr;
            _offscreenRenderer.invalidateIntensity = invalidateIntensity;
            _offscreenRenderer.render();
        } else {
            renderOffscreenImage(gr, invalidateIntensity);
            // Incrementing the counter in synchronous mode marks that at least one render has
            // finished. paintComponent and offscreenResized test this counter against zero.
            _currentOffscreenRendering++;
        }
    }

    /**
     * Offscreen rendering.
     */
    private class OffscreenRenderer extends Thread {

        Graphics gr;
        boolean invalidateIntensity;

        /**
         * Renders whenever a new rendering is requested, and waits otherwise.
         */
        public void run() {
            // The render thread loops forever. It sleeps until a request number differs from the
            // one it last rendered, then takes the latest number, so several requests made during
            // one render are merged into one.
            while (true) {
                try {
                    synchronized (this) {
                        working = false;
                        if (_nextOffscreenRendering == _currentOffscreenRendering) {
                            wait();
                        }
                        _currentOffscreenRendering = _nextOffscreenRendering;
                        working = true;
                    }

                    renderOffscreenImage(gr, invalidateIntensity);

                    // The busy flag is cleared only if no newer request arrived while rendering.
                    // Otherwise the progress view stays up until the next pass finishes.
                    synchronized (this) {
                        if (_nextOffscreenRendering == _currentOffscreenRendering) {
                            _renderingOffscreen = false;
                        }
                    }

                    // The repaint is handed to the Swing event thread. invokeAndWait blocks the
                    // render thread until that repaint request has been queued.
                    EventQueue.invokeAndWait(new Runnable() {

                        public void run() {
                            if (!_renderingOffscreen) {
                                repaint();
                            }
                        }
                    });
                } catch (Exception e) {
                }
            }
        }

        /**
         * Increases the counter for next rendering and notifies the thread to
         * start.
         */
        synchronized void render() {
            // This method is synchronized on the thread object, the same monitor run() uses. The
            // counter and the working flag are therefore read and changed together.
            _renderedFraction = 0;
            _renderingOffscreen = true;
            _nextOffscreenRendering++;
            // The thread is notified only while it is idle in wait(). A busy thread will notice
            // the higher request number on its own when its current loop iteration ends.
            if (!working) {
                notify();
            }
        }
        boolean working = false;
    }

    /**
     * Builds the intensity matrix, used to determine whether a segment needs
     * to be rendered.
     */
    private void buildIntensity() {
        // This loop checks every row in the dataset & sets the update flag accordingly
        final int nbcol = _model.getColumnCount();
        for (short[] bs : _updateFlags) {
            Arrays.fill(bs, (short) 0);
        }
        Arrays.fill(_maxColIntensity, (short) 0);
        Arrays.fill(_minColIntensity, MAX_INTENSITY);
        _maxIntensity = 0;
        for (int r = 0; r < _model.getRowCount(); r++) {
            ZaltaLioRow row = _model.getRow(r);

            // Checks if the row's values are all within the throttle ranges
            boolean doit = true;
            if (_showOnlySelected && !row.isSelected()) {
                doit = false;
            }
            for (int col = 0; doit && col < nbcol; col++) {
                doit = _model.getColumn(col).isIndexInRange(row.getIndexAt(col));
            }
            row.setIsUsed(doit);

            // If yes, we get the column from _model & find its value position
            if (doit) {
                ZaltaLioColumn prevCol = _model.getColumn(0);
                int prev = row.getIndexAt(0);
                int mul = prevCol.getValueCount();
                for (int col = 1; col < nbcol; col++) {
                    int next = row.getIndexAt(col);
                    ZaltaLioColumn nextCol = _model.getColumn(col);
                    int colSize = nextCol.getValueCount();
                    // Each segment between adjacent columns is keyed by its pair of value indices:
                    // pos = prev + next * (value count of the left column). For example, with 10
                    // values on the left column, a row going from index 3 to index 7 lands in slot
                    // 3 + 7 * 10 = 73. The flag array for that column pair must therefore hold at
                    // least left count times right count entries.
                    int pos = mul * next + prev; // Formula used to calculate the segment (from prev to next, in column values)
                    short[] flag = _updateFlags[col - 1];
                    short intensity = flag[pos];
                    if (_intensityMode == IntensityMode.NONE) {
                        // With intensity off, a flag of 2 marks a selected segment and is never
                        // lowered. A flag of 1 marks a segment that is used but not selected, and
                        // a selected row can still raise it to 2. A flag of 0 means no used row
                        // passes through the segment.
                        if (intensity != SEL_INTENSITY) {

                            // If this segment belongs to a selected row
                            // set flag to 2 (to be rendered with selection colors)
                            //
                            // only set the flag value to 2 (selected)
                            // if the flag value is some other value than (2)
                            if (row.isSelected()) {
                                flag[pos] = SEL_INTENSITY;
                            } else if (intensity == 0) {
                                flag[pos] = UNSEL_INTENSITY;
                            }

                        }
                    } else {
                        // The count is capped at MAX_INTENSITY (Short.MAX_VALUE) so that many rows
                        // sharing one segment cannot wrap the short around to a negative value.
                        if (intensity < MAX_INTENSITY) {
                            intensity++;
                            flag[pos] = intensity;
                            if (intensity > _maxIntensity) {
                                _maxIntensity = intensity;
                            }
                            if (intensity > _maxColIntensity[col - 1]) {
                                _maxColIntensity[col - 1] = intensity;
                            }
                        }
                    }
                    mul = colSize;
                    prev = next;
                    prevCol = nextCol;
                }
            }
        }

        // now min intensities
        if (_intensityMode != IntensityMode.NONE) {
            // This second pass is needed because the minimum can only be taken once every segment
            // has its final count. It covers only segments that at least one used row crosses, so
            // slots left at zero never pull the minimum down.
            for (int r = 0; r < _model.getRowCount(); r++) {
                ZaltaLioRow row = _model.getRow(r);
                if (row.isUsed()) {
                    ZaltaLioColumn prevCol = _model.getColumn(0);
                    int prev = row.getIndexAt(0);
                    int mul = prevCol.getValueCount();
                    for (int col = 1; col < nbcol; col++) {
                        int next = row.getIndexAt(col);
                        ZaltaLioColumn nextCol = _model.getColumn(col);
                        int colSize = nextCol.getValueCount();
                        int pos = mul * next + prev;
                        short[] flag = _updateFlags[col - 1];
                        short intensity = flag[pos];
                        if (intensity < _minColIntensity[col - 1]) {
                            _minColIntensity[col - 1] = intensity;
                        }
                        mul = colSize;
                        prev = next;
                        prevCol = nextCol;
                    }
                }
            }
        }
    }

    /**
     * This method does the rendering for the different columns of the graphics
     * object passed to it, floods the row segments, renders the labels and
     * throttles, etc.
     */
    private boolean renderOffscreenImage(Graphics gr, boolean invalidateIntensity) {
        Graphics2D g = (Graphics2D) gr;

        this.setBackground(Color.WHITE);
        // Painting the background through the superclass clears the buffer to white before each
        // full render.
        super.paintComponent(gr);
        if (_model == null) {
            return false;
        }
        final int nbcol = _model.getColumnCount();
        if (nbcol == 0) {
            return false;
        }
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // The column height leaves room for the header area above _y0, plus 4 pixels and a
        // 20-pixel footer band below. The column width splits the panel between nbcol columns with
        // a 4-pixel gap before, between and after them. For example, at width 800 with 4 columns
        // the width is (800-20)/4 = 195.
        _colHeight = this.getHeight() - _y0 - MARGIN - FOOTER_HEIGHT;
        _colWidth = (this.getWidth() - (nbcol + 1) * MARGIN) / nbcol;

        for (int colIdx = 0; colIdx < nbcol; colIdx++) {
            ZaltaLioColumn column = _model.getColumn(colIdx);
            g.setPaint(_colRenderer.getColumnBackground(column));
            _colRenderer.renderBody(column, g, getColumnXmin(colIdx), _y0, _colWidth, _colHeight);
        }

        _renderedFraction = 0;
        if (invalidateIntensity) {
            buildIntensity();
        }

        int loops = 1;
        // A second pass is used only when intensity is off and some rows are selected. Unselected
        // rows are drawn first and selected rows second, so selected segments end up on top.
        if (_intensityMode == IntensityMode.NONE && _selectedRows != null && _selectedRows.size() > 0) {
            loops++;
        }

        // Render the segments of every used row; with a selection, unselected
        // rows are drawn in the first pass and selected rows on top in the second.
        int renderedRows = 0;
        for (int loop = 0; loop < loops; loop++) {
            for (int r = 0; r < _model.getRowCount(); r++) {
                // When running asynchronously, a newer request bumps _nextOffscreenRendering. This
                // pass is then abandoned at once, and the render thread picks up the newer
                // request.
                if (_asyncOffscreenRendering && _nextOffscreenRendering != _currentOffscreenRendering) {
                    return false;
                }
                ZaltaLioRow row = _model.getRow(r);
                if (!row.isUsed()) {
                    // Unused rows are counted only in the first pass, so the progress fraction
                    // never exceeds 1. For example, with 100 rows and 2 passes, each row is
                    // counted exactly once.
                    if (loop == 0) {
                        renderedRows++;
                        updateRenderedFraction((double) renderedRows / _model.getRowCount());
                    }
                } else if (loops == 2 && ((loop == 0 && row.isSelected()) || (loop == 1 && !row.isSelected()))) {
                    // A used row is counted in the pass that draws it, not in the one that skips it.
                } else {
                    renderedRows++;
                    updateRenderedFraction((double) renderedRows / _model.getRowCount());
                    ZaltaLioColumn prevCol = _model.getColumn(0);
                    int prev = row.getIndexAt(0);
                    int mul = prevCol.getValueCount();
                    for (int col = 1; col < nbcol; col++) {
                        int next = row.getIndexAt(col);
                        ZaltaLioColumn nextCol = _model.getColumn(col);
                        int colSize = nextCol.getValueCount();
                        int pos = mul * next + prev;
                        short[] flag = _updateFlags[col - 1];
                        if (flag[pos] > 0) {
                            int yprev = _y0 + _colHeight - (int) (prevCol.getValuePosition(prev) * _colHeight);
                            int ynext = _y0 + _colHeight - (int) (nextCol.getValuePosition(next) * _colHeight);
                            int xprev = getColumnCenter(col - 1);
                            int xnext = getColumnCenter(col);
                            float intensity = -1;
                            boolean selected = false;
                            if (_intensityMode == IntensityMode.GLOBAL) {
                                // The global intensity is the segment count over the highest count
                                // anywhere. For example, 3/12 gives 0.25.
                                intensity = (float) flag[pos] / _maxIntensity;
                            } else if (_intensityMode == IntensityMode.PER_COLUMN) {
                                // The per-column intensity is stretched to the range 0..1. For
                                // example, with min 2, max 6 and a flag of 4, the result is
                                // (4-2)/(6-2) = 0.5. When min equals max every segment is at the
                                // min, and the divisor of 1 gives it 0.
                                intensity = (float) (flag[pos] - _minColIntensity[col - 1]) / Math.max(1, _maxColIntensity[col - 1] - _minColIntensity[col - 1]);
                            } else {
                                selected = (flag[pos] == SEL_INTENSITY);
                            }
                            _rowRenderer.renderSegment(prevCol, nextCol, g, xprev, yprev, xnext, ynext, false, selected, intensity);
                        }
                        mul = colSize;
                        prev = next;
                        prevCol = nextCol;
                    }
                }
            }
        }

        if (_model.getRowCount() > 0) {
            for (int colIdx = 0; colIdx < nbcol; colIdx++) {
                ZaltaLioColumn column = _model.getColumn(colIdx);
                int x1 = getColumnXmin(colIdx);
                g.setPaint(_colRenderer.getRuleColor(column));
                int xc = getColumnCenter(colIdx);

                // render the rule ( "|" vertical line) that the column is being plotted on
                _colRenderer.renderRule(column, g, xc, _y0, _y0 + _colHeight - 1);

                // render throttles on width of rule
                if (!_viewOnly) {
                    // This uses the same y rounding as positionToY, so the static handles line up
                    // with the drag hit-test in mouseMoved.
                    _colRenderer.renderUpperThrottle(column, g, xc, (_y0 + (int) ((1 - column.getUpperThrottlePosition()) * _colHeight - 0.5)));
                    _colRenderer.renderLowerThrottle(column, g, xc, (_y0 + (int) ((1 - column.getLowerThrottlePosition()) * _colHeight - 0.5)));
                }
                g.setPaint(_colRenderer.getTitleTextColor(column));

                _colRenderer.renderTitle(column, g, x1, MARGIN, _colWidth, TITLE_HEIGHT);
                _colRenderer.renderZoomBar(column, g, x1, 20, _colWidth, ZOOM_BAR_HEIGHT, column.getMinVisiblePosition(), column.getMaxVisiblePosition());
                g.setPaint(_colRenderer.getRuleColor(column));
                _colRenderer.renderHeader(column, g, _colRenderer.columnObjectToString(column, column.getMaxValue()), x1, _y0 - 12, _colWidth, _colHeight);
                _colRenderer.renderFooter(column, g, _colRenderer.columnObjectToString(column, column.getMinValue()), x1, _y0 + _colHeight + 12, _colWidth, _colHeight);
            }
        } else {
            for (int colIdx = 0; colIdx < nbcol; colIdx++) {
                ZaltaLioColumn column = _model.getColumn(colIdx);
                int x1 = getColumnXmin(colIdx);
                g.setPaint(_colRenderer.getTitleTextColor(column));
                _colRenderer.renderTitle(column, g, x1, MARGIN, _colWidth, TITLE_HEIGHT);
            }

        }
        return true;
    }

    /**
     * Updates the fraction that is rendered.
     */
    private void updateRenderedFraction(double fraction) {
        if (!_asyncOffscreenRendering) {
            return;
        }
        if (_renderedFraction > 1) {
            _renderedFraction = 1;
        }
        // A repaint happens only when progress moves by more than 2.5 percent, or when it is near
        // the end. This limits the repaint rate during long renders.
        if (Math.abs(_renderedFraction - fraction) > 0.025 || _renderedFraction >= 0.95) {
            _renderedFraction = fraction;
            repaint();
        }
    }

    /**
     * Rebuilds the update flag matrix for the current column order, creating
     * the intensity arrays on the first call.
     */
    void modelChanged() {
        // The outer arrays are created only on the first call and are sized by column count minus
        // one. This relies on later calls (after a column move or a data change) keeping the same
        // number of columns.
        if (_updateFlags == null) {
            _updateFlags = new short[_model.getColumnCount() - 1][];
            _maxColIntensity = new short[_model.getColumnCount() - 1];
            _minColIntensity = new short[_model.getColumnCount() - 1];
        }
        for (int colIdx = 1; colIdx < _model.getColumnCount(); colIdx++) {
            ZaltaLioColumn prev = _model.getColumn(colIdx - 1);
            ZaltaLioColumn col = _model.getColumn(colIdx);
            // The arrays are sized from the total value counts, not the visible counts, so every
            // index pair a row can hold gets a slot whatever the zoom. They are rebuilt for every
            // adjacent pair, because moving a column changes which pairs are neighbours.
            _updateFlags[colIdx - 1] = new short[prev.getTotalValueCount() * col.getTotalValueCount()];
        }
        System.gc();
    }

    /**
     * Hides the selection dialog box if it is already in display.
     */
    public void hideSelectionDialog() {
        if (_selectionDialog != null) {
            _selectionDialog.dispose();
        }
    }

    /**
     * Gets the column role dimension.
     */
    public int getDimension() {
        return _colRoleDim.value;
    }

    /**
     * Gets the name of the X axis.
     */
    public String getXAxisName() {
        ZaltaLioColumn col = _roleToColumn[ZaltaLioColumn.Role.X.ordinal()];
        return col == null ? null : col.getName();
    }

    /**
     * Gets the name of the Y axis.
     */
    public String getYAxisName() {
        ZaltaLioColumn col = _roleToColumn[ZaltaLioColumn.Role.Y.ordinal()];
        return col == null ? null : col.getName();
    }

    /**
     * Gets the name of the Z axis.
     */
    public String getZAxisName() {
        ZaltaLioColumn col = _roleToColumn[ZaltaLioColumn.Role.Z.ordinal()];
        return col == null ? null : col.getName();
    }

    /**
     * Gets the number of rows in the model.
     */
    public int getValueCount() {
        return _model.getRowCount();
    }

    /**
     * Gets the position of the X from the DataProvider interface.
     */
    public Object getX(int idx) {
        return getXValuePosition(idx);
    }

    /**
     * Gets the position of the X value.
     */
    public double getXValuePosition(int idx) {
        ZaltaLioColumn col = _roleToColumn[ZaltaLioColumn.Role.X.ordinal()];
        return col.getValuePosition(_model.getRow(idx).getIndexAt(col.getPosition()));
    }

    /**
     * Gets the position of the Y from the DataProvider interface.
     */
    public Object getY(int idx) {
        return getYValuePosition(idx);
    }

    /**
     * Gets the position of the Y value.
     */
    public double getYValuePosition(int idx) {
        ZaltaLioColumn col = _roleToColumn[ZaltaLioColumn.Role.Y.ordinal()];
        return col.getValuePosition(_model.getRow(idx).getIndexAt(col.getPosition()));
    }

    /**
     * Gets the position of the Z from the DataProvider interface.
     */
    public Object getZ(int idx) {
        return getZValuePosition(idx);
    }

    /**
     * Gets the position of the Z value.
     */
    public double getZValuePosition(int idx) {
        ZaltaLioColumn col = _roleToColumn[ZaltaLioColumn.Role.Z.ordinal()];
        return col.getValuePosition(_model.getRow(idx).getIndexAt(col.getPosition()));
    }

    /**
     * Converts a value in a row and column to a String representation.
     */
    public Object getRowValueAt(int row, int col) {
        return _colRenderer.columnObjectToString(_model.getColumn(col), _model.getValueAt(row, col));
    }

    /**
     * Called when the model data has changed.
     */
    public void onModelDataChanged(Object src) {
        if (_selectionDialog != null) {
            _selectionDialog.dispose();
            // The dialog's table lists rows of the old data, so it is let go as a closed one is.
            removeEventListener(_selectionDialog.getRowTable());
            _selectionDialog = null;
        }
        // On the first call there is no buffer state to reset yet, so only the flag arrays are
        // built.
        boolean firstcall = _updateFlags == null;
        modelChanged();
        if (!firstcall) {
            resetAll();
        }
        deliverEvent(new ZaltaLioEvent(this, ZaltaLioEvent.Type.ROW_LIST_MODIFIED, src));
    }

    /**
     * Called when the row selection has changed.
     */
    public void onSelectionChanged(Object src) {
        resetGraphics();
        deliverEvent(new ZaltaLioEvent(this, ZaltaLioEvent.Type.SELECTION_CHANGED, src));
    }

    /**
     * Called when the role of a column has changed; other columns holding the
     * same role lose it.
     */
    public void onColumnRoleChange(ZaltaLioColumn col) {
        if (col == null || _isChangingColumnRoles) {
            return;
        }
        // The guard stops reentry: setRole on the other columns calls back into this method, and
        // those nested calls return at once.
        _isChangingColumnRoles = true;

        // The role table is rebuilt from every column's role, so each role change reaches it.
        Arrays.fill(_roleToColumn, null);
        for (int i = 0; i < _model.getColumnCount(); i++) {
            ZaltaLioColumn c = _model.getColumn(i);
            // A role is kept by one column only. The column just changed wins, and any other
            // holder drops to NONE.
            if (c != col && c.getRole() != ZaltaLioColumn.Role.NONE) {
                if (c.getRole() == col.getRole()) {
                    c.setRole(ZaltaLioColumn.Role.NONE);
                    ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.COLUMN_ROLE_CHANGED);
                    ev.setColumn(c);
                    ev.setChangingColumnRoles(_isChangingColumnRoles);
                    deliverEvent(ev);
                }
            }
            _roleToColumn[c.getRole().ordinal()] = c;
        }
        _isChangingColumnRoles = false;
        resetGraphics();
        ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.COLUMN_ROLE_CHANGED);
        ev.setColumn(col);
        ev.setChangingColumnRoles(_isChangingColumnRoles);
        deliverEvent(ev);
    }

    /**
     * Returns true if the column role is being changed.
     */
    public boolean isChangingColumnRoles() {
        return _isChangingColumnRoles;
    }

    /**
     * Gets the selected rows.
     */
    public ArrayList<ZaltaLioRow> getSelectedRows() {
        return _selectedRows;
    }

    /**
     * Gets the color of the row.
     */
    public Color getRowColor(ZaltaLioRow row, int col) {
        return _rowRenderer.getRowColor(row, _model.getColumn(col));
    }

    /**
     * Gets the color of the row background.
     */
    public Color getRowBackground(ZaltaLioRow row, int col) {
        return _colRenderer.getColumnBackground(_model.getColumn(col));
    }

    /**
     * Highlights the given rows in the plot.
     */
    public void highlightRows(LinkedList<ZaltaLioRow> rows) {
        _isHighlighting = true;
        _highlightedRows = rows;
        for (int r = 0; r < _model.getRowCount(); r++) {
            _model.getRow(r).setIsHighlighted(false);
        }
        for (ZaltaLioRow row : rows) {
            row.setIsHighlighted(true);
        }
        repaint();
    }

    /**
     * Gets the model.
     */
    public ZaltaLioModel getModel() {
        return _model;
    }

    /**
     * Creates the column renderer for ZaltaLio.
     */
    protected ZaltaLioColumnRenderer createColumnRenderer() {
        return new ZaltaLioColumnRenderer();
    }

    /**
     * Creates the row renderer for ZaltaLio.
     */
    protected ZaltaLioRowRenderer createRowRenderer() {
        return new ZaltaLioRowRenderer();
    }

    /**
     * Creates a ZaltaLioEvent when a column is moved by the user.
     */
    protected void fireColumnMoved(int from, int to) {
        ZaltaLioEvent ev = new ZaltaLioEvent(this, ZaltaLioEvent.Type.COLUMN_MOVING_END);
        ev.setColumnPosition(from);
        ev.setNewColumnPosition(to);
        deliverEvent(ev);
    }

    /**
     * Delivers corresponding ZaltaLioEvents to listeners.
     */
    private void deliverEvent(final ZaltaLioEvent ev) {
        for (ZaltaLioEventListener l : _listeners) {
            l.onZaltaLioEvent(ev);
        }
    }

    /**
     * Sets whether rendering is done asynchronously.
     */
    public void setAsynchronousRendering(boolean on) {
        _asyncOffscreenRendering = on;
    }

    /**
     * Returns whether rendering is done asynchronously.
     */
    public boolean isRenderingAsynchronous() {
        return _asyncOffscreenRendering;
    }

    /**
     * Sets the intensity mode.
     */
    public void setIntensityMode(IntensityMode im) {
        _intensityMode = im;
        resetGraphics();
    }

    /**
     * Gets the intensity mode.
     */
    public IntensityMode getIntensityMode() {
        return _intensityMode;
    }

    /**
     * Gets the preferred width and size dimensions of the plot display.
     */
    @Override
    public Dimension getPreferredSize() {
        return _dim;
    }

    /**
     * Sets the preferred width and size dimensions of the plot display.
     */
    @Override
    public void setPreferredSize(Dimension dim) {
        _dim = dim;
    }

    /**
     * Enables/disables the selection dialog.
     */
    public void allowSelectionDialog(boolean on) {
        _allowSelectionDialog = on;
        if (!on && _selectionDialog != null) {
            _selectionDialog.dispose();
        }
    }

    /**
     * Allows/disallows the column from being moved.
     */
    public void allowColumnMove(boolean on) {
        _allowColumnMove = on;
    }

    /**
     * If enable, sets the plot as view-only. This means the user will not be
     * able to select rows, move columns, etc.
     */
    public void setViewOnly(boolean on, boolean update) {
        _viewOnly = on;
        // Before the first paint there is no buffer yet; that paint renders the new mode.
        if (update && _offscreen != null) {
            paintOffscreenImage(_offscreen.getGraphics(), false);
            repaint();
        }
    }

    /**
     * Checks if the plot is view-only.
     */
    public boolean isViewOnly() {
        return _viewOnly;
    }
}
