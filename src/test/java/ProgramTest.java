import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

// Base of the tests that run PCNSConfig as a user runs it: from a stand-in install folder, in a network
// namespace of its own (loopback only, so this host has the one address 127.0.0.1 unless more are
// added), beside card stand-ins on other loopback addresses. The startup script that the install
// stand-in writes is put back as it was after each test class.
public abstract class ProgramTest
{
    protected static final String kPhrase = "fifteen chars phrase";
    private static final long kWaitMillis = 30000;
    private static final File kScript = new File(PCNSEnvironment.kPCNSLinuxStartupScript);
    private static byte[] theSavedScript = null;

    @TempDir
    protected File theFolder;

    // This method keeps the startup script that was there before the tests.
    @BeforeAll
    static void saveScript() throws Exception
    {
        theSavedScript = kScript.exists() ? Files.readAllBytes(kScript.toPath()) : null;
    }

    // This method puts the startup script back as it was before the tests.
    @AfterAll
    static void restoreScript() throws Exception
    {
        if (theSavedScript != null)
        {
            Files.write(kScript.toPath(), theSavedScript);
            kScript.setExecutable(true);
        }
        else
        {
            kScript.delete();
            kScript.getParentFile().delete();
            kScript.getParentFile().getParentFile().delete();
        }
    }

    // This method lays out the stand-in install in the test folder with the given number of groups.
    protected void install(int aGroups) throws Exception
    {
        AgentInstallStandIn.main(new String[] { theFolder.getPath(), String.valueOf(aGroups) });
    }

    // This method returns the class folder of the program.
    protected static String classes() throws Exception
    {
        return new File(PCNSConfig.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    // This method returns the shell lines that start a card stand-in and wait until it listens.
    protected static String card(String anAddress, String aModel, boolean aParallelFlag) throws Exception
    {
        String theLog = "card-" + anAddress + ".log";
        return "java -cp '" + classes() + "' NMCCardStandIn " + anAddress + " 80 apc '" + kPhrase + "' '" + aModel + "' "
            + (aParallelFlag ? "yes" : "no") + " > " + theLog + " 2>&1 &\n"
            + "while ! grep -q listening " + theLog + " 2>/dev/null; do sleep 0.1; done\n";
    }

    // One run of the program, answered prompt by prompt.
    protected class Run
    {
        private final Process theProcess;
        private final StringBuffer theOutput = new StringBuffer();
        private final Thread theReader;
        private int thePosition = 0;

        // The constructor runs the shell setup in the namespace, then "java -cp CLASSES" with the arguments given.
        public Run(String aSetup, String aJavaArguments) throws Exception
        {
            String theScript = "ip link set lo up\n" + aSetup + "\njava -cp '" + classes() + "' " + aJavaArguments;
            theProcess = new ProcessBuilder("unshare", "-n", "-p", "-f", "--kill-child", "sh", "-c", theScript)
                .directory(theFolder).redirectErrorStream(true).start();
            InputStream anInput = theProcess.getInputStream();
            theReader = new Thread(() ->
            {
                try
                {
                    int aChar;
                    while ((aChar = anInput.read()) != -1)
                        theOutput.append((char)aChar);
                }
                catch (Exception aClosedStream) { }
            });
            theReader.start();
        }

        // This method waits until the text appears after the last one waited for.
        public Run expect(String aText) throws Exception
        {
            long theDeadline = System.currentTimeMillis() + kWaitMillis;
            int theIndex;
            while ((theIndex = theOutput.indexOf(aText, thePosition)) < 0)
            {
                if (System.currentTimeMillis() > theDeadline)
                {
                    theProcess.destroyForcibly();
                    fail("no \"" + aText + "\" in:\n" + theOutput.substring(thePosition));
                }
                Thread.sleep(20);
            }
            thePosition = theIndex + aText.length();
            return this;
        }

        // This method waits for the prompt, then types the answer and Enter.
        public Run answer(String aPrompt, String anAnswer) throws Exception
        {
            expect(aPrompt);
            OutputStream anInput = theProcess.getOutputStream();
            anInput.write((anAnswer + "\n").getBytes());
            anInput.flush();
            return this;
        }

        // This method ends the input at the prompt, waits for the text and then stops the program.
        public void endInput(String aPrompt, String aText) throws Exception
        {
            expect(aPrompt);
            theProcess.getOutputStream().close();
            expect(aText);
            theProcess.destroyForcibly();
        }

        // This method answers the settings of a first NMC with the given user name, and confirms them.
        public Run settings(String anAddress, String aUserName) throws Exception
        {
            return answer("Management card IP address", anAddress).answer("Management card port (80)", "")
                .answer("Administrator user name", aUserName).answer("Administrator password", "apcpass")
                .answer("Authentication phrase", kPhrase).answer("Are these settings correct", "y");
        }

        // This method waits for the program to end and returns all that it printed.
        public String finish() throws Exception
        {
            if (!theProcess.waitFor(kWaitMillis, TimeUnit.MILLISECONDS))
            {
                theProcess.destroyForcibly();
                fail("the program did not end:\n" + theOutput);
            }
            theReader.join();
            return theOutput.toString();
        }
    }
}
