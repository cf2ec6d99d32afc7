/*
 * Holds a condition made of a MediaProperty, an integer comparison code and a value, with no
 * setters. The constructor checks the three parts once and throws IllegalArgumentException for an
 * invalid combination, so no instance is ever built from one. Equality and hashing use all three
 * parts, and toString renders the property name, an operator for some codes, then the value.
 */
package com.altarel.IMP.medialibrary;

public final class MediaPropertyPredicate {

	private Object value;
	private MediaProperty property;
	private int comparison;

    /**
     * Constructor method for the MediaPropertyPredicate which takes 3 parameters:
     * 
     * @param value
     *        Value being tested against the property
     *        
     * @param property
     *        MediaProperty to be tested
     *        
     * @param comparison
     *        Type of comparison, from 0 to 14
     * 
     */
    public MediaPropertyPredicate(Object value, MediaProperty property, int comparison){

		// validate returns a message for the first problem it finds, or null; the fields are
		// assigned only after it passes.
		String validate = validate(value, property, comparison);

		if(validate != null){
			throw new IllegalArgumentException(validate);
		}

		this.property = property;
		this.comparison = comparison;
		this.value = value;
	}

	/**
	 * Getter for the value set on the MediaPropertyPredicate
	 * 
	 */
	public Object getValue() {
		return value;
	}

	/**
	 * Getter method for the MediaProperty.
	 * 
	 */
	public MediaProperty getProperty() {
		return property;
	}


	/**
	 * Returns the type of comparison.
	 * 
	 */
	public int getComparison() {
		return comparison;
	}

	private String validate(Object value, MediaProperty property, int comparison) {

		if(property == null || "".equals(property.toString())){
			return "A property needs to be selected so we can do an operation on it. ";
		}

		if(comparison < 0 || comparison > 14 ){
			return "Invalid rande in the comperations, consult MediaPropertyPredicate COMPARISON constants ";
		}

		// the "in" comparison needs an iterable value
		if(comparison == 5){
			// Code 5 needs an Iterable value; a null value still passes, because casting null
			// never throws.
			try{
				Iterable i = (Iterable) value;
			}catch(ClassCastException e){
				return "Value must be itterable in case of the IN statement ";
			}
		}

		return null;
	}



	@Override
	public boolean equals(Object rhs) {

		if (!(rhs instanceof MediaPropertyPredicate))
			return false;

		MediaPropertyPredicate mediaPropertyPredicate = (MediaPropertyPredicate) rhs;

		if(comparison != mediaPropertyPredicate.comparison){
			return false;
		}

		// property is never null after construction, so it can be dereferenced without a check.
		if(!property.equals(mediaPropertyPredicate.property)){
			return false;
		}

		// Values are compared in both directions, and two null values count as equal.
		if(value == null && mediaPropertyPredicate.value == null){
			return true;
		}

		if(value != null && value.equals(mediaPropertyPredicate.value)) {
			return true;
		}
		if((mediaPropertyPredicate.value != null && mediaPropertyPredicate.value.equals(value))){
			return true;
		}

		return false;
	}

	@Override
	public int hashCode() {

		int v = (value == null ? 0 : value.hashCode());
		int p = property.hashCode();

		// Combines the parts by bitwise OR; comparison is shifted left by three, so code 5
		// contributes 40.
		return v | (comparison << 3) | p;

	}

	@Override
	public String toString(){
		StringBuilder builder = new StringBuilder();

		if(property != null){
			builder.append(property.getName());
		}

		// Codes 0, 2, 3, 4, 5, 6 and 8 get an operator; any other valid code appends nothing, so
		// the name and the value run together.
		switch (comparison) {
			case 0:
				builder.append("==");
				break;
			case 3:
				builder.append(" contains ");
				break;
			case 8:
				builder.append(" in bits ");
				break;
			case 5:
				builder.append(" in ");
				break;
			case 4:
				builder.append(" begins ");
				break;
			case 2:
				builder.append("!=");
				break;
			case 6:
				builder.append(" not in ");
				break;

		}

		builder.append(value);

		return builder.toString();
	}


}
