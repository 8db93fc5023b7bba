/*
 * Holds the program's shared lookup data in static Hashtables. Sprites, skins and pair tables are
 * cached by name, and unit types, flags, items and owned items are kept by id, alongside the
 * effect arrays. Loaders read binary streams in fixed field orders and the save methods write
 * matching orders, so saved data restores only into tables loaded the same way. Item lookups check
 * stream-loaded items before record-stored ones, and owned counts live on the shared Item objects.
 * Lookups reuse one IntKey holder, while every stored key is a fresh IntKey.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class DataManager {
    /**
     * Its value is overwritten by each lookup, so it can only be trusted until the next call that
     * sets it.
     */
    private static IntKey keyHolder = new IntKey();
    private static Hashtable sprites = new Hashtable();
    private static Hashtable skins = new Hashtable();
    private static Hashtable tables = new Hashtable();
    private static Hashtable unitTypes = new Hashtable();
    private static Hashtable flags;
    private static Hashtable items;
    private static Hashtable fileItems;
    private static Hashtable ownedItems;
    public static String[] effectNames;
    public static byte[] effectFlags;
    public static byte[][][] effectData;

    public static Sprite getSprite(String key) {
        return (Sprite)sprites.get(key);
    }

    /**
     * Loads once per key, so a later call with the same key keeps the first sprite even if the
     * file differs. The Sprite is built from Text's loaded fields before releaseResource runs.
     */
    public static void loadSprite(String file, String key) {
        if (!sprites.containsKey(key)) {
            Text.loadResource(file, Text.resourceName(key));
            sprites.put(key, new Sprite(Text.loadedImages, Text.loadedFrames));
            Text.releaseResource();
        }
    }

    /**
     * Same load-once caching, passing w and h on to Sprite.
     */
    public static void loadSprite(String file, String key, int w, int h) {
        if (!sprites.containsKey(key)) {
            Text.loadResource(file, Text.resourceName(key));
            sprites.put(key, new Sprite(Text.loadedImages, Text.loadedFrames, w, h));
            Text.releaseResource();
        }
    }

    /**
     * Same load-once caching, passing count on to Sprite.
     */
    public static void loadSprite(String file, String key, int count) {
        if (!sprites.containsKey(key)) {
            Text.loadResource(file, Text.resourceName(key));
            sprites.put(key, new Sprite(Text.loadedImages, Text.loadedFrames, count));
            Text.releaseResource();
        }
    }

    public static void removeSprite(String key) {
        sprites.remove(key);
    }

    public static Skin getSkin(String key) {
        return (Skin)skins.get(key);
    }

    /**
     * First put wins, so an existing skin is never replaced.
     */
    public static void putSkin(String key, Skin skin) {
        if (!skins.containsKey(key)) {
            skins.put(key, skin);
        }
    }

    public static PairTable getTable(String key) {
        return (PairTable)tables.get(key);
    }

    /**
     * First put wins, as with skins.
     */
    public static void putTable(String key, PairTable table) {
        if (!tables.containsKey(key)) {
            tables.put(key, table);
        }
    }

    public static UnitType getUnitType(int id) {
        keyHolder.value = id;
        return (UnitType)unitTypes.get(keyHolder);
    }

    /**
     * Stream layout: a count, then per unit an id, a name, an int array and three short arrays.
     * The table is cleared first, so a failed read leaves it partly filled.
     */
    public static void loadUnitTypes(DataInputStream in) {
        unitTypes.clear();

        try {
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
                int id = in.readInt();
                String name = Text.readString(in);
                int[] values = Text.readIntArray(in);
                short[] skills = Text.readShortArray(in);
                short[] drops = Text.readShortArray(in);
                short[] sounds = Text.readShortArray(in);
                unitTypes.put(new IntKey(id), new UnitType(name, values, skills, drops, sounds));
            }
        } catch (IOException ex) {
            throw new RuntimeException();
        }
    }

    /**
     * Stream layout: a count, then per flag an id, active, toggles and a list of objects returned
     * later by triggerFlag.
     */
    public static void loadFlags(DataInputStream in) {
        flags.clear();

        try {
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
                int id = in.readInt();
                IntKey key = new IntKey(id);
                boolean active = in.readBoolean();
                boolean toggles = in.readBoolean();
                Object[] args = Text.readObjects(in);
                flags.put(key, new FlagState(id, active, toggles, args));
            }
        } catch (IOException ex) {
            throw new RuntimeException();
        }
    }

    /**
     * Writes a count, then an id and active pair per flag. With clear set, only a zero count is
     * written. Toggle mode and data come from loadFlags, not from saves.
     */
    public static void saveFlags(DataOutputStream out, boolean clear) throws Exception {
        if(clear) {
            out.writeInt(0);
        } else {
            out.writeInt(flags.size());
            Enumeration values = flags.elements();

            while(values.hasMoreElements()) {
                FlagState flag = (FlagState)values.nextElement();
                out.writeInt(flag.id);
                out.writeBoolean(flag.active);
            }

        }
    }

    /**
     * Needs loadFlags first, because each saved id is looked up in the existing table and only its
     * active bit is replaced. Unless clear is set, a count that differs from the loaded table size
     * rejects the data.
     */
    public static void restoreFlags(DataInputStream in, boolean clear) throws Exception {
        System.gc();
        int count = in.readInt();
        if(!clear && count != flags.size()) {
            throw new RuntimeException();
        } else {
            for(int i = 0; i < count; ++i) {
                keyHolder.value = in.readInt();
                FlagState flag = (FlagState)flags.get(keyHolder);
                flag.active = in.readBoolean();
            }

            System.gc();
        }
    }

    /**
     * Toggling flags flip on each call, while one-shot flags turn on once. Both return the flag's
     * data, and unknown ids throw. Example: a one-shot flag returns data on the first call and
     * null afterwards.
     */
    public static Object[] triggerFlag(int id) {
        keyHolder.value = id;
        FlagState state = (FlagState)flags.get(keyHolder);
        if(state != null) {
            // a one-shot flag that is already set does nothing
            if(!state.toggles && state.active) {
                return null;
            }

            if(state.toggles) {
                state.active = !state.active;
            } else {
                state.active = true;
            }

            return state.data;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Unknown ids throw instead of reading as false.
     */
    public static boolean isFlagSet(int id) {
        keyHolder.value = id;
        FlagState state = (FlagState)flags.get(keyHolder);
        if(state != null) {
            return state.active;
        } else {
            throw new RuntimeException();
        }
    }

    /**
     * Stream layout: id, type byte, name, description, cost short and two short arrays.
     */
    private static Item readItem(DataInputStream in) throws Exception {
        int id = in.readInt();
        byte type = in.readByte();
        String name = Text.readString(in);
        String desc = Text.readString(in);
        short cost = in.readShort();
        short[] attrs = Text.readShortArray(in);
        short[] effects = Text.readShortArray(in);
        return new Item(id, type, name, desc, cost, attrs, effects);
    }

    /**
     * Replaces the stream items and then reloads the record-store items, so fileItems is refreshed
     * on every call.
     */
    public static void loadItems(DataInputStream in) {
        try {
            items.clear();
            int count = in.readInt();

            for(int i = 0; i < count; ++i) {
                Item item;
                if((item = readItem(in)) != null) {
                    items.put(new IntKey(item.id), item);
                }
            }

            loadStoredItems((DataInputStream)null);
        } catch (Exception ex) {
            throw new RuntimeException();
        }
    }

    /**
     * With a null stream it reads the "item" record, and if none exists fileItems stays empty
     * because it was cleared first. Strings here use readUTF, unlike the Text.readString used by
     * readItem.
     */
    private static void loadStoredItems(DataInputStream in) throws Exception {
        fileItems.clear();
        if(in == null) {
            byte[] data = Text.loadRecord("item");
            if(data == null) {
                return;
            }

            in = new DataInputStream(new ByteArrayInputStream(data));
        }

        int count = in.readInt();

        for (int i = 0; i < count; ++i) {
            int id = in.readInt();
            byte type = in.readByte();
            String name = in.readUTF();
            String desc = in.readUTF();
            short cost = in.readShort();
            short[] attrs = Text.readShortArray(in);
            short[] icons = Text.readShortArray(in);
            fileItems.put(new IntKey(id), new Item(id, type, name, desc, cost, attrs, icons));
        }

    }

    /**
     * Writes every fileItems entry in the field order loadStoredItems reads, and stores the bytes
     * under "item". The count is taken from the collected Vector, so it matches the entries that
     * follow.
     */
    public static void saveStoredItems() throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10240);
        DataOutputStream out = new DataOutputStream(baos);
        Enumeration values = fileItems.elements();
        Vector source = new Vector();

        while(values.hasMoreElements()) {
            source.addElement((Item)values.nextElement());
        }

        out.writeInt(source.size());

        for(int i = 0; i < source.size(); ++i) {
            Item item = (Item)source.elementAt(i);
            out.writeInt(item.id);
            out.writeByte(item.targetType);
            out.writeUTF(item.name);
            out.writeUTF(item.description);
            out.writeShort(item.price);
            Text.writeShortArray(out, item.statusChanges);
            Text.writeShortArray(out, item.params);
        }

        byte[] data;
        Text.saveRecord("item", data = baos.toByteArray(), data.length);
    }

    /**
     * An id present in both tables resolves to the stream item; an id in neither gives null.
     */
    public static Item getItem(int id) {
        keyHolder.value = id;
        Item item;
        if((item = (Item)items.get(keyHolder)) != null) {
            return item;
        } else {
            if((item = (Item)fileItems.get(keyHolder)) != null) {
                return item;
            } else {
                return null;
            }
        }
    }

    /**
     * Fills target with IntKeys and stamps each Item's menuList with set, which CommandMenu reads
     * as the list to open on confirm. Ids of zero or below are skipped. menuList lives on the
     * shared Item, so the last listing of an item decides it.
     */
    public static void listItems(short[] itemIds, Vector target, int set) {
        target.removeAllElements();

        for(int i = 0; i < itemIds.length; ++i) {
            if(itemIds[i] > 0) {
                Item item = getItem(itemIds[i]);
                item.menuList = (byte)set;
                IntKey key = new IntKey(itemIds[i]);
                target.addElement(key);
            }
        }

    }

    public static void addItem(int id, int amount) {
        // getItem sets the holder to the same id again, so it still names this item for
        // containsKey and remove.
        keyHolder.value = id;
        Item item = getItem(id);
        // A first add resets count and state to 0. A negative amount for an unowned item still
        // runs the count check below.
        if(!ownedItems.containsKey(keyHolder) && amount > 0) {
            item.count = (byte)0;
            item.state = (byte)0;
            ownedItems.put(new IntKey(id), "");
        }

        // Counts are bytes. Example: count 3 and amount -5 give -2, which is clamped to 0 and the
        // item drops out. (byte)(120 + 10) wraps to -126 and drops it as well.
        item.count = (byte)(item.count + amount);
        if(item.count < 1) {
            item.count = (byte)0;
            ownedItems.remove(keyHolder);
        }

    }

    /**
     * True only if the item is owned and holds at least count.
     */
    public static boolean hasItem(int id, int count) {
        keyHolder.value = id;
        if(ownedItems.containsKey(keyHolder)) {
            Item item = getItem(id);
            if(item.count >= count) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adds owned items whose targetType matches any entry in type, stamping menuList like
     * listItems. The order follows the Hashtable's enumeration.
     */
    public static void listOwnedItems(short[] type, Vector target, int listIndex) {
        target.removeAllElements();

        Enumeration keys = ownedItems.keys();
        while(keys.hasMoreElements()) {
            IntKey key = (IntKey)keys.nextElement();
            Item item = getItem(key.value);

            for(int i = 0; i < type.length; ++i) {
                if(item.targetType == type[i]) {
                    item.menuList = (byte)listIndex;
                    target.addElement(key);
                    break;
                }
            }
        }

    }

    /**
     * Writes the item table size as a check value, then the owned count and an id, count and state
     * triple per owned item.
     */
    public static void saveOwnedItems(DataOutputStream out) throws Exception {
        out.writeInt(items.size());
        out.writeInt(ownedItems.size());

        Enumeration keys = ownedItems.keys();
        while(keys.hasMoreElements()) {
            Item item = getItem(((IntKey)keys.nextElement()).value);
            out.writeInt(item.id);
            out.writeByte(item.count);
            out.writeByte(item.state);
        }

    }

    /**
     * Without rebuild, a stored item table size that differs from the loaded one rejects the data.
     */
    public static void restoreOwnedItems(DataInputStream in, boolean rebuild) {
        System.gc();

        try {
            int count = in.readInt();
            if(!rebuild && count != items.size()) {
                throw new RuntimeException();
            }

            count = in.readInt();
            // Cleared only after both counts are read, so a rejected header leaves current
            // ownership untouched.
            ownedItems.clear();

            for(int i = 0; i < count; ++i) {
                Item item = getItem(in.readInt());
                item.count = in.readByte();
                item.state = in.readByte();
                ownedItems.put(new IntKey(item.id), "");
            }
        } catch (Exception ex) {
            throw new RuntimeException();
        }

        System.gc();
    }

    /**
     * Stream layout: the highest id, then id and flag byte pairs. Next comes the effect count,
     * then per effect a frame count and per frame a size followed by its bytes.
     */
    public static void loadEffects(DataInputStream in) {
        clearEffects();

        try {
            // Sized one past the highest id so ids index directly.
            effectNames = new String[in.readShort() + 1];
            effectFlags = new byte[effectNames.length];
            int count = in.readShort();

            for(int i = 0; i < count; ++i) {
                byte id = in.readByte();
                byte flags = in.readByte();
                String name = "effect_" + id;
                effectFlags[id] = (byte)flags;
                effectNames[id] = name;
            }

            // Slot 0 stays null because effects are numbered from 1.
            effectData = new byte[in.readShort() + 1][][];

            for(int i = 1; i < effectData.length; ++i) {
                byte[][] effects = new byte[in.readShort()][];

                for(int j = 0; j < effects.length; ++j) {
                    short size;
                    // A size of zero or less leaves the frame null, which getEffectFrame returns
                    // as no frame.
                    if((size = in.readShort()) > 0) {
                        effects[j] = new byte[size];

                        for(size = 0; size < effects[j].length; ++size) {
                            effects[j][size] = in.readByte();
                        }
                    }
                }

                effectData[i] = effects;
            }
        } catch (Exception ex) {
            throw new RuntimeException();
        }
    }

    public static void clearEffects() {
        effectNames = null;
        effectData = (byte[][][])null;
        System.gc();
    }

    /**
     * Entry 0 of an effect is a header: source, layout, then values. The bytes are signed, so a
     * stored 200 reads as -56.
     */
    public static int getEffectSource(int id) {
        return effectData[id][0][0];
    }

    public static int getEffectLayout(int id) {
        return effectData[id][0][1];
    }

    /**
     * Counts the header entries after source and layout.
     */
    public static int getEffectFrameCount(int id) {
        return effectData[id][0].length - 2;
    }

    /**
     * idx 0 is the first value after the two leading header bytes.
     */
    public static int getEffectValue(int id, int idx) {
        return effectData[id][0][idx + 2];
    }

    /**
     * Frames are shifted one past the header entry. Example: if frames[3] is the single byte {1},
     * index 2 returns frames[2], that is frame 1.
     */
    public static byte[] getEffectFrame(int id, int index) {
        byte[][] frames = effectData[id];
        byte[] frame;
        if((frame = frames[index + 1]) == null) {
            return null;
        } else if(frame.length == 1) {
            // a single byte refers to another frame of the same effect
            return frames[frame[0] + 1];
        } else {
            return frame;
        }
    }

    /**
     * After this, flags, items and effects must be reloaded. isFlagSet throws on a missing id and
     * getItem returns null.
     */
    public static void clearAll() {
        sprites.clear();
        skins.clear();
        tables.clear();
        items.clear();
        fileItems.clear();
        unitTypes.clear();
        flags.clear();
        ownedItems.clear();
        clearEffects();
    }

    static {
        // The flags table starts with capacity 179; the other tables grow as needed.
        flags = new Hashtable(179);
        items = new Hashtable();
        fileItems = new Hashtable();
        ownedItems = new Hashtable();
    }

}
