/*
 * Checks two rules of TableEntity. A constant table's hash covers both its value and its bit size,
 * except that UNDEFINED adds nothing. A symmetric table must have an odd count of at least seven
 * rows, and each broken rule gives its own validation error.
 */
package com.melsavia.gafferscontrol.application.lookup.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melsavia.gafferscontrol.application.ValidationException;
import com.melsavia.gafferscontrol.state.TableValidationConfiguration;

import java.util.Date;
import java.util.LinkedList;

import org.junit.jupiter.api.Test;

class TableEntityTest {

    @Test
    void constantTableHashCoversValueAndBitSize() {
        TableEntity eight = TableEntity.createConstantValueTable(255, BitSize.EIGH);
        // Two constant tables built from the same value and size are equal.
        assertEquals(eight, TableEntity.createConstantValueTable(255, BitSize.EIGH));
        // Changing the value alone, or the bit size alone, changes the hash.
        assertNotEquals(eight.getHash(), TableEntity.createConstantValueTable(254, BitSize.EIGH).getHash());
        assertNotEquals(eight.getHash(), TableEntity.createConstantValueTable(255, BitSize.SIXTEEN).getHash());
        // UNDEFINED adds nothing to the hash, as a table hashed without a bit size.
        TableEntity undefined = TableEntity.createConstantValueTable(255, BitSize.UNDEFINED);
        // Recomputing with the flag false must leave the hash the factory produced.
        undefined.calculatehashForFixedValue(false);
        assertEquals(TableEntity.createConstantValueTable(255, BitSize.UNDEFINED).getHash(), undefined.getHash());
    }

    @Test
    void symmetricTableNeedsAnOddCountOfAtLeastSevenRows() {
        LinkedList<TableValueEntity> values = new LinkedList<>();
        // Four rows break both rules at once, even count and fewer than seven, so two errors are
        // expected.
        for (int i = 0; i < 4; i++) {
            values.add(new TableValueEntity("v" + i, i));
        }
        ValidationException e = assertThrows(ValidationException.class, () ->
                new TableEntity("static-sym", true, values, new Date(), new TableValidationConfiguration(64), BitSize.SIXTEEN));
        assertEquals(2, e.getValidationErrors().size());
        assertTrue(e.getValidationErrors().get(0).contains("symmetric lookup table"));
    }
}
