/*
 * Test helper that builds a model from name:TYPE text and shows its ZaltaLio in a packed JFrame.
 * The frame is sized so that columns land at known pixels, every event the plot raises is
 * recorded, and the plot is driven with mouse events and popup-menu clicks. x, y and lineY turn a
 * column or value position into pixel coordinates of that layout, paint renders the plot into an
 * image, and count checks colours in it. All Swing work goes through edt, which runs on the event
 * thread with invokeAndWait and rethrows any failure in the test thread, so tests read state only
 * after a gesture has been handled. Tests call close after each case to dispose every window.
 */
package org.zaltalio;

import static org.junit.Assert.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Shows a plot in a window of the test display and drives it with the mouse events a user makes.
 * Each column is COL_WIDTH wide and COL_HEIGHT high, as the plot lays them out.
 */
class PlotFixture {
    /**
     * The preferred size is n * (COL_WIDTH + 4) + 4 wide and Y0 + COL_HEIGHT + 24 high, so two
     * columns give 404 by 376 pixels.
     */
    static final int COL_WIDTH = 196, COL_HEIGHT = 300, Y0 = 52;

    final ZaltaLio plot;
    final DefaultZaltaLioModel model;
    /**
     * Filled on the event thread by the listener and read by tests after edt returns, in the order
     * the plot raised the events.
     */
    final List<ZaltaLioEvent> events = new ArrayList<ZaltaLioEvent>();
    final JFrame frame = new JFrame();

    PlotFixture(String header, String... lines) {
        this(new ZaltaLio(model(header, lines)));
    }

    PlotFixture(final ZaltaLio plot) {
        this.plot = plot;
        this.model = (DefaultZaltaLioModel) plot.getModel();
        // The listener, the preferred size and the showing are set in one event-thread task, so
        // the frame is packed to the size set here.
        edt(() -> {
            plot.addEventListener(events::add);
            int n = model.getColumnCount();
            plot.setPreferredSize(new Dimension(n * (COL_WIDTH + 4) + 4, Y0 + COL_HEIGHT + 24));
            show(frame, plot);
        });
        // The pixel helpers hold only if pack gave the plot exactly its preferred size, which this
        // check makes sure of.
        assertEquals(plot.getPreferredSize(), plot.getSize());
        paint();
    }

    /** A model whose columns come from "name:TYPE" and whose values come from text. */
    static DefaultZaltaLioModel model(String header, String... lines) {
        // Every header cell must contain a colon, or split(":")[1] throws; the type is passed
        // first and the name second.
        String[] names = header.split(",");
        ZaltaLioColumn[] cols = new ZaltaLioColumn[names.length];
        for (int c = 0; c < cols.length; c++) {
            cols[c] = ZaltaLioColumn.createColumn(names[c].split(":")[1], names[c].split(":")[0]);
        }
        return new DefaultZaltaLioModel(cols, rows(header, lines));
    }

