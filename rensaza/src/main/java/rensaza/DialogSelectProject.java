/*
 * Offers the projects of a database in a single-selection list and returns the one the user
 * confirms. The constructor builds the widgets, shows or hides the New button, then loadProjects
 * fills the shared list model. That model is read by the cell renderer, by the duplicate-name
 * check and by the reselection after a new project is stored. The OK button, Enter and a double
 * click all lead to the OK handler, which writes selection before handing over to setOK. Cancel
 * clears selection and disposes.
 */
package rensaza;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.Audit;
import model2.Project;
import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.SBException;

/**
 * Chooses a project (well list) of the database. On OK selection holds the project, null when
 * cancelled. When new projects are allowed the user may also create one, which is stored at
 * once (table SBWLLST) and chosen.
 */
public class DialogSelectProject extends SBDialog {

    /** The chosen project, or null when the dialog was cancelled */
    Project selection = null;

    /**
     * Read by loadProjects and written when a new project is stored; fixed for the life of the
     * dialog.
     */
    private final SBdb db;
    /**
     * Holds Project objects only, in name order; the New handler and the OK handler cast its
     * elements to Project, so nothing else may be added.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonNew;
    private JButton jButtonOK;
    private JList jListProjects;
    private JScrollPane jScrollPane1;

    /**
     * @param db the database whose projects are offered
     * @param allowNew true to let the user create a new project
     */
    public DialogSelectProject(Frame parent, boolean modal, SBdb db, boolean allowNew)
            throws SQLException, SBException {
        super(parent, modal);
        this.db = db;
        // initComponents must run first, because the next two steps use the button and the list it
        // creates.
        initComponents();
        // With allowNew false the New button is hidden, so the create path in
        // jButtonNewActionPerformed cannot be reached from the dialog.
        jButtonNew.setVisible(allowNew);
        init();
    }

    private void init() throws SQLException, SBException {
        setTitle("Select Project");
        loadProjects();
        // Makes OK the button that Enter triggers in this dialog.
        getRootPane().setDefaultButton(jButtonOK);
    }

    /**
     * Lists the projects of the database in name order (project 0, all wells, is not a project).
     */
    private void loadProjects() throws SQLException, SBException {
        // Clearing first lets the method run again after a new project is stored without listing
        // any project twice.
        listModel.clear();
        // Only ids are read here; each id becomes a Project through db.getProject, so the list
        // keeps the name order of this query.
        String sql = "SELECT id FROM " + db.DBTableName("SBWLLST") + " ORDER BY name";
        PreparedStatement stmt = db.getDatabase().prepareStatement(db.modQuery(sql));
        try {
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                Project project = db.getProject(rs.getInt("id"));
                // An id that db.getProject returns null for is skipped, as is any id of 0 or
                // below.
                if (project != null && project.getID() > 0) {
                    listModel.addElement(project);
                }
            }
            rs.close();
        } finally {
            // Closed in finally, whether or not the query or one of the lookups throws.
            stmt.close();
        }
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jListProjects = new JList();
        jButtonNew = new JButton();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        // Closing the window disposes it without touching selection, which stays null unless OK
        // set it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jListProjects.setModel(listModel);
        jListProjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jListProjects.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(javax.swing.JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // The list holds Project objects but shows only their names; any other value is
                // shown as it is.
                Object shown = value instanceof Project ? ((Project) value).getName() : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        jListProjects.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double click acts like OK; the index check ignores it while nothing is
                // selected, as in an empty list.
                if (evt.getClickCount() == 2 && jListProjects.getSelectedIndex() >= 0) {
                    // A null event is enough because the OK handler never reads its argument.
                    jButtonOKActionPerformed(null);
                }
            }
        });
        jScrollPane1.setViewportView(jListProjects);

        jButtonNew.setText("New...");
        jButtonNew.setToolTipText("Create a new project");
        jButtonNew.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonNewActionPerformed(evt);
            }
        });

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel always leaves selection null, whatever was chosen before.
                selection = null;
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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                    .add(layout.createSequentialGroup()
                        .add(jButtonNew)
                        .addPreferredGap(LayoutStyle.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives the three buttons the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonNew, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 250, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonNew)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /**
     * Stores a new, empty project under a name the user gives, and selects it.
     */
    private void jButtonNewActionPerformed(ActionEvent evt) {
        // A null result means the input box was cancelled; a blank name is ignored in the same
        // silent way.
        String name = JOptionPane.showInputDialog(this, "Name of new project:", getTitle(), JOptionPane.QUESTION_MESSAGE);
        if (name == null || name.trim().isEmpty()) {
            return;
        }
        name = name.trim();
        // Names are compared ignoring case with the listed projects, so 'delta' matches an
        // existing 'DELTA'; the match is selected and nothing is stored.
        for (int i = 0; i < listModel.size(); i++) {
            if (((Project) listModel.get(i)).getName().equalsIgnoreCase(name)) {
                JOptionPane.showMessageDialog(this, "A project named '" + name + "' already exists", getTitle(), JOptionPane.WARNING_MESSAGE);
                jListProjects.setSelectedIndex(i);
                return;
            }
        }
        try {
            // The id is taken before the insert and kept, so the new row can be found again after
            // the list is rebuilt.
            int id = db.nextControl("SBWLLST", "id");
            // This plain statement is handed to Audit.sqlInsert while the audit part of the SQL is
            // built, and closed in the outer finally after the insert.
            Statement stmt = db.getDatabase().createStatement();
            try {
                // Id and name are bound as parameters; the audit columns named by
                // Audit.sqlFieldString get the values text returned by sqlInsert.
                String sql = "INSERT INTO " + db.DBTableName("SBWLLST") + " (id,name," + Audit.sqlFieldString()
                        + ") VALUES (?,?," + new Audit().sqlInsert(db, stmt) + ")";
                PreparedStatement pStmt = db.getDatabase().prepareStatement(db.modQuery(sql));
                try {
                    pStmt.setInt(1, id);
                    pStmt.setString(2, name);
                    pStmt.executeUpdate();
                } finally {
                    pStmt.close();
                }
            } finally {
                stmt.close();
            }
            // The insert is committed before the list is rebuilt; an SQLException or SBException
            // from the id, the insert, the commit or the reload ends in a catch that rolls back
            // and reports it.
            db.commit();
            db.refresh(); // brings the new well list into the database's projects
            // After the rebuild the new project sits at its name position, so it is found by id
            // rather than by index.
            loadProjects();
            for (int i = 0; i < listModel.size(); i++) {
                if (((Project) listModel.get(i)).getID() == id) {
                    jListProjects.setSelectedIndex(i);
                    jListProjects.ensureIndexIsVisible(i);
                }
            }
        } catch (SQLException sql) {
            // The error is reported and the dialog stays open.
            db.doRollback();
            FrameRensaza.showStackError("SQL Error creating project", sql, db);
        } catch (SBException sbe) {
            db.doRollback();
            util.SB.showStackError("Error creating project", sbe);
        }
    }

    /**
     * Shared by the OK button, Enter and a double click; with no selection it only shows a message
     * and leaves selection unchanged.
     */
    private void jButtonOKActionPerformed(ActionEvent evt) {
        if (jListProjects.getSelectedIndex() < 0) {
            JOptionPane.showMessageDialog(this, "No project selected", getTitle(), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The model holds only Project objects, so this cast holds.
        selection = (Project) jListProjects.getSelectedValue();
        setOK();
    }
}
