/*
 * Describes a single change to one media property: set a value, apply a bit operation with an
 * Integer value, or clear the property to null. The constructor validates its arguments, and the
 * object exposes only getters afterwards. toString renders the operation as an SQL-like assignment
 * fragment.
 */
package com.altarel.IMP.medialibrary;

public class UpdateOperation
{
    /**
     * SET stores the value, CLEAR nulls the property, and BIT_SET and BIT_CLEAR require an Integer
     * value.
     */
    public enum OperationType
    {
        SET,
        BIT_SET,
        BIT_CLEAR,
        CLEAR
    };

    private MediaProperty property = null;
    private Object value = null;
    private OperationType operationType = null;

    public UpdateOperation(Object value, MediaProperty property, OperationType operationType)
    {
        String errorMessage = null;

        // A property is required for every type except CLEAR, which passes this check even with a
        // null property.
        if ((property == null || "" == property.toString()) && operationType != OperationType.CLEAR)
        {
            errorMessage = "A property needs to be selected so we can do an operation on it. ";
        }

        // Bit operations need an Integer value. If both checks fail, this message replaces the
        // property message, so only the last failure is reported.
        if ((operationType == OperationType.BIT_SET || operationType == OperationType.BIT_CLEAR) && !(value instanceof Integer))
        {
            errorMessage = "Value must be Integer in case of the AND or OR operation ";
        }

        if (errorMessage != null)
        {
            throw new IllegalArgumentException(errorMessage);
        }

        this.value = value;
        this.property = property;
        this.operationType = operationType;
    }

    public Object getValue()
    {
        return value;
    }

    public MediaProperty getProperty()
    {
        return property;
    }

    public OperationType getOperationType()
    {
        return operationType;
    }

    /**
     * SET renders as " SET prop = value" and CLEAR as " SET prop = NULL". A bit operation with
     * value 4 renders as "prop = prop BIT_SET 4", using the enum name as the operator.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        if (operationType == OperationType.SET)
        {
            sb.append(" SET ")
                    .append(property)
                    .append(" = ")
                    .append(value);
        }
        else if (operationType == OperationType.CLEAR)
        {
            sb.append(" SET ")
                    .append(property)
                    .append(" = NULL");
        }
        else
        {
            sb.append(property)
                    .append(" = ")
                    .append(property)
                    .append(" ")
                    .append(operationType)
                    .append(" ")
                    .append(value);
        }

        return sb.toString();
    }
}
