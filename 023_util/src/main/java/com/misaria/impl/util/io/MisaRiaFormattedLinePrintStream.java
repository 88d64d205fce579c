/*
 * Abstract PrintStream whose subclasses decide how a line looks: println(String) passes the text
 * through getFormattedLine, prints the result and flushes at once. The constructors only mirror
 * PrintStream's. Other print and println overloads are not overridden, so they write their text
 * unformatted.
 */
package com.misaria.impl.util.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

public abstract class MisaRiaFormattedLinePrintStream extends PrintStream
{
    public MisaRiaFormattedLinePrintStream(OutputStream out)
    {
        super(out);
    }

    public MisaRiaFormattedLinePrintStream(OutputStream out, boolean autoFlush)
    {
        super(out, autoFlush);
    }

    public MisaRiaFormattedLinePrintStream(OutputStream out, boolean autoFlush, String encoding)
            throws UnsupportedEncodingException
    {
        super(out, autoFlush, encoding);
    }

    public MisaRiaFormattedLinePrintStream(String fileName) throws FileNotFoundException
    {
        super(fileName);
    }

    public MisaRiaFormattedLinePrintStream(String fileName, String csn) throws
            FileNotFoundException,
            UnsupportedEncodingException
    {
        super(fileName, csn);
    }

    public MisaRiaFormattedLinePrintStream(File file) throws FileNotFoundException
    {
        super(file);
    }

    public MisaRiaFormattedLinePrintStream(File file, String csn) throws FileNotFoundException,
            UnsupportedEncodingException
    {
        super(file, csn);
    }

    @Override
    public void println(String x)
    {
        super.println(getFormattedLine(x));
        super.flush();
    }

    /**
     * Receives the raw line, which is null when println is called with a null String, and returns
     * the text that is actually printed.
     */
    public abstract String getFormattedLine(final String line);
}
