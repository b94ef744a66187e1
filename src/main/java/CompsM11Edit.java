import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;

// This is a COMPS.M11 file editing class.
public class CompsM11Edit
{
    // This is the absolute path and filename of the COMPS.M11 file we are editing.
    private String theCompsM11File = null;
    // This is the temporary file name that will be used.
    private final String kTempFile = "8dn3n3x.sdr";
    
    
    // The file name of the COMPS.M11 is set when the class is instantiated.
    public CompsM11Edit(String aFileName)
    {
        theCompsM11File = aFileName;
    }
    
    
    // This method returns a boolean indicating whether or not the COMPS.M11 file exists.
    public boolean doesCompsM11Exist()
    {
        boolean exists = false;
        if(new File(theCompsM11File).exists())
            exists = true;

        return exists;
    }
    
    // The add entry method adds a new line of the specified text to the end of the COMPS.M11 file.
    public boolean addEntry(String aLine)
    {
        boolean result = false;
        File thisFile = null;
        
        // Don't do anything when passed a blank line.
        if( (aLine != null) && (aLine.length() > 0) && (theCompsM11File != null) && (theCompsM11File.length() > 0) )
        {
            // Open the COMPS.M11 file for appending.
            thisFile = new File(theCompsM11File);
            if(thisFile.exists() == true)
            {
                try
                {
                    PrintWriter outPut = new PrintWriter(new FileOutputStream(thisFile, true));
                    outPut.println(aLine);
		    outPut.close();
                    result = true;
                    
                } catch (Exception passedOnException) { }
            }
        }

        return result;
    }
    
    // This method removes an entry from the COMPS.M11 file.
    public boolean deleteEntry(String aLine)
    {
        boolean result = false;
        PrintWriter outPut = null;
        BufferedReader inPut = null;
        File thisFile = null;
        File theTempFile = null;
        
        // Don't do anything when passed a blank line.
        if( (aLine != null) && (aLine.length() > 0) && (theCompsM11File != null) && (theCompsM11File.length() > 0) )
        {
            // Open the temporary file for writing.
            // Open the COMPS.M11 file for reading.
            // If the temporary file already exists or the COMPS.M11 file is missing, then do nothing.
            theTempFile = new File(kTempFile);
            thisFile = new File(theCompsM11File);
            if( (theTempFile.exists() == false) && (thisFile.exists() == true) )
            {
                try
                {
                    // Open the temporary file.
                    outPut = new PrintWriter(new FileOutputStream(theTempFile));
                    // Open the COMPS.M11 file.
                    inPut = new BufferedReader(new FileReader(thisFile));

                    // Copy data from the COMPS.M11 file into the temporary file while skipping over the line to delete.
                    String aNextLine = "";
                    while(aNextLine != null)
                    {
                        // Read a new line.
                        aNextLine = inPut.readLine();

                        if( (aNextLine != null) && (aLine.equals(aNextLine) == false) )
                        {
                            // Write a line to the temporary file.
                            outPut.println(aNextLine);
                        }
                    }

                    // Close the files.
                    outPut.close();
                    inPut.close();
                    // Success.
                    result = true;

                } catch (Exception passedOnException)
                {
                    // Close what was opened, so the temporary file can be deleted below.
                    result = false;
                    if(outPut != null)
                        outPut.close();
                    try { if(inPut != null) inPut.close(); } catch (Exception closeException) { }
                }


                // Copy the temporary file over the COMPS.M11 file.
                if(result == true)
                {
                    // Delete the original COMPS.M11 file.
                    if(thisFile.delete() == true)
                    {
                        // Rename the temporary file to be the COMPS.M11 file.
                        result = theTempFile.renameTo(new File(theCompsM11File));
                    }
                    else
                    {
                        // The entry stays in the COMPS.M11 file, so the copy is dropped.
                        result = false;
                        theTempFile.delete();
                    }
                }
                else
                    theTempFile.delete();
            }
        }

        return result;
    }
}
