/*
 * Mirrors every line obtained through readLine onto a print stream and flushes it at once, so
 * input is echoed as it is read. Reads through read() are not echoed, and at end of input the null
 * result is printed as the text null.
 */
package com.misaria.impl.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Reader;

public class MisaRiaBufferedReaderToPrintStreamWrapper extends BufferedReader
{
    private PrintStream printStream;

    public MisaRiaBufferedReaderToPrintStreamWrapper(final Reader in, final int sz, final PrintStream printStream)
    {
        super(in, sz);
        this.printStream = printStream;
    }

    public MisaRiaBufferedReaderToPrintStreamWrapper(final Reader in, final PrintStream printStream)
    {
        super(in);
        this.printStream = printStream;
    }

    @Override
    public String readLine() throws IOException
    {
        String s = super.readLine();
        printStream.println(s);
        printStream.flush();
        return s;
    }
}
