/*
 * Builds a Line type and an Order type at runtime, the Order with a plain property, a
 * script-defaulted property and a collection of lines, and registers both by name. It then creates
 * an order, switches on change tracking, edits the order and its lines, and prints the events and
 * modified properties. Finally it writes the order to JSON twice, in the object layout and in the
 * compact array layout. Each output is read back with the matching reader, printing a few values
 * of the copy.
 */
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObjectCollection;
import com.drarenor.aiready.smartcompute.torridity.json.DependencyObjectJson;
import com.drarenor.aiready.smartcompute.torridity.json.DependencyObjectJsonOptions;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.drarenor.aiready.smartcompute.torridity.metadata.TypeRegistry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/** The README's torridity example: types, an entity, change tracking and JSON. */
public class TorridityExample {
    public static void main(String[] args) throws Exception {
        DependencyObjectType line = new DependencyObjectType("Line");
        line.registerSimpleProperty("qty", Integer.class, 1, false);
        DependencyObjectType order = new DependencyObjectType("Order");
        order.registerSimpleProperty("no", String.class, null, false);
        // priority's default is the JavaScript expression base + 1, evaluated with base bound to
        // 4, giving 5.
        order.registerSimplePropertyWithScriptDefault("priority", Object.class, "javascript", "base + 1",
                new HashMap<>(Map.of("base", 4)), false);
        order.registerCollectionProperty("lines", line, null, false);
        TypeRegistry registry = new TypeRegistry();
        registry.register("Order", order);
        registry.register("Line", line);

        DependencyObject o = (DependencyObject) order.createInstance();
        // Sets _$_id to a fixed text so the printed JSON carries known ids on every run.
        o.set("_$_id", "order-1");
        o.set("no", "SO-1");
        System.out.println("priority (script default): " + o.get("priority"));
        o.setNew(false);                       // as if loaded: old values are recorded from now on
        // Creation leaves a new entity dirty; clearing it here makes the first edit below fire a
        // false -> true dirty event.
        o.setDirty(false);
        o.addDirtyChangeListener((was, now) -> System.out.println("dirty: " + was + " -> " + now));
        DependencyObjectCollection lines = (DependencyObjectCollection) o.get("lines");
        lines.addListChangedListener((type, index) -> System.out.println("list: " + type + " at " + index));
        // Recorded as a modified property with old value SO-1, since the order is no longer new.
        o.set("no", "SO-2");
        // addNew fires the list listener with ITEM_ADDED at index 0 and makes the line a child of
        // the order. The list change also records lines among the order's modified properties.
        DependencyObject item = lines.addNew();
        item.set("_$_id", "line-1");
        item.set("qty", "3");                  // converted to Integer
        System.out.println("modified: " + o.getModifiedProperties());

        // false writes the object layout and true the compact one with values by position.
        // readCompact finds the type through the registry from _type, while read is handed the
        // Order type directly.
        for (boolean compact : new boolean[] {false, true}) {
            DependencyObjectJsonOptions options = new DependencyObjectJsonOptions.Builder()
                    .typeRegistry(registry).compactArrayMode(compact).build();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DependencyObjectJson.write(o, out, options);
            System.out.println((compact ? "compact: " : "object:  ") + out);
            ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
            DependencyObject back = compact ? DependencyObjectJson.readCompact(in, options)
                    : DependencyObjectJson.read(in, order, options);
            DependencyObject backLine = ((DependencyObjectCollection) back.get("lines")).get(0);
            // A freshly read entity starts clean, so dirty prints false for both layouts.
            System.out.println("read back: no=" + back.get("no") + " priority=" + back.get("priority")
                    + " qty=" + backLine.get("qty") + " dirty=" + back.isDirty());
        }
    }
}
