package com.valvatix.util.commandLineArgumentsParser;

/**
 * <p>Description for a command line argument</p>
 * <p>A description may provide the expected data type and default value that should be used</p>
 *
 * @param <T> class of the expected argument primitive type
 */
public class CommandLineArgumentDescription<T> {
    /**
     * The class must have a public constructor taking one String, because the parser builds values
     * by calling it with the raw text; Boolean is the exception and is never constructed.
     */
    private final Class<T> expectedClass;
    private final boolean hasDefaultValue;
    private final T defaultValue;

    /**
     * <p>Creates a command line argument description with expected data type and defalt value to use</p>
     *
     * @param expectedClass expected data type represented by its class
     * @param defaultValue default value to use
     */
    public CommandLineArgumentDescription(Class<T> expectedClass, T defaultValue) {
        this.expectedClass = expectedClass;
        // Optional is tied to this constructor, not to the value, so passing null as the default
        // still makes the argument optional, and it resolves to null when absent.
        this.hasDefaultValue = true;
        this.defaultValue = defaultValue;
    }

    /**
     * <p>Creates a command line argument description with expected data type</p>
     *
     * @param expectedClass expected data type represented by its class
     */
    public CommandLineArgumentDescription(Class<T> expectedClass) {
        this.expectedClass = expectedClass;
        this.hasDefaultValue = false;
        this.defaultValue = null;
    }

    /**
     * @return expected data type represented by its class
     */
    public Class<T> getExpectedClass() {
        return expectedClass;
    }

    /**
     * @return the default value to use
     */
    public T getDefaultValue() {
        return defaultValue;
    }

    /**
     * @return <code>true</code> if the argument description is optional
     */
    public boolean isOptional() {
        return hasDefaultValue;
    }

    /**
     * @return the expected length
     */
    public int getLength() {
        // Counts command line tokens: a Boolean flag takes only its name, every other type takes a
        // name followed by a value.
        if(expectedClass.equals(Boolean.class)) {
            /** the argument's presence on the command line implies <code>true</code> value */
            return 1;
        } else
            return 2;
    }
}
