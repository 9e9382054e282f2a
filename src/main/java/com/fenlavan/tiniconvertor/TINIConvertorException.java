package com.fenlavan.tiniconvertor;

/**
  * Exception thrown by the convertor, carrying a reason string.
  */
public class TINIConvertorException extends java.lang.Exception
{
    String reason;
    /**
     * super gets no message, so getMessage returns null; only toString shows reason.
     */
    public TINIConvertorException()
    {
        reason = new String("Unknown BuildJiBlet Exception.");
    }
    public TINIConvertorException(String s)
    {
        reason = new String(s);
    }

    public String toString()
    {
        return new String(reason);
    }
}
