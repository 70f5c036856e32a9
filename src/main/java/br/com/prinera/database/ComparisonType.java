/*
 * Enumerates SQL comparison operators, each paired with a numeric code. toString returns the
 * operator string padded with spaces, so it can be placed directly between two operands.
 */
package br.com.prinera.database;

public enum ComparisonType {

    EQUAL_TO(1, " = "),
    GREATER_THAN(2, " > "),
    LESS_THAN(3, " < "),
    GREATER_EQUAL_TO(4, " >= "),
    LESS_EQUAL_TO(5, " <= "),
    NOT_EQUAL_TO(6, " <> ");

    private final int code;
    private final String operator;

    private ComparisonType(int code, String operator) {
        this.code = code;
        this.operator = operator;
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return operator;
    }

}
