/*
 * Gives typed access to three named properties of a DependencyObject, a reference key, an oid and
 * a condition, by reading and writing them by name through the base get and set.
 */
package com.drarenor.aiready.smartcompute.torridity.dependency;

import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;

public class ReferToEntity extends DependencyObject {

    public static final String PROP_RTK = "RTK";
    public static final String PROP_ROID = "ROid";
    public static final String PROP_CONDITION = "Condition";

    public ReferToEntity(DependencyObjectType type) {
        super(type);
    }

    public String getRTK() {
        // Each getter casts the stored value to String, so a value of another type throws
        // ClassCastException.
        return (String) get(PROP_RTK);
    }

    public void setRTK(String rtk) {
        set(PROP_RTK, rtk);
    }

    public String getROid() {
        return (String) get(PROP_ROID);
    }

    public void setROid(String roid) {
        set(PROP_ROID, roid);
    }

    public String getCondition() {
        return (String) get(PROP_CONDITION);
    }

    public void setCondition(String condition) {
        set(PROP_CONDITION, condition);
    }
}
