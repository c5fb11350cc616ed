/*
 * Checked exception carrying a message plus an array of string parameters for that message.
 */
package com.brimetra.io.exception;

public class ClientException extends Exception {
    private String[] paras;
    public ClientException(String message, String[] paras)
    {
        super(message);
        this.paras = paras;
    }
    
    public ClientException(String message)
    {
        super(message);
        // An empty array rather than null, so getParas callers can iterate without a check.
        this.paras = new String[0];
    }
    
    public String[] getParas(){
        return this.paras;
    }
}
