/*
 * Writes two plain entries and a set of credentials to a fresh store, then lists the store through
 * a second M11Edit on the same file while System.out is captured. The listing is checked for its
 * line count and exact entry text. A third M11Edit then reads the phrase back in decoded form.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Listing a config store.
public class M11EditTest
{
    @TempDir
    File theFolder;

    // showAllData lists what was stored, the credentials Base64-encoded, and they read back decoded.
    @Test
    void listsEveryStoredEntry() throws Exception
    {
        String theFile = new File(theFolder, "m11.cfg").getPath();
        M11Edit theStore = new M11Edit(theFile);
        assertTrue(theStore.writeData("Omaha.InstallType", "SingleUps"));
        assertTrue(theStore.writeData("StdPowerSource.PowerSourcePortNumber", 80));
        assertTrue(theStore.writePCNSAuthData(new AuthData("apc", "apcpass", "fifteen chars phrase")));

        // System.out is swapped for a buffer and restored in finally, so a failing listing cannot
        // leave later output going into the buffer.
        PrintStream theConsole = System.out;
        ByteArrayOutputStream theListing = new ByteArrayOutputStream();
        System.setOut(new PrintStream(theListing));
        try
        {
            new M11Edit(theFile).showAllData();
        }
        finally
        {
            System.setOut(theConsole);
        }

        String theText = theListing.toString();
        // The two plain entries plus three credential entries give five lines.
        assertEquals(5, theText.split("\n").length);
        assertTrue(theText.contains("Omaha.InstallType=(SingleUps)"));
        // A non-string value is listed with its class name before the value in parentheses.
        assertTrue(theText.contains("StdPowerSource.PowerSourcePortNumber=java.lang.Integer(80)"));
        assertTrue(theText.contains("StdPowerSource.UPSTurnOffPoint=(YXBj)"));
        assertTrue(theText.contains("StdPowerSource.PowerSourceUPSSerialNumber=(YXBjcGFzcw==)"));
        // The phrase reads back as written, so the encoded listing form is decoded on read.
        assertEquals("fifteen chars phrase", new M11Edit(theFile).readPCNSAuthData().getTheSecurityPhrase());
    }
}
