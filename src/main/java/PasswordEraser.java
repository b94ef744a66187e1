////////////////////////////////////////////////////////////////////////////////
///
/// This class attempts to erase the characters from the output device that is
/// following a prompt message.
///
////////////////////////////////////////////////////////////////////////////////
class PasswordEraser extends Thread
{
   private volatile boolean theEraseState = true;
   private int theRateOfMask = 5; // time delay, in milliseconds, between mask cycles.
   private String thePrompt = null;

   
   ///////////////////////////////////////////////////////////////////////////////
   // constructor
   ///////////////////////////////////////////////////////////////////////////////
   public PasswordEraser( String prompt )
   {
      thePrompt = prompt;
   }

   
   ///////////////////////////////////////////////////////////////////////////////
   // halt()
   //
   // Stops the eraser loop.
   ///////////////////////////////////////////////////////////////////////////////
   public void halt()
   {
      theEraseState = false;
   }

   ///////////////////////////////////////////////////////////////////////////////
   ///////////////////////////////////////////////////////////////////////////////
   public void run()
   {
      while ( theEraseState )
      {
         try
         {
            // pause between mask cycles.
            this.sleep(theRateOfMask);
         }
         catch ( InterruptedException e )
         {
         }
         
         // if we're still allowed to operate, replace the prompt
         if ( theEraseState )
         {
            // Carriage return moves to the start of the line. The prompt is then redrawn and nine
            // spaces blank up to nine typed characters. A second return and redraw leave the
            // cursor just after the prompt.
            System.out.print( ConsoleIO.kLineReturn );
            System.out.print( thePrompt );
            System.out.print( "         " );
            System.out.print( ConsoleIO.kLineReturn );
            System.out.print( thePrompt );
         }
         
         System.out.flush();
      }
   }
}
