/*
 * A Swing dialog for creating or editing a composite standard: a table of event rows plus header
 * values (name, age range, top and base CSU, age-scale flag). The constructors load the standard's
 * events, build the widgets, and then call init. init copies each event into a builder in
 * model.cmpStd, so every edit changes only this working list until OK. Each change to that list is
 * followed by sorter.reallocateIndexes and sorter.fireTableDataChanged so that table rows map back
 * to list positions through sorter.getIndexOf. OK validates the input and then updates the
 * existing standard or adds a new one to db, commits, and records any added standard in
 * cmpStdAdded.
 */
package rensaza;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

import model2.Audit;
import model2.CompositeStandard;
import model2.CompositeStandardEvent;
import model2.EventCompareCSU;
import model2.LOC;
import model2.SBdb;
import model2.Taxon;
import model2.TxGroup;
import model2.WellEvent;
import model2.WellInterp;

import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

import util.InvalidFieldException;
import util.SB;
import util.SBException;
import util.SbugsTable;
import util.TableSorter;

/**
 * Composite standard dialog for entering/editing events and header data.
 */
public class DialogCmpStd extends SBDialog {

	/**
	 * Database that all lookups, adds, updates and commits go through; init asserts it is
	 * connected.
	 */
	private final SBdb db; // assume connected

	/**
	 * Holds the working list of event builders (model.cmpStd) and the header values (stdName,
	 * minAge, maxAge, topCSU, baseCSU, isAgeScale) that OK writes out.
	 */
	private final TableModelCmpStd model = new TableModelCmpStd();

	/**
	 * Sits between the table and model, so selected table rows are view indexes that must pass
	 * through getIndexOf before indexing model.cmpStd.
	 */
	private final TableSorter sorter = new TableSorter(model);

	/**
	 * Shares model with the table; setFields pushes model values into the fields, and
	 * validateFields checks them on OK.
	 */
	private final JPanelCmpStdHeader panelHdr = new JPanelCmpStdHeader(model);

	/**
	 * The standard being edited, or null when adding a new one; its own event list is only
	 * compared on Cancel and replaced on OK, never edited in place.
	 */
	private final CompositeStandard cmpStd;

	/** composite standard added to database */
	CompositeStandard cmpStdAdded = null;

	/**
	 * Loads the existing standard's events before the widgets are built, then init fills the
	 * working list; the frame-parent and dialog-parent constructors are otherwise identical.
	 */
	public DialogCmpStd(final Frame parent, final boolean modal, final SBdb db, final CompositeStandard std)
			throws SQLException, SBException {
		super(parent, modal);
		if (std != null)
			std.loadEvents();
		this.cmpStd = std;
		this.db = db;
		initComponents();
		init();
	}

	/**
	 * Same sequence as the frame-parent constructor, for a dialog opened from another dialog.
	 */
	public DialogCmpStd(final JDialog parent, final boolean modal, final SBdb db, final CompositeStandard std)
			throws SQLException, SBException {
		super(parent, modal);
		if (std != null)
			std.loadEvents();
		this.cmpStd = std;
		this.db = db;
		initComponents();
		init();
	}

