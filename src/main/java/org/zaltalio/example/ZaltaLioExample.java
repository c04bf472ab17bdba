/*
 * Reads a comma-separated file into a DefaultZaltaLioModel, shows it as a ZaltaLio plot inside a
 * ZaltaLioScrollPane in a window that ends the program when closed, and prints every event the
 * plot raises. readModel turns each header cell of the form name:TYPE into a column and a value
 * class, then converts every non-blank line into a row using those classes. Any exception from
 * reading, converting or building the plot is printed, and the program exits with status 1.
 */
package org.zaltalio.example;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import javax.swing.JFrame;

import org.zaltalio.DefaultZaltaLioModel;
import org.zaltalio.ZaltaLio;
import org.zaltalio.ZaltaLioColumn;
import org.zaltalio.ZaltaLioEvent;
import org.zaltalio.ZaltaLioEventListener;
import org.zaltalio.ZaltaLioScrollPane;
import org.zaltalio.ZaltaLioUtil;

/**
 * Shows the plot of a comma-separated file whose first line names each column as name:TYPE.
 * Usage: ZaltaLioExample file.csv
 */
public class ZaltaLioExample {

    public static void main(String[] args) {
        try {
            // With no argument, args[0] throws, and the catch below prints the exception and exits
            // with status 1.
            ZaltaLio plot = new ZaltaLio(readModel(args[0]));
            plot.addEventListener(new ZaltaLioEventListener() {

                public void onZaltaLioEvent(ZaltaLioEvent evt) {
                    System.out.println(evt);
                }
            });
            JFrame frame = new JFrame("ZaltaLio - " + args[0]);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(new ZaltaLioScrollPane(plot));
            frame.pack();
            frame.setVisible(true);
        } catch (Exception e) {
            // Prints the exception itself when it has no message, so the output is never just the
            // word null.
            System.err.println(e.getMessage() == null ? e : e.getMessage());
            System.exit(1);
        }
    }

    /**
     * Builds the columns from the header line and the rows from the other lines.
     */
    static DefaultZaltaLioModel readModel(String file) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            // An empty file makes readLine return null, and the split then throws, which also ends
            // main through its catch.
            String[] header = in.readLine().split(",");
            ZaltaLioColumn[] cols = new ZaltaLioColumn[header.length];
            Class[] types = new Class[header.length];
            for (int c = 0; c < header.length; c++) {
                // Splitting " a:INT " after the trim gives the name a and the type INT, and a cell
                // with no colon gets the empty type.
                String[] nameType = header[c].trim().split(":");
                String type = nameType.length > 1 ? nameType[1] : "";
                cols[c] = ZaltaLioColumn.createColumn(type, nameType[0]);
                // Each column's value class is kept by index so that every data cell in that
                // column is converted with the same class.
                types[c] = ZaltaLioUtil.stringToType(type);
            }
            ArrayList<Object[]> rows = new ArrayList<Object[]>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                // Each line must have at least as many fields as the header, or text[c] throws,
                // and any extra fields are ignored.
                String[] text = line.split(",");
                Object[] row = new Object[cols.length];
                for (int c = 0; c < cols.length; c++) {
                    row[c] = ZaltaLioUtil.convert(text[c].trim(), types[c]);
                }
                rows.add(row);
            }
            return new DefaultZaltaLioModel(cols, rows);
        } finally {
            // Closing in finally releases the file even when a header or value conversion throws.
            in.close();
        }
    }
}
