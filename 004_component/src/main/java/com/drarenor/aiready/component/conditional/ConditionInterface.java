/*
 * Marks an interface whose implementations can be picked at runtime; condition() defaults to true.
 */
package com.drarenor.aiready.component.conditional;

/**
 * 條件判斷接口，用來在多個實現類別中篩選出不同邏輯執行
 *
 */
public interface ConditionInterface {

    /**
     * 判斷條件式是否為真
     *
     * @return true=條件式為真、false=條件式為偽
     */
    default boolean condition() {
        return true;
    }

}
