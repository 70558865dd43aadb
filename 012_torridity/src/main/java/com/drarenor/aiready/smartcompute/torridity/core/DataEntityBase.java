/*
 * Base for entities that tracks dirty and new flags, a parent link, per-property error collections
 * and three listener lists. Property notifications go through firePropertyChanging and
 * firePropertyChanged. Both are silenced between beginInit and endInit, and a changed value marks
 * the entity dirty. Clearing dirty resets the parent-changed flag, drops old values held by the
 * lazily created state manager and, for DependencyObject instances, resets nested dirty flags. The
 * transient listener holders are rebuilt after deserialization and in clone.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.entitystate.DataEntityStateManager;
import com.drarenor.aiready.smartcompute.torridity.entitystate.ModifiedProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.DataEntityType;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class DataEntityBase implements ObjectWithParent, Cloneable, Serializable, SupportStateManagement {
	private static final long serialVersionUID = 1L;

	@JsonIgnore
	private transient PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	@JsonIgnore
	private transient List<PropertyChangingListener> propertyChangingListeners = new CopyOnWriteArrayList<>();
	@JsonIgnore
	private transient List<DirtyChangeListener> dirtyChangeListeners = new CopyOnWriteArrayList<>();
	@JsonIgnore
	private DataEntityStateManager stateManager;
	@JsonIgnore
	private Map<String, BusinessRuleExceptionCollection> errorInfos = new HashMap<>();
	private boolean dirty;
	/**
	 * A newly constructed entity counts as new.
	 */
	private boolean isNew = true;
	private boolean isParentChanged;
	/**
	 * While true, both fire methods return at once: no listeners run and dirty is not set.
	 */
	private boolean initializing;
	@JsonIgnore
	private Object parent;
	@JsonIgnore
	private Object attachDataObject;

	protected DataEntityBase() {
	}

	public abstract DataEntityType getDataEntityType();

	/** 属性变更监听 */
	public void addPropertyChangedListener(PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(listener);
	}

	public void removePropertyChangedListener(PropertyChangeListener listener) {
		propertyChangeSupport.removePropertyChangeListener(listener);
	}

	/** 属性变更中监听 */
	public void addPropertyChangingListener(PropertyChangingListener listener) {
		propertyChangingListeners.add(listener);
	}

	public void removePropertyChangingListener(PropertyChangingListener listener) {
		propertyChangingListeners.remove(listener);
	}

	protected void firePropertyChanging(String propertyName, Object oldValue, Object newValue) {
		if (initializing) {
			return;
		}
		List<PropertyChangingListener> listeners;
		// The copy is taken under the list's monitor, which is also the lock of the synchronized
		// list used after deserialization, so a listener may add or remove listeners.
		synchronized (propertyChangingListeners) {
			listeners = new ArrayList<>(propertyChangingListeners);
		}
		for (PropertyChangingListener listener : listeners) {
			listener.onPropertyChanging(propertyName, oldValue, newValue);
		}
	}

	protected void firePropertyChanged(String propertyName, Object oldValue, Object newValue) {
		if (initializing) {
			return;
		}
		// Dirty is set only when the values differ by Objects.equals; PropertyChangeSupport itself
		// drops the event when both values are equal and non-null.
		if (!Objects.equals(oldValue, newValue)) {
			setDirty(true);
		}
		propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
	}

	/** 脏标记 */
	public void addDirtyChangeListener(DirtyChangeListener listener) {
		dirtyChangeListeners.add(listener);
	}

	public void removeDirtyChangeListener(DirtyChangeListener listener) {
		dirtyChangeListeners.remove(listener);
	}

	/**
	 * Called only from setDirty, and only when the flag really flips.
	 */
	protected void fireDirtyChanged(boolean oldValue, boolean newValue) {
		for (DirtyChangeListener listener : dirtyChangeListeners) {
			listener.onDirtyChanged(oldValue, newValue);
		}
	}

	public boolean isDirty() {
		return dirty;
	}

	/**
	 * Only a real flip has effects: true to false fires listeners and clears the parent-changed
	 * flag, old values and nested dirty flags, while false to false does nothing.
	 */
	public void setDirty(boolean dirty) {
		boolean old = this.dirty;
		this.dirty = dirty;
		if (old != dirty) {
			fireDirtyChanged(old, dirty);
			if (!dirty) {
				isParentChanged = false;
				clearOldValues();
				resetChildDirtyFlags();
			}
		}
	}

	public boolean isNew() {
		return isNew;
	}

	public void setNew(boolean aNew) {
		boolean old = isNew;
		isNew = aNew;
		// Does not touch dirty; PropertyChangeSupport skips the event when the value is unchanged.
		propertyChangeSupport.firePropertyChange("isNew", old, aNew);
	}

	public boolean isParentChanged() {
		return isParentChanged;
	}

	public void setParentChanged(boolean parentChanged) {
		isParentChanged = parentChanged;
	}

	public boolean isInitializing() {
		return initializing;
	}

	protected DataEntityStateManager getStateManagerInternal() {
		if (stateManager == null) {
			stateManager = new DataEntityStateManager(this);
		}
		return stateManager;
	}

	/**
	 * A flag, not a counter: with nested begin/end pairs, initializing ends at the first endInit.
	 */
	public void beginInit() {
		initializing = true;
	}

	public void endInit() {
		initializing = false;
	}

	public BusinessRuleExceptionCollection getPropertyExceptions(String propertyName) {
		// The first lookup stores an empty collection, so merely reading makes tryGetExceptions
		// return a value.
		return errorInfos.computeIfAbsent(propertyName == null ? "" : propertyName, k -> new BusinessRuleExceptionCollection());
	}

	public Optional<Map<String, BusinessRuleExceptionCollection>> tryGetExceptions() {
		if (errorInfos.isEmpty()) {
			return Optional.empty();
		}
		// The map copy is unmodifiable but shallow: the collections inside are the entity's own.
		return Optional.of(Map.copyOf(errorInfos));
	}

	public void clearErrors() {
		errorInfos.clear();
	}

	@Override
	@JsonIgnore
	public Object getParent() {
		return parent;
	}

	@Override
	public void setParent(Object parent) {
		// Only direct self-reference is refused; the parent may be any object, including null.
		if (parent == this) {
			throw new IllegalArgumentException("不能将自身设置为父级");
		}
		this.parent = parent;
	}

	@Override
	public Object getParentId() {
		// Only an entity parent has an id here; a list or any other parent gives null.
		if (parent instanceof DataEntityBase) {
			return ((DataEntityBase) parent).getOid();
		}
		return null;
	}

	public abstract Object getInnerOid();

	public abstract Object getOid();

	public Object getAttachDataObject() {
		return attachDataObject;
	}

	public void setAttachDataObject(Object attachDataObject) {
		this.attachDataObject = attachDataObject;
	}

	@Override
	public DataEntityBase clone() {
		try {
			// super.clone copies fields shallowly, so parent, attachDataObject and the flags are
			// shared or copied as they are.
			DataEntityBase clone = (DataEntityBase) super.clone();
			// The copy gets its own listener holders, errors and old values; listeners are not
			// carried over.
			clone.propertyChangeSupport = new PropertyChangeSupport(clone);
			clone.propertyChangingListeners = new CopyOnWriteArrayList<>();
			clone.dirtyChangeListeners = new CopyOnWriteArrayList<>();
			clone.errorInfos = new HashMap<>();
			errorInfos.forEach((name, errors) -> clone.errorInfos.put(name, errors.copy()));
			clone.stateManager = stateManager == null ? null : stateManager.copyFor(clone);
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Transient holders come back null from the stream and are rebuilt empty; errorInfos and
	 * stateManager are not transient and are read from the stream.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		this.propertyChangeSupport = new PropertyChangeSupport(this);
		this.propertyChangingListeners = Collections.synchronizedList(new ArrayList<>());
		this.dirtyChangeListeners = Collections.synchronizedList(new ArrayList<>());
	}

	@Override
	@JsonIgnore
	public List<ModifiedProperty> getModifiedProperties() {
		// Only DependencyObject entities report changes, by comparing the state manager's old
		// values with the current values.
		if (this instanceof DependencyObject) {
			DependencyObject dependencyObject = (DependencyObject) this;
			DependencyObjectType type = dependencyObject.getDependencyObjectType();
			return getStateManagerInternal().getModifiedProperties(type, dependencyObject.getValuesInternal());
		}
		return Collections.emptyList();
	}

	@Override
	public void clearOldValues() {
		// Does not create a manager when none exists.
		if (stateManager != null) {
			stateManager.clear();
		}
	}

	private void resetChildDirtyFlags() {
		if (this instanceof DependencyObject) {
			((DependencyObject) this).resetNestedDirty();
		}
	}
}
