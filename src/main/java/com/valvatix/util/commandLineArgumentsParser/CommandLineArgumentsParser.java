package com.valvatix.util.commandLineArgumentsParser;

import java.util.HashMap;

/**
 * <p>Context class to work with the command line arguments descriptions flexibly providing convenient
 * access to the argument values and conducting automatic check</p>
 */
public class CommandLineArgumentsParser {

    /**
     * Parsing happens once in the constructor, so later changes to this array are not reflected in
     * the argument map.
     */
    private final String[] args;

    private final CommandLineArgumentsDescriptions descriptions;

    /**
     * argument name as key and its value as value
     */
    private HashMap<String, Object> argsMap = new HashMap<>();

    /**
     * This constructor sets the args and calls the buildArgsMap method to bypass all arguments
     * and verify arguments that go as a chain, signifying a single value
     */
    public CommandLineArgumentsParser(String args[], CommandLineArgumentsDescriptions descriptions) {
        this.args = args;
        this.descriptions = descriptions;

        buildArgsMap();
    }

    /**
     * <p>Retrieves the value assigned to the argument name passed to command line</p>
     *
     * @param argumentName command line argument name
     * @return value that was assigned to the argument name or <code>null</code> if there was no valid argument found
     */
    public Object getArgument(String argumentName) {
        return argsMap.get(argumentName);
    }

    /**
     *
     * <p>Verifies every argument with its corresponding description object and marshalls them to the map for
     * efficient retrieval</p>
     *
     * @throws IllegalArgumentException if any of the arguments or their chains are not valid according to their
     * descriptions
     */
    private void buildArgsMap() {

        // This early check only counts tokens. The name-by-name check at the end still catches a
        // missing required argument when the count happens to be enough.
        if(args.length < descriptions.obligatoryLength())
            throw new IllegalArgumentException("Number of the obligatory arguments is less than number of descriptions provided.");

        /** checks all arguments in the descriptions against what is passed to the command line */
        HashMap<String, CommandLineArgumentDescription<?>> descriptionsMap = descriptions.getDescriptions();
        for (int i=0; i<args.length; i++) {

            String argument = args[i];
            // Every token in a name position must be a described name, so a stray value or an
            // unknown flag stops parsing here.
            CommandLineArgumentDescription<?> description = descriptionsMap.get(argument);
            if(description == null)
                throw new IllegalArgumentException("Unexpected argument: "+argument);

            Class<?> expectedType = description.getExpectedClass();

            /** if it's a boolean parameter then don't expect the value */
            if(expectedType == Boolean.class) {
                // A Boolean flag is only ever recorded as true; false can only come from a default
                // value when the flag is absent.
                argsMap.put(argument, true);
            } else {
                // A valued name as the last token has nothing after it to read, so it is rejected
                // before the index moves past the end.
                if(i+1>=args.length)
                    throw new IllegalArgumentException("Missing argument's value part for " + argument);

                // The pre-increment consumes the value token, so the loop's own increment lands on
                // the next name.
                String value = args[++i];

                try {
                    /** Converts the string to the expected data type and marshall it to the arguments map */
                    Object obj = expectedType.getConstructor(String.class).newInstance(value);
                    // A name repeated on the command line overwrites its earlier value, so the
                    // last one wins.
                    argsMap.put(argument,obj);
                } catch (Exception e) {
                    throw new IllegalArgumentException("Expected type "+expectedType.getName()+" did not match argument provided: " + argument);
                }
            }
        }

        /** checks if it has all the required arguments in the descriptions against what is passed to the command line */
        for(String argumentName : descriptionsMap.keySet()) {
            CommandLineArgumentDescription<?> description = descriptionsMap.get(argumentName);
            // Defaults are filled in only after all tokens are read, so an explicit value always
            // takes priority over the default.
            if(!argsMap.containsKey(argumentName)) {
                if(description.isOptional())
                    argsMap.put(argumentName,description.getDefaultValue());
                else
                    throw new IllegalArgumentException("Expected argument " + argumentName);
            }
        }
    }
}
