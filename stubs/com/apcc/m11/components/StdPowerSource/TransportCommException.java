// Replacement for the TransportCommException class of the agent's own library (not available here):
// a request to the management card could not be carried out.
package com.apcc.m11.components.StdPowerSource;

public class TransportCommException extends Exception
{
    // The constructor keeps the reason for the failure.
    public TransportCommException(String aReason)
    {
        super(aReason);
    }
}
