/*
 * Keeps a typed list of DependencyObject items in which each single-item change is checked,
 * reported and recorded. A mutation validates the item, notifies changing listeners (which can
 * abort it), snapshots the list once into the owner's old values, changes the underlying
 * ArrayList, re-points the item's parent, marks this list and an entity parent dirty, then
 * notifies changed listeners. The parent object is shared with the items and cascaded by
 * setParent, while setOwner ties the list to one property slot of its owner for old-value
 * recording.
 */
package com.drarenor.aiready.smartcompute.torridity.dependency;

import com.drarenor.aiready.smartcompute.torridity.core.ChangeCancelledException;
import com.drarenor.aiready.smartcompute.torridity.core.DataEntityBase;
import com.drarenor.aiready.smartcompute.torridity.core.IDisposable;
import com.drarenor.aiready.smartcompute.torridity.core.ListChangeType;
import com.drarenor.aiready.smartcompute.torridity.core.ListChangedListener;
import com.drarenor.aiready.smartcompute.torridity.core.ListChangingListener;
import com.drarenor.aiready.smartcompute.torridity.core.ObjectWithParent;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.drarenor.aiready.smartcompute.torridity.util.ValidationUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

// 轻量 DependencyObject 集合，保持 parent 级联与脏状态传播能力
public class DependencyObjectCollection extends ArrayList<DependencyObject> implements ObjectWithParent, IDisposable, Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Declared item type; ensureItemValid accepts an item only if its type is assignable to this
     * one. It is final and serialized, unlike the owner link and the listeners.
     */
    private final DependencyObjectType itemDependencyObjectType;
    private transient DependencyObject owner;
    /**
     * Property slot of owner that holds this list; together with owner it decides whether
     * recordOldStateBeforeChange does anything.
     */
    private transient Integer ownerPropertyIndex;

    @JsonIgnore
    private transient List<ListChangingListener> listChangingListeners = new CopyOnWriteArrayList<>();
    @JsonIgnore
    private transient List<ListChangedListener> listChangedListeners = new CopyOnWriteArrayList<>();
    /**
     * Object that every item points at as its parent; ensureItemValid and detachParent compare it
     * by reference.
     */
    private transient Object parent;
    /**
     * Set by any mutation and cleared only by resetDirty; it is serialized while parent and owner
     * are not.
     */
    private boolean dirty;

    public DependencyObjectCollection(DependencyObjectType itemDependencyObjectType) {
        ValidationUtils.notNull(itemDependencyObjectType, "itemDependencyObjectType is required");
        this.itemDependencyObjectType = itemDependencyObjectType;
    }

    public DependencyObjectCollection(List<DependencyObject> list, DependencyObjectType itemDependencyObjectType, Object owner) {
        // super(list) copies the items without validation, events or dirty marking, then setParent
        // points each copied item at owner. Owner and its property index stay unset, so no old
        // value is recorded until setOwner is called.
        super(list);
        ValidationUtils.notNull(itemDependencyObjectType, "itemDependencyObjectType is required");
        this.itemDependencyObjectType = itemDependencyObjectType;
        setParent(owner);
    }

    /**
     * Both links are needed for old-value snapshots; the owner also becomes the parent of the list
     * and of every item in it.
     */
    public void setOwner(DependencyObject owner, int propertyIndex) {
        this.owner = owner;
        this.ownerPropertyIndex = propertyIndex;
        setParent(owner);
    }

    public DependencyObjectType getItemDependencyObjectType() {
        return itemDependencyObjectType;
    }

    public DependencyObject getOwner() {
        return owner;
    }

    public Integer getOwnerPropertyIndex() {
        return ownerPropertyIndex;
    }

    public void addListChangingListener(ListChangingListener listener) {
        listChangingListeners.add(listener);
    }

    public void addListChangedListener(ListChangedListener listener) {
        listChangedListeners.add(listener);
    }

    public void removeListChangingListener(ListChangingListener listener) {
        listChangingListeners.remove(listener);
    }

    public void removeListChangedListener(ListChangedListener listener) {
        listChangedListeners.remove(listener);
    }

    /**
     * Adds items one at a time with the same steps as add. Returns true even for an empty list,
     * and items added before an invalid one stay in the list.
     */
    public boolean addList(List<DependencyObject> list) {
        ValidationUtils.notNull(list, "list is required");
        for (DependencyObject item : list) {
            ensureItemValid(item);
            // The changing event comes before the snapshot and the insert, so a listener that
            // cancels leaves both the list and the old value untouched.
            fireListChanging(ListChangeType.ITEM_ADDED, size());
            recordOldStateBeforeChange();
            boolean added = super.add(item);
            if (added) {
                attachParent(item);
                markDirty();
                fireListChanged(ListChangeType.ITEM_ADDED, size() - 1);
            }
        }
        return true;
    }

    @Override
    public boolean add(DependencyObject dependencyObject) {
        ensureItemValid(dependencyObject);
        fireListChanging(ListChangeType.ITEM_ADDED, size());
        recordOldStateBeforeChange();
        boolean added = super.add(dependencyObject);
        if (added) {
            attachParent(dependencyObject);
            markDirty();
            // The reported index is the new last slot: with two items before the call, the event
            // carries 2.
            fireListChanged(ListChangeType.ITEM_ADDED, size() - 1);
        }
        return added;
    }

    @Override
    public void add(int index, DependencyObject element) {
        ensureItemValid(element);
        fireListChanging(ListChangeType.ITEM_ADDED, index);
        recordOldStateBeforeChange();
        // ArrayList rejects an index outside 0..size with IndexOutOfBoundsException, but only
        // after the changing event and the old-value snapshot have already run.
        super.add(index, element);
        attachParent(element);
        markDirty();
        fireListChanged(ListChangeType.ITEM_ADDED, index);
    }

    @Override
    public DependencyObject remove(int index) {
        fireListChanging(ListChangeType.ITEM_DELETED, index);
        recordOldStateBeforeChange();
        DependencyObject removed = super.remove(index);
        // Only clears the parent if the item still points at this collection's parent.
        detachParent(removed);
        markDirty();
        fireListChanged(ListChangeType.ITEM_DELETED, index);
        return removed;
    }

    @Override
    public boolean remove(Object o) {
        // The index is looked up first so listeners get the position. indexOf and super.remove
        // both use equals, so the first equal element is the one removed.
        int idx = indexOf(o);
        if (idx < 0) {
            return false;
        }
        fireListChanging(ListChangeType.ITEM_DELETED, idx);
        recordOldStateBeforeChange();
        boolean removed = super.remove(o);
        if (removed && o instanceof DependencyObject) {
            detachParent((DependencyObject) o);
            markDirty();
            fireListChanged(ListChangeType.ITEM_DELETED, idx);
        }
        return removed;
    }

    @Override
    public void clear() {
        fireListChanging(ListChangeType.RESET, -1);
        recordOldStateBeforeChange();
        // Parents are cleared before super.clear because the items can no longer be reached
        // afterwards. RESET events carry index -1.
        for (DependencyObject item : this) {
            detachParent(item);
        }
        super.clear();
        markDirty();
        fireListChanged(ListChangeType.RESET, -1);
    }

    /**
     * The bulk and predicate forms go item by item through add and remove, so each item is
     * checked and gets its parent, its events and the old-value snapshot.
     */
    @Override
    public boolean addAll(Collection<? extends DependencyObject> c) {
        for (DependencyObject item : c) {
            add(item);
        }
        return !c.isEmpty();
    }

    @Override
    public boolean addAll(int index, Collection<? extends DependencyObject> c) {
        int i = index;
        for (DependencyObject item : c) {
            add(i++, item);
        }
        return !c.isEmpty();
    }

    @Override
    public boolean removeIf(Predicate<? super DependencyObject> filter) {
        boolean removed = false;
        for (Iterator<DependencyObject> it = iterator(); it.hasNext(); ) {
            if (filter.test(it.next())) {
                it.remove();
                removed = true;
            }
        }
        return removed;
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return removeIf(c::contains);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return removeIf(item -> !c.contains(item));
    }

    @Override
    public DependencyObject set(int index, DependencyObject element) {
        ensureItemValid(element);
        fireListChanging(ListChangeType.ITEM_CHANGED, index);
        recordOldStateBeforeChange();
        DependencyObject old = super.set(index, element);
        // The replaced item is detached before the new one is attached, so putting the same item
        // back into its own slot still leaves it with this parent.
        detachParent(old);
        attachParent(element);
        markDirty();
        fireListChanged(ListChangeType.ITEM_CHANGED, index);
        return old;
    }

    public DependencyObject addNew() {
        // The new instance goes through add, so it is type-checked, gets this collection's parent
        // and fires the usual events.
        DependencyObject obj = (DependencyObject) itemDependencyObjectType.createInstance();
        add(obj);
        return obj;
    }

    private void ensureItemValid(DependencyObject item) {
        if (item == null) {
            throw new IllegalArgumentException("item is null");
        }
        if (!itemDependencyObjectType.isAssignableFrom(item.getDependencyObjectType())) {
            throw new IllegalArgumentException("item type mismatch");
        }
        // An item whose parent is already this collection's parent is accepted; any other non-null
        // parent is refused.
        if (item.getParent() != null && item.getParent() != parent) {
            throw new IllegalArgumentException("实体已绑定其他父节点");
        }
    }

    private void attachParent(DependencyObject item) {
        if (item != null) {
            item.setParent(parent);
            // Flags the item's parent as changed, which the cascade in setParent does not do.
            item.setParentChanged(true);
        }
    }

    private void detachParent(DependencyObject item) {
        if (item != null && item.getParent() == parent) {
            item.setParent(null);
        }
    }

    private void fireListChanging(ListChangeType changeType, int index) {
        List<ListChangingListener> listeners;
        // Listeners are copied before the loop so that a listener can add or remove listeners
        // while it is being notified.
        synchronized (listChangingListeners) {
            listeners = new ArrayList<>(listChangingListeners);
        }
        for (ListChangingListener listener : listeners) {
            try {
                listener.onListChanging(changeType, index);
            } catch (ChangeCancelledException ex) {
                // A ChangeCancelledException is rethrown unchecked, aborting the mutation in
                // progress before the list is touched.
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }

    private void fireListChanged(ListChangeType changeType, int index) {
        List<ListChangedListener> listeners;
        synchronized (listChangedListeners) {
            listeners = new ArrayList<>(listChangedListeners);
        }
        for (ListChangedListener listener : listeners) {
            listener.onListChanged(changeType, index);
        }
    }

    private void markDirty() {
        this.dirty = true;
        // The dirty flag spreads to an entity parent unless that entity is still initializing, so
        // loading items does not mark the entity as edited.
        if (parent instanceof DataEntityBase) {
            DataEntityBase entity = (DataEntityBase) parent;
            if (!entity.isInitializing()) {
                entity.setDirty(true);
            }
        }
    }

    public boolean isDirty() {
        return this.dirty;
    }

    public void resetDirty() {
        this.dirty = false;
    }

    @Override
    public Object getParent() {
        return parent;
    }

    @Override
    public void setParent(Object parent) {
        // The new parent is pushed to every non-null item, overwriting whatever parent each item
        // had.
        if (parent == this) {
            throw new IllegalArgumentException("不能将自身设置为父级");
        }
        this.parent = parent;
        for (DependencyObject item : this) {
            if (item != null) {
                item.setParent(parent);
            }
        }
    }

    @Override
    public Object getParentId() {
        if (parent instanceof DataEntityBase) {
            return ((DataEntityBase) parent).getOid();
        }
        return null;
    }

    @Override
    public void dispose() {
        clear();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields come back null after deserialization, so the listener lists are
        // rebuilt. The owner links are cleared and must be set again with setOwner, and parent
        // also stays null.
        this.listChangingListeners = new CopyOnWriteArrayList<>();
        this.listChangedListeners = new CopyOnWriteArrayList<>();
        this.owner = null;
        this.ownerPropertyIndex = null;
    }

    private void recordOldStateBeforeChange() {
        // Without both owner links there is nowhere to store a snapshot.
        if (owner == null || ownerPropertyIndex == null) {
            return;
        }
        // Only the first change per property is kept. For a list [a, b], adding c records [a, b];
        // a later remove of a finds the old value present and keeps [a, b].
        if (owner.hasOldValue(ownerPropertyIndex)) {
            return;
        }
        // A copy is stored because the list itself is about to change.
        owner.recordOldValue(ownerPropertyIndex, new ArrayList<>(this));
    }
}
