/*
 * Three gender values: female, male and an unknown case.
 */
package app.ai;

public enum Gender {
    FEMALE,
    MALE,
    UNKNOWN
}
