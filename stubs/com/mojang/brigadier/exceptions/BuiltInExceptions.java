// Stand-in for Brigadier's BuiltInExceptions (not the real class): the errors of the reader, number ranges and dispatcher.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public class BuiltInExceptions {
    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(value -> new LiteralMessage(String.format(format, value)));
    }

    private static Dynamic2CommandExceptionType range(String format) {
        return new Dynamic2CommandExceptionType((found, limit) -> new LiteralMessage(String.format(format, limit, found)));
    }

    /**
     * Each instance builds its own exception types, unlike Brigadier, whose types are static and
     * shared by every instance; the long-number range and reader errors and the dispatcher parse
     * error that Brigadier offers are absent here.
     */
    private final Dynamic2CommandExceptionType doubleTooLow = range("Double must not be less than %s, found %s");
    private final Dynamic2CommandExceptionType doubleTooHigh = range("Double must not be more than %s, found %s");
    private final Dynamic2CommandExceptionType floatTooLow = range("Float must not be less than %s, found %s");
    private final Dynamic2CommandExceptionType floatTooHigh = range("Float must not be more than %s, found %s");
    private final Dynamic2CommandExceptionType integerTooLow = range("Integer must not be less than %s, found %s");
    private final Dynamic2CommandExceptionType integerTooHigh = range("Integer must not be more than %s, found %s");
    private final DynamicCommandExceptionType literalIncorrect = dynamic("Expected literal %s");
    private final SimpleCommandExceptionType readerExpectedStartOfQuote = simple("Expected quote to start a string");
    private final SimpleCommandExceptionType readerExpectedEndOfQuote = simple("Unclosed quoted string");
    private final DynamicCommandExceptionType readerInvalidEscape = dynamic("Invalid escape sequence '%s' in quoted string");
    private final DynamicCommandExceptionType readerInvalidBool = dynamic("Invalid bool, expected true or false but found '%s'");
    private final DynamicCommandExceptionType readerInvalidInt = dynamic("Invalid integer '%s'");
    private final SimpleCommandExceptionType readerExpectedInt = simple("Expected integer");
    private final DynamicCommandExceptionType readerInvalidDouble = dynamic("Invalid double '%s'");
    private final SimpleCommandExceptionType readerExpectedDouble = simple("Expected double");
    private final DynamicCommandExceptionType readerInvalidFloat = dynamic("Invalid float '%s'");
    private final SimpleCommandExceptionType readerExpectedFloat = simple("Expected float");
    private final SimpleCommandExceptionType readerExpectedBool = simple("Expected bool");
    private final DynamicCommandExceptionType readerExpectedSymbol = dynamic("Expected '%s'");
    private final SimpleCommandExceptionType dispatcherUnknownCommand = simple("Unknown command");
    private final SimpleCommandExceptionType dispatcherUnknownArgument = simple("Incorrect argument for command");
    private final SimpleCommandExceptionType dispatcherExpectedArgumentSeparator =
            simple("Expected whitespace to end one argument, but found trailing data");
    public Dynamic2CommandExceptionType doubleTooLow() { return doubleTooLow; }
    public Dynamic2CommandExceptionType doubleTooHigh() { return doubleTooHigh; }
    public Dynamic2CommandExceptionType floatTooLow() { return floatTooLow; }
    public Dynamic2CommandExceptionType floatTooHigh() { return floatTooHigh; }
    public Dynamic2CommandExceptionType integerTooLow() { return integerTooLow; }
    public Dynamic2CommandExceptionType integerTooHigh() { return integerTooHigh; }
    public DynamicCommandExceptionType literalIncorrect() { return literalIncorrect; }
    public SimpleCommandExceptionType readerExpectedStartOfQuote() { return readerExpectedStartOfQuote; }
    public SimpleCommandExceptionType readerExpectedEndOfQuote() { return readerExpectedEndOfQuote; }
    public DynamicCommandExceptionType readerInvalidEscape() { return readerInvalidEscape; }
    public DynamicCommandExceptionType readerInvalidBool() { return readerInvalidBool; }
    public DynamicCommandExceptionType readerInvalidInt() { return readerInvalidInt; }
    public SimpleCommandExceptionType readerExpectedInt() { return readerExpectedInt; }
    public DynamicCommandExceptionType readerInvalidDouble() { return readerInvalidDouble; }
    public SimpleCommandExceptionType readerExpectedDouble() { return readerExpectedDouble; }
    public DynamicCommandExceptionType readerInvalidFloat() { return readerInvalidFloat; }
    public SimpleCommandExceptionType readerExpectedFloat() { return readerExpectedFloat; }
    public SimpleCommandExceptionType readerExpectedBool() { return readerExpectedBool; }
    public DynamicCommandExceptionType readerExpectedSymbol() { return readerExpectedSymbol; }
    public SimpleCommandExceptionType dispatcherUnknownCommand() { return dispatcherUnknownCommand; }
    public SimpleCommandExceptionType dispatcherUnknownArgument() { return dispatcherUnknownArgument; }
    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return dispatcherExpectedArgumentSeparator; }
}