	/**
	 * Must run after initComponents because it wires jTableCmpStd and jButtonOK. It makes header
	 * clicks sort and show tooltips, mounts the header panel, and copies any existing events into
	 * the working list.
	 */
	private void init() throws SQLException, SBException {
		assert db.isConnected();
		model.setupTable(jTableCmpStd);

		getRootPane().setDefaultButton(jButtonOK);

		// set the sorter
		sorter.addMouseListenerToHeaderInTable(jTableCmpStd);

		jTableCmpStd.getTableHeader().addMouseMotionListener(
				sorter.createColumnHeaderToolTips(TableModelCmpStd.tooltips, jTableCmpStd));

		// Replaces the empty placeholder GroupLayout that initComponents gave jPanelHeader.
		jPanelHeader.setLayout(new BorderLayout());
		jPanelHeader.add(panelHdr, BorderLayout.NORTH);

		if (cmpStd != null) {
			cmpStd.loadEvents();
			for (final CompositeStandardEvent ev : cmpStd.getEvents()) {
				// Editing a builder copy keeps the source standard's events untouched, which is
				// what lets Cancel compare the two lists.
				final CompositeStandardEvent.Builder copy = CompositeStandardEvent.Builder.copyOf(ev);

				// Check for difference between workspace and
				// database composite event. The attached
				// event/audit objects must have the same database as
				// the dialog for database operations.
				if (cmpStd.getDatabase().isConnected())
					copy.event(ev.getEvent());
				else {
					// For a disconnected (workspace) standard every event needs a database link;
					// otherwise the exception leaves the constructor and the dialog is never
					// shown.
					if (ev.getEvent().getLink() == null)
						throw new IllegalStateException("Unlinked event in workspace composite: " + ev.getEvent());
					copy.event(ev.getEvent().getLink());
					// The audit is rebuilt against the dialog's db, carrying over the workspace
					// audit's values.
					copy.audit(new Audit(db, cmpStd.getDatabase(), ev.getAudit()));
				}

				// Rows keep the standard's event order here; re-sorting by CSU happens only after
				// Add and Edit.
				model.cmpStd.add(copy);
			}
			setTitle("Composite Standard : Edit");
			// Header values come from the standard, and setFields then shows them in the panel.
			model.updateFields(cmpStd.getName(), cmpStd.getMinAge(), cmpStd.getMaxAge(), cmpStd.getTopCSU(),
					cmpStd.getBaseCSU(), cmpStd.isAgeScale());
			panelHdr.setFields();
		} else {
			setTitle("Composite Standard : Add");
		}
		// Rebuilds the view-to-list mapping for the newly filled list, then redraws the table.
		sorter.reallocateIndexes();
		sorter.fireTableDataChanged();
	}

