/*
 * Keys a property by its name string and carries a long of flags; equals and the hash cached at
 * construction use only the name, so flags play no part in matching.
 */
package com.altarel.IMP.medialibrary;

public final class MediaProperty
{
    public MediaProperty(String name, long flags)
    {
        this.name = name;
        this.flags = flags;
        this.hash = this.name.hashCode();
    }

    public String getName()
    {
        return this.name;
    }

    public String toString()
    {
        return this.name;
    }

    public int hashCode()
    {
        return this.hash;
    }

    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }

        if (!(other instanceof MediaProperty))
        {
            return false;
        }

        return this.name.equals(((MediaProperty)other).name);
    }
    
    public long getFlags()
    {
        return this.flags;
    }

    // internal members
    private String name;
    /**
     * Package-private so PropertyMap and PropertySet read the cached hash directly while probing.
     */
    int hash;
    
    private long flags;
}
