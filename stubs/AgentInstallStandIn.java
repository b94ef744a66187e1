// Stand-in for the installed network shutdown agent (a host program, not rebuilt). It lays out an
// install folder with m11.cfg (a serialized Hashtable holding no registration yet) and comps.m11,
// in the folder itself or in group1..groupN, and writes the startup script at the Linux path that
// PCNSEnvironment names: it holds the INSTALL_PATH= line, and its "start" action appends a line to
// service.log in the install folder.
//
// Usage: java -cp PCNSConfig.jar AgentInstallStandIn FOLDER [GROUPS 0..3]

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.Hashtable;

public class AgentInstallStandIn
{
    // This method lays out the install folder and writes the startup script.
    public static void main(String[] args) throws Exception
    {
        File theFolder = new File(args[0]).getAbsoluteFile();
        int theGroups = (args.length > 1) ? Integer.parseInt(args[1]) : 0;

        for (int i = (theGroups == 0) ? 0 : 1; i <= theGroups; i++)
        {
            File aConfigFolder = (i == 0) ? theFolder : new File(theFolder, "group" + i);
            aConfigFolder.mkdirs();
            ObjectOutputStream anOutput = new ObjectOutputStream(new FileOutputStream(new File(aConfigFolder, "m11.cfg")));
            anOutput.writeObject(new Hashtable());
            anOutput.close();
            PrintWriter aComps = new PrintWriter(new File(aConfigFolder, "comps.m11"));
            aComps.println("com.apcc.m11.components.StdPowerSource.PowerSourceComponent");
            aComps.close();
        }

        File theScript = new File(PCNSEnvironment.kPCNSLinuxStartupScript);
        theScript.getParentFile().mkdirs();
        PrintWriter aWriter = new PrintWriter(theScript);
        aWriter.println("#!/bin/sh");
        aWriter.println("# Stand-in startup script of the network shutdown agent.");
        aWriter.println("INSTALL_PATH=\"" + theFolder + "\"");
        aWriter.println("case \"$1\" in start) echo \"service started\" >> \"$INSTALL_PATH/service.log\" ;; esac");
        aWriter.close();
        theScript.setExecutable(true);
        System.out.println("install laid out in " + theFolder + ", startup script " + theScript);
    }
}
