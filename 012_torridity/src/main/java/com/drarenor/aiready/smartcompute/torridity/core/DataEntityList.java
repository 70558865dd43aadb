/*
 * An ArrayList of entities that manages each item's parent link and notifies listeners around
 * every change. A mutation validates the item and fires a changing event, which a listener can
 * veto by throwing ChangeCancelledException. It then marks the list and its parent entity dirty,
 * changes the list, sets or clears the item's parent, and fires a changed event. Adding an item
 * also marks it new. Bulk and predicate operations go through the single-item methods, and parent,
 * listeners and dirty are all transient.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

public class DataEntityList<T extends DataEntityBase> extends ArrayList<T> implements ObjectWithParent, Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient: after deserialization the list has no parent until setParent is called.
	 */
	private transient Object parent;
	@JsonIgnore
	private transient List<ListChangingListener> listChangingListeners = Collections.synchronizedList(new ArrayList<>());
	@JsonIgnore
	private transient List<ListChangedListener> listChangedListeners = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Set by markDirty, cleared by resetDirty and readObject.
	 */
	private transient boolean dirty;

	public DataEntityList() {
	}

	public DataEntityList(Object parent) {
		this.parent = parent;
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

	@Override
	public boolean add(T t) {
		ensureItemValid(t);
		// The event gets the index the item will take; a veto stops the add before dirty is marked
		// or anything changes.
		fireListChanging(ListChangeType.ITEM_ADDED, size());
		markDirty();
		boolean added = super.add(t);
		if (added) {
			// The item's parent becomes this list's parent, not the list itself, and the item is
			// marked new.
			attachParent(t);
			fireListChanged(ListChangeType.ITEM_ADDED, size() - 1);
		}
		return added;
	}

	@Override
	public void add(int index, T element) {
		ensureItemValid(element);
		fireListChanging(ListChangeType.ITEM_ADDED, index);
		markDirty();
		super.add(index, element);
		attachParent(element);
		fireListChanged(ListChangeType.ITEM_ADDED, index);
	}

	@Override
	public T remove(int index) {
		fireListChanging(ListChangeType.ITEM_DELETED, index);
		markDirty();
		T removed = super.remove(index);
		detachParent(removed);
		fireListChanged(ListChangeType.ITEM_DELETED, index);
		return removed;
	}

	@Override
	public boolean remove(Object o) {
		// A missing item returns false with no events and no dirty marking; indexOf matches by
		// equals.
		int idx = indexOf(o);
		if (idx < 0) {
			return false;
		}
		fireListChanging(ListChangeType.ITEM_DELETED, idx);
		markDirty();
		boolean removed = super.remove(o);
		if (removed && o instanceof DataEntityBase) {
			detachParent((DataEntityBase) o);
			fireListChanged(ListChangeType.ITEM_DELETED, idx);
		}
		return removed;
	}

	@Override
	public void clear() {
		// RESET carries index -1.
		fireListChanging(ListChangeType.RESET, -1);
		markDirty();
		// Parents are cleared while the items are still in the list.
		for (T item : this) {
			detachParent(item);
		}
		super.clear();
		fireListChanged(ListChangeType.RESET, -1);
	}

	/**
	 * The bulk and predicate forms go item by item through add and remove, so each item gets
	 * its parent and its events.
	 */
	@Override
	public boolean addAll(Collection<? extends T> c) {
		for (T t : c) {
			add(t);
		}
		// Any non-empty input returns true.
		return !c.isEmpty();
	}

	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		int i = index;
		for (T t : c) {
			// The index advances so items keep their order: inserting [a, b] at 1 into [x, y]
			// gives [x, a, b, y].
			add(i++, t);
		}
		return !c.isEmpty();
	}

	@Override
	public boolean removeIf(Predicate<? super T> filter) {
		boolean removed = false;
		for (Iterator<T> it = iterator(); it.hasNext(); ) {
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
	public T set(int index, T element) {
		ensureItemValid(element);
		fireListChanging(ListChangeType.ITEM_CHANGED, index);
		markDirty();
		T old = super.set(index, element);
		// The old item is detached before the new one is attached, so setting the same item again
		// leaves it attached and marked new.
		detachParent(old);
		attachParent(element);
		fireListChanged(ListChangeType.ITEM_CHANGED, index);
		return old;
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Each dirty item goes through setDirty(false), which also clears its old values; the parent's
	 * flag is left as it is.
	 */
	public void resetDirty() {
		dirty = false;
		for (T item : this) {
			if (item != null && item.isDirty()) {
				item.setDirty(false);
			}
		}
	}

	private void ensureItemValid(T item) {
		if (item == null) {
			throw new IllegalArgumentException("item is null");
		}
		// Items with no parent or with this list's parent are accepted, so the same item can be
		// added twice.
		if (item.getParent() != null && item.getParent() != parent) {
			throw new IllegalArgumentException("实体已绑定其他父节点");
		}
	}

	private void attachParent(T item) {
		if (item != null) {
			item.setParent(parent);
			item.setNew(true);
		}
	}

	private void detachParent(DataEntityBase item) {
		// The parent is cleared only if it still points at this list's parent.
		if (item != null && item.getParent() == parent) {
			item.setParent(null);
		}
	}

	private void fireListChanging(ListChangeType changeType, int index) {
		// The copy is taken under the list's lock, so a listener may add or remove listeners.
		for (ListChangingListener listener : new ArrayList<>(listChangingListeners)) {
			try {
				listener.onListChanging(changeType, index);
			} catch (ChangeCancelledException ex) {
				// The veto surfaces as an unchecked RuntimeException, so the list method aborts
				// and later listeners do not run.
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
	}

	private void fireListChanged(ListChangeType changeType, int index) {
		for (ListChangedListener listener : new ArrayList<>(listChangedListeners)) {
			listener.onListChanged(changeType, index);
		}
	}

	@Override
	public Object getParent() {
		return parent;
	}

	@Override
	public void setParent(Object parent) {
		// Every item gets the new parent without the check that add applies.
		this.parent = parent;
		for (T item : this) {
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

	private void markDirty() {
		dirty = true;
		// The list's own flag is always set; the parent entity is marked only when it is not
		// initializing.
		if (parent instanceof DataEntityBase && !((DataEntityBase) parent).isInitializing()) {
			((DataEntityBase) parent).setDirty(true);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Listeners start empty and dirty false; parent stays null because it is transient.
		in.defaultReadObject();
		this.listChangingListeners = Collections.synchronizedList(new ArrayList<>());
		this.listChangedListeners = Collections.synchronizedList(new ArrayList<>());
		this.dirty = false;
	}
}