    /**
     * Each row is as long as its line, not the header, and cell c is converted with the type of
     * header cell c, so a line with more fields than the header throws; fields are not trimmed.
     */
    static ArrayList<Object[]> rows(String header, String... lines) {
        String[] names = header.split(",");
        ArrayList<Object[]> rows = new ArrayList<Object[]>();
        for (String line : lines) {
            String[] text = line.split(",");
            Object[] row = new Object[text.length];
            for (int c = 0; c < text.length; c++) {
                row[c] = ZaltaLioUtil.convert(text[c], ZaltaLioUtil.stringToType(names[c].split(":")[1]));
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * Must run on the event thread; pack sizes the frame to the preferred size of c.
     */
    static void show(JFrame frame, Component c) {
        frame.getContentPane().add(c);
        frame.pack();
        frame.setVisible(true);
    }

    void close() {
        edt(() -> {
            // Clears any popup-menu path that is still open, then disposes every window of the
            // test display, including dialogs the plot opened, so the next test starts with none.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** x of a column's centred axis. */
    static int x(int col) {
        // Columns start 4 pixels apart and the axis is at mid-width, so x(0) = 4 + 98 = 102 and
        // x(1) = 302.
        return 4 + col * (COL_WIDTH + 4) + COL_WIDTH / 2;
    }

    /** y of a value tick or throttle at a position. */
    static int y(double pos) {
        // The cast truncates toward zero, so y(1) = 52 + (int) -0.5 = 52, y(0.5) = 52 + 149 = 201
        // and y(0) = 52 + 299 = 351.
        return Y0 + (int) ((1 - pos) * COL_HEIGHT - 0.5);
    }

    /** y where a row's line meets an axis at a position. */
    static int lineY(double pos) {
        // lineY(0) = 352, lineY(0.5) = 202 and lineY(1) = 52, so at the bottom a line lies one
        // pixel below the tick given by y.
        return Y0 + COL_HEIGHT - (int) (pos * COL_HEIGHT);
    }

    BufferedImage paint() {
        return edt(() -> {
            // Paints straight into an image of the plot's current size, and TYPE_INT_RGB has no
            // alpha, so getRGB gives opaque colours a test can compare.
            BufferedImage img = new BufferedImage(plot.getWidth(), plot.getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setClip(0, 0, img.getWidth(), img.getHeight());
            plot.paint(g);
            g.dispose();
            return img;
        });
    }

    /** Number of pixels of a colour (each channel within 12) in the rectangle around x, y. */
    static int count(BufferedImage img, int x, int y, int r, java.awt.Color c) {
        // Checks a square of (2r + 1)² pixels, so r = 0 checks one pixel and r = 1 checks nine; a
        // square reaching outside the image makes getRGB throw.
        int n = 0;
        for (int i = x - r; i <= x + r; i++) {
            for (int j = y - r; j <= y + r; j++) {
                java.awt.Color p = new java.awt.Color(img.getRGB(i, j));
                // A pixel counts when each channel differs from c by at most 12, so near shades
                // count as the colour.
                if (Math.abs(p.getRed() - c.getRed()) <= 12 && Math.abs(p.getGreen() - c.getGreen()) <= 12
                        && Math.abs(p.getBlue() - c.getBlue()) <= 12) {
                    n++;
                }
            }
        }
        return n;
    }

    void mouse(Component c, int id, int x, int y, int button, int clicks, int mods) {
        // dispatchEvent delivers the event straight to the component on the event thread, so its
        // handlers have run when this returns; popupTrigger is always false.
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, clicks, false, button)));
    }

    void move(int x, int y) {
        mouse(plot, MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON, 0, 0);
    }

    /** Moves to the start, presses the first button, drags to the end and releases there. */
    void drag(int x0, int y0, int x1, int y1) {
        // Modifiers hold BUTTON1_DOWN_MASK on the press and both drags, and none on the release;
        // the first drag stays at the press point before moving to the end.
        move(x0, y0);
        mouse(plot, MouseEvent.MOUSE_PRESSED, x0, y0, MouseEvent.BUTTON1, 1, InputEvent.BUTTON1_DOWN_MASK);
        mouse(plot, MouseEvent.MOUSE_DRAGGED, x0, y0, MouseEvent.NOBUTTON, 0, InputEvent.BUTTON1_DOWN_MASK);
        mouse(plot, MouseEvent.MOUSE_DRAGGED, x1, y1, MouseEvent.NOBUTTON, 0, InputEvent.BUTTON1_DOWN_MASK);
        mouse(plot, MouseEvent.MOUSE_RELEASED, x1, y1, MouseEvent.BUTTON1, 1, 0);
    }

    void doubleClick(Component c, int x, int y, int mods) {
        // Two press, release and click triples with click counts 1 and then 2, so a handler
        // reading getClickCount sees 2 on the second click; mods are kept on every event.
        for (int clicks = 1; clicks <= 2; clicks++) {
            mouse(c, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON1, clicks, mods | InputEvent.BUTTON1_DOWN_MASK);
            mouse(c, MouseEvent.MOUSE_RELEASED, x, y, MouseEvent.BUTTON1, clicks, mods);
            mouse(c, MouseEvent.MOUSE_CLICKED, x, y, MouseEvent.BUTTON1, clicks, mods);
        }
    }

    /** The item at the end of a path of texts in the popup menu that a right press opens, or null. */
    JMenuItem item(Component c, int x, int y, String... path) {
        // A button-3 press is expected to open the popup; the open menu is then read as the first
        // element of the selected path of MenuSelectionManager.
        mouse(c, MouseEvent.MOUSE_PRESSED, x, y, MouseEvent.BUTTON3, 1, InputEvent.BUTTON3_DOWN_MASK);
        return edt(() -> {
            MenuElement[] open = MenuSelectionManager.defaultManager().getSelectedPath();
            Component[] items = open.length == 0 ? new Component[0] : ((JPopupMenu) open[0]).getComponents();
            JMenuItem found = null;
            // Looks up each text of the path among the current level's items, and the last one
            // that matches wins. A JMenu's children become the next level, while other items have
            // none, so a longer path then ends with null.
            for (String text : path) {
                found = null;
                for (Component i : items) {
                    if (i instanceof JMenuItem && text.equals(((JMenuItem) i).getText())) {
                        found = (JMenuItem) i;
                    }
                }
                if (found == null) {
                    break;
                }
                items = found instanceof JMenu ? ((JMenu) found).getMenuComponents() : new Component[0];
            }
            // Closes the menu before returning, so each call starts with no menu open.
            MenuSelectionManager.defaultManager().clearSelectedPath();
            return found;
        });
    }

    /** Chooses the item at the end of the path in the popup menu, as a click on it does. */
    void choose(Component c, int x, int y, String... path) {
        JMenuItem item = item(c, x, y, path);
        if (item == null) {
            throw new AssertionError("no menu item " + String.join(" > ", path));
        }
        // doClick(0) fires the item's actions on the event thread with no pressed-time delay.
        edt(() -> item.doClick(0));
    }

    void choose(int col, String... path) {
        // Aims 40 pixels right of the axis at mid-height, inside the column: for column 0 this is
        // (142, 201).
        choose(plot, x(col) + 40, y(0.5), path);
    }

    boolean hasItem(int col, String... path) {
        return item(plot, x(col) + 40, y(0.5), path) != null;
    }

    ZaltaLioRowListDialog dialog() {
        return edt(() -> {
            for (Window w : Window.getWindows()) {
                // isShowing skips dialogs that are disposed or hidden, so this returns null once
                // the dialog is closed.
                if (w instanceof ZaltaLioRowListDialog && w.isShowing()) {
                    return (ZaltaLioRowListDialog) w;
                }
            }
            return null;
        });
    }

    /** One flag a row of the model, in row order. */
    boolean[] flags(Predicate<ZaltaLioRow> flag) {
        boolean[] flags = new boolean[model.getRowCount()];
        for (int r = 0; r < flags.length; r++) {
            flags[r] = flag.test(model.getRow(r));
        }
        return flags;
    }

    /**
     * Keeps the events of one type in the order they were recorded since the fixture was built.
     */
    List<ZaltaLioEvent> events(ZaltaLioEvent.Type type) {
        List<ZaltaLioEvent> found = new ArrayList<ZaltaLioEvent>();
        for (ZaltaLioEvent ev : events) {
            if (ev.getType() == type) {
                found.add(ev);
            }
        }
        return found;
    }

    /**
     * Searches depth first in component order and returns the first match, or null.
     */
    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Lets edt take void lambdas that throw checked exceptions, which Callable cannot take without
     * a return value.
     */
    interface Task {
        void run() throws Exception;
    }

    static void edt(Task task) {
        edt(() -> {
            task.run();
            return null;
        });
    }

    static <T> T edt(Callable<T> call) {
        // The holders carry the result and error out of the lambda, and invokeAndWait returning
        // makes them visible to the test thread.
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Throwable> error = new AtomicReference<Throwable>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(call.call());
                } catch (Throwable t) {
                    error.set(t);
                }
            });
        } catch (Exception e) {
            // Only interruption or a failure of invokeAndWait itself lands here, because the
            // runnable catches everything thrown by call.
            throw new RuntimeException(e);
        }
        // RuntimeException and Error are rethrown unchanged, so AssertionError and the exception
        // messages tests check reach the test unchanged, while checked exceptions are wrapped.
        // invokeAndWait throws an Error on the event thread, so edt must not be nested inside
        // another edt task.
        if (error.get() instanceof RuntimeException) {
            throw (RuntimeException) error.get();
        }
        if (error.get() instanceof Error) {
            throw (Error) error.get();
        }
        if (error.get() != null) {
            throw new RuntimeException(error.get());
        }
        return result.get();
    }
}
