/*
 * Two interactive runs each register several cards in one install, then read m11.cfg and comps.m11
 * to see where each card landed. The setup script adds host addresses and starts card processes
 * before the program runs in the same namespace, so the program sees them. The first run picks a
 * parallel install and covers host address selection and the refusal of an address already
 * registered. The second picks type 3 and shows that refused cards take no slot. Cards go into
 * numbered keys StdPowerSource.N, counted by an instance-count key whose prefix differs between
 * the two install types.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// Installs of several NMCs, registered with card stand-ins.
public class MultipleNMCConfigurationTest extends ProgramTest
{
    // A parallel install on a host with two addresses: an address already registered is refused.
    @Test
    void registersParallelUnitsInNumberedSlots() throws Exception
    {
        install(0);
        String theSetup = "ip addr add 127.0.0.8/8 dev lo\nip addr add 127.0.0.9/8 dev lo\n"
            + card("127.0.0.2", "SILCON", true) + card("127.0.0.3", "SILCON", true);
        // Both cards are started with the parallel flag set, so either one can pass the parallel
        // install check.
        Run aRun = new Run(theSetup, "PCNSConfig");
        aRun.expect("[1]: 127.0.0.9").answer("Select the IP address of this host", "1")
            .answer("Subnet mask of this host [255.255.255.0]", "")
            .answer("Installation type (1)", "2")
            .settings("127.0.0.2", "apc").expect("Registration completed")
            .answer("Management card IP address", "127.000.000.002").expect("already registered")
            .answer("Management card IP address", "127.0.0.3")
            .answer("Are these settings correct", "y").expect("Registration completed")
            .answer("register another management card", "n")
            .answer("start the agent service now", "n")
            .expect("Configuration completed");
        aRun.finish();

        M11Edit theStore = new M11Edit(new File(theFolder, "m11.cfg").getPath());
        assertEquals("MultiSilcon", theStore.readData("Omaha.InstallType"));
        assertEquals(InetAddress.getByName("127.0.0.2"), theStore.readData("StdPowerSource.1.PowerSourceHostAddress"));
        assertEquals(InetAddress.getByName("127.0.0.3"), theStore.readData("StdPowerSource.2.PowerSourceHostAddress"));
        // Two registered cards fill slots 1 and 2 and give an instance count of 2.
        assertEquals(2, theStore.readData("PSAggregator.NumberOfPowerSourceInstances"));
        assertEquals(InetAddress.getByName("127.0.0.9"), theStore.readData("StdPowerSource.PowerSourceLocalAddress"));
        assertEquals(InetAddress.getByName("255.255.255.0"), theStore.readData("StdPowerSource.PowerSourceLocalSubnetMask"));
        assertEquals("com.apcc.m11.components.PSAggregator.PSAggregator",
            Files.readString(new File(theFolder, "comps.m11").toPath()).trim());
        // No service.log appears because the user answered n to starting the service.
        assertFalse(new File(theFolder, "service.log").exists());
    }

    // Multiple Smart-UPS: a card of the other family and a model other than the first one are refused.
    @Test
    void refusesModelsOutsideTheGroupsModel() throws Exception
    {
        install(0);
        String theSetup = card("127.0.0.2", "SMART-UPS 1500", false) + card("127.0.0.3", "SYMMETRA LX", false)
            + card("127.0.0.4", "SMART-UPS RT 5000", false) + card("127.0.0.5", "SMART-UPS 750", false);
        Run aRun = new Run(theSetup, "PCNSConfig");
        aRun.answer("Installation type (1)", "3").settings("127.0.0.2", "apc").expect("Registration completed");
        for (String anAddress : new String[] { "127.0.0.3", "127.0.0.4" })
        {
            aRun.answer("Management card IP address", anAddress)
                .answer("Are these settings correct", "y").expect("model is not supported");
        }
        aRun.answer("Management card IP address", "127.0.0.5")
            .answer("Are these settings correct", "y").expect("Registration completed")
            .answer("register another management card", "n")
            .answer("start the agent service now", "n")
            .expect("Configuration completed");
        aRun.finish();

        M11Edit theStore = new M11Edit(new File(theFolder, "m11.cfg").getPath());
        assertEquals("MultiSmartUps", theStore.readData("Omaha.InstallType"));
        // The accepted card takes slot 2 because the refused cards took none, so slot 3 stays
        // null.
        assertEquals(InetAddress.getByName("127.0.0.5"), theStore.readData("StdPowerSource.2.PowerSourceHostAddress"));
        assertNull(theStore.readData("StdPowerSource.3.PowerSourceHostAddress"));
        // Here the count is stored under the PowerSourceAggregator prefix, while the parallel
        // install above uses PSAggregator.
        assertEquals(2, theStore.readData("PowerSourceAggregator.NumberOfPowerSourceInstances"));
        assertEquals("com.apcc.m11.components.PowerSourceAggregator.PowerSourceAggregator",
            Files.readString(new File(theFolder, "comps.m11").toPath()).trim());
    }
}
