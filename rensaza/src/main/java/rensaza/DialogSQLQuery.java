/*
 * Dialog where the user types an SQL statement and sees the rows it returns in a read-only table.
 * The Run button calls runQuery. runQuery cleans and checks the text, passes it through
 * SBdb.modQuery, executes it on the connection from SBdb and copies every row into a new table
 * model. The status line at the bottom shows either the row count in black or the refusal or error
 * message in red. Each run replaces the table model, so nothing from an earlier run is kept.
 */
package rensaza;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableModel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SB;

/**
 * Runs a query typed by the user on the database and shows the rows it returns. Only queries
 * (SELECT) are run; other statements are refused, so nothing is changed.
 */
public class DialogSQLQuery extends JDialog {

    /**
     * Supplies the connection, the rewrite applied to the query before it runs and the network
     * error test; it is shared with the rest of the program and is not closed here.
     */
    private final SBdb sbdb;

    private JButton jButtonClose;
    private JButton jButtonRun;
    private JLabel jLabelQuery;
    private JLabel jLabelStatus;
    private JScrollPane jScrollPaneQuery;
    private JScrollPane jScrollPaneResult;
    /**
     * Gets a new model on every run, and an empty one after a refusal or an error, so old rows
     * never sit next to a new message.
     */
    private JTable jTableResult;
    private JTextArea jTextAreaQuery;

    /** Creates new form DialogSQLQuery */
    public DialogSQLQuery(FrameRensaza parent, boolean modal, SBdb sbdb) {
        super(parent, modal);
        this.sbdb = sbdb;
        initComponents();
        setTitle("Database Query");
        // Must follow initComponents, which is where the table is created.
        SB.setTableHeaderBold(jTableResult);
    }

    /**
     * Runs the query in the text area and shows its rows in the table; an error is shown in the
     * status line.
     */
    void runQuery() {
        // Trailing semicolons, with any spaces between them, are cut off one by one because the
        // text runs as a single query: "select a from t ; ;" becomes "select a from t".
        String sql = jTextAreaQuery.getText().trim();
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        // Empty text, or text made only of semicolons and spaces, does nothing and leaves the last
        // result and status on screen.
        if (sql.isEmpty()) {
            return;
        }
        // The flags make the test case-insensitive and let the query span lines. The word boundary
        // rejects text such as "selected x", and anything not starting with SELECT, such as an
        // UPDATE or a WITH query, is refused before the database is touched.
        if (!sql.matches("(?is)select\\b.*")) {
            jTableResult.setModel(new DefaultTableModel());
            jLabelStatus.setForeground(Color.RED);
            jLabelStatus.setText("Only queries (SELECT) can be run here.");
            return;
        }
        // The outer finally resets the cursor however the run ends.
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            Statement stmt = sbdb.getDatabase().createStatement();
            try {
                // What is executed is the value returned by sbdb.modQuery for the checked text,
                // not the raw text.
                ResultSet rs = stmt.executeQuery(sbdb.modQuery(sql));
                ResultSetMetaData meta = rs.getMetaData();
                int nCols = meta.getColumnCount();
                Vector<String> columns = new Vector<String>();
                // JDBC columns count from 1. Labels are used so that column aliases show as
                // headers.
                for (int i = 1; i <= nCols; i++) {
                    columns.add(meta.getColumnLabel(i));
                }
                Vector<Vector<Object>> rows = new Vector<Vector<Object>>();
                // All rows are read into memory before the table is shown, and the count in the
                // status line is the size of this list.
                while (rs.next()) {
                    Vector<Object> row = new Vector<Object>();
                    for (int i = 1; i <= nCols; i++) {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
                // Overriding isCellEditable keeps the grid read-only, since edits here would never
                // reach the database.
                jTableResult.setModel(new DefaultTableModel(rows, columns) {
                    public boolean isCellEditable(int row, int column) {
                        return false;
                    }
                });
                jLabelStatus.setForeground(Color.BLACK);
                jLabelStatus.setText("Rows: " + rows.size());
            } finally {
                // Closing in finally releases the statement even when reading the rows fails; its
                // result set is closed with it.
                stmt.close();
            }
        } catch (SQLException sqle) {
            // Only errors that sbdb reports as network errors get the stack dialog. Every SQL
            // error, including a syntax error in the typed query, ends in the red status line.
            if (sbdb.isNetworkError(sqle)) {
                FrameRensaza.showStackError("SQL Error", sqle, sbdb);
            }
            jTableResult.setModel(new DefaultTableModel());
            jLabelStatus.setForeground(Color.RED);
            jLabelStatus.setText("Error: " + sqle.getMessage());
        } finally {
            setCursor(Cursor.getDefaultCursor());
        }
    }

    private void initComponents() {
        jLabelQuery = new JLabel();
        jScrollPaneQuery = new JScrollPane();
        jTextAreaQuery = new JTextArea();
        jButtonRun = new JButton();
        jScrollPaneResult = new JScrollPane();
        jTableResult = new JTable();
        jLabelStatus = new JLabel();
        jButtonClose = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jLabelQuery.setText("SQL query:");

        jTextAreaQuery.setColumns(60);
        jTextAreaQuery.setRows(5);
        jTextAreaQuery.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        jScrollPaneQuery.setViewportView(jTextAreaQuery);

        jButtonRun.setText("Run");
        jButtonRun.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                runQuery();
            }
        });

        // Columns keep their natural widths, and a wide result scrolls sideways instead of being
        // squeezed.
        jTableResult.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        jScrollPaneResult.setViewportView(jTableResult);

        // A single space gives the label its height, so the layout does not jump when the first
        // message appears.
        jLabelStatus.setText(" ");

        jButtonClose.setText("Close");
        jButtonClose.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                dispose();
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jLabelQuery)
                    .add(layout.createSequentialGroup()
                        .add(jScrollPaneQuery, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonRun))
                    .add(jScrollPaneResult, GroupLayout.DEFAULT_SIZE, 640, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jLabelStatus, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonClose)))
                .addContainerGap())
        );

        // Gives Run and Close the same width.
        layout.linkSize(new Component[] {jButtonClose, jButtonRun}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jLabelQuery)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.LEADING)
                    .add(jScrollPaneQuery, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .add(jButtonRun))
                .addPreferredGap(LayoutStyle.RELATED)
                .add(jScrollPaneResult, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.RELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jLabelStatus)
                    .add(jButtonClose))
                .addContainerGap())
        );

        pack();
    }
}
