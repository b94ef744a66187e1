import java.io.BufferedReader;
import java.io.InputStreamReader;

// This class provides utility methods for console input/output related issues.
public class ConsoleIO
{
    // These constants designate text meanings.
    public static final String kYes = "YES";
    public static final String kNo = "NO";
    public static final String kAbort = "ABORT";
    
    // This item delimiter separates the menu items title from the item field.
    public static final String kItemDelimiter = ": ";
    public static final String kMaskString = "*";
    
    // These constants represent special keystrokes that can be used as delimiters.
    public static final char kNewLine = '\n';
    public static final char kTab = '\t';
    public static final char kLineReturn = '\r';
    public static final char kBackspace = '\b';
    
    // This is a value that represents selecting an invalid option.
    public static final int kInvalidOption = 0;

    // One reader serves every line prompt, so a line that it has read ahead is kept for the next prompt.
    private static final BufferedReader kInput = new BufferedReader(new InputStreamReader(System.in));


    // This method returns text entered by the user in response to the specified prompt.
    // This method returns null if the user aborts the prompt.
    public String promptForText(String aPrompt, String defaultValue)
    {
        String result = promptForText(aPrompt);
        if( (result != null) && (result.length() == 0) )
            result = defaultValue;
        
        return result;
    }
    
    
    // This method returns text entered by the user in response to the specified prompt.
    // This method returns null if the user aborts the prompt.
    public String promptForText(String aPrompt)
    {
        String result = null;
        try
        {
            // Get the data the user provides in response to the specified prompt.
            print(aPrompt + kItemDelimiter);
            result = kInput.readLine();   
        } catch (Exception e) { }
        
        return result;
    }


    // This method returns kYes, kNo, or kAbort in response to the specified yes/no/abort prompt.
    public String promptForYesNoAbort(String aPrompt)
    {
        String result = null;
       
        try
        {
            // Get the data the user provides in response to the specified prompt.
            print(aPrompt + " [ Yes | No | Abort ]? ");
            String theUserInput = kInput.readLine();
            if(theUserInput != null)
            {
                // Return kYes, kNo, or kAbort.
                if( (theUserInput.compareToIgnoreCase(kYes) == 0) || (theUserInput.compareToIgnoreCase("Y") == 0) )
                    result = kYes;
                else if( (theUserInput.compareToIgnoreCase(kNo) == 0) || (theUserInput.compareToIgnoreCase("N") == 0) )
                    result = kNo;
                else if( (theUserInput.compareToIgnoreCase(kAbort) == 0) || (theUserInput.compareToIgnoreCase("A") == 0) )
                    result = kAbort;
            }
        } catch (Exception e) { }
        
        return result;
    }


    // This method returns kYes or kNo in response to the specified yes/no prompt.
    public String promptForYesNo(String aPrompt)
    {
        String result = null;
       
        try
        {
            // Get the data the user provides in response to the specified prompt.
            print(aPrompt + " [ Yes | No ]? ");
            String theUserInput = kInput.readLine();
            if(theUserInput != null)
            {
                // Return kYes or kNo.
                if( (theUserInput.compareToIgnoreCase(kYes) == 0) || (theUserInput.compareToIgnoreCase("Y") == 0) )
                    result = kYes;
                else if( (theUserInput.compareToIgnoreCase(kNo) == 0) || (theUserInput.compareToIgnoreCase("N") == 0) )
                    result = kNo;
            }
        } catch (Exception e) { }
        
        return result;
    }


    // This method displays the specified options and prompt and returns the option the user chose.
    public int promptForOption(String[] anOptionList, String aPrompt)
    { return promptForOption(anOptionList, aPrompt, kInvalidOption); }


    // This method displays the specified options and prompt and returns the option the user chose.
    // If the user chooses no option at all (enter is hit), the default option is returned.
    public int promptForOption(String[] anOptionList, String aPrompt, int aDefaultOption)
    {
        int theOptionChosen = kInvalidOption;
        
        int theListLength = 0;
        
        // Cause this method to execute only if valid data is passed in.
        if( (aPrompt != null) && (anOptionList != null) )
        {
            // This list must not contain null elements. If it does, then do nothing.
            theListLength = anOptionList.length;
            for(int i = 0; i < theListLength; i++)
            {
                if(anOptionList[i] == null)
                    theListLength = 0;
            }
            
            if(theListLength > 0)
            {
                try
                {
                    // Display the options and get the user's input.
                    for(int i = 0; i < theListLength; i++)
                        printLine("[" + (i + 1) + "]" + kItemDelimiter + anOptionList[i]);
                    print(kNewLine + aPrompt + " [ 1 - " + theListLength + " ]" + kItemDelimiter);
                    
                    // Get the user's input.
                    String theUserInput = kInput.readLine();

                    // Convert this input into a valid option.
                    if(theUserInput != null)
                    {
                        // If the user pressed enter, then return the default option.
                        int theInputLength = theUserInput.length();
                        if(theInputLength == 0)
                        {
                            theOptionChosen = aDefaultOption;
                        }
                        else
                        {
                            int theOption = Integer.parseInt(theUserInput);
                            // If the user entered in a valid option number, then return that option.
                            if( (theOption > kInvalidOption) && (theOption <= theListLength) )
                                theOptionChosen = theOption;
                        }
                    }
                } catch (Exception e) { }
            }
        }
        
        return theOptionChosen;
    }
    
    
    // This method returns text entered by the user (in response to the specified prompt) with each typed character printed as an asterisk.
    // The text entered will not be printed to the console.
    // This method returns null if the user aborts the prompt.
    public String promptForMaskedText(String aPrompt)
    {
        String theInput = null;

        if(aPrompt != null)
        {
            theInput = "";

            // Announce that a masked password is to be entered.
            char aNextKey = kNewLine;
            PasswordEraser thisEraser = new PasswordEraser(aPrompt + kItemDelimiter);
            thisEraser.start();

            // Read characters from the keyboard until get newline, return or tab.
            do
            {
                // The end of the input ends the entry as a newline does.
                try { int aNextByte = System.in.read(); aNextKey = (aNextByte < 0) ? kNewLine : (char)aNextByte; }
                catch(Exception e) { aNextKey = kNewLine; }

                // Anything but a newline, return or tab character is considered part of the password.
                if( (aNextKey != kNewLine) && (aNextKey != kLineReturn) && (aNextKey != kTab) )
                    theInput += aNextKey;
            } while( (aNextKey != kNewLine) && (aNextKey != kLineReturn) && (aNextKey != kTab) );

            // Flush the input stream.
            try
            {
                int theInputAvailable = System.in.available();
                if(theInputAvailable > 0)
                    System.in.skip(theInputAvailable);
            }
            catch(Exception e) { }

            // Stop asterisks from being printed to output.
            thisEraser.halt();
            thisEraser = null;

            // A null password is valid.
            if(theInput.length() <= 0)
                theInput = null;
        }

        return theInput;
    }
    
    

    // This method prints the specified line of text surrounded by spaces to the console window.
    public void printDoubleSpacedLine(String aLine) 
    {
        if(aLine != null)
            System.out.print(kNewLine + aLine + kNewLine + kNewLine);
    }
    
    // This method prints the specified line of text to the console window.
    public void printLine(String aLine) 
    {
        if(aLine != null)
            System.out.print(aLine + kNewLine);
    }
    
    // This method prints the specified text to the console window.
    public void print(String aSegment) 
    {
        if(aSegment != null)
            System.out.print(aSegment);
    }
    
    // This method prints the newline character to the console window.
    public void newLine() { System.out.print(kNewLine); }
}
