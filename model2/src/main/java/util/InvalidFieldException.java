/*
 * A checked exception that carries only the message describing the broken rule.
 */
package util;

/**
 * Thrown when a value entered for an object breaks a rule, e.g. an interval that overlaps
 * another one; the message says which.
 */
public class InvalidFieldException extends Exception {

    public InvalidFieldException(String message) {
        super(message);
    }
}
