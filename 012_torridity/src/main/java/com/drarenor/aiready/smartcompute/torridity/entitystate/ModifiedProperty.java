package com.drarenor.aiready.smartcompute.torridity.entitystate;

// 表示单个属性的变化快照
public record ModifiedProperty(String name, Object oldValue, Object newValue) {}
