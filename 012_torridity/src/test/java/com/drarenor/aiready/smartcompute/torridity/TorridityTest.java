/*
 * Exercises the torridity entity model: runtime-defined types with defaults, conversions, base
 * types and script defaults; change tracking with events, dirty flags and recorded old values; and
 * JSON in the object and compact layouts, plus Java serialization. Each test method gets freshly
 * built Address, Line and Order types and a registry holding them by name. A test that alters a
 * type therefore affects no other test. newOrder builds the shared fixture: order SO-1, due
 * 2024-01-02, in Paris, with one line of quantity 3.
 */
package com.drarenor.aiready.smartcompute.torridity;

import com.drarenor.aiready.smartcompute.torridity.core.ChangeCancelledException;
import com.drarenor.aiready.smartcompute.torridity.core.DataEntityList;
import com.drarenor.aiready.smartcompute.torridity.core.ListChangeType;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObject;
import com.drarenor.aiready.smartcompute.torridity.dependency.DependencyObjectCollection;
import com.drarenor.aiready.smartcompute.torridity.entitystate.ModifiedProperty;
import com.drarenor.aiready.smartcompute.torridity.json.DependencyObjectJson;
import com.drarenor.aiready.smartcompute.torridity.json.DependencyObjectJsonOptions;
import com.drarenor.aiready.smartcompute.torridity.json.DependencyObjectJsonOptions.UnknownFieldPolicy;
import com.drarenor.aiready.smartcompute.torridity.metadata.DependencyObjectType;
import com.drarenor.aiready.smartcompute.torridity.metadata.TypeRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TorridityTest {
    DependencyObjectType address;
    DependencyObjectType line;
    DependencyObjectType order;
    /**
     * A field initializer, so each test method starts from an empty registry that defineTypes
     * fills.
     */
    TypeRegistry registry = new TypeRegistry();

    @BeforeEach
    void defineTypes() {
        address = new DependencyObjectType("Address");
        address.registerSimpleProperty("city", String.class, null, false);
        line = new DependencyObjectType("Line");
        line.registerSimpleProperty("qty", Integer.class, 1, false);
        order = new DependencyObjectType("Order");
        order.registerSimpleProperty("no", String.class, null, false);
        order.registerSimpleProperty("status", String.class, "NEW", false);
        // With the extra false argument, secret is kept out of JSON: the layout tests expect its
        // value never to be written and to read back as the default hidden.
        order.registerSimpleProperty("secret", String.class, "hidden", false, false);
        order.registerSimpleProperty("due", LocalDate.class, null, false);
        // Default computed by JavaScript as base * 2 with base bound to 21, giving 42. The map is
        // a mutable HashMap copy of Map.of.
        order.registerSimplePropertyWithScriptDefault("priority", Integer.class, "javascript", "base * 2",
                new HashMap<>(Map.of("base", 21)), false);
        order.registerComplexProperty("addr", address, false);
        order.registerCollectionProperty("lines", line, null, false);
        // Each type is registered under its own name, which the compact reader looks up from
        // _type.
        for (DependencyObjectType t : List.of(address, line, order)) registry.register(t.getName(), t);
    }

    /**
     * The returned order is still new and dirty; tracking tests clear both flags before watching
     * changes.
     */
    DependencyObject newOrder() {
        DependencyObject o = (DependencyObject) order.createInstance();
        o.set("no", "SO-1");
        // Given as text; the setter converts it to LocalDate 2024-01-02.
        o.set("due", "2024-01-02");
        ((DependencyObject) o.get("addr")).set("city", "Paris");
        // addNew creates a line with the default qty 1; the text "3" is then converted to Integer
        // 3.
        lines(o).addNew().set("qty", "3");
        return o;
    }

    static DependencyObjectCollection lines(DependencyObject o) {
        return (DependencyObjectCollection) o.get("lines");
    }

    /**
     * Writes the value with Java serialization into memory and reads it back, giving a separate
     * copy built only from those bytes.
     */
    @SuppressWarnings("unchecked")
    static <T> T javaRoundTrip(T value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            return (T) in.readObject();
        }
    }

    @Nested
    class TypesAndEntities {
        @Test
        void entityGetsDefaultsConversionsAndCollections() {
            DependencyObject o = newOrder();
            assertEquals(36, ((String) o.get(DependencyObjectType.PRIMARY_KEY_NAME)).length());
            assertEquals("NEW", o.get("status"));
            // Script results may come back as any Number type, so intValue() makes the comparison
            // independent of what the engine returns.
            assertEquals(42, ((Number) o.get("priority")).intValue());
            assertEquals(LocalDate.of(2024, 1, 2), o.get("due"));
            assertEquals("Paris", ((DependencyObject) o.get("addr")).get("city"));
            // The complex child points back to its owner.
            assertSame(o, ((DependencyObject) o.get("addr")).getParent());
            DependencyObject item = lines(o).get(0);
            assertEquals(3, item.get("qty"));
            assertSame(o, item.getParent());
            // A second line created by addNew shows the registered qty default of 1.
            assertEquals(1, lines(o).addNew().get("qty"));
        }

        @Test
        void baseTypeSharesPropertiesAndLaterAdditionsReachLiveInstances() {
            DependencyObjectType special = new DependencyObjectType("SpecialOrder");
            special.registerBaseType(order);
            DependencyObject s = (DependencyObject) special.createInstance();
            assertEquals("NEW", s.get("status"));
            // Added to the base after s was created, yet s sees its default: base additions reach
            // live instances of derived types.
            order.registerSimpleProperty("channel", String.class, "web", false);
            assertEquals("web", s.get("channel"));
            assertTrue(order.isAssignableFrom(special));
            // an instance of the derived type fits a complex property of the base type
            DependencyObjectType holder = new DependencyObjectType("Holder");
            holder.registerComplexProperty("order", order, false);
            DependencyObject h = (DependencyObject) holder.createInstance();
            // An instance of a derived type is accepted on a property typed as the base, because
            // order.isAssignableFrom(special) holds.
            h.set("order", s);
            assertSame(s, h.get("order"));
        }

        @Test
        void invalidDefinitionsAndValuesAreRejected() {
            assertThrows(IllegalArgumentException.class, () -> new DependencyObjectType(" "));
            assertThrows(IllegalArgumentException.class, () -> order.registerCollectionProperty("x", null, null, false));
            // Re-registering the existing simple property no as a complex one is refused with
            // IllegalStateException. Replacing status with another simple property is allowed, as
            // replacingAMiddlePropertyKeepsEveryIndex shows.
            assertThrows(IllegalStateException.class, () -> order.registerComplexProperty("no", address, false));
            // With the last argument true, code takes its default C but cannot be set later:
            // o.set("code", "D") throws IllegalStateException.
            order.registerSimpleProperty("code", String.class, "C", true);
            DependencyObject o = newOrder();
            assertThrows(IllegalArgumentException.class, () -> o.set("missing", 1));
            assertThrows(IllegalStateException.class, () -> o.set("code", "D"));
            // Text that does not convert to Integer is refused rather than stored.
            assertThrows(IllegalArgumentException.class, () -> o.set("priority", "many"));
            assertThrows(IllegalArgumentException.class, () -> o.set("lines", "x"));
            assertThrows(IllegalArgumentException.class, () -> o.set("addr", line.createInstance()));
            // A names array and a values array of different lengths are refused.
            assertThrows(IllegalArgumentException.class, () -> o.set(new String[]{"no"}, new Object[]{"a", "b"}));
            // A collection accepts only items of its item type.
            assertThrows(IllegalArgumentException.class, () -> lines(o).add((DependencyObject) address.createInstance()));
            DependencyObject other = newOrder();
            // A line already owned by another order's collection cannot be added here.
            assertThrows(IllegalArgumentException.class, () -> lines(o).add(lines(other).get(0)));
        }

        @Test
        void primitiveBooleanPropertyTakesABoxedBoolean() {
            // Declared with primitive boolean.class, the property must still accept the boxed
            // Boolean that set receives.
            order.registerSimpleProperty("urgent", boolean.class, false, false);
            DependencyObject o = newOrder();
            o.set("urgent", Boolean.TRUE);
            assertEquals(true, o.get("urgent"));
        }

        @Test
        void cloneOfADerivedTypeKeepsItsPropertiesAndBase() {
            DependencyObjectType special = new DependencyObjectType("SpecialOrder");
            special.registerBaseType(order);
            special.registerSimpleProperty("badge", String.class, "gold", false);
            // The cloned type lists the same properties in the same order and keeps order as its
            // base. A property added to order afterwards therefore appears on copy's instances
            // too.
            DependencyObjectType copy = special.clone();
            List<String> names = new ArrayList<>();
            for (var p : special.getAllProperties()) names.add(p.getName());
            List<String> copyNames = new ArrayList<>();
            for (var p : copy.getAllProperties()) copyNames.add(p.getName());
            assertEquals(names, copyNames);
            assertTrue(order.isAssignableFrom(copy));
            order.registerSimpleProperty("channel", String.class, "web", false);
            assertEquals("web", ((DependencyObject) copy.createInstance()).get("channel"));
        }

        @Test
        void replacingAMiddlePropertyKeepsEveryIndex() {
            // Re-registering status, which sits between other properties, replaces it in place.
            // Each property's getIndexAtOwner must still equal its position, and the values of its
            // neighbours must stay readable.
            order.registerSimpleProperty("status", Integer.class, 0, false);
            for (int i = 0; i < order.getPropertyCount(); i++) {
                assertEquals(i, order.getPropertyAt(i).getIndexAtOwner(), order.getPropertyAt(i).getName());
            }
            DependencyObject o = newOrder();
            o.set("status", 7);
            assertEquals(7, o.get("status"));
            assertEquals("SO-1", o.get("no"));
            assertEquals(LocalDate.of(2024, 1, 2), o.get("due"));
            assertEquals(3, lines(o).get(0).get("qty"));
        }

        @Test
        void entityWithErrorsComesBackFromJavaSerialization() throws Exception {
            DependencyObject o = (DependencyObject) line.createInstance();
            o.set("qty", 4);
            // Messages are kept per property and rule and read back as "rule: message" text; they
            // must survive Java serialization with the key and value.
            o.getPropertyExceptions("qty").addMessage("rule1", "too many");
            DependencyObject back = javaRoundTrip(o);
            assertEquals(o.get(DependencyObjectType.PRIMARY_KEY_NAME), back.get(DependencyObjectType.PRIMARY_KEY_NAME));
            assertEquals(4, back.get("qty"));
            assertEquals(List.of("rule1: too many"), back.getPropertyExceptions("qty").getMessages());
        }

        @Test
        void deserializedTypeTakesListenersAndServesAsBase() throws Exception {
            // A type copied by Java serialization must still take listeners and serve as a base.
            // Registering note fires the listener once, with the type's new version, and reaches
            // instances of the derived type.
            DependencyObjectType back = javaRoundTrip(line);
            List<Integer> versions = new ArrayList<>();
            back.addStructureChangeListener((t, v) -> versions.add(v));
            DependencyObjectType bigLine = new DependencyObjectType("BigLine");
            bigLine.registerBaseType(back);
            back.registerSimpleProperty("note", String.class, "n", false);
            assertEquals(List.of(back.getVersion()), versions);
            assertEquals("n", ((DependencyObject) bigLine.createInstance()).get("note"));
        }

        @Test
        void missingScriptEngineOrFailingScriptStopsCreation() {
            // Registration with an unknown engine succeeds; the failure comes only when
            // createInstance evaluates the default, as IllegalStateException.
            order.registerSimplePropertyWithScriptDefault("bad", Object.class, "no-such-engine", "1", new HashMap<>(), false);
            assertThrows(IllegalStateException.class, order::createInstance);
            DependencyObjectType t = new DependencyObjectType("T");
            // undefinedName is not bound, so the script itself throws and creation fails with
            // IllegalStateException the same way.
            t.registerSimplePropertyWithScriptDefault("v", Object.class, "javascript", "undefinedName.x", new HashMap<>(), false);
            assertThrows(IllegalStateException.class, t::createInstance);
        }
    }

    @Nested
    class Tracking {
        @Test
        void changesFireEventsMarkDirtyAndRecordFirstOldValue() {
            DependencyObject o = newOrder();
            // Clearing both flags makes the order act as loaded; only from here are old values
            // recorded.
            o.setDirty(false);
            o.setNew(false);
            List<String> events = new ArrayList<>();
            o.addPropertyChangingListener((n, ov, nv) -> events.add("changing " + n + " " + ov + "->" + nv));
            o.addPropertyChangedListener(e -> events.add("changed " + e.getPropertyName()));
            o.addDirtyChangeListener((ov, nv) -> events.add("dirty " + nv));
            o.set("no", "SO-2");
            // Setting the value it already holds fires no events at all.
            o.set("no", "SO-2");
            o.set("no", "SO-3");
            // The dirty event fires once, between the first changing and changed events. The later
            // change fires none because the order is already dirty.
            assertEquals(List.of("changing no SO-1->SO-2", "dirty true", "changed no",
                    "changing no SO-2->SO-3", "changed no"), events);
            assertTrue(o.isDirty());
            // Only the first old value is kept: after SO-2 and SO-3 the recorded change still runs
            // from SO-1.
            assertEquals(List.of(new ModifiedProperty("no", "SO-1", "SO-3")), o.getModifiedProperties());
            // Clearing dirty also discards the recorded modifications and fires a dirty false
            // event.
            o.setDirty(false);
            assertTrue(o.getModifiedProperties().isEmpty());
            assertEquals("dirty false", events.get(events.size() - 1));
        }

        @Test
        void newEntitiesAndInitializationRecordNothing() {
            DependencyObject o = newOrder();
            assertTrue(o.isDirty());
            // A new entity is dirty yet records no modified properties.
            assertTrue(o.getModifiedProperties().isEmpty());
            o.setDirty(false);
            o.setNew(false);
            List<String> events = new ArrayList<>();
            o.addPropertyChangedListener(e -> events.add(e.getPropertyName()));
            // Between beginInit and endInit, set fires no events and leaves the entity clean.
            o.beginInit();
            o.set("no", "SO-9");
            o.endInit();
            assertTrue(events.isEmpty());
            assertFalse(o.isDirty());
        }

        @Test
        void listChangesFireEventsAndDirtyTheOwnerWithSnapshot() {
            DependencyObject o = newOrder();
            o.setDirty(false);
            o.setNew(false);
            DependencyObjectCollection col = lines(o);
            DependencyObject first = col.get(0);
            List<String> events = new ArrayList<>();
            col.addListChangingListener((type, idx) -> events.add("changing " + type + " " + idx));
            col.addListChangedListener((type, idx) -> events.add(type + " " + idx));
            DependencyObject added = col.addNew();
            col.remove(0);
            col.clear();
            // addNew reports index 1, after the existing line, and remove reports the removed
            // index 0. clear reports RESET with index -1; each change fires its changing event
            // first.
            assertEquals(List.of("changing ITEM_ADDED 1", "ITEM_ADDED 1", "changing ITEM_DELETED 0",
                    "ITEM_DELETED 0", "changing RESET -1", "RESET -1"), events);
            // Removed and cleared items lose their parent.
            assertNull(first.getParent());
            assertNull(added.getParent());
            assertTrue(o.isDirty() && col.isDirty());
            ModifiedProperty mp = o.getModifiedProperties().get(0);
            assertEquals("lines", mp.name());
            // The first list change records lines with a snapshot of the list before it, here just
            // the original line.
            assertEquals(List.of(first), mp.oldValue());
            o.setDirty(false);
            // Cleaning the owner also cleans its collection.
            assertFalse(col.isDirty());
        }

        @Test
        void cloneHasItsOwnValuesListenersErrorsAndOldValues() {
            DependencyObject o = newOrder();
            o.setDirty(false);
            o.setNew(false);
            List<String> events = new ArrayList<>();
            o.addPropertyChangedListener(e -> events.add(e.getPropertyName()));
            o.getPropertyExceptions("no").addMessage("rule1", "not allowed");
            o.set("no", "SO-2");
            // The clone takes values, errors and recorded old values but not listeners. Its later
            // changes stay apart from the original.
            DependencyObject c = (DependencyObject) o.clone();
            c.set("status", "DONE");
            // setMessages replaces the rule's messages on the clone only; the original keeps
            // "rule1: not allowed".
            c.getPropertyExceptions("no").setMessages("rule1", "changed");
            c.getPropertyExceptions("status").addMessage("rule2", "late");
            assertEquals("SO-2", c.get("no"));
            assertEquals("NEW", o.get("status"));
            assertEquals(List.of("no"), events);
            assertEquals(List.of("rule1: not allowed"), o.getPropertyExceptions("no").getMessages());
            assertEquals(List.of("rule1: changed"), c.getPropertyExceptions("no").getMessages());
            // tryGetExceptions gives an Optional of the per-property error map; the clone's status
            // error must not appear in the original's map.
            assertFalse(o.tryGetExceptions().orElseThrow().containsKey("status"));
            assertEquals(List.of(new ModifiedProperty("no", "SO-1", "SO-2")), o.getModifiedProperties());
            assertEquals(List.of(new ModifiedProperty("no", "SO-1", "SO-2"),
                    new ModifiedProperty("status", "NEW", "DONE")), c.getModifiedProperties());
        }

        @Test
        void bulkAndPredicateChangesOfAnEntityListGoThroughItsOverrides() {
            DependencyObject owner = newOrder();
            owner.setDirty(false);
            // A plain DataEntityList with an owner. addAll and removeIf must act like one add or
            // remove per item: parents set or cleared, owner dirtied and one event per item.
            DataEntityList<DependencyObject> list = new DataEntityList<>(owner);
            List<String> events = new ArrayList<>();
            list.addListChangedListener((type, idx) -> events.add(type + " " + idx));
            DependencyObject a = (DependencyObject) line.createInstance();
            DependencyObject b = (DependencyObject) line.createInstance();
            list.addAll(List.of(a, b));
            assertSame(owner, a.getParent());
            assertSame(owner, b.getParent());
            assertTrue(owner.isDirty() && list.isDirty());
            assertTrue(list.removeIf(x -> x == a));
            assertNull(a.getParent());
            assertEquals(List.of(b), list);
            // Two ITEM_ADDED events at 0 and 1 for the two items of addAll, then ITEM_DELETED at
            // a's index 0 from removeIf.
            assertEquals(List.of("ITEM_ADDED 0", "ITEM_ADDED 1", "ITEM_DELETED 0"), events);
        }

        @Test
        void bulkAndPredicateChangesOfACollectionGoThroughItsOverrides() {
            DependencyObject o = newOrder();
            o.setDirty(false);
            o.setNew(false);
            DependencyObjectCollection col = lines(o);
            DependencyObject first = col.get(0);
            List<String> events = new ArrayList<>();
            col.addListChangedListener((type, idx) -> events.add(type + " " + idx));
            DependencyObject added = (DependencyObject) line.createInstance();
            col.addAll(List.of(added));
            assertSame(o, added.getParent());
            assertTrue(o.isDirty());
            // The snapshot holds only the original line, taken before addAll changed the list.
            assertEquals(List.of(first), o.getModifiedProperties().get(0).oldValue());
            // addAll refuses an item of the wrong type just as add does.
            assertThrows(IllegalArgumentException.class, () -> col.addAll(List.of((DependencyObject) address.createInstance())));
            assertTrue(col.removeIf(x -> x == first));
            assertNull(first.getParent());
            assertEquals(List.of("ITEM_ADDED 1", "ITEM_DELETED 0"), events);
        }

        @Test
        void vetoedListChangeLeavesListUnchanged() {
            DependencyObject o = newOrder();
            o.setDirty(false);
            DependencyObjectCollection col = lines(o);
            // A changing listener that throws ChangeCancelledException vetoes the change before it
            // happens.
            col.addListChangingListener((type, idx) -> {
                throw new ChangeCancelledException("locked");
            });
            RuntimeException ex = assertThrows(RuntimeException.class, col::addNew);
            // The veto reaches the caller wrapped in another RuntimeException, with the
            // ChangeCancelledException as its cause.
            assertInstanceOf(ChangeCancelledException.class, ex.getCause());
            assertThrows(RuntimeException.class, () -> col.remove(0));
            // Both vetoed changes leave the single original line in place and the owner clean.
            assertEquals(1, col.size());
            assertFalse(o.isDirty());
        }
    }

    /** A value whose serialization waits until it is released. */
    public static class Slow {
        private final CountDownLatch inWrite;
        private final CountDownLatch release;

        Slow(CountDownLatch inWrite, CountDownLatch release) {
            this.inWrite = inWrite;
            this.release = release;
        }

        /**
         * The JSON writer calls this as the getter of a value property. It counts down inWrite so
         * the test knows a write is under way, then blocks until release opens.
         */
        public String getValue() throws InterruptedException {
            inWrite.countDown();
            release.await();
            return "v";
        }
    }

    @Nested
    class Json {
        /**
         * Options built on the shared registry. Unknown field names read under COLLECT are kept on
         * the options object itself, where getUnknownFields reads them.
         */
        DependencyObjectJsonOptions options(boolean compact, UnknownFieldPolicy policy) {
            return new DependencyObjectJsonOptions.Builder().typeRegistry(registry)
                    .compactArrayMode(compact).unknownFieldPolicy(policy).build();
        }

        String write(DependencyObject o, DependencyObjectJsonOptions opt) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DependencyObjectJson.write(o, out, opt);
            return out.toString(StandardCharsets.UTF_8);
        }

        static ByteArrayInputStream in(String json) {
            return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Checks the type, key and simple values, the nested address and line, that the line's
         * parent is the read order, and that a freshly read order is clean.
         */
        void assertSameOrder(DependencyObject o, DependencyObject back) {
            assertEquals(order, back.getDependencyObjectType());
            for (String p : List.of(DependencyObjectType.PRIMARY_KEY_NAME, "no", "status", "due")) {
                assertEquals(o.get(p), back.get(p), p);
            }
            assertEquals("Paris", ((DependencyObject) back.get("addr")).get("city"));
            assertEquals(3, lines(back).get(0).get("qty"));
            assertSame(back, lines(back).get(0).getParent());
            assertFalse(back.isDirty());
        }

        @Test
        void objectLayoutRoundTrip() throws IOException {
            DependencyObject o = newOrder();
            // A marker value that must never reach the JSON; reading restores the default hidden
            // instead.
            o.set("secret", "changed");
            DependencyObjectJsonOptions opt = options(false, UnknownFieldPolicy.ERROR);
            String json = write(o, opt);
            assertTrue(json.startsWith("{\"_type\":\"Order\""), json);
            assertFalse(json.contains("changed"), json);
            DependencyObject back = DependencyObjectJson.read(in(json), order, opt);
            assertSameOrder(o, back);
            assertEquals("hidden", back.get("secret"));
        }

        @Test
        void compactLayoutRoundTripSkipsNonSerializableSlots() throws IOException {
            DependencyObject o = newOrder();
            DependencyObjectJsonOptions opt = options(true, UnknownFieldPolicy.ERROR);
            String json = write(o, opt);
            // Compact layout: _type, then _values, an array of values by property position that
            // starts with the key text.
            assertTrue(json.startsWith("{\"_type\":\"Order\",\"_values\":[\""), json);
            assertFalse(json.contains("hidden"), json);
            DependencyObject back = DependencyObjectJson.readCompact(in(json), opt);
            assertSameOrder(o, back);
            assertEquals(42, ((Number) back.get("priority")).intValue());
        }

        @Test
        void compactLayoutDropsTrailingNullsAndReadsThemBack() throws IOException {
            DependencyObjectType t = new DependencyObjectType("Pair");
            t.registerSimpleProperty("a", String.class, null, false);
            t.registerSimpleProperty("b", String.class, null, false);
            registry.register("Pair", t);
            DependencyObject p = (DependencyObject) t.createInstance();
            p.set("a", "x");
            DependencyObjectJsonOptions opt = options(true, UnknownFieldPolicy.ERROR);
            String json = write(p, opt);
            // With only a set, the trailing null for b is left out, so the array ends with "x".
            // Reading the shorter array leaves b null.
            assertTrue(json.endsWith(",\"x\"]}"), json);
            DependencyObject back = DependencyObjectJson.readCompact(in(json), opt);
            assertEquals("x", back.get("a"));
            assertNull(back.get("b"));
        }

        @Test
        void jacksonMapperReadsBothLayouts() throws IOException {
            DependencyObject o = newOrder();
            for (boolean compact : new boolean[]{false, true}) {
                DependencyObjectJsonOptions opt = options(compact, UnknownFieldPolicy.ERROR);
                String json = write(o, opt);
                // The Jackson mapper reads with the options given to setOptions; they are cleared
                // in finally whether or not the assertion passes.
                DependencyObjectJson.setOptions(opt);
                try {
                    assertSameOrder(o, DependencyObjectJson.mapper().readValue(json, DependencyObject.class));
                } finally {
                    DependencyObjectJson.clearOptions();
                }
            }
        }

        @Test
        void modifiedOnlyAndErrorInfoShapeTheOutput() throws IOException {
            DependencyObject o = newOrder();
            o.setDirty(false);
            o.setNew(false);
            o.set("status", "DONE");
            o.getPropertyExceptions("status").addMessage("rule1", "not allowed");
            // No registry is set: the object layout writes without one, here only _type, the
            // changed status and the error info.
            DependencyObjectJsonOptions opt = new DependencyObjectJsonOptions.Builder().writeModifiedOnly(true).build();
            // Each error becomes an object with the message, errorType ERROR and the rule name as
            // code.
            assertEquals("{\"_type\":\"Order\",\"status\":\"DONE\",\"_error_info\":{\"status\":"
                    + "[{\"message\":\"not allowed\",\"errorType\":\"ERROR\",\"code\":\"rule1\"}]}}", write(o, opt));
        }

        @Test
        void unknownFieldsFollowThePolicy() throws IOException {
            // extra sits at the top level and zip inside addr, so COLLECT must also gather names
            // from nested objects, in reading order.
            String json = "{\"_type\":\"Order\",\"no\":\"A\",\"extra\":{\"x\":[1]},\"addr\":{\"_type\":\"Address\",\"zip\":1}}";
            // ERROR stops at the first unknown field with the message "Unknown field: extra".
            assertEquals("Unknown field: extra", assertThrows(IOException.class,
                    () -> DependencyObjectJson.read(in(json), order, options(false, UnknownFieldPolicy.ERROR))).getMessage());
            DependencyObjectJsonOptions collect = options(false, UnknownFieldPolicy.COLLECT);
            assertEquals("A", DependencyObjectJson.read(in(json), order, collect).get("no"));
            assertEquals(List.of("extra", "zip"), collect.getUnknownFields());
            // In the compact layout, a top-level field besides _type and _values also follows the
            // policy: ERROR throws, IGNORE still reads qty 5.
            String compact = "{\"_type\":\"Line\",\"_values\":[\"id\",5],\"extra\":1}";
            assertThrows(IOException.class, () -> DependencyObjectJson.readCompact(in(compact), options(true, UnknownFieldPolicy.ERROR)));
            assertEquals(5, DependencyObjectJson.readCompact(in(compact), options(true, UnknownFieldPolicy.IGNORE)).get("qty"));
        }

        @Test
        void objectLayoutFormatsPlainDatesWithTheFormatter() throws IOException {
            DependencyObject o = newOrder();
            DependencyObjectJsonOptions opt = new DependencyObjectJsonOptions.Builder().typeRegistry(registry)
                    .dateTimeFormatter(DateTimeFormatter.ofPattern("yyyyMMdd")).build();
            String json = write(o, opt);
            assertTrue(json.contains("\"due\":\"20240102\""), json);
            assertEquals(LocalDate.of(2024, 1, 2), DependencyObjectJson.read(in(json), order, opt).get("due"));
        }

        @Test
        void fieldsBeforeTypeAndExtraValuesAreSkippedWhole() throws IOException {
            DependencyObjectJsonOptions opt = options(true, UnknownFieldPolicy.ERROR);
            // extra carries surplus items in _values, nested arrays and an object, which must be
            // skipped whole. early puts a nested field before _type, which must also be skipped
            // whole.
            String extra = "{\"_type\":\"Line\",\"_values\":[\"id\",5,[1,[2]],{\"qty\":9}]}";
            String early = "{\"note\":{\"a\":[1,{\"b\":2}]},\"_type\":\"Line\",\"_values\":[\"id\",5]}";
            DependencyObjectJson.setOptions(opt);
            try {
                for (String json : List.of(extra, early)) {
                    DependencyObject back = DependencyObjectJson.mapper().readValue(json, DependencyObject.class);
                    assertEquals(5, back.get("qty"), json);
                }
            } finally {
                DependencyObjectJson.clearOptions();
            }
            assertEquals(5, DependencyObjectJson.readCompact(in(extra), opt).get("qty"));
            // Order values by position: key o1, no, status, due null, priority 42, then addr;
            // secret has no slot, as it is not serializable. The address's surplus object after
            // Paris must be skipped without overwriting city.
            String nested = "{\"_type\":\"Order\",\"_values\":[\"o1\",\"SO-1\",\"NEW\",null,42,{\"_type\":\"Address\",\"_values\":[\"a1\",\"Paris\",{\"city\":\"Rome\"}]}]}";
            DependencyObject back = DependencyObjectJson.readCompact(in(nested), opt);
            assertEquals("Paris", ((DependencyObject) back.get("addr")).get("city"));
        }

        @Test
        void standardWriteLeavesTheGlobalCompactDefaultToOtherThreads() throws Exception {
            CountDownLatch inWrite = new CountDownLatch(1);
            CountDownLatch release = new CountDownLatch(1);
            DependencyObjectType t = new DependencyObjectType("Slow");
            t.registerSimpleProperty("v", Object.class, null, false);
            DependencyObject o = (DependencyObject) t.createInstance();
            o.set("v", new Slow(inWrite, release));
            // Sets the process-wide default to compact; finally restores false so other tests see
            // the usual default.
            DependencyObjectJson.setDefaultCompactMode(true);
            try {
                List<String> out = new ArrayList<>();
                Thread writer = new Thread(() -> {
                    try {
                        out.add(write(o, options(false, UnknownFieldPolicy.IGNORE)));
                    } catch (IOException e) {
                        out.add(e.toString());
                    }
                });
                writer.start();
                // Waits until the writer is inside getValue, bounded at 30 seconds so a hung
                // writer fails the test instead of blocking it.
                assertTrue(inWrite.await(30, TimeUnit.SECONDS));
                // Read while the write is in progress: it must still be true, so the writer's own
                // compact false never replaces the global default.
                boolean seen = DependencyObjectJson.isDefaultCompactMode();
                release.countDown();
                writer.join();
                assertTrue(seen);
                // The writer still used the object layout its options asked for, writing Slow as
                // an object with its value property.
                assertTrue(out.get(0).contains("\"v\":{\"value\":\"v\"}"), out.get(0));
                assertTrue(DependencyObjectJson.isDefaultCompactMode());
            } finally {
                // Released again in finally so the writer cannot stay blocked after an early
                // failure; countDown on a latch already at zero has no effect.
                release.countDown();
                DependencyObjectJson.setDefaultCompactMode(false);
            }
        }

        @Test
        void compactReadNeedsARegistryAndAKnownType() {
            String json = "{\"_type\":\"Nope\",\"_values\":[]}";
            // The registry check comes before the type lookup: default options fail with the
            // registry message even though the type is also unknown.
            assertEquals("TypeRegistry required for compact mode", assertThrows(IOException.class,
                    () -> DependencyObjectJson.readCompact(in(json), new DependencyObjectJsonOptions())).getMessage());
            assertEquals("Unknown type: Nope", assertThrows(IOException.class,
                    () -> DependencyObjectJson.readCompact(in(json), options(true, UnknownFieldPolicy.IGNORE))).getMessage());
        }
    }
}
