import com.apcc.m11.util.Base64;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// This is an eNvram data storage editing class.
public final class M11Edit
{
    // This is the absolute path and filename of the data storage file we are editing.
    private String theConfigFilename = null;
    // This hashtable data structure is the one we will store key/value pairs in.
    // All data is written as an object stored in this datastructure.
    private Hashtable theStorageEntries = null;
    // This boolean is used to determine whether or not the load operation was successful.
    private boolean theStorageLoadedFlag = false;
    
    // These keys denote the location of the configuration name/value pairs that are used to store
    // the configuration data for the PowerChute network Shutdown Agent.
     private static final String kPCNSUsernameKey = "StdPowerSource.UPSTurnOffPoint";
     private static final String kPCNSPasswordKey = "StdPowerSource.PowerSourceUPSSerialNumber";
     private static final String kPCNSSecurityPhraseKey = "StdPowerSource.PowerSourceUPSId";
    
    
    // The file name of the data storage file edited is set when the class is instantiated.
    // Try to load the storage hashtable and report if the operation was successful or not.
    public M11Edit(String aFileName)
    {
        // Assign the absolute file path.
        theConfigFilename = aFileName;
        // Instantiate the hashtable.
        theStorageEntries = new Hashtable();
        
        // Try to load the data storage hashtable and set a boolean indicating if this operation was successful.
        theStorageLoadedFlag = loadStorage();
    }
    
    // A public method is needed to be able to access the load storage operation result from outside the object.
    public boolean isStorageLoaded() { return theStorageLoadedFlag; }
    
    
    // This method encodes the username, password, and security phrase using the "Base64" algorithm
    // and writes them to their specific locations used by the PowerChute network Shutdown Agent.
    public boolean writePCNSAuthData(AuthData theAuthData)
    {
        boolean result = false;
        
        // Do not continue processing without a valid set of authorization data.
        if( (theAuthData != null) && (theAuthData.getTheUsername() != null) && (theAuthData.getThePassword() != null)
            && (theAuthData.getTheSecurityPhrase() != null) )
        {
            // Store the data encoded using the "Base64" algorithm.
            String theEncodedUsername = new String( Base64.encode(theAuthData.getTheUsername().getBytes()) );
            String theEncodedPassword = new String( Base64.encode(theAuthData.getThePassword().getBytes()) );
            String theEncodedSecurityPhrase = new String( Base64.encode(theAuthData.getTheSecurityPhrase().getBytes()) );
            
            // Make sure none of the encoded values is null.
            if( (theEncodedUsername != null) && (theEncodedPassword != null) && (theEncodedSecurityPhrase != null) )
            {
                // Write the enCoded values to their specific locations used by the PowerChute network Shutdown Agent.
                if( (writeData(kPCNSUsernameKey, theEncodedUsername) == true) && (writeData(kPCNSPasswordKey, theEncodedPassword) == true)
                    && (writeData(kPCNSSecurityPhraseKey, theEncodedSecurityPhrase) == true) )
                {
                    result = true;
                }
            }
        }
        
        return result;
    }
    
