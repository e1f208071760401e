/*
 * Builds a Swing panel that puts a placeholder text field above a tree pane, and turns keys typed
 * in that field into filter updates on a JTree whose model is a FilteredTreeModel. prepare creates
 * the FilteredTreeHelper that doUpdateFilter, cleanup and the jump listeners read the tree and
 * filter through, so it has to run before any of them. Either setupTreeWithFilterField overload
 * creates the text field and stores the target, and the field's listeners then call the target's
 * doUpdateFilter(false). The arrow keys move focus between field and tree. prevFilterText holds
 * the last applied text so unchanged input can be skipped.
 */
package de.selsaren.lib.gui.tree.filter;

import de.selsaren.lib.gui.PlaceholderTextField;
import de.selsaren.lib.gui.tree.AbstractTreeModelFilter;
import de.selsaren.lib.gui.tree.FilteredTreeHelper;
import de.selsaren.lib.gui.tree.FilteredTreeModel;
import de.selsaren.lib.gui.tree.TreeModelFilter;
import de.selsaren.lib.gui.tree.hierarchyfilter.HierarchicalTreeModelAdapter;
import de.selsaren.lib.log.QFLogger;
import de.selsaren.lib.option.KeyOption;
import de.selsaren.lib.option.edit.KeyOptionEdit;
import de.selsaren.lib.tree.ReturnFromTraversalException;
import de.selsaren.lib.tree.Traversal;
import de.selsaren.lib.tree.TraversalCallback;
import de.selsaren.lib.tree.TreeAdapter;
import de.selsaren.lib.tree.TreeUtil;
import de.selsaren.lib.util.Misc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.MatteBorder;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * This class provides a standardised GUI to filter trees the same way everywhere.
 */
@Accessors(chain = true)
public class FilteredTreeGUIHelper {

  /**
   * Each log call in this class is guarded by a level check, so the detail builder is only created
   * when the logger level reaches 7 or 9.
   */
  private static final QFLogger logger=new QFLogger("de.selsaren.lib.gui.tree.filter.FilteredTreeGUIHelper");

  /**
   * Replaced by every setup call; the listeners read this field when an event arrives, so they act
   * on whichever text field is current.
   */
  @Getter
  @Setter
  protected PlaceholderTextField  filterTextField;
  /**
   * Null until prepare or the setter runs; getFilter and doUpdateFilter then do nothing, while
   * cleanup and the jump listeners require it to be set.
   */
  @Getter
  @Setter
  private FilteredTreeHelper      treeHelper;

  /**
   * Receives doUpdateFilter(false) from the key listeners and from setFilterText; both setup
   * methods assign it.
   */
  @Getter
  @Setter
  private IFilteredTreeTextfieldTarget filterTarget;

  /**
   * Last text that doUpdateFilter applied to the filter; it is reset to the empty string whenever
   * the filter is removed or the text is empty.
   */
  @Getter
  @Setter
  private String                  prevFilterText  ="";

  /**
   * Listeners
   */
  @Getter
  private KeyListener jumpToFilterListener=new JumpToFilterListener();

  /**
   * Flags
   */
  @Getter
  @Setter
  protected boolean searchFlag=false;
  /**
   * When true, doUpdateFilter selects row 0 after filtering if the tree has rows and no selection.
   */
  @Getter
  @Setter
  protected boolean selectRootAfterSearchFlag=true;

  /**
   * Used to prepare a JTree with a filter.
   */
  public void prepare(JTree tree, TreeAdapter treeAdapter, AbstractTreeModelFilter treeFilter, @Nullable TreeCellRenderer renderer) {
    if(logger.level>=7)logger.lvlBuild(7, "prepare(JTree,TreeAdapter,AbstractTreeModelFilter,TreeCellRenderer)", 140)
    .addDetail("tree", tree)
    .addDetail("adapter", treeAdapter)
    .addDetail("treeFilter", treeFilter)
    .addDetail("renderer", renderer)
    .log();

    // Each call replaces any earlier helper; a null renderer is passed on unchanged.
    treeHelper=new FilteredTreeHelper(tree, treeAdapter, treeFilter);
    treeHelper.setTreeNodeRenderer(renderer);
    treeHelper.prepareTree();
  }

