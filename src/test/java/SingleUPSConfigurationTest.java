/*
 * Two interactive single-UPS runs. The first walks every prompt and gives one invalid answer each
 * at the address, port and phrase prompts to check that each is asked again. It then checks the
 * store, the components file, the card log and the service log. The second run closes input at the
 * password prompt and expects the ended entry to be validated and reported invalid.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// The interactive single-UPS configuration, registered with a card stand-in.
public class SingleUPSConfigurationTest extends ProgramTest
{
    // A user configures one UPS, answering some prompts wrongly first, and starts the service.
    @Test
    void configuresOneUPSAndStartsTheService() throws Exception
    {
        install(0);
        Run aRun = new Run(card("127.0.0.2", "SMART-UPS 1500", false), "PCNSConfig");
        aRun.answer("Installation type (1)", "")
            .answer("Management card IP address", "127.0.0.1").expect("IP address is invalid")
            .answer("Management card IP address", "127.0.0.2")
            .answer("Management card port (80)", "81").expect("port is invalid")
            .answer("Management card port (80)", "")
            .answer("Administrator user name", "apc")
            .answer("Administrator password", "apcpass")
            .answer("Authentication phrase", "too short").expect("phrase is invalid")
            .answer("Authentication phrase", kPhrase)
            .expect("127.0.0.2").answer("Are these settings correct", "y")
            .expect("Registration completed")
            .answer("start the agent service now", "y")
            .expect("Configuration completed");
        aRun.finish();

        M11Edit theStore = new M11Edit(new File(theFolder, "m11.cfg").getPath());
        assertEquals("SingleUps", theStore.readData("Omaha.InstallType"));
        assertEquals(InetAddress.getByName("127.0.0.2"), theStore.readData("StdPowerSource.PowerSourceHostAddress"));
        assertEquals(80, theStore.readData("StdPowerSource.PowerSourcePortNumber"));
        // The user name is stored in encoded form, the same value that M11EditTest sees in its
        // listing.
        assertEquals("YXBj", theStore.readData("StdPowerSource.UPSTurnOffPoint"));
        assertEquals(kPhrase, theStore.readPCNSAuthData().getTheSecurityPhrase());
        assertEquals(theFolder.getPath(), theStore.readData("host.ApplicationDirectory"));
        assertEquals("com.apcc.m11.components.StdPowerSource.PowerSourceComponent",
            Files.readString(new File(theFolder, "comps.m11").toPath()).trim());
        assertTrue(Files.readString(new File(theFolder, "card-127.0.0.2.log").toPath()).contains("registered client 127.0.0.1"));
        assertTrue(Files.readString(new File(theFolder, "service.log").toPath()).contains("service started"));
    }

    // The end of the input ends a masked entry, which is then checked as any other.
    @Test
    void endsAMaskedEntryAtTheEndOfTheInput() throws Exception
    {
        install(0);
        // endInput closes stdin at the password prompt and stops the process once the error text
        // appears, so finish is not called.
        new Run("", "PCNSConfig").answer("Installation type (1)", "")
            .answer("Management card IP address", "127.0.0.2").answer("Management card port (80)", "")
            .answer("Administrator user name", "apc").endInput("Administrator password", "password is invalid");
    }
}
