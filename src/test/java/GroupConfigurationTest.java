/*
 * Drives one interactive run of the program over a three-group install, then opens each group's
 * m11.cfg to check what was written. The run is one chain of prompt and answer steps. Group 1 gets
 * explicit settings, groups 2 and 3 press Enter on the bracketed defaults, and one more card
 * address closes the run. Each expect or answer searches only the output after the previous match,
 * so the prompts must be listed in the order the program prints them. The ports table, indexed by
 * group minus one, is then compared with each group's store.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// A multi-group install is configured one group at a time.
public class GroupConfigurationTest extends ProgramTest
{
    // Three groups; later groups keep the earlier port and credentials on empty answers.
    @Test
    void configuresEachGroupWithItsOwnPorts() throws Exception
    {
        // install(3) lays out the folders group1 to group3 under theFolder, which the checks below
        // read.
        install(3);
        Run aRun = new Run("", "PCNSConfig");
        // No card is started in the setup, and every card's settings are followed by the
        // continue-anyway prompt, answered y.
        aRun.expect("agent group1 ...").answer("Installation type (1)", "")
            .answer("Management card IP address", "127.0.0.2")
            .answer("Management card port (80)", "5000")
            .answer("Administrator user name", "apc")
            .answer("Administrator password", "apcpass")
            .answer("Authentication phrase", kPhrase)
            .answer("Are these settings correct", "y")
            .answer("continue the configuration anyway", "y");
        for (int theGroup = 2; theGroup <= 3; theGroup++)
        {
            // Group 3 picks installation type 4 while group 2 keeps the default. The empty answers
            // on bracketed prompts keep port 5000 and group 1's credentials, and the summary line
            // "Management card port: 5000" confirms this.
            aRun.expect("agent group" + theGroup + " ...").answer("Installation type (1)", theGroup == 2 ? "" : "4")
                .answer("Management card IP address", "127.0.0." + (theGroup + 1))
                .answer("Management card port[ 5000 ]", "")
                .answer("Administrator user name[ apc ]", "")
                .answer("Administrator password[ MASKED ]", "")
                .answer("Authentication phrase[ MASKED ]", "")
                .expect("Management card port: 5000").answer("Are these settings correct", "y")
                .answer("continue the configuration anyway", "y");
        }
        // After group 3's first card, one more card address is asked for, and then the closing
        // prompts follow.
        aRun.answer("Management card IP address", "127.0.0.5")
            .answer("Are these settings correct", "y")
            .answer("continue the configuration anyway", "y")
            .answer("register another management card", "n")
            .answer("start the agent service now", "n").expect("Configuration completed");
        aRun.finish();

        // Rows are groups 1 to 3, and the columns are the event port, HTTP port and HTTPS port.
        // For example, group 2 expects 2161 for both the event and HTTP ports and 6548 for HTTPS.
        int[][] thePorts = { { 2160, 3052, 6547 }, { 2161, 2161, 6548 }, { 2260, 2260, 6549 } };
        for (int theGroup = 1; theGroup <= 3; theGroup++)
        {
            File aGroupFolder = new File(theFolder, "group" + theGroup);
            M11Edit theStore = new M11Edit(new File(aGroupFolder, "m11.cfg").getPath());
            // Group 3 (installation type 4) keeps its event port under the aggregator key, and the
            // other groups keep it under the power source key.
            String theEventPortKey = (theGroup < 3) ? "StdPowerSource.EventReceiverPort" : "PowerSourceAggregator.AggregateEventPort";
            assertEquals(aGroupFolder.getPath(), theStore.readData("host.ApplicationDirectory"));
            assertEquals(thePorts[theGroup - 1][0], theStore.readData(theEventPortKey));
            assertEquals(thePorts[theGroup - 1][1], theStore.readData("WebServer.HTTPPortNumber"));
            assertEquals(thePorts[theGroup - 1][2], theStore.readData("WebServer.HTTPSPortNumber"));
            // Each group reads back 5000, the port typed for group 1 and carried over by the empty
            // answers.
            assertEquals(5000, theStore.readData("StdPowerSource.PowerSourcePortNumber"));
            assertEquals(kPhrase, theStore.readPCNSAuthData().getTheSecurityPhrase());
        }
        // Group 3's components file names only the aggregator component.
        assertEquals("com.apcc.m11.components.PowerSourceAggregator.PowerSourceAggregator",
            Files.readString(new File(theFolder, "group3/comps.m11").toPath()).trim());
    }
}