  /**
   * Used to create a Tree with the Standard-TextField.
   */
  public JPanel setupTreeWithFilterField(IFilteredTreeTextfieldTarget target, JComponent treePane, String placeholder, String name, String toolTipText,
      boolean withShortCut) {
    if(logger.level>=7)logger.lvlBuild(7, "setupTreeWithFilterField(IFilteredTreeTextfieldTarget,JComponent,String,String,String,boolean)", 164)
    .addDetail("target", target)
    .addDetail("treePane", treePane)
    .addDetail("placeholder", placeholder)
    .addDetail("name", name)
    .addDetail("tooltip", toolTipText)
    .addDetail("withShortCut", withShortCut)
    .log();

    // Stores the target and creates a new text field; the returned wrapper is the field itself
    // unless createWrapperPanel is overridden.
    JComponent wrapper=initialiseFilterTextField(target, placeholder, name, toolTipText);

    JPanel treePanel=new JPanel();
    treePanel.setLayout(new BorderLayout());
    // The filter component sits at the top and the tree pane takes all remaining space in the
    // centre.
    treePanel.add(wrapper, BorderLayout.NORTH);
    treePanel.add(treePane, BorderLayout.CENTER);

    if(withShortCut){
      // The shortcut comes from the default search key option.
      KeyStroke k=KeyOptionEdit.getKeyStrokeForData(KeyOption.DEFVAL_KEYSTROKE_SEARCH_SYSTEM);

      // WHEN_IN_FOCUSED_WINDOW makes the shortcut fire wherever focus is inside the window, not
      // only inside this panel.
      treePanel.registerKeyboardAction(e -> {
        filterTextField.requestFocusInWindow();
      }, k, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    return treePanel;
  }

  /**
   * Creates a panel with the filter text field above the given tree pane.
   */
  public JPanel setupTreeWithFilterField(final IFilteredTreeTextfieldTarget filterTarget, final JComponent treePane,
      final String positionInOptions,
      final String name, final String tooltip, final boolean border, final boolean physicalKeys) {
    if (logger.level >= 7)
      logger
          .lvlBuild(7,
              "setupTreeWithFilterField(IFilteredTreeTextfieldTarget,JComponent,String,String,String,boolean,boolean)",
              156)
          .addDetail("target", filterTarget)
          .addDetail("treePane", treePane)
          .addDetail("placeholder", positionInOptions)
          .addDetail("name", name)
          .addDetail("tooltip", tooltip)
          .addDetail("withBorder", border)
          .addDetail("withShortCut", physicalKeys)
          .log();

    // Unlike the other overload, this builds the field inline, so overrides of createWrapperPanel,
    // initialiseKeyListeners and initialiseTextfieldBorder are not used here; the
    // positionInOptions argument becomes the placeholder text.
    this.filterTarget = filterTarget;
    filterTextField = new PlaceholderTextField();
    filterTextField.setPlaceholder(positionInOptions);
    filterTextField.setName(name);
    filterTextField.addKeyListener(new FilterTextFieldListener());
    filterTextField.setToolTipText(tooltip);
    AbstractBorder border0;
    // With a border, the field gets grey one-pixel lines on top, left and right with padding
    // inside; without, it gets only a one-pixel bottom line in the disabled-text colour.
    if (border) {
      MatteBorder matteBorder = BorderFactory.createMatteBorder(1, 1, 0, 1, new Color(150, 150, 150));
      Border right = BorderFactory.createEmptyBorder(1, 2, 2, 0);
      border0 = new CompoundBorder(matteBorder, right);
    } else {
      Color c = filterTextField.getDisabledTextColor();
      border0 = BorderFactory.createMatteBorder(0, 0, 1, 0, c);
    }
    filterTextField.setBorder(border0);
    // Each field gets its own JumpToTreeListener, so its stored caret position belongs to that
    // field only.
    JumpToTreeListener jumpToTreeListener = new JumpToTreeListener();
    filterTextField.addKeyListener(jumpToTreeListener);

    JPanel panel = new JPanel();
    panel.setLayout(new BorderLayout());
    panel.add(filterTextField, BorderLayout.NORTH);
    panel.add(treePane, BorderLayout.CENTER);

    if (physicalKeys) {
      // This overload reads its shortcut from the "option.isearch" resource rather than the
      // default search key option.
      KeyStroke stroke = KeyOptionEdit.getKeyStrokeForResource("option.isearch");
      panel.registerKeyboardAction(new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent e) {
          if (logger.level >= 7)
            logger
                .lvlBuild(7,
                    "setupTreeWithFilterField(IFilteredTreeTextfieldTarget,JComponent,String,String,String,boolean,boolean).ActionListener.actionPerformed(ActionEvent)",
                    190)
                .addDetail("actionEvent", e)
                .log();
          filterTextField.requestFocusInWindow();
        }
      }, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
    }
    return panel;
  }

  /**
   * Initialise the filter text field
   */
  private JComponent initialiseFilterTextField(IFilteredTreeTextfieldTarget target, String placeholder, String name, String toolTipText) {
    if(logger.level>=7)logger.lvlBuild(7, "initialiseFilterTextField(IFilteredTreeTextfieldTarget,String,String,String)", 185)
    .addDetail("target", target)
    .addDetail("placeholder", placeholder)
    .addDetail("name", name)
    .addDetail("tooltip", toolTipText)
    .log();

    // target
    filterTarget=target;

    // filter text field
    filterTextField=new PlaceholderTextField();
    filterTextField.setPlaceholder(placeholder);
    filterTextField.setName(name);
    filterTextField.setToolTipText(toolTipText);

    // wrapper panel
    JComponent wrapper=createWrapperPanel();

    // key listeners
    initialiseKeyListeners();

    // border of text field
    initialiseTextfieldBorder();
    // The wrapper is created before the listeners and border are set; with the default
    // createWrapperPanel the returned component is the same field they are applied to.
    return wrapper;
  }

  /**
   * Add specific key listeners to the filter textfield
   */
  protected void initialiseKeyListeners() {
    // Calling this more than once on the same field adds duplicate listeners, and each key release
    // would then run the filter once per copy.
    if(logger.level>=7)logger.lvlBuild(7, "initialiseKeyListeners()", 201).log();
    // filter
    filterTextField.addKeyListener(new FilterTextFieldListener());
    // jump
    filterTextField.addKeyListener(new JumpToTreeListener());
  }

  /**
   * Gives the field lines on top, left and right, none at the bottom, plus inner padding.
   */
  protected void initialiseTextfieldBorder() {
    if(logger.level>=7)logger.lvlBuild(7, "initialiseTextfieldBorder()", 208).log();
    // Unset, the line takes the look and feel's colour of disabled text.
    Color borderColor=UIManager.getColor("FilteredTextField.borderColor");
    // The colour is looked up in UIManager on each call, so a look and feel can provide it under
    // "FilteredTextField.borderColor".
    Border matteBorder=BorderFactory.createMatteBorder(1, 1, 0, 1, borderColor!=null ? borderColor : filterTextField.getDisabledTextColor());
    Border emptyBorder=BorderFactory.createEmptyBorder(1, 2, 2, 0);//top,left,bottom,right
    // The matte line is the outer border and the empty padding the inner one.
    filterTextField.setBorder(new CompoundBorder(matteBorder, emptyBorder));
  }

  /**
   * @return a panel, which represents the filter
   */
  protected JComponent createWrapperPanel() {
    if(logger.level>=7)logger.lvlBuild(7, "createWrapperPanel()", 217).log();
    // Subclasses may return a panel that contains the field; whatever is returned is placed above
    // the tree.
    return filterTextField;
  }

  /**
   * Registers the key listener on the tree that jumps back to the filter field.
   */
  public void registerTreeListeners(JTree tree) {
    if(logger.level>=7)logger.lvlBuild(7, "registerTreeListeners(JTree)", 231).addDetail("tree", tree).log();
    // Removing first keeps repeated calls on the same tree from stacking the listener; AWT ignores
    // removing an absent listener and adding a null one, so after cleanup this registers nothing.
    tree.removeKeyListener(jumpToFilterListener);
    tree.addKeyListener(jumpToFilterListener);
  }

  /**
   * @return the TreeModelFilter
   */
  public TreeModelFilter getFilter() {
    // Null before prepare has run.
    if(treeHelper==null) return null;
    return treeHelper.getFilter();
  }

  /**
   * Update the Filter if necessary
   */
  public void doUpdateFilter(boolean removeFilter, JTree tree, boolean expandAll) {
    if(logger.level>=7)
      logger.lvlBuild(7, "doUpdateFilter(boolean,JTree,boolean)", 266).addDetail("doReset", removeFilter)
      .addDetail("tree", tree)
      .addDetail("expandAfterSearch", expandAll)
      .dumpStack();

    // Without a helper there is neither tree filter nor model to update.
    if(getTreeHelper()==null){
      if(logger.level>=9)
        logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 268).add("No helper").log();
      return;
    }

    // --- NO FILTER PRESENT -> LEAVE METHOD ---
    FilterTextTreeModelFilter filter=(FilterTextTreeModelFilter)getTreeHelper().getFilter();
    // The cast above requires the helper's filter to be a FilterTextTreeModelFilter; a null filter
    // leaves nothing to update.
    if(filter==null){
      if(logger.level>=9)
        logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 273).add("No filter").log();
      return;
    }
    // Read before the reset below, because the reset changes whether the filter is active.
    boolean oldWasActive=filter.isActive();
    if(logger.level>=9)
      logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 277).add("isActive",oldWasActive).log();
    // --- RESET ONLY AND NO FILTER ACTIVE -> CLEAR FILTER TEXT AND LEAVE ---
    if(removeFilter&&!oldWasActive){
      if(logger.level>=9)
        logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 281).add("No active filter to reset, so leave.").log();
      // Removal with no active filter only clears the field and prevFilterText; the tree is not
      // refreshed.
      filterTextField.setText("");
      prevFilterText="";
      return;
    }

    // check whether the filter text has changed
    String text=getFilterTextField().getText();
    if(logger.level>=9)
      logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 288).add("txt",text).add("prevFilterText",prevFilterText).log();
    // Skips work only when not removing, something was applied before, and the text is the same:
    // previous "abc" with text "abc" returns here, but previous "" with text "" goes on to reset.
    if(!(removeFilter||Misc.emptyOrNull(prevFilterText))&&prevFilterText.equals(text)){
      if(logger.level>=9)
        logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 291).add("No filter change.").log();
      // nothing to do
      return;
    }

    // Requires the tree's model to be a FilteredTreeModel.
    FilteredTreeModel model=(FilteredTreeModel)tree.getModel();

    // reset first
    filter.reset();
    // Every update first returns the tree to its unfiltered state and refreshes it, so a new text
    // is always applied to the full tree rather than to the earlier result.
    model.maybeUpdateFilter();
    filter.fireFilterChanged();
    tree.treeDidChange();

    // A new text is applied only when not removing and the text is non-empty; otherwise the else
    // branch clears the field.
    if(!(removeFilter||Misc.emptyOrNull(text))){
      filter.setFilterText(text);

      // update tree
      model.maybeUpdateFilter();
      filter.fireFilterChanged();

      // getRowCount is read on each pass, so rows added by expanding a node are visited too: with
      // 2 rows, expanding row 0 with 3 children raises the count to 5 and the loop continues into
      // them, expanding the whole filtered tree.
      if(expandAll){
        // expand after search
        for(int row=0; row<tree.getRowCount(); row++){
          tree.expandRow(row);
        }
      }

      tree.treeDidChange();
      // Updated only after the text has been applied, so the next call's comparison refers to what
      // the tree shows.
      prevFilterText=text;
    }else{
      // Reached on removal or empty text; clearing prevFilterText means the next non-empty text is
      // never skipped.
      filterTextField.setText("");
      prevFilterText="";
    }

    // select root
    if(selectRootAfterSearchFlag&&tree.isSelectionEmpty()&&tree.getRowCount()>0){
      // Selects the first visible row, which is the root when it is shown.
      tree.setSelectionRow(0);
    }

    // finish
    setSearchFlag(true);
    // Every call that gets past the early returns sets searchFlag and gives focus back to the
    // field.
    getFilterTextField().requestFocusInWindow();
    if(logger.level>=9)
      logger.lvlBuild(9, "doUpdateFilter(boolean,JTree,boolean)", 330).add("prevFilterText",prevFilterText).log();
  }

  /**
   * Returns the rows of expanded nodes in the order the filtered tree is traversed from its root,
   * as an unmodifiable list; an empty list when the model is not a FilteredTreeModel.
   */
  @NonNull
  public List<Integer> collectExpandedRowsFromHierarchicalFilter(JTree tree) {
    if(logger.level>=7)logger.lvlBuild(7, "collectExpandedRowsFromHierarchicalFilter(JTree)", 345).addDetail("tree", tree).log();

    if(!(tree.getModel() instanceof FilteredTreeModel))
      return Collections.emptyList();

    FilteredTreeModel model=(FilteredTreeModel)tree.getModel();
    ExpansionCollectorTraversal traversal=new ExpansionCollectorTraversal(tree);
    // The callback casts the traversal adapter to HierarchicalTreeModelAdapter, so the model's
    // filtered adapter must be one.
    TreeUtil.traverse(model.getFilteredTreeAdapter(), model.getRoot(), traversal);

    return Collections.unmodifiableList(traversal.getExpandedRows());
  }

  /**
   * Traversal callback that records, for each node visited, its row in the JTree when that row is
   * expanded.
   */
  protected class ExpansionCollectorTraversal
      implements TraversalCallback {

    /**
     * Filled in visiting order; nodes that are hidden or collapsed add nothing.
     */
    @NonNull
    @Getter
    protected final List<Integer> expandedRows=new ArrayList<>();

    protected final JTree tree;

    public ExpansionCollectorTraversal(JTree tree) {
      if(logger.level>=7)logger.lvlBuild(7, "ExpansionCollectorTraversal.ExpansionCollectorTraversal(JTree)", 585).addDetail("tree", tree).log();
      this.tree=tree;
    }

    /*
     * (non-Javadoc)
     * @see de.selsaren.lib.tree.TraversalCallback#nodeEntered(de.selsaren.lib.tree.Traversal)
     */

    @Override
    public boolean nodeEntered(Traversal traversal) throws ReturnFromTraversalException {
      if(logger.level>=7)logger.lvlBuild(7, "ExpansionCollectorTraversal.nodeEntered(Traversal)", 594).addDetail("traversal", traversal).log();

      Object node=traversal.getNode();
      HierarchicalTreeModelAdapter tma=(HierarchicalTreeModelAdapter)traversal.getAdapter();
      FilteredTreeModel model=(FilteredTreeModel)tree.getModel();
      // Without a model or tree the node is not recorded but the traversal goes on, as every path
      // here returns true.
      if(model==null||model.getTree()==null)
        return true;

      // Builds the path from the root to this node through the adapter so the JTree can find its
      // row.
      Object[] path=TreeUtil.getPath(tma, node);

      TreePath tp=new TreePath(path);

      // getRowForPath gives -1 when the node is not visible, and isExpanded(-1) is false, so such
      // nodes are skipped.
      int row=model.getTree().getRowForPath(tp);

      if(model.getTree().isExpanded(row))
        expandedRows.add(row);

      return true;
    }

    /*
     * (non-Javadoc)
     * @see de.selsaren.lib.tree.TraversalCallback#nodeExited(de.selsaren.lib.tree.Traversal)
     */
    @Override
    public void nodeExited(Traversal traversal) throws ReturnFromTraversalException {
      // Exiting a node only logs; all recording happens in nodeEntered.
      if(logger.level>=7)logger.lvlBuild(7, "ExpansionCollectorTraversal.nodeExited(Traversal)", 617).addDetail("traversal", traversal).log();
    }

  }

  /**
   * Clean up all listeners which are added to a textfield.
   */
  public void cleanup() {
    if(logger.level>=7)logger.lvlBuild(7, "cleanup()", 364).log();
    if(filterTextField!=null){
      // key listeners
      KeyListener[] kls=filterTextField.getKeyListeners();
      // Removes every key listener on the field, including any added outside this class.
      for(int i=0; i<kls.length; i++)
        filterTextField.removeKeyListener(kls[i]);

      // keys
      filterTextField.resetKeyboardActions();
    }

    // Keyboard actions registered on the panel, like the search shortcut, stay, since only the
    // field's are reset above; this line requires treeHelper to be set.
    getTreeHelper().getTree().removeKeyListener(jumpToFilterListener);

    // After this, registerTreeListeners adds nothing, since the listener is null.
    jumpToFilterListener=null;
    // The helper is cleaned last because the line above still reads the tree through it.
    getTreeHelper().cleanup();
  }

  /**
   * Set the filter text and update the filter.
   */
  public void setFilterText(String text) {
    // Ignored until a setup method has created the field.
    if(filterTextField==null)
      return;

    filterTextField.setText(text);
    // Asks the target to filter with the new text, never as a removal.
    filterTarget.doUpdateFilter(false);
  }

  /**
   * Handles when the user presses some keys while editing the filter text.
   */
  public class FilterTextFieldListener
      implements KeyListener {

    /**
     * Filters the tree when Enter is pressed or when a key that can change the text is released.
     */
    public FilterTextFieldListener() {
    if(logger.level>=7)logger.lvlBuild(7, "FilterTextFieldListener.FilterTextFieldListener()", 401).log();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyPressed(KeyEvent e) {
      if(logger.level>=7)
        logger.lvlBuild(7, "FilterTextFieldListener.keyPressed(KeyEvent)", 406).addDetail("e", e).log();

      // Enter is handled here on press and is excluded in keyReleased, so it triggers only one
      // update.
      if(e.getKeyCode()==KeyEvent.VK_ENTER){
        // consume enter key right here, so it isn't passed on to anything else.
        e.consume();

        // run filter asynchronously
        SwingUtilities.invokeLater(new Runnable() {

          @Override
          public void run() {
            // Runs later on the event dispatch thread, after the current key event has finished.
            filterTarget.doUpdateFilter(false);
          }
        });
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased(KeyEvent e) {
      if(logger.level>=7)
        logger.lvlBuild(7, "FilterTextFieldListener.keyReleased(KeyEvent)", 416).addDetail("e", e).log();
      int kc=e.getKeyCode();
      int mod=e.getModifiers();
      // Any key not listed, including Backspace, Delete and letters, runs the filter; Ctrl+F is
      // skipped only when Ctrl is the sole modifier. Backspace in an empty field still resets the
      // tree, because doUpdateFilter skips only when prevFilterText is non-empty.
      if(kc==KeyEvent.VK_ENTER||kc==KeyEvent.VK_TAB||kc==KeyEvent.VK_SHIFT||kc==KeyEvent.VK_CONTROL||kc==KeyEvent.VK_META
          ||kc==KeyEvent.VK_ALT||kc==KeyEvent.VK_WINDOWS||kc==KeyEvent.VK_ALT_GRAPH||kc==KeyEvent.VK_LEFT||kc==KeyEvent.VK_RIGHT
          ||kc==KeyEvent.VK_DOWN||kc==KeyEvent.VK_UP||kc==KeyEvent.VK_HOME||kc==KeyEvent.VK_END||kc==KeyEvent.VK_PAGE_DOWN
          ||kc==KeyEvent.VK_PAGE_UP||kc==KeyEvent.VK_INSERT||kc==KeyEvent.VK_PAUSE||kc==KeyEvent.VK_PRINTSCREEN
          ||kc==KeyEvent.VK_NUM_LOCK||kc==KeyEvent.VK_CAPS_LOCK||kc==KeyEvent.VK_ESCAPE
          ||(kc==KeyEvent.VK_F&&mod==KeyEvent.CTRL_MASK)){
        // navigation and modifier keys don't change the filter
      }else{
        // filter
        filterTarget.doUpdateFilter(false);
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyTyped(KeyEvent e) {
      if(logger.level>=7)
        logger.lvlBuild(7, "FilterTextFieldListener.keyTyped(KeyEvent)", 450).addDetail("e", e).log();
    }
  }

  /**
   * Moves the focus from the filter field to the tree on cursor down, or on cursor right when the caret doesn't move.
   */
  public class JumpToTreeListener
      implements KeyListener {

    public JumpToTreeListener() {
      if(logger.level>=7)logger.lvlBuild(7, "JumpToTreeListener.JumpToTreeListener()", 462).log();
    }

    /**
     * Caret position when the last key was pressed; -1 before any press.
     */
    private int lastPos=-1;

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyPressed(KeyEvent e) {
      if(logger.level>=7)
        logger.lvlBuild(7, "JumpToTreeListener.keyPressed(KeyEvent)", 476).addDetail("e", e).log();
      // Recorded on press, before the key moves the caret, so keyReleased can tell whether it
      // moved.
      int pos=filterTextField.getCaretPosition();
      lastPos=pos;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased(KeyEvent e) {
      if(logger.level>=7)
        logger.lvlBuild(7, "JumpToTreeListener.keyReleased(KeyEvent)", 485).addDetail("e", e).log();
      int pos=filterTextField.getCaretPosition();
      int keyCode=e.getKeyCode();

      // Right arrow jumps only when the caret could not move: text "ab" with caret at 2 stays at 2
      // and focus goes to the tree, while caret at 1 moves to 2 and stays in the field.
      if(keyCode==KeyEvent.VK_RIGHT){// pos wasn't changed
        if(pos==lastPos){
          getTreeHelper().getTree().requestFocusInWindow();
          e.consume();
        }
      }else if(keyCode==KeyEvent.VK_DOWN){
        // jump
        getTreeHelper().getTree().requestFocusInWindow();
        // Down always moves focus to the tree, wherever the caret is.
        e.consume();

      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyTyped(KeyEvent e) {
      if(logger.level>=7)
        logger.lvlBuild(7, "JumpToTreeListener.keyTyped(KeyEvent)", 507).addDetail("e", e).log();
    }

  }

  /**
   * Returns focus from the tree to the filter field when Up is pressed while the first row is
   * selected.
   */
  public class JumpToFilterListener
      implements KeyListener {

    /**
     * Selection taken when Up is pressed, compared with the selection on release.
     */
    protected int[] selectedRows;

    public JumpToFilterListener() {
      if(logger.level>=7)logger.lvlBuild(7, "JumpToFilterListener.JumpToFilterListener()", 521).log();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyPressed(KeyEvent e) {
      if(logger.level>=7)
        logger.lvlBuild(7, "JumpToFilterListener.keyPressed(KeyEvent)", 530).addDetail("e", e).log();
      if(e.getKeyCode()==KeyEvent.VK_UP&&getTreeHelper().getTree()!=null){
        // Null when the tree has no selection, which keyReleased treats as no jump.
        selectedRows=getTreeHelper().getTree().getSelectionRows();
      }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyReleased(KeyEvent e) {
      if(logger.level>=7)
        logger.lvlBuild(7, "JumpToFilterListener.keyReleased(KeyEvent)", 542).addDetail("e", e).log();
      if(e.getKeyCode()==KeyEvent.VK_UP){
        JTree tree=getTreeHelper().getTree();
        if(tree!=null&&selectedRows!=null&&selectedRows.length>0){
          int[] newRows=tree.getSelectionRows();
          if(newRows!=null&&newRows.length>0){
            // Jumps only when the first selected row was row 0 both before and after Up: going
            // from row 1 to row 0 stays in the tree, and the next Up moves to the field.
            if(selectedRows[0]==0&&newRows[0]==0){
              // inside tree -> jump to filter -> select filter
              filterTextField.requestFocusInWindow();
            }
          }
        }

      }
      // Cleared on every key release so a snapshot is never compared with a later key.
      selectedRows=null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void keyTyped(KeyEvent e) {
      // Typed keys only log; this listener reacts to press and release of Up.
      if(logger.level>=7)
        logger.lvlBuild(7, "JumpToFilterListener.keyTyped(KeyEvent)", 561).addDetail("e", e).log();
    }

  }
}
