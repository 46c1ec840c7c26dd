/*
 * Carries the saved file's path from a finished download to whoever receives it.
 */
package com.melroto.amin;

/**
 * A finished download: the file it was saved to.
 */
public class LoadedResult
{
    public final String path;

    public LoadedResult(final String path)
    {
        this.path = path;
    }
}
