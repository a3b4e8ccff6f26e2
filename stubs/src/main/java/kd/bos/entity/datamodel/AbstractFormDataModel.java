// Stand-in for the host platform's data model: one data entity whose fields and entries the runner's metadata places.
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import host.Compare;
import host.Meta;
import host.ModelEvents;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.EntryProp;

public abstract class AbstractFormDataModel implements IDataModel {

    /** The runner's page services read the live model of the page (host.View.page), so it is always the cached data. */
    @Override
    public void updateCache() {
        // nothing to copy: the page's model is what the runner's services read
    }

    protected final String entityId;
    protected DynamicObject dataEntity;
    private ModelEvents events;
    private int init;
    private boolean dataChanged;
    /** entry -> its current (focused) row */
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(String entityId) {
        this.entityId = entityId;
        this.dataEntity = new DynamicObject(Meta.get().type(entityId));
    }

    public void setEvents(ModelEvents events) {
        this.events = events;
    }

    public String getEntityId() {
        return entityId;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return dataEntity;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return dataEntity.getDataEntityType();
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return Meta.get().ownerType(entityId, Meta.get().entryOf(entityId, key)).registerProperty(key);
    }

    /** A new data entity: the metadata's default values and default entry rows. */
    @Override
    public void createNewData() {
        dataEntity = newRow(Meta.get().type(entityId));
        for (Map.Entry<String, Integer> entry : Meta.get().defaultRows(entityId).entrySet()) {
            DynamicObjectCollection rows = rows(entry.getKey(), 0);
            for (int i = 0; i < entry.getValue(); i++) {
                rows.add(newRow(rows.getDynamicObjectType()));
            }
        }
    }