    // This method reads the "Base64" encoded username, password, and security phrase, decodes them
    // and returns them encapsulated in an object, or null if any of them is missing.
    public AuthData readPCNSAuthData()
    {
        AuthData theAuthData = null;

        // Read the authorization data from it's specific locations used by the PowerChute network Shutdown Agent.
        Object theEncodedUsername = theStorageEntries.get(kPCNSUsernameKey);
        Object theEncodedPassword = theStorageEntries.get(kPCNSPasswordKey);
        Object theEncodedSecurityPhrase = theStorageEntries.get(kPCNSSecurityPhraseKey);
        
        // If all the returned values are not null, then decode them.
        if( (theEncodedUsername != null) && (theEncodedPassword != null) && (theEncodedSecurityPhrase != null) )
        {
            // Decode the values using the "Base64" algorithm.
            String theDecodedUsername = new String( Base64.decode(theEncodedUsername.toString().toCharArray()) );
            String theDecodedPassword = new String( Base64.decode(theEncodedPassword.toString().toCharArray()) );
            String theDecodedSecurityPhrase = new String( Base64.decode(theEncodedSecurityPhrase.toString().toCharArray()) );
         
            // Return the decoded values encapsulated within an AuthData object.
            theAuthData = new AuthData(theDecodedUsername, theDecodedPassword, theDecodedSecurityPhrase);
        }

        return theAuthData;
    }
    
    
    // This method returns the object associated with the specified key.
    // If the key cannot be found, return null.
    public Object readData(Object aKey)
    {
        Object theResult = null;

        // Try to find the data associated with the specified key .
        if(theStorageEntries != null)
            theResult = theStorageEntries.get(aKey);  
        
        return theResult;
    }
    
    
    // If the key can be written to the data storage file, then return true,
    // otherwise return false. The key can only be of type String.
    public boolean writeData(String aKey, Object aValue)
    {
        boolean result = false;
        
        // Don't do anything when passed invalid data.
        if( (aKey != null) && (aValue != null) )
        {
            // Try to add this key to the stored data.
            theStorageEntries.put(aKey, aValue);
            
            // Try to update the data store file with the added key.
            // Try to write the data storage hashtable to disk. The file is closed on every path.
            try (FileOutputStream fos = new FileOutputStream(theConfigFilename); ObjectOutputStream oos = new ObjectOutputStream(fos))
            {
                oos.writeObject(theStorageEntries);
                // Success.
                result = true;
            }
            catch (Exception writeException)
            { writeException.printStackTrace();  result = false; }
        }
        
        return result;
    }
    
    
    // If the key can be removed from the data storage file, then return true,
    // otherwise return false. The key can only be of type String.
    public boolean removeKey(String aKey)
    {
        boolean result = false;
        
        // Don't do anything when passed invalid data.
        if(aKey != null)
        {
            try
            {
                // Try to remove this key from the stored data.
                // If this key does not exist, then this operation
                // will be treated as success.
                if(theStorageEntries.containsKey(aKey) == true)
                {
                    theStorageEntries.remove(aKey);
                
                    // Success if the data storage file can be successfully updated.
                    // Try to write the data storage hashtable to disk. The file is closed on every path.
                    try (FileOutputStream fos = new FileOutputStream(theConfigFilename); ObjectOutputStream oos = new ObjectOutputStream(fos))
                    {
                        oos.writeObject(theStorageEntries);
                        // Success.
                        result = true;
                    }
                    catch (Exception writeException) { result = false; }
                }
                else
                    result = true;

            } catch (Exception passedOnException) { result = false; }
        }
        
        return result;
    }
    
    
    // This method returns true if the "WebServer.WebProtocol" entry holds Boolean TRUE.
    public boolean isOnceExecuted()
    {
        boolean result = false;
        try
        {
            Boolean theWebProtocol = (Boolean)readData("WebServer.WebProtocol");
            if( (theWebProtocol != null) && ((theWebProtocol.booleanValue() == true)) )
                result = true;

        } catch(Exception addException) { result = false; }
        
        return result;
    }
    
   
    // This method displays the contents of the storage file.
    public void showAllData()
    {
        Enumeration theKeyList = theStorageEntries.keys();
        Object theKey = null;
        Object theValue = null;
        Object theObject = null;
        String theKeyString = null;
        String theValueString = null;
        
        // Proccess all elements of the hashtable data structure.
        // Non-String keys and values are shown with their class name.
        int theItemCnt = 1;
        while(theKeyList.hasMoreElements() == true)
        {
            theKey = theKeyList.nextElement();
            if(theKey.getClass().getName().equals("java.lang.String") == true)
                theKeyString = (String)theKey;
            else
                theKeyString = theKey.getClass().getName() + "(" + theKey.toString() + ")";
            
            // Get the value for this key.
            try
            {
                theObject = theStorageEntries.get(theKey);
                if(theObject == null)
                    theValueString = "(null object)";
                else
                {
                    if(theObject.getClass().getName().equals("java.lang.String") == true)
                        theValueString = "(" + theObject.toString() + ")";
                    else
                        theValueString = theObject.getClass().getName() + "(" + theObject.toString() + ")";
                }
                
            } catch (Exception e) { theValueString = "unknown value"; }
  
            System.out.println(theItemCnt + ") " + theKeyString + "=" + theValueString);
            theItemCnt++;
        }
    }
   
    
    // This method tries to load the contents of the specified data storage file.
    // If successful, the list of name value pairs read is stored in a hashtable
    // and a success result is returned.
    private boolean loadStorage()
    {
        boolean result = false;
        
        // Try to find the data storage file. The file is closed on every path.
        try (FileInputStream fis = new FileInputStream(theConfigFilename); ObjectInputStream ois = new ObjectInputStream(fis))
        {
            // Read the hashtable data structure from the file.
            theStorageEntries = (Hashtable)ois.readObject();

            // Success.
            result = true;
        }
        // The data storage file does not exist. The result stays false and the empty hashtable is kept,
        // so data can still be stored by the caller.
        catch (FileNotFoundException openFileException) { }
        // An unexpected error. Print details.
        catch (Exception storageFileReadError)
        { storageFileReadError.printStackTrace(); result = false; }
        
        return result;
    }
}
