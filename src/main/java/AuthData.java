// This class simply holds the authorization values.
public class AuthData
{
    // The instance variables are the necessary authorization values.
    private String theUsername = null;
    private String thePassword = null;
    private String theSecurityPhrase= null;
    
    
    // The constructor sets the data values.
    public AuthData(String aUsername, String aPassword, String aSecurityPhrase)
    {
        theUsername = aUsername;
        thePassword = aPassword;
        theSecurityPhrase = aSecurityPhrase;
    }
    
    // These methods set the instance variable values.
    public void setTheUsername(String aUsername) { theUsername = aUsername; }
    public void setThePassword(String aPassword) { thePassword = aPassword; }
    public void setTheSecurityPhrase(String aSecurityPhrase) { theSecurityPhrase = aSecurityPhrase; }

     // These methods get the instance variable values.
    public String getTheUsername() { return theUsername; }
    public String getThePassword() { return thePassword; }
    public String getTheSecurityPhrase() { return theSecurityPhrase; }
}
