/*
 * Forwards every write, print and println call to each non-null PrintStream in the array, in array
 * order. The superclass is given a private ByteArrayOutputStream only to satisfy its constructor,
 * and the overridden methods bypass it and call the targets directly. Null entries are skipped,
 * but the array itself must not be null because every loop iterates it without a check. Error
 * tracking is neutralised: checkError always reports false and clearError does nothing, so a
 * failing target is not reported through this stream.
 */
package com.misaria.impl.util.io;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.PrintStream;

public class MisaRiaArrayPrintStream extends PrintStream
{
    /**
     * Targets receive identical calls; e.g. println("x") runs println on each one, so each target
     * writes its own line separator.
     */
    private PrintStream[] printStreams;

    public MisaRiaArrayPrintStream(final PrintStream[] printStreams) throws FileNotFoundException
    {
        super(new ByteArrayOutputStream(), true);
        this.printStreams = printStreams;
    }

    /**
     * Flushes every target; the superclass buffer is not involved.
     */
    @Override
    public void flush()
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.flush();
        }
    }

    /**
     * Closes every target, including shared ones such as System.out if they were passed in.
     */
    @Override
    public void close()
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.close();
        }
    }

    /**
     * Always false, even when a target has failed, because the targets' own error flags are never
     * consulted.
     */
    @Override
    public boolean checkError()
    {
        return false;
    }

    /**
     * Sets only this stream's own flag, which checkError ignores.
     */
    @Override
    protected void setError()
    {
        super.setError();
    }

    @Override
    protected void clearError()
    {

    }

    @Override
    public void write(int b)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.write(b);
        }
    }

    /**
     * Each target reads the same slice buf[off..off+len) of the caller's array.
     */
    @Override
    public void write(byte[] buf, int off, int len)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.write(buf, off, len);
        }
    }

    @Override
    public void print(boolean b)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(b);
        }
    }

    @Override
    public void print(char c)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(c);
        }
    }

    @Override
    public void print(int i)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(i);
        }
    }

    @Override
    public void print(long l)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(l);
        }
    }

    @Override
    public void print(float f)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(f);
        }
    }

    @Override
    public void print(double d)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(d);
        }
    }

    @Override
    public void print(char[] s)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(s);
        }
    }

    /**
     * Each target converts the string with its own encoding, so the same text can become different
     * bytes in different targets.
     */
    @Override
    public void print(String s)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(s);
        }
    }

    @Override
    public void print(Object obj)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.print(obj);
        }
    }

    /**
     * A bare println gives each target its own line separator; nothing is buffered here between
     * print and println calls.
     */
    @Override
    public void println()
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println();
        }
    }

    @Override
    public void println(boolean x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }

    @Override
    public void println(char x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }

    @Override
    public void println(int x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }

    @Override
    public void println(long x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }

    @Override
    public void println(float x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }

    @Override
    public void println(double x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }

    @Override
    public void println(char[] x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }

    @Override
    public void println(String x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }

    /**
     * The object is converted to text once per target, so x.toString() runs as many times as there
     * are non-null targets.
     */
    @Override
    public void println(Object x)
    {
        for (PrintStream printStream : printStreams)
        {
            if (printStream != null)
                printStream.println(x);
        }
    }
}
