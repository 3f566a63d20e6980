/*
 * Checks every int line of aapt's R.txt, of the form "int type name value", against the same field
 * in com.pelvalia.sfplus.R and, where it exists, com.pelvalia.player.R.
 */
package com.pelvalia.sfplus;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The resource table aapt builds gives each shipped resource the id the committed R classes hold (the
 * library's R shares the app's values).
 */
public class ResourceIdsTest {

    @Test
    public void aaptIdsMatchTheCommittedRClasses() throws Exception {
        for (String line : Files.readAllLines(Paths.get("target/aapt/R.txt"))) {
            String[] part = line.split(" ");
            // Lines such as int[] styleables are skipped.
            if (!part[0].equals("int")) {
                continue;
            }
            // Integer.decode accepts the hex values that R.txt uses.
            int id = Integer.decode(part[3]);
            assertEquals(line, id, Class.forName("com.pelvalia.sfplus.R$" + part[1]).getField(part[2]).getInt(null));
            for (java.lang.reflect.Field field : Class.forName("com.pelvalia.player.R$" + part[1]).getFields()) {
                if (field.getName().equals(part[2])) {
                    assertEquals(line, id, field.getInt(null));
                }
            }
        }
    }
}
