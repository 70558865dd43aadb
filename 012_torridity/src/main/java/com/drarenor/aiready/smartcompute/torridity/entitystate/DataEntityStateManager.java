/*
 * Keeps, per property index, the first value an entity held before it was edited, and turns those
 * snapshots into ModifiedProperty entries paired with the current values. New entities are never
 * tracked: both reads and writes return early while isNew is true. clear drops all snapshots.
 */
package com.drarenor.aiready.smartcompute.torridity.entitystate;

import com.drarenor.aiready.smartcompute.torridity.core.DataEntityBase;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 仅在首次编辑时快照旧值，新建实体不记录
public class DataEntityStateManager implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DataEntityBase entity;
    private final Map<Integer, Object> oldValues = new LinkedHashMap<>();

    public DataEntityStateManager(DataEntityBase entity) {
        this.entity = entity;
    }

    /**
     * Returns true only for a recorded snapshot. Otherwise outOld gets the current value at index,
     * or null when the index is out of range, and false is returned. For a new entity outOld is
     * left unchanged.
     */
    public boolean tryGetOldValue(int index, Object[] values, Wrapper outOld) {
        if (entity.isNew()) {
            return false;
        }
        if (oldValues.containsKey(index)) {
            outOld.value = oldValues.get(index);
            return true;
        }
        outOld.value = values != null && index < values.length ? values[index] : null;
        return false;
    }

    public void setOldValue(int index, Object oldValue) {
        if (entity.isNew()) {
            return;
        }
        // putIfAbsent keeps the first value, so later edits never overwrite what the entity
        // originally held.
        oldValues.putIfAbsent(index, oldValue);
    }

    // 按属性序号输出变更列表
    public List<ModifiedProperty> getModifiedProperties(DependencyObjectType type, Object[] currentValues) {
        List<ModifiedProperty> list = new ArrayList<>();
        // Entries come out in the order they were first recorded. Indexes outside the type's
        // property count are skipped, and a missing current value is reported as null.
        for (Map.Entry<Integer, Object> entry : oldValues.entrySet()) {
            int idx = entry.getKey();
            if (idx < 0 || idx >= type.getAllProperties().size()) {
                continue;
            }
            Object oldVal = entry.getValue();
            Object newVal = currentValues != null && idx < currentValues.length ? currentValues[idx] : null;
            list.add(new ModifiedProperty(type.getPropertyAt(idx).getName(), oldVal, newVal));
        }
        return list;
    }

    public void clear() {
        oldValues.clear();
    }

    /** A manager for entity holding the same old values. */
    public DataEntityStateManager copyFor(DataEntityBase entity) {
        // The map is copied, but its values are shared with this manager.
        DataEntityStateManager copy = new DataEntityStateManager(entity);
        copy.oldValues.putAll(oldValues);
        return copy;
    }

    public boolean hasOldValue(int index) {
        return oldValues.containsKey(index);
    }

    /**
     * Out-parameter holder that tryGetOldValue writes into.
     */
    public static class Wrapper {
        public Object value;
    }
}
