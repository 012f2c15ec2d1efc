package com.valvatix.util.commandLineArgumentsParser;

import java.util.HashMap;

/**
 * <p>Descriptions for all command line arguments to check</p>
 *
 */
public class CommandLineArgumentsDescriptions {

    /**
     * argument name as key and its description object as value
     */
    private final HashMap<String, CommandLineArgumentDescription<?>> descriptions = new HashMap<>();

    /**
     * <p>Adds a description object for the argument. Argument appears in the command line without a default value and
     * should always have assigned value in the command line, represented as string to be casted to the expected
     * data type.</p>
     *
     * @param argumentName argument name to be used in the command line to denote and bypass a value
     * @param expectedClass expected data type represented by its class
     * @param <T> class of the expected argument primitive type
     */
    public <T> void addDescription(String argumentName, Class<T> expectedClass) {
        // Putting the same name again replaces the earlier description, so the last call wins.
        descriptions.put(argumentName, new CommandLineArgumentDescription<>(expectedClass));
    }

    /**
     * <p>Adds a description object for the argument with a default value that is used when the argument
     * is absent from the command line.</p>
     * @param argumentName argument name to be used in the command line to denote and bypass a value
     * @param expectedClass expected data type represented by its class which should be a primitive wrapper class
     * @param defaultValue default value that will be used if this description object is absent in the command line
     * @param <T> class of the expected argument primitive type
     */
    public <T> void addDescription(String argumentName, Class<T> expectedClass, T defaultValue) {
        descriptions.put(argumentName, new CommandLineArgumentDescription<>(expectedClass, defaultValue));
    }

    /**
     * @return the total length of the argument & value denotation parts.
     */
    public int length() {
        // Sums tokens over every description, for example one Boolean flag plus two valued
        // arguments gives 1 + 2 + 2 = 5.
        int l = 0;
        for(CommandLineArgumentDescription<?> description : descriptions.values())
            l+=description.getLength();
        return l;
    }

    /**
     * @return discounted total length of the argument & value denotation parts having no default value assigned.
     */
    public int obligatoryLength() {
        // Only non-optional descriptions count, so two required valued arguments and one optional
        // flag give 4. This is the fewest tokens a valid command line can have.
        int l = 0;
        for(CommandLineArgumentDescription<?> description : descriptions.values()) {
            if(!description.isOptional())
                l+=description.getLength();
        }
        return l;
    }

    /**
     * @return descriptions
     */
    public HashMap<String, CommandLineArgumentDescription<?>> getDescriptions() {
        // Returns the live map, not a copy, so changes made by a caller also change what later
        // parsing and length counts see.
        return descriptions;
    }

    /**
     * <p>Returns the description object for the specific argument name</p>
     * @param argumentName name of the command line argument
     * @return the description object for the name provided
     */
    public CommandLineArgumentDescription<?> getDescription(String argumentName) {
        return descriptions.get(argumentName);
    }
}
