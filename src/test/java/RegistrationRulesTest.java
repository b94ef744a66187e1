import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.InetAddress;

import org.junit.jupiter.api.Test;

// The rules that registration rests on: how a status reply maps to a model code, and which codes
// each installation type accepts.
public class RegistrationRulesTest
{
    // This method returns the code that the agent gives a status reply sent from the address.
    private static int verify(NMCRegistrationAgent anAgent, String aSender, String aReply) throws Exception
    {
        Method theVerifier = NMCRegistrationAgent.class.getDeclaredMethod("verifyResponse", DatagramPacket.class);
        theVerifier.setAccessible(true);
        byte[] theBytes = aReply.getBytes("US-ASCII");
        DatagramPacket aPacket = new DatagramPacket(theBytes, theBytes.length, InetAddress.getByName(aSender), 3052);
        return (Integer)theVerifier.invoke(anAgent, aPacket);
    }

    // Each model maps to its code, a parallel unit wins over its model, and replies that are not
    // status packets or come from another card are skipped.
    @Test
    void mapsStatusRepliesToModelCodes() throws Exception
    {
        NMCRegistrationAgent anAgent = new NMCRegistrationAgent("127.0.0.2", 80, 3052, "apc", "fifteen chars phrase");
        String[][] theCases = {
            { "Smart-UPS 1500", "1", "4" }, { "SMART-UPS RT 5000", "1", "5" }, { "SMART-UPS DP", "1", "6" },
            { "IBM UPS 1000", "1", "7" }, { "Symmetra LX", "1", "3" }, { "SILCON DP", "1", "8" },
            { "Other UPS", "1", "1" }, { "SILCON DP", "1:2", "2" } };
        for (String[] aCase : theCases)
        {
            String aReply = "MASTATUS\nPC=127.000.000.002\n01=" + aCase[0] + "\n08=" + aCase[1] + "\n";
            assertEquals(Integer.parseInt(aCase[2]), verify(anAgent, "127.0.0.2", aReply), aCase[0]);
        }
        assertEquals(NMCRegistrationAgent.kInvalidRegistrationResponse, verify(anAgent, "127.0.0.3", "MASTATUS\nPC=127.0.0.2\n01=Smart-UPS\n"));
        assertEquals(NMCRegistrationAgent.kInvalidRegistrationResponse, verify(anAgent, "127.0.0.2", "MASTATUS\nPC=127.0.0.3\n01=Smart-UPS\n"));
        assertEquals(NMCRegistrationAgent.kInvalidRegistrationResponse, verify(anAgent, "127.0.0.2", "STATUS\nPC=127.0.0.2\n01=Smart-UPS\n"));
    }

    // A single UPS takes any model, a parallel install only a parallel unit, and the multiple
    // installs only the models of their family.
    @Test
    void acceptsTheModelsOfEachInstallationType() throws Exception
    {
        Field theType = PCNSConfig.class.getDeclaredField("theInstallationType");
        theType.setAccessible(true);
        Method theCheck = PCNSConfig.class.getDeclaredMethod("isModelSupported", int.class);
        theCheck.setAccessible(true);
        String[] theAccepted = { "12345678", "2", "4567", "3" };
        for (int anInstallType = 1; anInstallType <= 4; anInstallType++)
        {
            theType.setInt(null, anInstallType);
            for (int aCode = 0; aCode <= 8; aCode++)
            {
                boolean isExpected = theAccepted[anInstallType - 1].indexOf('0' + aCode) >= 0;
                assertEquals(isExpected, theCheck.invoke(null, aCode), "type " + anInstallType + ", code " + aCode);
            }
        }
    }
}
