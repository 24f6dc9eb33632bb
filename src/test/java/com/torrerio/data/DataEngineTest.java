/*
 * Checks, on the in-memory engine, the rules the download code relies on: lookup of type constants
 * by name, unique field names ignoring case, system-field detection, MAX queries, and that added
 * rows count only after update.
 */
package com.torrerio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class DataEngineTest {

    @Test
    public void rulesTheDownloadsRestOn() {
        assertSame(FieldType.DATETIME, Enum.parse(FieldType.class, "DATETIME"));
        try {
            Enum.parse(DatasetType.class, "CAD");
            fail("an unknown type name must be refused");
        } catch (IllegalArgumentException expected) {
        }

        DatasetVectorInfo info = new DatasetVectorInfo();
        info.setName("Cities");
        info.setType(DatasetType.POINT);
        DatasetVector cities = new Datasource().getDatasets().create(info);
        FieldInfos fields = cities.getFieldInfos();
        // Refused because SmUserID already exists, ignoring case; POP then lands at index 2, after
        // the two system fields.
        assertEquals(-1, fields.add(new FieldInfo("SMUSERID", FieldType.INT32)));
        assertEquals(2, fields.add(new FieldInfo("POP", FieldType.INT32)));
        assertTrue(fields.get(1).isSystemField());
        assertFalse(fields.get(2).isSystemField());

        QueryParameter maxPop = new QueryParameter();
        maxPop.setResultFields(new String[]{"MAX(Pop)"});
        // An empty dataset returns no row at all.
        assertTrue(cities.query(maxPop).isEOF());

        Recordset recordset = cities.getRecordset(false, CursorType.DYNAMIC);
        for (int pop : new int[]{30, 70, 50}) {
            recordset.addNew(null);
            recordset.setFieldValue("pop", pop);
        }
        // Rows added but not yet committed don't take part in the query.
        assertTrue(cities.query(maxPop).isEOF());
        recordset.update();
        recordset.dispose();

        Recordset max = cities.query(maxPop);
        assertFalse(max.isEOF());
        // 70 is the largest of 30, 70 and 50, read back with the full expression as the column
        // name.
        assertEquals(70, max.getInt32("MAX(Pop)"));
    }
}
