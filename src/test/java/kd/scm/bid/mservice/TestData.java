package kd.scm.bid.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Puts test data in through the host's stand-in and reads it back.
 */
final class TestData {
    private TestData() {
    }

    /** An object of the entity with the given property names and values, not yet saved. */
    static DynamicObject object(String entity, Object... namesAndValues) {
        // The type's name decides which entity save files the object under.
        DynamicObject object = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        setAll(object, namesAndValues);
        return object;
    }

    /** A new row of the parent's entry. */
    static DynamicObject row(DynamicObject parent, String entry, Object... namesAndValues) {
        DynamicObject row = parent.getDynamicObjectCollection(entry).addNew();
        setAll(row, namesAndValues);
        return row;
    }

    static DynamicObject ref(long id) {
        // A reference has no entity type, only an id, which is all the store keeps of one.
        return object(null, "id", id);
    }

    static void save(DynamicObject... objects) {
        SaveServiceHelper.save(objects);
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static void sql(String sql, Object... params) {
        // Route scm, the same one value uses, so both see one database.
        DB.execute(DBRoute.of("scm"), sql, params);
    }

    /** The first column of the first row, or null. */
    static Object value(String sql, Object... params) {
        // Gives null both for no rows and for a null first column.
        return DB.query(DBRoute.of("scm"), sql, params, rs -> rs.next() ? rs.getObject(1) : null);
    }

    /** Calls the service as the host does during an upgrade. */
    static UpgradeResult run(IUpgradeService service) {
        // The version and file arguments are fixed; the tests read only the result.
        return service.beforeExecuteSqlWithResult("1.0", "1", "scm", "upgrade.sql");
    }

    private static void setAll(DynamicObject object, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            // Names and values alternate; an odd count throws on the last name.
            object.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
    }
}