    /** A new header or entry row with the metadata's default values. */
    private static DynamicObject newRow(DynamicObjectType type) {
        DynamicObject row = new DynamicObject(type);
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = ((DynamicProperty) property).getDefaultValue();
            if (value != null) {
                row.set(property.getName(), typed(property, Store.convert(value)));
            }
        }
        return row;
    }

    /** Replaces the data entity with a copy of a stored record. */
    public void loadData(DynamicObject record) {
        dataEntity = record.copy();
    }

    /** The focused row of the entry; an entry with no rows has no current row (-1). */
    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        int parentRow = parentRow(entry);
        if (parentRow < 0 || rows(entry, parentRow).isEmpty()) {
            return -1;
        }
        return row == null ? 0 : row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    /** The current row of the entry's parent entry: a sub-entry's rows are those under it. */
    private int parentRow(String entry) {
        String parent = entry == null ? null : Meta.get().parentEntry(entityId, entry);
        return parent == null ? 0 : getEntryCurrentRowIndex(parent);
    }

    /** The current row of the entry that holds the field (0 for a header field). */
    private int currentRow(String key) {
        String entry = Meta.get().entryOf(entityId, key);
        return entry == null ? 0 : getEntryCurrentRowIndex(entry);
    }

    /** The rows of an entry; a sub-entry's rows are those of the given parent row. */
    protected DynamicObjectCollection rows(String entry, int parentRow) {
        String parent = Meta.get().parentEntry(entityId, entry);
        if (parent == null) {
            return dataEntity.getDynamicObjectCollection(entry);
        }
        DynamicObjectCollection parents = rows(parent, 0);
        if (parentRow < 0 || parentRow >= parents.size()) {
            throw new IndexOutOfBoundsException("no row " + parentRow + " in " + parent);
        }
        return parents.get(parentRow).getDynamicObjectCollection(entry);
    }

    private DynamicObject owner(String key, int row, int parentRow) {
        String entry = Meta.get().entryOf(entityId, key);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("no row " + row + " in " + entry + " for " + key);
        }
        return rows.get(row);
    }

    /** An entry field without a row is read and set on the entry's current row. */
    @Override
    public Object getValue(String key) {
        return getValue(key, currentRow(key));
    }

    /** A text field (one with a text editor) never set reads as empty text, as on the host. */
    @Override
    public Object getValue(String key, int row) {
        Object value = owner(key, row, parentRow(Meta.get().entryOf(entityId, key))).get(key);
        return value == null && "TextEdit".equals(Meta.get().control(key)) ? "" : value;
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, currentRow(key));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, parentRow(Meta.get().entryOf(entityId, key)));
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject owner = owner(key, row, parentRow);
        DynamicProperty property = owner.getDataEntityType().registerProperty(key);
        Object oldValue = owner.get(key);
        if (value != null && !value.getClass().isArray() && property.isCollection() && property.getRefEntity() != null) {
            // one id given to a multi-select field
            value = new Object[]{value};
        }
        if (value != null && value.getClass().isArray() && !(value instanceof byte[])) {
            DynamicObjectCollection items = owner.getDynamicObjectCollection(key);
            Object old = Compare.values(Compare.plain(items));
            items.clear();
            for (Object id : Compare.values(value)) {
                items.addNew().set("fbasedataid", Compare.plain(id));
            }
            fireChanged(property, row, parentRow, owner, old, items);
            return;
        }
        Object newValue = stored(property, value);
        owner.set(key, newValue);
        if (!Objects.equals(Compare.plain(oldValue), Compare.plain(newValue))) {
            fireChanged(property, row, parentRow, owner, oldValue, newValue);
        }
    }

    /** A value as the field stores it: a reference's id becomes its record. */
    private static Object stored(DynamicProperty property, Object value) {
        Object newValue = typed(property, Store.convert(value));
        if (newValue != null && property.getRefEntity() != null && !(newValue instanceof DynamicObject)) {
            newValue = Compare.same(newValue, 0L) ? null : Store.get().loadRef(property.getRefEntity(), newValue);
        }
        return newValue;
    }

    /** A decimal field (an amount field or one with a number editor) holds a number as a BigDecimal, as the host does. */
    private static Object typed(IDataEntityProperty property, Object value) {
        boolean decimal = property instanceof AmountProp || "DecimalEdit".equals(Meta.get().control(property.getName()));
        return decimal && value instanceof Number && !(value instanceof BigDecimal) ? new BigDecimal(value.toString()) : value;
    }

    private void fireChanged(IDataEntityProperty property, int row, int parentRow, DynamicObject owner, Object oldValue, Object newValue) {
        dataChanged |= init == 0;
        if (init == 0 && events != null) {
            ChangeData change = new ChangeData(row, parentRow, owner, oldValue, newValue);
            events.propertyChanged(new PropertyChangedArgs(property, new ChangeData[]{change}));
        }
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = rows(entry, parentRow(entry));
        int[] indexes = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        for (int i = 0; i < count; i++) {
            indexes[i] = rows.size();
            DynamicObject row = newRow(rows.getDynamicObjectType());
            rows.add(row);
            added[i] = new RowDataEntity(indexes[i], row, parentRow(entry));
        }
        renumber(rows);
        if (init == 0 && events != null && count > 0) {
            events.afterAddRow(new AfterAddRowEventArgs(new EntryProp(entry), added));
        }
        return indexes;
    }

    /** New rows holding the setter's values, one per row it has. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int[] indexes = batchCreateNewEntryRow(entry, setter.getRows().size());
        DynamicObjectCollection rows = rows(entry, parentRow(entry));
        for (int i = 0; i < indexes.length; i++) {
            DynamicObject row = rows.get(indexes[i]);
            Object[] values = setter.getRows().get(i);
            for (int f = 0; f < setter.getFields().size() && f < values.length; f++) {
                String field = setter.getFields().get(f);
                row.set(field, stored(row.getDataEntityType().registerProperty(field), values[f]));
            }
        }
        return indexes;
    }

    @Override
    public void deleteEntryData(String entry) {
        rows(entry, parentRow(entry)).clear();
        currentRows.remove(entry);
    }

    /** Removes a row (under the parent entry's current row), keeps the focus on a row that is left, and tells the plug-ins. */
    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry, parentRow(entry));
        rows.remove(row);
        renumber(rows);
        if (getEntryCurrentRowIndex(entry) >= rows.size()) {
            setEntryCurrentRowIndex(entry, Math.max(0, rows.size() - 1));
        }
        if (init == 0 && events != null) {
            events.afterDeleteRow(new AfterDeleteRowEventArgs(new EntryProp(entry), new int[]{row}));
        }
    }

    /** Removes several rows at once, as the host's entry-delete operation does, and tells the plug-ins once. */
    public void deleteEntryRows(String entry, int[] rows) {
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        init++;
        for (int i = sorted.length - 1; i >= 0; i--) {
            deleteEntryRow(entry, sorted[i]);
        }
        init--;
        if (init == 0 && events != null) {
            events.afterDeleteRow(new AfterDeleteRowEventArgs(new EntryProp(entry), sorted));
        }
    }

    /** After a row is added, deleted or inserted, rows of an entry that has a seq field are numbered 1, 2, ... again, as the host keeps them. */
    private static void renumber(DynamicObjectCollection rows) {
        if (rows.getDynamicObjectType().getProperty("seq") != null) {
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry, parentRow(entry));
    }

    @Override
    public int getEntryRowCount(String entry) {
        return rows(entry, parentRow(entry)).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return rows(entry, parentRow(entry)).get(row);
    }

    @Override
    public boolean isInitialized() {
        return init > 0;
    }

    @Override
    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry, parentRow(entry));
        int index = Math.max(0, Math.min(row, rows.size()));
        DynamicObject added = newRow(rows.getDynamicObjectType());
        rows.add(index, added);
        renumber(rows);
        if (init == 0 && events != null) {
            events.afterAddRow(new AfterAddRowEventArgs(new EntryProp(entry), new RowDataEntity[]{new RowDataEntity(index, added, parentRow(entry))}));
        }
        return index;
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    /** Whether a value was changed outside the init state (as the user changes it). */
    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }
}
