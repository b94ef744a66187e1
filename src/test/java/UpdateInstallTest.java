/*
 * Checks an update install that takes its old configuration from update/ over three runs on one
 * install. Without update/EventLog the copy fails, and with two extra host addresses the update is
 * refused. Once the event log exists, a run sends no answers and updates the configuration. The
 * final checks show the old port key moved to the aggregator key, the password kept, and the event
 * log copied unchanged.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// An update install takes the old configuration from ./update.
public class UpdateInstallTest extends ProgramTest
{
    // The old files are copied in and one pass configures the install from them; without the old
    // event log the update fails, and a host with several addresses is refused.
    @Test
    void configuresFromTheOldConfiguration() throws Exception
    {
        install(0);
        new File(theFolder, "update").mkdir();
        M11Edit theOldStore = new M11Edit(new File(theFolder, "update/m11.cfg").getPath());
        theOldStore.writeData("Omaha.InstallType", "MultiSmartUps");
        theOldStore.writeData("httpcomp.PortNumber", 3052);
        theOldStore.writePCNSAuthData(new AuthData("apc", "apcpass", kPhrase));
        // update/ holds only m11.cfg at this point, so copying the old files fails.
        assertTrue(new Run("", "PCNSConfig").finish().contains("old configuration files could not be copied"));
        String theTwoAddresses = "ip addr add 127.0.0.8/8 dev lo\nip addr add 127.0.0.9/8 dev lo";
        // The host-address refusal is expected even though the event log is still missing.
        assertTrue(new Run(theTwoAddresses, "PCNSConfig").finish().contains("not supported on a host with several IP addresses"));

        Files.writeString(new File(theFolder, "update/EventLog").toPath(), "old events\n");
        // No answers are sent: the update run configures and starts the service without asking.
        new Run("", "PCNSConfig").expect("Updating the existing configuration").expect("agent service was started")
            .expect("Configuration completed").finish();
        M11Edit theStore = new M11Edit(new File(theFolder, "m11.cfg").getPath());
        // The old httpcomp.PortNumber value 3052 reappears as the aggregator event port, and the
        // next line shows the old key is gone.
        assertEquals(3052, theStore.readData("PowerSourceAggregator.AggregateEventPort"));
        assertNull(theStore.readData("httpcomp.PortNumber"));
        assertEquals("apcpass", theStore.readPCNSAuthData().getThePassword());
        assertEquals("old events\n", Files.readString(new File(theFolder, "EventLog").toPath()));
        assertEquals("com.apcc.m11.components.PowerSourceAggregator.PowerSourceAggregator",
            Files.readString(new File(theFolder, "comps.m11").toPath()).trim());
    }
}
