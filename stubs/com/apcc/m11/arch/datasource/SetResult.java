// Replacement for the SetResult class of the agent's own library (not available here): it holds the
// outcome of a set request, the HTTP status of the form post.
package com.apcc.m11.arch.datasource;

public class SetResult
{
    // This is the HTTP status of the request, or -1 when no answer came.
    private int theStatus = -1;

    // This method records the outcome of the request.
    public synchronized void setStatus(int aStatus) { theStatus = aStatus; }
}
