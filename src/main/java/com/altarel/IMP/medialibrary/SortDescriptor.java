/*
 * Immutable sort key for media queries: a required property, a direction and an optional value
 * class. Equality and hashing use only the property and the direction, so two descriptors that
 * differ only in value class are equal and hash alike, for example when one is found in a set or
 * list.
 */
package com.altarel.IMP.medialibrary;

public final class SortDescriptor
{
    private final Class<?>      valueClass;
    private final boolean       ascending;
    private final MediaProperty property;

    public SortDescriptor(MediaProperty inProperty, boolean inAscending)
    {
        // Leaves the value class null.
        this(inProperty, null, inAscending);
    }

    public SortDescriptor(MediaProperty inProperty, Class<?> inValueClass, boolean inAscending)
    {
        valueClass = inValueClass;
        ascending = inAscending;

        // A null property makes construction throw, so every instance that exists has a non-null
        // property.
        if (inProperty == null)
            throw new IllegalArgumentException("SortDescriptor: The sort key needs to be specified");
        else
            property = inProperty;
    }

    public final MediaProperty getProperty()
    {
        return property;
    }

    public final boolean isAscending()
    {
        return ascending;
    }

    public final Class<?> getValueClass()
    {
        return valueClass;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses 1231 and 1237 for true and false, as Boolean.hashCode does. For ascending with
        // property hash h the result is 31 * (31 + 1231) + h = 39122 + h.
        result = prime * result + (ascending ? 1231 : 1237);
        result = prime * result + ((property == null) ? 0 : property.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SortDescriptor other = (SortDescriptor) obj;
        if (ascending != other.ascending)
            return false;
        if (property == null)
        {
            if (other.property != null)
                return false;
        }
        else if (!property.equals(other.property))
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        // Produces text such as "Sort key: <property>  ASC", with DESC when descending; the value
        // class is not shown.
        builder.append("Sort key: " + this.property + "  ");
        if (this.ascending)
            builder.append("ASC");
        else
            builder.append("DESC");

        return builder.toString();
    }
}
