/*
 * Saves the attributes of a DCB for an indexed VS dataset, reloads the DCB by dataset name and
 * checks the attributes come back, then deletes it and checks the dataset is no longer known.
 */
package com.welbenex.jcl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DCBTest
{
    @TempDir
    Path dir;

    @Test
    void savedAttributesComeBackAndDeleteRemovesThem() throws Exception
    {
        Path file = Files.createFile(dir.resolve("MY.KSDS"));
        DCB dcb = DCBFactory.getInstance("MY.KSDS", file.toString(), true, true);
        dcb.setOrientation("indexed");
        dcb.setOrganization("VS");
        dcb.setKeyOffset(new Integer[] {0, 10});
        dcb.setKeyLength(new Integer[] {4, 2});
        dcb.setAltKeyDuplicates(new Boolean[] {true});
        dcb.addProtocol("vdb");
        // Both setters must throw InvalidDCBException, and they are called before saveDCB, so the
        // saved organization stays VS.
        assertThrows(DCB.InvalidDCBException.class, () -> dcb.setRecordFormat("XB"));
        assertThrows(DCB.InvalidDCBException.class, () -> dcb.setOrganization("PS"));
        dcb.saveDCB();
        // The DCB is unlocked before the second getInstance opens the same name.
        dcb.unlockDCB();

        // This time the directory is passed, not the file path.
        DCB again = DCBFactory.getInstance("MY.KSDS", dir.toString(), false, null);
        assertTrue(again.isTapeDCB());
        assertTrue(again.isIndexed());
        assertEquals(DCB.Organization.VS, again.getOrganization());
        assertArrayEquals(new Integer[] {0, 10}, again.getKeyOffset());
        // The protocol "vdb" comes back upper-cased with a trailing colon.
        assertEquals("VDB:", again.getProtocol());
        assertEquals("true", again.getProperties().getProperty("MY.KSDS-altkeydup"));
        again.deleteDCB();
        // After deleteDCB, the isamsql check no longer finds the name at the file path.
        assertFalse(com.welbenex.ecs.isamsql.DCB.exists("MY.KSDS", file.toString()));
    }
}
