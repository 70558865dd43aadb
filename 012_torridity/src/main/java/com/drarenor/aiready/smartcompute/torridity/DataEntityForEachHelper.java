/*
 * Walks a tree of entities by their metadata type and hands each level to a handler in post-order,
 * batching every entity found at the same property path. For a batch it gathers the non-null
 * complex-property values of all its DependencyObject entities and recurses into the complex type.
 * It then flattens all their collection items and recurses into the item type. Last, it calls the
 * handler once for the batch itself. One mutable list of property names is shared through the
 * recursion as the current path, pushed before each descent and popped after it.
 */
package com.drarenor.aiready.smartcompute.torridity;

import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObjectCollection;
import com.drarenor.aiready.smartcompute.torridity.metadata.CollectionProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.ComplexProperty;
import com.drarenor.aiready.smartcompute.torridity.metadata.DataEntityType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

public class DataEntityForEachHelper {
	/**
	 * Set only by the static doForEach; a helper built with new and walked through the instance
	 * method visits the tree but calls nothing.
	 */
	private BiConsumer<Object, WorkItemArgs> workItem;

	/**
	 * A null entity becomes a batch holding one null: it yields no children but is still passed to
	 * the handler.
	 */
	public static void doForEach(BiConsumer<Object, WorkItemArgs> handler, Object dataEntity, DataEntityType dataEntityType) {
		doForEach(handler, new Object[] { dataEntity }, dataEntityType);
	}

	public static void doForEach(BiConsumer<Object, WorkItemArgs> handler, Object[] dataEntities, DataEntityType dataEntityType) {
		if (handler == null) {
			throw new IllegalArgumentException("handler is required");
		}
		DataEntityForEachHelper helper = new DataEntityForEachHelper();
		helper.workItem = handler;
		helper.doForEach(dataEntities, dataEntityType);
	}

	public void doForEach(Object[] dataEntities, DataEntityType dataEntityType) {
		// A null array or type ends the walk silently, so the handler is never called.
		if (dataEntities == null || dataEntityType == null) {
			return;
		}
		doForEachPrivate(asList(dataEntities), dataEntityType, new ArrayList<>());
	}

	/**
	 * Example: two orders with complex property customer and collection lines of 3 and 2 items
	 * give three handler calls, in this order: 2 customers with path "customer", 5 lines with path
	 * "lines", then the 2 orders with path "".
	 */
	private void doForEachPrivate(List<Object> dataEntities, DataEntityType dataEntityType, List<String> forEachStack) {
		for (ComplexProperty cp : dataEntityType.getComplexProperties()) {
			List<Object> children = new ArrayList<>();
			for (Object entity : dataEntities) {
				if (entity instanceof DependencyObject) {
					Object child = ((DependencyObject) entity).getValue(cp);
					if (child != null) {
						children.add(child);
					}
				}
			}
			// When no entity in the batch has a value, that subtree and its handler call are
			// skipped.
			if (!children.isEmpty()) {
				forEachStack.add(cp.getName());
				doForEachPrivate(children, cp.getComplexType(), forEachStack);
				// The pop keeps the shared list equal to the current batch's path; without it
				// names would leak into sibling paths.
				forEachStack.remove(forEachStack.size() - 1);
			}
		}

		for (CollectionProperty colp : dataEntityType.getCollectionProperties()) {
			List<Object> children = new ArrayList<>();
			for (Object entity : dataEntities) {
				if (entity instanceof DependencyObject) {
					Object val = ((DependencyObject) entity).getValue(colp);
					// Any value that is not a DependencyObjectCollection, including null, adds
					// nothing.
					if (val instanceof DependencyObjectCollection) {
						children.addAll((DependencyObjectCollection) val);
					}
				}
			}
			if (!children.isEmpty()) {
				forEachStack.add(colp.getName());
				doForEachPrivate(children, colp.getItemType(), forEachStack);
				forEachStack.remove(forEachStack.size() - 1);
			}
		}

		// The path is copied because the shared list keeps changing after the handler returns.
		WorkItemArgs args = new WorkItemArgs(dataEntities.toArray(), dataEntityType, new ArrayList<>(forEachStack));
		if (workItem != null) {
			// The handler's first argument is this helper, not an entity.
			workItem.accept(this, args);
		}
	}

	private static List<Object> asList(Object[] array) {
		List<Object> list = new ArrayList<>();
		if (array != null) {
			Collections.addAll(list, array);
		}
		return list;
	}

	/**
	 * Data for one handler call: the batch of entities, their type, and the property names leading
	 * to them.
	 */
	public static class WorkItemArgs {
		private final Object[] dataEntities;
		private final DataEntityType dataEntityType;
		private final List<String> forEachStack;

		public WorkItemArgs(Object[] dataEntities, DataEntityType dataEntityType, List<String> forEachStack) {
			this.dataEntities = dataEntities;
			this.dataEntityType = dataEntityType;
			this.forEachStack = forEachStack;
		}

		public Object[] getDataEntities() {
			return dataEntities;
		}

		public DataEntityType getDataEntityType() {
			return dataEntityType;
		}

		/**
		 * Joins names with dots, e.g. ["lines", "product"] gives "lines.product"; the root batch
		 * gives "".
		 */
		public String getForEachStack() {
			if (forEachStack == null || forEachStack.isEmpty()) {
				return "";
			}
			return String.join(".", forEachStack);
		}

		/**
		 * Returns the stored list itself, so changes made through it show up in later
		 * getForEachStack results.
		 */
		public List<String> getForEachStackItems() {
			return forEachStack;
		}
	}
}