	/**
	 * Builds the widgets and layout; every button only forwards to its handler method.
	 */
	private void initComponents() {

		buttonGroup1 = new ButtonGroup();
		jScrollPane1 = new JScrollPane();
		jTableCmpStd = new SbugsTable(sorter);
		jButtonAdd = new JButton();
		jButtonDelete = new JButton();
		jButtonEdit = new JButton();
		jButtonOK = new JButton();
		jButtonHelp = new JButton();
		jButtonCancel = new JButton();
		jButtonModify = new JButton();
		jButtonInsertGroup = new JButton();
		jButtonSaveAsGroup = new JButton();
		jPanelHeader = new JPanel();

		// Closing the window disposes the dialog directly, without the discard prompt that Cancel
		// shows.
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(585, 400));
		jTableCmpStd.setModel(sorter);
		// A double-click anywhere in the table opens the Edit dialog for the selected row.
		jTableCmpStd.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent evt) {
				jTableCmpStdMouseClicked(evt);
			}
		});
		jScrollPane1.setViewportView(jTableCmpStd);

		jButtonAdd.setText("Add event...");
		jButtonAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonAddActionPerformed(evt);
			}
		});

		jButtonDelete.setText("Delete");
		jButtonDelete.setMargin(new Insets(2, 8, 2, 8));
		jButtonDelete.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonDeleteActionPerformed(evt);
			}
		});

		jButtonEdit.setText("Edit event...");
		jButtonEdit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonEditActionPerformed(evt);
			}
		});

		jButtonOK.setText("OK");
		jButtonOK.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonOKActionPerformed(evt);
			}
		});

		jButtonHelp.setText("Help");
		jButtonHelp.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonHelpActionPerformed(evt);
			}
		});

		jButtonCancel.setText("Cancel");
		jButtonCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonCancelActionPerformed(evt);
			}
		});

		jButtonModify.setText("Modify...");
		jButtonModify.setToolTipText("Adjust all CSU values");
		jButtonModify.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonModifyActionPerformed(evt);
			}
		});

		jButtonInsertGroup.setText("Insert group...");
		jButtonInsertGroup.setToolTipText("Insert a top/base event for all the taxa in a group");
		jButtonInsertGroup.setMargin(new Insets(2, 8, 2, 8));
		jButtonInsertGroup.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonInsertGroupActionPerformed(evt);
			}
		});

		jButtonSaveAsGroup.setText("Save as group...");
		jButtonSaveAsGroup.setToolTipText("Create a group from selected event linked taxa");
		jButtonSaveAsGroup.setMargin(new Insets(2, 8, 2, 8));
		jButtonSaveAsGroup.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				jButtonSaveAsGroupActionPerformed(evt);
			}
		});

		final GroupLayout jPanelHeaderLayout = new GroupLayout(jPanelHeader);
		jPanelHeader.setLayout(jPanelHeaderLayout);
		jPanelHeaderLayout.setHorizontalGroup(jPanelHeaderLayout.createParallelGroup(GroupLayout.LEADING).add(0, 0,
				Short.MAX_VALUE));
		jPanelHeaderLayout.setVerticalGroup(jPanelHeaderLayout.createParallelGroup(GroupLayout.LEADING).add(0, 100,
				Short.MAX_VALUE));

		final GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(GroupLayout.LEADING)
				.add(
						layout
								.createSequentialGroup()
								.addContainerGap()
								.add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 491, Short.MAX_VALUE)
								.addPreferredGap(LayoutStyle.RELATED)
								.add(
										layout
												.createParallelGroup(GroupLayout.TRAILING)
												.add(
														layout
																.createParallelGroup(GroupLayout.LEADING, false)
																.add(GroupLayout.TRAILING, jButtonHelp,
																		GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.add(GroupLayout.TRAILING, jButtonCancel,
																		GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.add(jButtonOK, GroupLayout.PREFERRED_SIZE, 95,
																		GroupLayout.PREFERRED_SIZE))
												.add(
														layout
																.createParallelGroup(GroupLayout.LEADING, false)
																.add(GroupLayout.TRAILING, jButtonAdd, 0, 0,
																		Short.MAX_VALUE)
																.add(GroupLayout.TRAILING, jButtonEdit,
																		GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.add(GroupLayout.TRAILING, jButtonDelete,
																		GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.add(GroupLayout.TRAILING, jButtonModify,
																		GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
																		Short.MAX_VALUE)
																.add(GroupLayout.TRAILING, jButtonInsertGroup,
																		GroupLayout.PREFERRED_SIZE, 95,
																		GroupLayout.PREFERRED_SIZE))
												.add(jButtonSaveAsGroup, GroupLayout.PREFERRED_SIZE, 110,
														GroupLayout.PREFERRED_SIZE)).addContainerGap()).add(
						GroupLayout.TRAILING, jPanelHeader, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
						Short.MAX_VALUE));

		// Gives all nine buttons one common width so the right-hand column lines up.
		layout.linkSize(new Component[] { jButtonAdd, jButtonCancel, jButtonDelete, jButtonEdit, jButtonHelp,
				jButtonInsertGroup, jButtonModify, jButtonOK, jButtonSaveAsGroup }, GroupLayout.HORIZONTAL);

		// Header on top; below it the table fills the height beside the button column, whose
		// stretchable gap (at least 72) pushes OK, Help and Cancel to the bottom.
		layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.LEADING).add(
				layout.createSequentialGroup().add(jPanelHeader, GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addPreferredGap(    LayoutStyle.RELATED)
						.add(
								layout.createParallelGroup(GroupLayout.LEADING).add(
										layout.createSequentialGroup().add(jButtonAdd).addPreferredGap(LayoutStyle.RELATED)
												.add(jButtonEdit).addPreferredGap(LayoutStyle.RELATED).add(
														jButtonDelete).add(18, 18, 18).add(jButtonModify)
												.addPreferredGap(    LayoutStyle.RELATED).add(
														jButtonInsertGroup).addPreferredGap(LayoutStyle.RELATED).add(
														jButtonSaveAsGroup).addPreferredGap(
														LayoutStyle.RELATED, 72, Short.MAX_VALUE).add(jButtonOK)
												.addPreferredGap(    LayoutStyle.RELATED).add(
														jButtonHelp).addPreferredGap(LayoutStyle.RELATED).add(
														jButtonCancel)).add(
										jScrollPane1, GroupLayout.DEFAULT_SIZE, 333, Short.MAX_VALUE)).addContainerGap()));

		pack();
	}

	/**
	 * Prompts only when the event list differs: when adding, any event at all; when editing, any
	 * mismatch found by equalsCompositeEvents. Header edits alone close without a prompt.
	 */
	private void jButtonCancelActionPerformed(final ActionEvent evt) {
		if ((cmpStd == null && !model.cmpStd.isEmpty()) || (cmpStd != null && !cmpStd.equalsCompositeEvents(model.cmpStd))) {
			if (JOptionPane.showConfirmDialog(this, "Discard changes to event list?", getTitle(),
					JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return;
			}
		}
		dispose();
	}

	private void jButtonHelpActionPerformed(final ActionEvent evt) {
		FrameRensaza.openHelp("dialogcmpstd.html");
	}

	/**
	 * On a validation failure a warning is shown and the dialog stays open so the user can correct
	 * the input.
	 */
	private void jButtonOKActionPerformed(final ActionEvent evt) {
		// get header fields
		try {
			panelHdr.validateFields(db, cmpStd);
			model.validateCSU();
		} catch (final InvalidFieldException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}

		// The age-scale flag is read from the panel at OK time rather than from model.isAgeScale.
		final boolean isAgeScale = panelHdr.isAgeScale();

		try {
			// An existing standard is updated in place when it shares the dialog's db or its own
			// database is connected. A workspace standard with a disconnected database is instead
			// added to db as a new standard, keeping a copy of its audit.
			if (cmpStd != null) {
				// source/destination standards both linked
				// to the same database?
				if (cmpStd.getDatabase() == db || cmpStd.getDatabase().isConnected())
					cmpStd.update(model.stdName, model.minAge, model.maxAge, model.topCSU, model.baseCSU,
							isAgeScale, model.cmpStd);
				else { // add to database
					// cmpStdAdded is set only on the two add paths and stays null after an
					// in-place update.
					cmpStdAdded = db.addCompositeStandard(model.stdName, model.minAge, model.maxAge,
							model.topCSU, model.baseCSU, isAgeScale, model.cmpStd, new Audit(db, cmpStd.getDatabase(),
									cmpStd.getAudit()));
				}

			} else {
				cmpStdAdded = db.addCompositeStandard(model.stdName, model.minAge, model.maxAge, model.topCSU,
						model.baseCSU, isAgeScale, model.cmpStd, null);
			}
			// Commits only after the update or add succeeds. An SQLException rolls back; the other
			// failures just report, leaving the dialog open without setOK.
			db.commit();
			// Observers of the edited standard are told after the commit, so they see the saved
			// state.
			if (cmpStd != null)
				cmpStd.notifyObservers();
			setOK();
		} catch (final IllegalStateException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
		} catch (final InvalidFieldException ife) {
			JOptionPane.showMessageDialog(this, ife.getMessage(), getTitle(), JOptionPane.WARNING_MESSAGE);
		} catch (final SBException sbe) {
			SB.showStackError("Error", sbe);
		} catch (final SQLException sql) {
			db.doRollback();
			FrameRensaza.showStackError("SQL Error", sql, db);
		}
	}

	/**
	 * Opens the event dialog with no builder. On OK the new builder is appended, the list is
	 * re-sorted by CSU, and the row holding the new builder is selected.
	 */
	private void jButtonAddActionPerformed(final ActionEvent evt) {
		try {
			final DialogCmpStdEvent dialog = new DialogCmpStdEvent(this, true, db, null, panelHdr
					.isAgeScale());
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if (dialog.isOK()) {
				model.cmpStd.add(dialog.builder);
				// Re-sorting keeps the working list in CSU order through EventCompareCSU(false),
				// so the new event lands among its neighbours rather than at the end.
				Collections.sort(model.cmpStd, new EventCompareCSU(false));
				sorter.fireTableDataChanged();
				sorter.reallocateIndexes();
				// Looks up the builder's new list position after the sort and maps it through
				// getIndexOf to pick the row to select.
				final int index = sorter.getIndexOf(model.cmpStd.indexOf(dialog.builder));
				jTableCmpStd.getSelectionModel().setSelectionInterval(index, index);

			}
		} catch (final RuntimeException re) {
			SB.showStackError("", re);
		}
	}

	/**
	 * Needs exactly one selected row, whose builder is passed to the event dialog. On OK the list
	 * is re-sorted because the CSU may have changed; on cancel the same view row is re-selected.
	 */
	private void jButtonEditActionPerformed(final ActionEvent evt) {
		if (jTableCmpStd.getSelectedRowCount() != 1) {
			JOptionPane.showMessageDialog(this, "Select one row to edit", getTitle(),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		int index;
		final int selectedRow = jTableCmpStd.getSelectedRow();
		// The view row is mapped through the sorter, so the right builder is edited even when the
		// table is sorted by a column.
		final CompositeStandardEvent.Builder toEdit = model.cmpStd.get(sorter.getIndexOf(selectedRow));
		try {
			final DialogCmpStdEvent dialog = new DialogCmpStdEvent(this, true, db, toEdit, panelHdr
					.isAgeScale());
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if (dialog.isOK()) {
				Collections.sort(model.cmpStd, new EventCompareCSU(false));
				sorter.fireTableDataChanged();
				sorter.reallocateIndexes();
				index = sorter.getIndexOf(model.cmpStd.indexOf(dialog.builder));
			} else {
				index = selectedRow;
			}
			jTableCmpStd.getSelectionModel().setSelectionInterval(index, index);
		} catch (final RuntimeException re) {
			SB.showStackError("", re);
		}
	}

	/**
	 * The event is ignored and passed on as null, because the edit handler only uses the current
	 * selection.
	 */
	private void jTableCmpStdMouseClicked(final MouseEvent evt) {
		if (evt.getClickCount() > 1)
			jButtonEditActionPerformed(null);

	}

	/**
	 * Builders are gathered first and then removed by object, because removing by index in a loop
	 * would shift the list. For example, after removing list item 2, the builder that was at 5
	 * would sit at 4.
	 */
	private void jButtonDeleteActionPerformed(final ActionEvent evt) {
		int[] sel = jTableCmpStd.getSelectedRows();
		if (sel.length == 0) {
			JOptionPane.showMessageDialog(this, "No row(s) selected", getTitle(),
					JOptionPane.WARNING_MESSAGE);
			return;
		}
		final List<CompositeStandardEvent.Builder> toRemove = new LinkedList<CompositeStandardEvent.Builder>();
		for (int i = 0; i < sel.length; i++)
			toRemove.add(model.cmpStd.get(sorter.getIndexOf(sel[i])));
		for (final CompositeStandardEvent.Builder ev : toRemove) {
			model.cmpStd.remove(ev);
		}
		sorter.reallocateIndexes();
		sorter.fireTableDataChanged();
	}

	/**
	 * Applies the units dialog's reFactor to the panel's top and base CSU texts and to every
	 * event's CSU. The header bounds change only when both fields are non-empty, while min and max
	 * age keep their model values.
	 */
	private void jButtonModifyActionPerformed(final ActionEvent evt) {

		final DialogCmpStdUnits dialog = new DialogCmpStdUnits(this, true);

		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		if (dialog.isOK) {
			// The panel texts are read directly, so values typed but not yet validated are scaled
			// and written back to the model.
			final String topString = panelHdr.getTopCSUString();
			final String baseString = panelHdr.getBaseCSUString();
			if (!topString.isEmpty() && !baseString.isEmpty()) {
				double top = Double.parseDouble(topString);
				top = dialog.reFactor(top);

				double base = Double.parseDouble(baseString);
				base = dialog.reFactor(base);

				model.updateFields(model.stdName, model.minAge, model.maxAge, top, base,
						model.isAgeScale);
				panelHdr.setFields();
			}
			// Every event is rescaled by the same factor, so the list order is kept and no re-sort
			// is needed.
			for (final CompositeStandardEvent.Builder event : model.cmpStd) {
				event.csu(dialog.reFactor(event.getCSU()));
			}
			sorter.reallocateIndexes();
			sorter.fireTableDataChanged();
		}
	}

	/**
	 * Adds events for the taxa of a chosen group through model.importTaxa, which returns the count
	 * added. The count decides which message is shown, and the finally block restores the cursor
	 * even when no group was chosen.
	 */
	private void jButtonInsertGroupActionPerformed(final ActionEvent evt) {
		try {
			final DialogSelectGroup dialog = new DialogSelectGroup(this, true, db);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if (dialog.selection != null) {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				final TxGroup group = dialog.selection;
				// Copies the group's taxa into a new list before passing it to importTaxa.
				final LinkedList<Taxon> taxa = new LinkedList<Taxon>(db.getTxGroupTaxa(group));
				int nAdded = model.importTaxa(taxa, db);
				sorter.reallocateIndexes();
				sorter.fireTableDataChanged();
				if (nAdded > 0) {
					JOptionPane.showMessageDialog(this, "Number of events added: " + nAdded, getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(this, "No new events added.", getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
				}

			}
		} catch (final SQLException sql) {
			FrameRensaza.showStackError("SQL Error", sql, db);
		} catch (final RuntimeException re) {
			SB.showStackError("", re);
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Adds the taxa of the listed events to a chosen group. The restrict prompt appears only when
	 * some but not all rows are selected, and Cancel or closing the prompt aborts the handler.
	 */
	private void jButtonSaveAsGroupActionPerformed(final ActionEvent evt) {
		try {
			boolean restrict = false;
			final int[] sel = jTableCmpStd.getSelectedRows();
			if (jTableCmpStd.getSelectedRowCount() > 0 && jTableCmpStd.getSelectedRowCount() < jTableCmpStd.getRowCount()) {
				int opt = JOptionPane.showConfirmDialog(this, "Restrict to selected events only?", getTitle(),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
				if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION)
					return;
				if (opt == JOptionPane.YES_OPTION)
					restrict = true;
			}
			final DialogSelectGroup dialog = new DialogSelectGroup(this, true, db);
			dialog.setLocationRelativeTo(this);
			dialog.setVisible(true);
			if (dialog.selection != null) {
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				final TxGroup group = dialog.selection;
				final List<Taxon> toAdd = new LinkedList<Taxon>();
				CompositeStandardEvent.Builder ev;
				Taxon taxon;
				// Walks the list in its own order; when restricting, a position counts as selected
				// only if some selected view row maps to it through getIndexOf.
				for (int i = 0; i < model.getRowCount(); i++) {
					ev = model.cmpStd.get(i);
					if (restrict) {
						boolean selected = false;
						for (int ind = 0; ind < sel.length; ind++) {
							if (i == sorter.getIndexOf(sel[ind])) {
								selected = true;
								break;
							}
						}
						if (!selected)
							continue;
					}
					// Skips events with no taxon, taxa already queued, and taxa already in the
					// group by spec ID, so each taxon is added at most once.
					if ((taxon = ev.getEvent().getTaxon()) != null && !toAdd.contains(taxon)
							&& !group.isMember(taxon.getSpecID()))
						toAdd.add(taxon);
				}
				if (toAdd.isEmpty()) {
					JOptionPane.showMessageDialog(this, "No new taxa added to group: " + group.toString(),
							getTitle(), JOptionPane.INFORMATION_MESSAGE);
				} else {
					// Only a non-empty set of taxa changes the group; observers are told and the
					// change is committed before the count is reported.
					group.addTaxa(toAdd);
					group.notifyObservers();
					db.commit();
					JOptionPane.showMessageDialog(this, "Number of taxa added: " + toAdd.size(), getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
				}
			}
		} catch (final Exception ex) {
			SB.showStackError(ex.toString(), ex);
		} finally {
			this.setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	 * Seeds the working list from a well interpretation and names the standard after the well
	 * header. Each event's CSU is its LOC age at the sample depth, tracked into the min and max
	 * age.
	 */
	void loadWellEvents(final WellInterp interp) throws SQLException {
		panelHdr.setNameField(interp.getHeader().toString());
		final LOC loc = interp.getLOC();
		Double minAge = null;
		Double maxAge = null;
		for (final WellEvent event : interp.getEvents()) {
			double csu = 0.0;
			if (loc != null) {
				csu = loc.getAge(event.getSample().getDepth(), false);

				// Min and max track every LOC age, including non-positive ones that are then
				// replaced by depth as the CSU.
				if (minAge == null || csu < minAge)
					minAge = csu;
				if (maxAge == null || csu > maxAge)
					maxAge = csu;
			}
			// Falls back to the sample depth when no LOC exists or the age is not positive. For
			// example, depth 1500 with no LOC gives CSU 1500, and the model ages are left
			// unchanged.
			if (csu <= 0.0)
				csu = event.getSample().getDepth();
			final CompositeStandardEvent.Builder csEvent = new CompositeStandardEvent.Builder().event(
					event.getEvent()).csu(csu).type(event.getTypeObj());
			// Events are appended in interpretation order without a CSU sort.
			model.cmpStd.add(csEvent);
		}
		sorter.reallocateIndexes();
		sorter.fireTableDataChanged();
		// Model ages are overwritten only when some age was computed; setFields then shows the
		// result.
		if (minAge != null)
			model.minAge = SB.round(minAge, 2);
		if (maxAge != null)
			model.maxAge = SB.round(maxAge, 2);
		panelHdr.setFields();
	}

	private ButtonGroup buttonGroup1;

	private JButton jButtonAdd;

	private JButton jButtonCancel;

	private JButton jButtonDelete;

	private JButton jButtonEdit;

	private JButton jButtonHelp;

	private JButton jButtonInsertGroup;

	private JButton jButtonModify;

	private JButton jButtonOK;

	private JButton jButtonSaveAsGroup;

	private JPanel jPanelHeader;

	private JScrollPane jScrollPane1;

	/**
	 * Table whose model is sorter; its selected row numbers are view indexes, not positions in
	 * model.cmpStd.
	 */
	private JTable jTableCmpStd;

}
