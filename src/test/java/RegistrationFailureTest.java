import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

// Registration failures are reported, and the user may go on anyway.
public class RegistrationFailureTest extends ProgramTest
{
    // Refused credentials, then an unreachable card whose settings the user keeps anyway.
    @Test
    void reportsFailuresAndGoesOnWhenAsked() throws Exception
    {
        install(0);
        Run aRun = new Run(card("127.0.0.2", "SMART-UPS 1500", false), "PCNSConfig");
        aRun.answer("Installation type (1)", "")
            .settings("127.0.0.2", "intruder").expect("refused the user name")
            .answer("continue the configuration anyway", "n")
            .settings("127.0.0.3", "apc").expect("Cannot connect")
            .answer("continue the configuration anyway", "y").expect("Registration completed")
            .answer("start the agent service now", "n")
            .expect("Configuration completed");
        aRun.finish();

        M11Edit theStore = new M11Edit(new File(theFolder, "m11.cfg").getPath());
        assertEquals(InetAddress.getByName("127.0.0.3"), theStore.readData("StdPowerSource.PowerSourceHostAddress"));
        // The stored user name comes from the kept attempt, not from the refused "intruder".
        assertEquals("apc", theStore.readPCNSAuthData().getTheUsername());
    }
}
