package de.selsaren.lib.gui.tree;

import java.util.Vector;

/**
 * A new filter starts inactive and of hierarchy type. The type string decides which traversal,
 * adapter and renderer FilteredTreeContextFactory creates.
 */
public abstract class AbstractTreeModelFilter implements TreeModelFilter {

    public static final String FILTER_TYPE_HIERARCHY = "hierarchy";
    public static final String FILTER_TYPE_FLAT = "flat";

    /**
     * Is this filter active
     */
    private boolean active;
    /**
     * The type of this filter
     */
    private String type;
    /**
     * A list of listeners
     */
    private Vector<TreeModelFilterListener> listeners;

    /**
     * New instance; constructor of this {@link AbstractTreeModelFilter}
     */
    public AbstractTreeModelFilter() {
        this.active = false;
        this.type = AbstractTreeModelFilter.FILTER_TYPE_HIERARCHY;
        this.listeners = new Vector<TreeModelFilterListener>();
    }

    /**
     * @return is this a flat filter?
     */
    public boolean isFlatFilter() {
        // A null or unknown type string makes both this and isHierarchyFilter false, and the
        // factory methods then return null.
        return AbstractTreeModelFilter.FILTER_TYPE_FLAT.equals(getType());
    }

    /**
     * @return is this a hierarchy filter?
     */
    public boolean isHierarchyFilter() {
        return AbstractTreeModelFilter.FILTER_TYPE_HIERARCHY.equals(getType());
    }

    /**
     * @param l the listener to add
     */
    public void addTreeModelFilterListener(TreeModelFilterListener l) {
        // Vector keeps duplicates, so a listener added twice is notified twice. Callers remove a
        // listener before adding it again.
        this.listeners.addElement(l);
    }

    /**
     * @param l the listener to remove
     */
    public void removeTreeModelFilterListener(TreeModelFilterListener l) {
        this.listeners.removeElement(l);
    }

    /**
     * fire an {@link TreeModelFilterEvent}
     */
    public void fireFilterChanged() {
        // Listeners are called on a copy, so a listener that adds or removes listeners during its
        // callback does not disturb this loop. All listeners receive the same event object.
        Vector<TreeModelFilterListener> ls = (Vector<TreeModelFilterListener>) this.listeners.clone();
        TreeModelFilterEvent e = new TreeModelFilterEvent(this);

        for (int i = 0; i < ls.size(); i++) {
            ls.elementAt(i).filterChanged(e);
        }
    }

    /**
     * @return {@link AbstractTreeModelFilter#active}
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * @param active {@link AbstractTreeModelFilter#active}
     * @return this
     */
    public AbstractTreeModelFilter setActive(boolean active) {
        // Changing the flag fires no event. Callers call fireFilterChanged themselves.
        this.active = active;
        return this;
    }

    /**
     * @return {@link AbstractTreeModelFilter#type}
     */
    public String getType() {
        return this.type;
    }

    /**
     * @param type {@link AbstractTreeModelFilter#type}
     * @return this
     */
    public AbstractTreeModelFilter setType(String type) {
        this.type = type;
        return this;
    }

    /**
     * @return {@link AbstractTreeModelFilter#listeners}
     */
    public Vector<TreeModelFilterListener> getListeners() {
        // This is the live vector, not a copy.
        return this.listeners;
    }
}
