/*
 * Builds a dialog that lists the given items and, when asked to, lets the user choose one or
 * several of them. The constructors store the two flags, build the components, then fill the list
 * model and set up the buttons. OK and a double click copy the chosen items into selection and
 * then call setOK. Cancel or Close set selection to null and dispose the dialog. Callers read
 * selection once the dialog is done.
 */
package rensaza;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import model2.SBdb;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * Shows a list of items (names, groups, age curves, messages...) under the given title. When
 * the list is selectable the user picks an item, which is left in selection on OK (null on
 * cancel); otherwise the list is only shown and closed. Items are shown as their text, an
 * exception as its message.
 */
public class DialogList extends SBDialog {

    /**
     * The chosen item, or null when nothing was chosen; with multiple selection, the List of the
     * chosen items.
     */
    Object selection = null;

    /**
     * Fixed at construction. When false, OK is hidden, Cancel reads Close, and double clicks do
     * nothing.
     */
    private final boolean selectable;
    /**
     * Switches the list between interval and single selection, and selection between a List and a
     * single object.
     */
    private final boolean multiple;
    /**
     * Holds the shown items, filled once by init in the order of the given list.
     */
    private final DefaultListModel listModel = new DefaultListModel();

    private JButton jButtonCancel;
    private JButton jButtonOK;
    private JList jList1;
    private JScrollPane jScrollPane1;

    /**
     * @param title the title of the dialog
     * @param db the database the items come from
     * @param list the items to show
     * @param selectable true to let the user choose an item (OK and Cancel), false to show the
     *        list only (Close)
     * @param multiple true to allow more than one item to be chosen
     */
    public DialogList(Frame parent, boolean modal, String title, SBdb db, List<?> list,
            boolean selectable, boolean multiple) {
        super(parent, modal);
        this.selectable = selectable;
        this.multiple = multiple;
        // The flags are set first because init and the handlers read them. initComponents must
        // come before init, since init configures the list and buttons it creates.
        initComponents();
        init(title, list);
    }

    /**
     * As the constructor above, for a dialog opened from another dialog.
     */
    public DialogList(Dialog parent, boolean modal, String title, SBdb db, List<?> list,
            boolean selectable, boolean multiple) {
        super(parent, modal);
        this.selectable = selectable;
        this.multiple = multiple;
        // Same order as the other constructor: flags, then components, then contents.
        initComponents();
        init(title, list);
    }

    private void init(String title, List<?> list) {
        setTitle(title);
        // Items are added as they are, duplicates included, and the renderer decides how each one
        // reads. A null list throws NullPointerException here.
        for (Object item : list) {
            listModel.addElement(item);
        }
        // With multiple true the user can pick separate items, for example by Ctrl-click.
        // Otherwise picking an item drops the one picked before.
        jList1.setSelectionMode(multiple ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
                : ListSelectionModel.SINGLE_SELECTION);
        if (selectable) {
            getRootPane().setDefaultButton(jButtonOK);
        } else {
            // A read-only list keeps one button, whose action still sets selection to null, so the
            // caller always gets null.
            jButtonOK.setVisible(false);
            jButtonCancel.setText("Close");
            getRootPane().setDefaultButton(jButtonCancel);
        }
    }

    private void initComponents() {
        jScrollPane1 = new JScrollPane();
        jList1 = new JList();
        jButtonOK = new JButton();
        jButtonCancel = new JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        jList1.setModel(listModel);
        jList1.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                // An exception item is shown by its message, so a list of errors reads as text. A
                // null message gives an empty cell, as the default renderer shows null. Any other
                // item keeps its own text.
                Object shown = value instanceof Throwable ? ((Throwable) value).getMessage() : value;
                return super.getListCellRendererComponent(list, shown, index, isSelected, cellHasFocus);
            }
        });
        jList1.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                jList1MouseClicked(evt);
            }
        });
        jScrollPane1.setViewportView(jList1);

        jButtonOK.setText("OK");
        jButtonOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButtonOKActionPerformed(evt);
            }
        });

        jButtonCancel.setText("Cancel");
        jButtonCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Cancel and Close both leave selection null, whatever was highlighted before.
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
                    .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 360, Short.MAX_VALUE)
                    .add(GroupLayout.TRAILING, layout.createSequentialGroup()
                        .add(jButtonOK)
                        .addPreferredGap(LayoutStyle.RELATED)
                        .add(jButtonCancel)))
                .addContainerGap())
        );

        // Gives OK and Cancel the same width.
        layout.linkSize(new Component[] {jButtonCancel, jButtonOK}, GroupLayout.HORIZONTAL);

        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
                .addContainerGap()
                .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 300, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.UNRELATED)
                .add(layout.createParallelGroup(GroupLayout.BASELINE)
                    .add(jButtonOK)
                    .add(jButtonCancel))
                .addContainerGap())
        );

        pack();
    }

    /** A double click on an item chooses it. */
    private void jList1MouseClicked(MouseEvent evt) {
        // Only selectable lists react, and only when an item is selected; a double click on a
        // read-only list does nothing.
        if (selectable && evt.getClickCount() == 2 && jList1.getSelectedIndex() >= 0) {
            jButtonOKActionPerformed(null);
        }
    }

    private void jButtonOKActionPerformed(ActionEvent evt) {
        // With nothing selected, OK does nothing and the dialog stays open, so an empty selectable
        // list can only be left through Cancel.
        if (jList1.getSelectedIndex() < 0) {
            return;
        }
        if (multiple) {
            // The chosen items come as a List in list order. For example, selecting the third item
            // and then the first gives a List of the first item, then the third.
            selection = jList1.getSelectedValuesList();
        } else {
            selection = jList1.getSelectedValue();
        }
        // Called only after selection holds the choice.
        setOK();
    }
}
