import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

// Silent configuration from a key=value file given with -f.
public class SilentConfigurationTest extends ProgramTest
{
    private static final String kSettings = "# silent configuration\nadapterIPAddress=127.0.0.2\nusername=apc\npassword=apcpass\nAuthenticationPhrase=" + kPhrase + "\n";

    // This method writes a silent configuration file and returns its name.
    private String silentFile(String aName, String aText) throws Exception
    {
        Files.writeString(new File(theFolder, aName).toPath(), aText);
        return aName;
    }

    // Without registration, with it, and with refused credentials (the settings are forced); the
    // port comes from m11.cfg when the file leaves it out, a value may hold "=", and the service
    // starts without a question. A components file that cannot be replaced is reported and no copy
    // of it is left behind.
    @Test
    void configuresFromTheFile() throws Exception
    {
        install(0);
        File theStoreFile = new File(theFolder, "m11.cfg");
        new M11Edit(theStoreFile.getPath()).writeData("StdPowerSource.PowerSourcePortNumber", 5000);
        new Run("", "PCNSConfig -f " + silentFile("silent.cfg", kSettings.replace("=apcpass", "=apc=pass") + "RegisterWithAdapter=no\n")).expect("agent service was started").finish();
        M11Edit theStore = new M11Edit(theStoreFile.getPath());
        assertEquals("apc=pass", theStore.readPCNSAuthData().getThePassword());
        assertEquals(5000, theStore.readData("StdPowerSource.PowerSourcePortNumber"));
        assertEquals(InetAddress.getByName("127.0.0.2"), theStore.readData("StdPowerSource.PowerSourceHostAddress"));

        String theCard = card("127.0.0.2", "SMART-UPS 1500", false);
        new Run(theCard, "PCNSConfig -f " + silentFile("silent.cfg", kSettings + "adapterPort=80\n")).expect("Registration completed").finish();
        assertTrue(Files.readString(new File(theFolder, "card-127.0.0.2.log").toPath()).contains("registered client"));

        String theOutput = new Run(theCard, "PCNSConfig -f " + silentFile("silent.cfg", kSettings.replace("=apc\n", "=admin\n") + "adapterPort=80\n")).finish();
        assertTrue(theOutput.contains("refused the user name") && theOutput.contains("settings are written anyway"));
        assertEquals("admin", new M11Edit(theStoreFile.getPath()).readPCNSAuthData().getTheUsername());

        try
        {
            new Run("chattr +i comps.m11", "PCNSConfig -f " + silentFile("silent.cfg", kSettings + "RegisterWithAdapter=no\n")).expect("components file could not be updated").finish();
            assertFalse(new File(theFolder, "8dn3n3x.sdr").exists());
        }
        finally
        {
            new ProcessBuilder("chattr", "-i", new File(theFolder, "comps.m11").getPath()).start().waitFor();
        }
    }

    // Wrong arguments, an unreadable file, a duplicate key, an invalid value, several groups, a
    // second UPS already configured and an update install are refused, and nothing is configured.
    @Test
    void refusesWhatItCannotConfigure() throws Exception
    {
        install(0);
        String[][] theCases = {
            { "PCNSConfig -f", "Invalid option" },
            { "PCNSConfig -x " + silentFile("silent.cfg", kSettings), "Invalid option" },
            { "PCNSConfig -f missing.cfg", "cannot be read" },
            { "PCNSConfig -f " + silentFile("duplicate.cfg", kSettings + "username=apc\n"), "username is defined more than once" },
            { "PCNSConfig -f " + silentFile("invalid.cfg", kSettings.replace(kPhrase, "fourteen chars")), "phrase is invalid" } };
        for (String[] aCase : theCases)
            assertTrue(new Run("", aCase[0]).finish().contains(aCase[1]), aCase[0]);

        File theStoreFile = new File(theFolder, "m11.cfg");
        new M11Edit(theStoreFile.getPath()).writeData("StdPowerSource.2.PowerSourceHostAddress", InetAddress.getByName("127.0.0.3"));
        assertTrue(new Run("", "PCNSConfig -f silent.cfg").finish().contains("several UPSs are already configured"));
        assertNull(new M11Edit(theStoreFile.getPath()).readData("Omaha.InstallType"));

        new File(theFolder, "update").mkdir();
        Files.copy(theStoreFile.toPath(), new File(theFolder, "update/m11.cfg").toPath());
        Files.writeString(new File(theFolder, "update/EventLog").toPath(), "");
        assertTrue(new Run("", "PCNSConfig -f silent.cfg").finish().contains("not supported for an update install"));
        assertFalse(new File(theFolder, "service.log").exists());

        new File(theFolder, "update/m11.cfg").delete();
        theStoreFile.delete();
        install(2);
        assertTrue(new Run("", "PCNSConfig -f silent.cfg").finish().contains("not supported for several agent groups"));
    }

    // The startup script is run with "start", and a script that cannot be run is reported.
    @Test
    void reportsWhetherTheServiceStarted() throws Exception
    {
        install(0);
        String theFile = silentFile("silent.cfg", kSettings + "RegisterWithAdapter=no\n");
        new Run("", "PCNSConfig -f " + theFile).expect("agent service was started").finish();
        assertEquals("service started\n", Files.readString(new File(theFolder, "service.log").toPath()));

        new File(PCNSEnvironment.kPCNSLinuxStartupScript).setExecutable(false);
        new Run("", "PCNSConfig -f " + theFile).expect("agent service could not be started").finish();
    }
}
