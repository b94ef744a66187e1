import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;

// The guards that stop the program before any configuration.
public class StartupGuardsTest extends ProgramTest
{
    // With no startup script the agent counts as not installed; a Japanese locale and a missing
    // message bundle are refused.
    @Test
    void refusesToStartWithoutWhatItNeeds() throws Exception
    {
        new File(PCNSEnvironment.kPCNSLinuxStartupScript).delete();
        assertTrue(new Run("", "PCNSConfig").finish().contains("agent is not installed"));

        install(0);
        assertTrue(new Run("", "-Duser.language=ja PCNSConfig").finish().contains("does not support a Japanese"));
        String theOutput = new Run("mkdir bare && cp '" + classes() + "'/*.class bare", "-cp bare PCNSConfig").finish();
        assertTrue(theOutput.contains("ERROR: Application resources could not be loaded."));
    }

    // A second interactive run on an already configured m11.cfg is refused.
    @Test
    void refusesASecondInteractiveRun() throws Exception
    {
        install(0);
        new M11Edit(new File(theFolder, "m11.cfg").getPath()).writeData("WebServer.WebProtocol", Boolean.TRUE);
        Run aRun = new Run("", "PCNSConfig");
        aRun.answer("Installation type (1)", "").expect("cannot be run again");
        aRun.finish();
    }
}
