/*
 * Abstract entity base that only redeclares getDataEntityType, so every subclass must supply its
 * metadata type.
 */
package com.drarenor.aiready.smartcompute.torridity.core;

import com.drarenor.aiready.smartcompute.torridity.metadata.DataEntityType;

public abstract class DataEntity extends DataEntityBase {
	@Override
	public abstract DataEntityType getDataEntityType();
}
